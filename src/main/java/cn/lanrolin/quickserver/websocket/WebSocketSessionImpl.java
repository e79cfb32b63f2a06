package cn.lanrolin.quickserver.websocket;

import cn.lanrolin.quickserver.websocket.domain.OPCode;
import cn.lanrolin.quickserver.websocket.domain.WebSocketFrame;
import cn.lanrolin.quickserver.websocket.stream.WebSocketFrameStream;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * WebSocket会话实现,服务端发送的帧不做掩码
 * */
public class WebSocketSessionImpl implements WebSocketSession {
    private WebSocketFrameStream webSocketFrameStream;

    public WebSocketSessionImpl(WebSocketFrameStream webSocketFrameStream) {
        this.webSocketFrameStream = webSocketFrameStream;
    }

    @Override
    public void sendText(String data) throws IOException {
        webSocketFrameStream.writeWebSocketFrame(WebSocketFrame.newInstance().opCode(OPCode.TextFrame).payload(data.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public void sendBinary(byte[] bytes) throws IOException {
        webSocketFrameStream.writeWebSocketFrame(WebSocketFrame.newInstance().opCode(OPCode.BinaryFrame).payload(bytes));
    }

    /**发送关闭帧并关闭套接字*/
    @Override
    public void close() throws IOException {
        webSocketFrameStream.writeWebSocketFrame(WebSocketFrame.newInstance().opCode(OPCode.Close));
        webSocketFrameStream.getWebSocketStream().close();
    }

    @Override
    public Socket getSocket() {
        return webSocketFrameStream.getWebSocketStream().getSocket();
    }
}
