/*
 * Holds the mutable state of one HTTP response: the status line parts, a header map, the body
 * source and the output stream. The constructor seeds the Date and Server headers and a UTF-8
 * plain-text content type, which other code can overwrite.
 */
package cn.lanrolin.quickserver.domain;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * http响应数据类
 * */
public class HttpResponseMeta {
    /**协议名称,包括版本号,如HTTP/1.1*/
    public String protocol = "HTTP/1.1";
    /**状态码*/
    public int status;
    /**状态码消息*/
    public String statusMessage;
    /**头部信息*/
    public Map<String,List<String>> headers = new HashMap<String,List<String>>();
    /**编码类型*/
    public String charset;
    /**Content-Type请求头*/
    public String contentType;
    /**响应体长度*/
    public long contentLength;
    /**
     * Http请求头字符串
     * 保存头部的字符串形式
     * */
    public String headerString;
    /**响应体数据*/
    public InputStream bodyInputStream;
    /**数据流传输对象*/
    public OutputStream outputStream;
    /**返回字符串*/
    public String result;

    /**
     * The Date header holds the time this object was built. contentType is assembled after charset
     * is set, so it reads "text/plain; charset=utf-8".
     */
    public HttpResponseMeta(){
        headers.put("Date", Arrays.asList(new Date().toString()));
        headers.put("Server", Arrays.asList("QuickServer2"));
        this.charset = "utf-8";
        this.contentType = "text/plain; charset="+charset;
    }
}
