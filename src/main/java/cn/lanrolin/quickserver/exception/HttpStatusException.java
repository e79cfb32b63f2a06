/*
 * Carries an HTTP status with its message; being an IOException, it passes through methods
 * declared to throw IOException, such as ControllerHandler's parameter binding.
 */
package cn.lanrolin.quickserver.exception;

import java.io.IOException;

/**
 * 带有http状态码的异常,异常信息即为描述
 * */
public class HttpStatusException extends IOException {
    /**http状态码*/
    private int status;
    /**描述*/
    private String description;

    public HttpStatusException(int status, String description) {
        super(description);
        this.status = status;
        this.description = description;
    }

    /**获取http状态码*/
    public int getStatus() {
        return status;
    }

    /**获取描述*/
    public String getDescription() {
        return description;
    }
}
