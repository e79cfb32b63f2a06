package cn.lanrolin.quickserver.session;

import cn.lanrolin.quickserver.domain.HttpSessionMeta;

import java.util.Date;
import java.util.Map;

/**
 * session实现
 * */
public class HttpSessionImpl implements HttpSession {
    private HttpSessionMeta httpSessionMeta;
    /**会话容器*/
    private Map<String, HttpSessionMeta> sessionMap;

    public HttpSessionImpl(HttpSessionMeta httpSessionMeta, Map<String, HttpSessionMeta> sessionMap) {
        this.httpSessionMeta = httpSessionMeta;
        this.sessionMap = sessionMap;
    }

    @Override
    public String getId() {
        return httpSessionMeta.id;
    }

    @Override
    public Map<String, Object> getAttributes() {
        return httpSessionMeta.attributes;
    }

    @Override
    public Date getCreatedTime() {
        return new Date(httpSessionMeta.createdTime);
    }

    @Override
    public Date getLastAccessedTime() {
        return new Date(httpSessionMeta.lastAccessedTime);
    }

    @Override
    public void invalidate() {
        sessionMap.remove(httpSessionMeta.id);
    }
}
