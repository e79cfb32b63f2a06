package cn.lanrolin.quickserver.request;

import java.io.InputStream;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * Accessors for one received HTTP request. A header may repeat, so getHeaders keeps every value in
 * a list, while getHeader returns a single string.
 */
public interface HttpRequest {

    /**
     * 获取HTTP请求IP
     * @return 访问IP
     */
    String ip();

    /**
     * 获取请求URI,用来响应具体是哪个资源的请求
     * @return 请求URI
     */
    URI uri();

    /**
     * 获取请求方法,用来指明对请求URI的操作。例如GET、POST等
     * @return 请求方法
     */
    String method();

    /**
     * 获取http请求协议,例如HTTP/1.1
     * @return http请求协议
     */
    String protocol();

    /**
     * 获取请求编码格式
     * @return 编码格式
     */
    String charset();

    /**
     * 获取请求报文长度
     * @return 请求报文长度
     */
    long contentLength();

    /**
     * 获取请求ContentType
     * @return ContentType
     */
    String contentType();

    /**
     * 请求头部是否包含名称
     * @param header 要查询的头部名称
     * @return 名称存不存在
     */
    boolean hasHeader(String header);

    /**
     * 获取请求头部值
     * @param name 头部名称
     * @return 头部值
     */
    String getHeader(String name);

    /**
     * 获取头部列表
     * @return 头部
     */
    Map<String, List<String>> getHeaders();

    /**
     * 获取Cookie列表
     * @return Cookie列表
     */
    List<HttpCookie> cookieList();

    /**
     * 获取HTTP请求体
     * @return 请求体数据
     */
    byte[] getBodyAsBytes();

    /**
     * 获取HTTP请求体输入流
     * @return 请求体输入流
     */
    InputStream getInputStream();
}
