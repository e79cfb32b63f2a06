package cn.lanrolin.quickserver.controller;

import cn.lanrolin.quickserver.request.HttpRequest;
import cn.lanrolin.quickserver.response.HttpResponse;
import cn.lanrolin.quickserver.session.HttpSession;

/**
 * 统一异常处理类
 */
public interface ExceptionHandler {
    /**
     * 响应体数据准备
     * @param exception 代码执行过程中发生的异常
     * @param httpRequest 请求数据
     * @param httpResponse 响应
     * @param httpSession 会话信息
     * @return 异常处理结果
     * */
    Object beforeBodyWrite(Throwable exception, HttpRequest httpRequest, HttpResponse httpResponse, HttpSession httpSession);
}
