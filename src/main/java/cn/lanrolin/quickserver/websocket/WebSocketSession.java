/*
 * Handle that lets a listener send text or binary data to one WebSocket client, close the
 * connection, or reach its socket.
 */
package cn.lanrolin.quickserver.websocket;

import java.io.IOException;
import java.net.Socket;

public interface WebSocketSession {
    /**
     * 发送文本数据
     * */
    void sendText(String data) throws IOException;

    /**
     * 发送二进制数据
     * */
    void sendBinary(byte[] bytes) throws IOException;

    /**
     * 关闭客户端连接
     * */
    void close() throws IOException;

    /**
     * 获取套接字
     * */
    Socket getSocket();
}
