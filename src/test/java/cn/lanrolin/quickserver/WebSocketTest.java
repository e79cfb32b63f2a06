/*
 * WebSocket integration tests: one server hosts an echo endpoint at /ws whose close and error
 * callbacks append to a shared queue, and each test performs the handshake by hand, exchanges
 * frames through the client-side frame stream, then polls the queue to confirm how the server
 * reacted. Polls wait up to 5 s, so a missing callback fails the test instead of hanging it.
 */
package cn.lanrolin.quickserver;

import cn.lanrolin.quickserver.domain.ServerConfigMeta;
import cn.lanrolin.quickserver.example.ExampleServer.EchoEndpoint;
import cn.lanrolin.quickserver.util.QuickServerUtil;
import cn.lanrolin.quickserver.websocket.ServerEndpoint;
import cn.lanrolin.quickserver.websocket.WebSocketSession;
import cn.lanrolin.quickserver.websocket.domain.CloseCode;
import cn.lanrolin.quickserver.websocket.domain.OPCode;
import cn.lanrolin.quickserver.websocket.domain.WebSocketFrame;
import cn.lanrolin.quickserver.websocket.stream.WebSocketFrameStream;
import cn.lanrolin.quickserver.websocket.stream.WebSocketFrameStreamImpl;
import cn.lanrolin.quickserver.websocket.stream.WebSocketStream;
import cn.lanrolin.quickserver.websocket.stream.WebSocketStreamImpl;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class WebSocketTest {
    private static int port;
    /**
     * Static because only the endpoint class is registered, so the tests cannot reach the instance
     * and observe its callbacks solely through this queue.
     */
    private static LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    @ServerEndpoint("/ws")
    public static class RecordingEndpoint extends EchoEndpoint {
        @Override
        public void onClose(WebSocketSession webSocketSession) {
            events.add("close");
        }

        @Override
        public void onError(Exception exception, WebSocketSession webSocketSession) {
            events.add("error");
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        port = TestSupport.start(new ServerConfigMeta(), RecordingEndpoint.class).port;
    }

    /**握手成功后返回客户端帧流*/
    private static WebSocketFrameStream connect(Socket socket) throws Exception {
        WebSocketStream webSocketStream = new WebSocketStreamImpl(socket);
        // The handshake is written raw with key and version 13; the status line must carry 101
        // before any frame is exchanged.
        webSocketStream.write(("GET /ws HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        assertEquals("101", webSocketStream.readLine().split(" ")[1]);
        List<String> accept = webSocketStream.readHeaders().get("Sec-WebSocket-Accept");
        // The server's accept value must equal the one QuickServerUtil derives from the same key.
        assertEquals(QuickServerUtil.calculateSecWebSocketAccept("dGhlIHNhbXBsZSBub25jZQ=="), accept.get(0));
        // Frames continue on the same stream once the status line and headers have been consumed.
        return new WebSocketFrameStreamImpl(webSocketStream);
    }

    private static WebSocketFrame echo(WebSocketFrameStream webSocketFrameStream, OPCode opCode, byte[] payload) throws Exception {
        // Client frames are masked as servers require; the next server frame is returned, so an
        // empty ping comes back as a pong.
        webSocketFrameStream.writeWebSocketFrame(WebSocketFrame.newInstance().opCode(opCode).mask(true).payload(payload));
        return webSocketFrameStream.getServerWebSocketFrame();
    }

    @Test
    public void echoesMessagesAndCloses() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            WebSocketFrameStream webSocketFrameStream = connect(socket);
            assertEquals("你好", new String(echo(webSocketFrameStream, OPCode.TextFrame, "你好".getBytes(StandardCharsets.UTF_8)).payload, StandardCharsets.UTF_8));
            WebSocketFrame frame = echo(webSocketFrameStream, OPCode.BinaryFrame, new byte[]{1, 2, 3});
            assertEquals(OPCode.BinaryFrame, frame.opCode);
            assertArrayEquals(new byte[]{1, 2, 3}, frame.payload);
            assertEquals(OPCode.PongFrame, echo(webSocketFrameStream, OPCode.PingFrame, new byte[0]).opCode);
            // A masked close frame with no payload set must trigger onClose.
            webSocketFrameStream.writeWebSocketFrame(WebSocketFrame.newInstance().opCode(OPCode.Close).mask(true));
            assertEquals("close", events.poll(5, TimeUnit.SECONDS));
        }
        try (Socket socket = new Socket("127.0.0.1", port)) {
            //不带关闭码的关闭帧
            connect(socket).writeWebSocketFrame(WebSocketFrame.newInstance().opCode(OPCode.Close).payload(new byte[0]).mask(true));
            assertEquals("close", events.poll(5, TimeUnit.SECONDS));
        }
        try (Socket socket = new Socket("127.0.0.1", port)) {
            //声明10字节负载却只发送3字节后断开,不得交付补零的消息
            WebSocketStream webSocketStream = connect(socket).getWebSocketStream();
            // Written raw so the header can promise more payload than follows; shutdownOutput then
            // gives the server end of stream in the middle of the payload.
            webSocketStream.write(new byte[]{(byte) 0x81, (byte) 0x8A, 0, 0, 0, 0, 'a', 'b', 'c'});
            socket.shutdownOutput();
            // The server closes its side without delivering a message and reports the short read
            // through onError.
            assertEquals(-1, webSocketStream.read());
            assertEquals("error", events.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void echoesLargeMessagesIntact() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            WebSocketFrameStream webSocketFrameStream = connect(socket);
            byte[] payload = new byte[40000];
            // Fixed seeds keep the payloads repeatable between runs.
            new Random(1).nextBytes(payload);
            webSocketFrameStream.writeWebSocketFrame(WebSocketFrame.newInstance().opCode(OPCode.BinaryFrame).mask(true).payload(payload));
            //40000字节使用2字节长度
            WebSocketStream webSocketStream = webSocketFrameStream.getWebSocketStream();
            // Server frames are unmasked: 0x82 is a final binary frame, and the second byte is
            // exactly 126, the 16-bit length marker with the mask bit clear.
            assertEquals(0x82, webSocketStream.readUnsignedByte());
            assertEquals(126, webSocketStream.readUnsignedByte());
            assertEquals(40000, webSocketStream.readUnsignedShort());
            assertArrayEquals(payload, webSocketStream.readByteArray(40000));
            // 1024*1024+5000 = 1053576 bytes exceeds 65535, so this echo exercises the 64-bit
            // length form in both directions.
            payload = new byte[1024 * 1024 + 5000];
            new Random(2).nextBytes(payload);
            assertArrayEquals(payload, echo(webSocketFrameStream, OPCode.BinaryFrame, payload).payload);
            webSocketFrameStream.writeWebSocketFrame(WebSocketFrame.newInstance().opCode(OPCode.Close).mask(true));
            assertEquals("close", events.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void refusesUnmaskedFrameAndBadHandshake() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            WebSocketStream webSocketStream = connect(socket).getWebSocketStream();
            // Without mask(true) the frame is sent unmasked, which the server must reject.
            new WebSocketFrameStreamImpl(webSocketStream).writeWebSocketFrame(WebSocketFrame.newInstance().opCode(OPCode.TextFrame).payload(new byte[]{'a'}));
            // The reply is a final close frame with a 2-byte payload carrying the PROTOCOL_ERROR
            // code, followed by onError.
            assertEquals(0x88, webSocketStream.readUnsignedByte());
            assertEquals(2, webSocketStream.readUnsignedByte());
            assertEquals(CloseCode.PROTOCOL_ERROR.code, webSocketStream.readUnsignedShort());
            assertEquals("error", events.poll(5, TimeUnit.SECONDS));
        }
        // Version 8 instead of 13 must be refused with 400 rather than upgraded.
        TestSupport.Response response = TestSupport.send(port, "GET", "/ws", null, "Upgrade: websocket", "Connection: Upgrade",
                "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==", "Sec-WebSocket-Version: 8");
        assertEquals(400, response.status);
    }
}
