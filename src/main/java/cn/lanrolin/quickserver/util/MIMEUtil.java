package cn.lanrolin.quickserver.util;

import java.net.URLConnection;

/**
 * MIME类型工具类
 * */
public class MIMEUtil {
    /**
     * 根据文件名获取MIME类型,未知类型返回application/octet-stream
     * */
    public static String getMIMEType(String fileName){
        String mimeType = URLConnection.getFileNameMap().getContentTypeFor(fileName);
        return null==mimeType?"application/octet-stream":mimeType;
    }
}
