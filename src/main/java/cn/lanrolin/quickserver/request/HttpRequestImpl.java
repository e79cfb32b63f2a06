package cn.lanrolin.quickserver.request;

import cn.lanrolin.quickserver.domain.HttpRequestMeta;

import java.io.InputStream;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * http请求实现
 * */
public class HttpRequestImpl implements HttpRequest {
    private HttpRequestMeta httpRequestMeta;

    public HttpRequestImpl(HttpRequestMeta httpRequestMeta) {
        this.httpRequestMeta = httpRequestMeta;
    }

    @Override
    public String ip() {
        return httpRequestMeta.ip;
    }

    @Override
    public URI uri() {
        return httpRequestMeta.uri;
    }

    @Override
    public String method() {
        return httpRequestMeta.method;
    }

    @Override
    public String protocol() {
        return httpRequestMeta.protocol;
    }

    @Override
    public String charset() {
        return httpRequestMeta.charset;
    }

    @Override
    public long contentLength() {
        return httpRequestMeta.contentLength;
    }

    @Override
    public String contentType() {
        return httpRequestMeta.contentType;
    }

    @Override
    public boolean hasHeader(String header) {
        return httpRequestMeta.headers.containsKey(header);
    }

    @Override
    public String getHeader(String name) {
        List<String> values = httpRequestMeta.headers.get(name);
        return null==values||values.isEmpty()?null:values.get(0);
    }

    @Override
    public Map<String, List<String>> getHeaders() {
        return httpRequestMeta.headers;
    }

    @Override
    public List<HttpCookie> cookieList() {
        return httpRequestMeta.cookieList;
    }

    @Override
    public byte[] getBodyAsBytes() {
        return httpRequestMeta.bodyBytes;
    }

    @Override
    public InputStream getInputStream() {
        return httpRequestMeta.inputStream;
    }
}
