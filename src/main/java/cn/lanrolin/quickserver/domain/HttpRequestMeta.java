package cn.lanrolin.quickserver.domain;

import java.io.InputStream;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * http请求数据模型
 * */
public class HttpRequestMeta {
    /**请求IP*/
    public InetAddress remoteAddress;
    /**
     * 请求行
     * 如:GET www.quickserver.example:80/test.do?search=a HTTP/1.1
     * */
    public String statusLine;
    /**客户端原始ip*/
    public String ip;
    /**请求方法*/
    public String method;
    /**请求地址*/
    public URI uri;
    /**协议名称,包括版本号,如HTTP/1.1*/
    public String protocol;
    /**请求编码格式*/
    public String charset = "utf-8";
    /**
     * 请求路径参数
     * RestFul地址中的参数
     * */
    public Map<String,String> pathVariable = new HashMap<>();
    /**
     * 请求头
     * 请求头部分
     * 大小写不敏感
     * */
    public Map<String,List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**请求Cookie*/
    public List<HttpCookie> cookieList = new ArrayList<>();
    /**
     * application/x-www-form-urlencoded数据
     * */
    public Map<String,String> dataMap = new HashMap<>();
    /**
     * multipart/form-data数据
     * */
    public Map<String,List<MultipartFile>> fileParameterMap = new HashMap<>();
    /**multipart表单的boundary*/
    public String boundary;
    /**Content-Type请求头*/
    public String contentType;
    /**Body长度*/
    public long contentLength;
    /**
     * Body字节
     * 主要用于json请求数据预处理
     * */
    public byte[] bodyBytes;
    /**body字符串*/
    public String body;
    /**body数据输入流*/
    public InputStream inputStream;
}
