/*
 * Callback contract for a WebSocket endpoint, covering open, text and binary messages, close and
 * error events. Each callback receives the session the event happened on and may throw
 * IOException.
 */
package cn.lanrolin.quickserver.websocket;

import java.io.IOException;

public interface WebSocketServerListener {
    /**
     * 收到连接信息
     * */
    void onOpen(WebSocketSession session) throws IOException;

    /**
     * 接收文本信息
     * */
    void onTextMessage(String message,WebSocketSession webSocketSession) throws IOException;

    /**
     * 接收二进制信息
     * */
    void onBinaryMessage(byte[] payload,WebSocketSession webSocketSession) throws IOException;

    /**
     * 接收关闭信息
     * */
    void onClose(WebSocketSession webSocketSession) throws IOException;

    /**
     * 出现异常
     * */
    void onError(Exception exception, WebSocketSession webSocketSession) throws IOException;
}
