/*
 * Takes a client whose HTTP request is already parsed, checks that it asks for a version 13
 * WebSocket upgrade, and writes the 101 response. It then reads client frames in a loop and hands
 * text and binary payloads to the client's listener until a Close frame arrives. handle must run
 * first because it builds the frame stream, kept in a field, that the handshake, the failure
 * response and the frame loop all write through. A failed check becomes an HttpStatusException,
 * answered with a plain HTTP error instead of entering the loop.
 */
package cn.lanrolin.quickserver.handler;

import cn.lanrolin.quickserver.domain.Client;
import cn.lanrolin.quickserver.exception.HttpStatusException;
import cn.lanrolin.quickserver.response.HttpStatus;
import cn.lanrolin.quickserver.util.QuickServerUtil;
import cn.lanrolin.quickserver.websocket.WebSocketSession;
import cn.lanrolin.quickserver.websocket.WebSocketSessionImpl;
import cn.lanrolin.quickserver.websocket.domain.OPCode;
import cn.lanrolin.quickserver.websocket.domain.WebSocketFrame;
import cn.lanrolin.quickserver.websocket.stream.WebSocketFrameStream;
import cn.lanrolin.quickserver.websocket.stream.WebSocketFrameStreamImpl;
import cn.lanrolin.quickserver.websocket.stream.WebSocketStream;
import cn.lanrolin.quickserver.websocket.stream.WebSocketStreamImpl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketHandler implements Handler {
    private Logger logger = LoggerFactory.getLogger(WebSocketHandler.class);

    /**
     * Replaced on every handle call and shared by the private methods of that call.
     */
    private WebSocketFrameStream webSocketFrameStream;

    /**
     * Returns null on both paths; on a handshake exception the error response is written and the
     * frame loop is skipped.
     */
    @Override
    public Handler handle(Client client) throws Exception {
        WebSocketStream webSocketStream = new WebSocketStreamImpl(client.socket);
        webSocketFrameStream = new WebSocketFrameStreamImpl(webSocketStream);
        try {
            //开始http握手
            upgrade(client);
        } catch (HttpStatusException e) {
            logger.error("websocket握手失败",e);
            //写入服务端响应报文
            sendHandshakeFailureResponse(e);
            return null;
        }
        //读取请求数据并响应
        handleWebSocketFrame(client);
        return null;
    }

    /**
     * Both checks run before anything is written, so an invalid request never receives a 101; the
     * key returned by the header check feeds the accept value.
     */
    private void upgrade(Client client) throws IOException {
        checkRequestLine(client);
        String secWebSocketKey = checkRequestHeader(client);

        //计算Sec-WebSocket-Accept头部
        String secWebSocketAccept = null;
        try {
            secWebSocketAccept = QuickServerUtil.calculateSecWebSocketAccept(secWebSocketKey);
        } catch (NoSuchAlgorithmException e) {
            logger.error("服务端错误",e);
            // A missing digest algorithm is rethrown as a 500 so it reaches the same error
            // response path as the 400 checks.
            throw new HttpStatusException(500,"服务器内部错误!");
        }
        logger.trace("计算Sec-WebSocket-Accept头部的值,请求头Sec-Web-Socket-Key:{},响应头Sec-WebSocket-Accept:{}",secWebSocketKey,secWebSocketAccept);

        //写入服务端响应
        StringBuilder responseBuilder = new StringBuilder();
        // The blank line appended after the headers ends the HTTP response; from then on the
        // stream carries only frames.
        responseBuilder.append("HTTP/1.1 101 Web Socket Protocol Handshake\r\n");
        responseBuilder.append("Upgrade: websocket\r\n");
        responseBuilder.append("Connection: Upgrade\r\n");
        responseBuilder.append("Sec-WebSocket-Accept: "+secWebSocketAccept+"\r\n");
        responseBuilder.append("\r\n");
        WebSocketStream webSocketStream = webSocketFrameStream.getWebSocketStream();
        webSocketStream.write(responseBuilder.toString().getBytes(StandardCharsets.UTF_8));
        // Flushing here lets the client see the 101 before any frame the listener sends from
        // onOpen.
        webSocketStream.flush();
    }

    private void checkRequestLine(Client client) throws IOException {
        if(!"GET".equalsIgnoreCase(client.httpRequestMeta.method)){
            throw new HttpStatusException(400,"请求方法必须为get!客户端方法:"+client.httpRequestMeta.method);
        }
        if(!"HTTP/1.1".equalsIgnoreCase(client.httpRequestMeta.protocol)){
            throw new HttpStatusException(400,"当前仅支持HTTP/1.1!客户端版本:"+client.httpRequestMeta.protocol);
        }
    }

    private String checkRequestHeader(Client client) throws IOException {
        if(!client.httpRequestMeta.headers.containsKey("host")){
            throw new HttpStatusException(400,"请求头部未包含host!");
        }
        // Only the first value of each header is compared, and as a whole string ignoring case, so
        // the value must be exactly websocket or upgrade.
        if(!client.httpRequestMeta.headers.containsKey("upgrade") || !"websocket".equalsIgnoreCase(client.httpRequestMeta.headers.get("upgrade").get(0))){
            throw new HttpStatusException(400,"请求头部未包含upgrade或者upgrade的值不为websocket!");
        }
        if(!client.httpRequestMeta.headers.containsKey("connection") || !"upgrade".equalsIgnoreCase(client.httpRequestMeta.headers.get("connection").get(0))){
            throw new HttpStatusException(400,"请求头部未包含connection或者connection的值不为upgrade!");
        }
        if(!client.httpRequestMeta.headers.containsKey("Sec-WebSocket-Key")){
            throw new HttpStatusException(400,"请求头部未包含Sec-WebSocket-Key!");
        }
        if(!client.httpRequestMeta.headers.containsKey("Sec-WebSocket-Version") || !"13".equalsIgnoreCase(client.httpRequestMeta.headers.get("Sec-WebSocket-Version").get(0))){
            throw new HttpStatusException(400,"请求头部未包含Sec-WebSocket-Version或者Sec-WebSocket-Version的值不为13!");
        }
        return client.httpRequestMeta.headers.get("Sec-WebSocket-Key").get(0);
    }

    private void sendHandshakeFailureResponse(HttpStatusException e) {
        StringBuilder responseBuilder = new StringBuilder();
        responseBuilder.append("HTTP/1.1 "+e.getStatus() + ' ' + HttpStatus.getStatus(e.getStatus()).statusMessage+"\r\n");
        responseBuilder.append("Connection: close\r\n");
        // Counts UTF-8 bytes, not characters: a four-character Chinese description encodes to 12
        // bytes, so using length() would cut the body short.
        responseBuilder.append("Content-Length: "+e.getDescription().getBytes(StandardCharsets.UTF_8).length+"\r\n");
        responseBuilder.append("\r\n");
        responseBuilder.append(e.getDescription());
        logger.trace("服务端响应错误报文:\r\n{}", responseBuilder.toString());
        try {
            webSocketFrameStream.getWebSocketStream().write(responseBuilder.toString().getBytes(StandardCharsets.UTF_8));
            webSocketFrameStream.getWebSocketStream().flush();
        } catch (IOException ex) {
            // A write failure is only logged; handle still returns normally.
            logger.error("写入服务端响应报文失败",ex);
        }
    }

    private void handleWebSocketFrame(Client client) {
        // One session is passed to every listener callback for this connection and writes through
        // the same frame stream.
        WebSocketSession webSocketSession = new WebSocketSessionImpl(webSocketFrameStream);
        try {
            // onOpen runs before the first read, so the listener may send first; an exception here
            // goes straight to onError.
            client.webSocketServerListener.onOpen(webSocketSession);
            WebSocketFrame clientWebSocketFrame = webSocketFrameStream.getClientWebSocketFrame();
            while(!OPCode.Close.equals(clientWebSocketFrame.opCode)){
                switch (clientWebSocketFrame.opCode){
                    case PingFrame:{
                        logger.trace("客户端发送了Ping帧,服务端回应Pong帧");
                        // The Pong carries no payload and is unmasked, since server-to-client
                        // frames are not masked.
                        WebSocketFrame webSocketFrame = new WebSocketFrame();
                        webSocketFrame.fin = true;
                        webSocketFrame.opCode = OPCode.PongFrame;
                        webSocketFrame.mask = false;
                        webSocketFrameStream.writeWebSocketFrame(webSocketFrame);
                    }break;
                    case PongFrame:{
                        logger.trace("客户端发送了PongFrame,服务端不做任何回应");
                    }break;
                    case TextFrame:{
                        // Invalid UTF-8 sequences become replacement characters instead of
                        // throwing.
                        String text = new String(clientWebSocketFrame.payload, StandardCharsets.UTF_8);
                        client.webSocketServerListener.onTextMessage(text,webSocketSession);
                    }break;
                    case BinaryFrame:{
                        client.webSocketServerListener.onBinaryMessage(clientWebSocketFrame.payload,webSocketSession);
                    }break;
                    default:{
                        // Any other opcode is logged and skipped, and the loop reads the next
                        // frame.
                        logger.warn("当前无法处理的帧类型:{}",clientWebSocketFrame.opCode);
                    }break;
                }
                // Blocks until the next frame; an IOException from a dropped connection leaves the
                // loop through the outer catch.
                clientWebSocketFrame = webSocketFrameStream.getClientWebSocketFrame();
            }
            //检查关闭原因
            if(0 < clientWebSocketFrame.payloadLength){
                try {
                    String description = new String(clientWebSocketFrame.payload, 2, clientWebSocketFrame.payload.length - 2, StandardCharsets.UTF_8);
                    logger.debug("链接关闭!关闭原因:{}, 描述:{}", clientWebSocketFrame.closeCode,description);
                }catch (Exception e){
                    logger.error("获取客户端关闭原因时异常",e);
                }
            }
            client.webSocketServerListener.onClose(webSocketSession);
        } catch (Exception e) {
            try {
                // Failures from listener callbacks or frame reads are reported to onError with the
                // same session.
                client.webSocketServerListener.onError(e,webSocketSession);
            } catch (IOException ex) {
                logger.error("websocket处理onError回调时发生异常",ex);
            }
        } finally {
            try {
                // Runs on every outcome of the frame loop, normal close or error.
                client.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
