/*
 * Runtime-retained annotation for a class or method that carries a WebSocket listening path,
 * readable through reflection.
 */
package cn.lanrolin.quickserver.websocket;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ServerEndpoint {
    /**
     * 设置websocket监听路径
     */
    String value();
}
