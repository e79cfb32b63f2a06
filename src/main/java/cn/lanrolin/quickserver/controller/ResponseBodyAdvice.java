package cn.lanrolin.quickserver.controller;

import cn.lanrolin.quickserver.request.HttpRequest;
import cn.lanrolin.quickserver.response.HttpResponse;
import cn.lanrolin.quickserver.session.HttpSession;

import java.lang.reflect.Method;

/**
 * 响应体数据预处理接口
 * */
public interface ResponseBodyAdvice {
    /**
     * 是否支持响应体数据处理
     * @param method 接口方法
     * @return 是否支持响应体数据预处理
     * */
    boolean support(Method method);
    /**
     * 响应体数据预处理
     * @param result 控制器返回的数据对象
     * @param method 接口方法
     * @param httpRequest 请求数据
     * @param httpResponse 响应数据
     * @param httpSession 会话数据
     * @return 处理后的响应体数据
     * */
    Object beforeBodyWrite(Object result, Method method, HttpRequest httpRequest, HttpResponse httpResponse, HttpSession httpSession);
}
