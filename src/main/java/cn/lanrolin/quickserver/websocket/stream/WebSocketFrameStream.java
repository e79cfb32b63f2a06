package cn.lanrolin.quickserver.websocket.stream;

import cn.lanrolin.quickserver.websocket.domain.WebSocketFrame;

import java.io.IOException;

/**
 * 自定义webscoket帧输入流
 */
public interface WebSocketFrameStream {
    /**
     * 获取帧信息
     */
    WebSocketFrame getClientWebSocketFrame() throws IOException;

    /**
     * 服务端返回数据帧
     */
    WebSocketFrame getServerWebSocketFrame() throws IOException;

    /**
     * 将数据帧写入套接字
     */
    void writeWebSocketFrame(WebSocketFrame webSocketFrame) throws IOException;

    /**获取内部的WebSocketStream*/
    WebSocketStream getWebSocketStream();
}
