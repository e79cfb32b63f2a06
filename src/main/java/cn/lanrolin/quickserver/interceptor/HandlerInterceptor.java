package cn.lanrolin.quickserver.interceptor;

import cn.lanrolin.quickserver.request.HttpRequest;
import cn.lanrolin.quickserver.response.HttpResponse;
import cn.lanrolin.quickserver.session.HttpSession;

import java.io.IOException;

/**
 * 请求拦截器
 * */
public interface HandlerInterceptor {
    /**
     * 请求处理前执行的方法
     * */
    boolean preHandle(HttpRequest httpRequest, HttpResponse httpResponse, HttpSession httpSession) throws IOException;

    /**
     * 请求处理后执行的方法
     * */
    void postHandle(HttpRequest httpRequest, HttpResponse httpResponse, HttpSession httpSession) throws IOException;

    /**
     * 响应前执行的方法
     * */
    void beforeResponse(HttpRequest httpRequest, HttpResponse httpResponse, HttpSession httpSession) throws IOException;
}
