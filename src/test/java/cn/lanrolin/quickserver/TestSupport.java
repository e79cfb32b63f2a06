/*
 * Helpers that start a server on a free local port and speak raw HTTP/1.1: send builds the request
 * text, raw opens one connection per call, and read parses a single response, leaving the stream
 * at the next one so keep-alive tests can call it repeatedly.
 */
package cn.lanrolin.quickserver;

import cn.lanrolin.quickserver.domain.ServerConfigMeta;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**测试辅助:在127.0.0.1的空闲端口启动服务器,发送原始请求并读取响应*/
public class TestSupport {
    public static ServerConfigMeta start(ServerConfigMeta serverConfigMeta, Class<?>... beans) throws IOException {
        // Port 0 lets the OS pick a free port; the socket is closed at once so the server can bind
        // it, and the config is returned so callers read that port.
        try (ServerSocket serverSocket = new ServerSocket(0)) {
            serverConfigMeta.port = serverSocket.getLocalPort();
        }
        serverConfigMeta.host = "127.0.0.1";
        if (beans.length > 0) {
            serverConfigMeta.applicationContext.register(beans);
        }
        new QuickServer(serverConfigMeta).start();
        return serverConfigMeta;
    }

    public static class Response {
        public int status;
        /**
         * Case-insensitive keys match headers whatever casing the server uses; a repeated header
         * keeps only its last value.
         */
        public Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public byte[] body;

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /**发送请求,headers每行一个头部,body不为null时加上Content-Length*/
    public static Response send(int port, String method, String path, String body, String... headers) throws IOException {
        StringBuilder builder = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n");
        for (String header : headers) {
            builder.append(header).append("\r\n");
        }
        if (null != body) {
            // Counted in UTF-8 bytes, not chars: a body of 你好 gives Content-Length 6.
            builder.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n");
        }
        return raw(port, builder.append("\r\n").append(null == body ? "" : body).toString());
    }

    public static Response raw(int port, String request) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // The timeout makes a silent server fail the test instead of hanging it.
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            return read(socket.getInputStream());
        }
    }

    public static Response read(InputStream inputStream) throws IOException {
        Response response = new Response();
        String line = readLine(inputStream);
        // The status code is the second space-separated token, e.g. 200 from HTTP/1.1 200 OK.
        response.status = Integer.parseInt(line.split(" ")[1]);
        while (!(line = readLine(inputStream)).isEmpty()) {
            int index = line.indexOf(':');
            response.headers.put(line.substring(0, index), line.substring(index + 1).trim());
        }
        // The body is read only by Content-Length; a 304 or a response without that header yields
        // an empty body, and readFully throws if the stream ends early.
        int length = response.status == 304 || !response.headers.containsKey("Content-Length") ? 0 : Integer.parseInt(response.headers.get("Content-Length"));
        response.body = new byte[length];
        new DataInputStream(inputStream).readFully(response.body);
        return response;
    }

    private static String readLine(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int b;
        // One byte at a time so nothing past the line is consumed and the body stays for
        // readFully; CR bytes are dropped, and end of stream before LF throws.
        while ((b = inputStream.read()) != '\n') {
            if (b < 0) {
                throw new IOException("连接已关闭");
            }
            if (b != '\r') {
                baos.write(b);
            }
        }
        return new String(baos.toByteArray(), StandardCharsets.UTF_8);
    }
}
