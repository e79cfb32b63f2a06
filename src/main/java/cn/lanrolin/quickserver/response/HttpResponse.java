package cn.lanrolin.quickserver.response;

import java.io.IOException;

/**
 * http响应
 * */
public interface HttpResponse {
    /**
     * 设置响应状态码
     * @param httpStatus 状态码
     * */
    void httpStatus(HttpStatus httpStatus);

    /**
     * 将状态行及头部写入输出流
     * @throws IOException IO异常
     * */
    void fillHeadStream() throws IOException;
}
