package cn.lanrolin.quickserver.domain;

/**
 * multipart/form-data中的一个part
 * */
public class MultipartFile {
    /**参数名*/
    public String name;
    /**文件名,普通字段为null*/
    public String fileName;
    /**Content-Type*/
    public String contentType;
    /**内容*/
    public byte[] bytes;
}
