/*
 * Integration tests for static file serving: a one-time setup writes files into temporary folders,
 * maps them to URL prefixes on one server with keep-alive enabled, and each test sends HTTP
 * requests through TestSupport and checks status, headers and body. Every test except the
 * rate-limit one shares that server, so none may change its configuration; the rate-limit test
 * starts its own.
 */
package cn.lanrolin.quickserver;

import cn.lanrolin.quickserver.TestSupport.Response;
import cn.lanrolin.quickserver.domain.ServerConfigMeta;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

import static cn.lanrolin.quickserver.TestSupport.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StaticResourceTest {
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        Path folder = Files.createTempDirectory("static");
        Files.write(folder.resolve("hello.txt"), "hello world".getBytes(StandardCharsets.UTF_8));
        Files.createDirectory(folder.resolve("docs"));
        Files.write(folder.resolve("docs/index.html"), "<p>docs</p>".getBytes(StandardCharsets.UTF_8));
        ServerConfigMeta serverConfigMeta = new ServerConfigMeta();
        serverConfigMeta.staticResourcePathMap.put(folder.toString(), "");
        //两个目录共用前缀/files,各有一个文件
        for (String name : new String[]{"a.txt", "b.txt"}) {
            Path shared = Files.createTempDirectory("shared");
            Files.write(shared.resolve(name), name.getBytes(StandardCharsets.UTF_8));
            // The map is keyed by folder, so both temporary folders stay separate entries under
            // the same /files prefix; each file exists in only one of them, yet the test expects
            // both URLs to resolve.
            serverConfigMeta.staticResourcePathMap.put(shared.toString(), "/files");
        }
        serverConfigMeta.staticResourcePathPrefix = "/example";
        serverConfigMeta.keepAlive = true;
        // 500 ms idle timeout; keepsConnectionAliveUntilTimeout sleeps past it and expects the
        // server to have closed the socket.
        serverConfigMeta.keepAliveTimeout = 500;
        port = TestSupport.start(serverConfigMeta).port;
    }

    @Test
    public void servesFileWithMimeType() throws Exception {
        Response response = send(port, "GET", "/hello.txt", null);
        assertEquals(200, response.status);
        assertEquals("text/plain", response.headers.get("Content-Type"));
        assertEquals("hello world", response.text());
        assertEquals("a.txt", send(port, "GET", "/files/a.txt", null).text());
        assertEquals("b.txt", send(port, "GET", "/files/b.txt", null).text());
    }

    @Test
    public void servesIndexPageAndClasspathResourceAndAnswers404() throws Exception {
        Response response = send(port, "GET", "/docs/", null);
        assertEquals("text/html", response.headers.get("Content-Type"));
        assertEquals("<p>docs</p>", response.text());
        // No temporary folder holds a root index.html, so this body is expected to come from a
        // classpath resource.
        assertTrue(send(port, "GET", "/index.html", null).text().contains("QuickServer example"));
        assertEquals(404, send(port, "GET", "/missing.txt", null).status);
    }

    @Test
    public void answers304ForMatchingETag() throws Exception {
        String eTag = send(port, "GET", "/hello.txt", null).headers.get("ETag");
        // Sending back the ETag from the first response yields 304 with no body; any other value
        // gets the full 200.
        assertEquals(304, send(port, "GET", "/hello.txt", null, "If-None-Match: " + eTag).status);
        assertEquals(200, send(port, "GET", "/hello.txt", null, "If-None-Match: other").status);
    }

    @Test
    public void answers206ForRange() throws Exception {
        // hello world is 11 bytes, so bytes=6- covers offsets 6 through 10: Content-Range bytes
        // 6-10/11 and body world.
        Response response = send(port, "GET", "/hello.txt", null, "Range: bytes=6-");
        assertEquals(206, response.status);
        assertEquals("bytes 6-10/11", response.headers.get("Content-Range"));
        assertEquals("world", response.text());
    }

    @Test
    public void keepsConnectionAliveUntilTimeout() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            OutputStream outputStream = socket.getOutputStream();
            InputStream inputStream = socket.getInputStream();
            // Two requests on one socket show reuse; TestSupport.read consumes exactly one
            // response, so the second read starts at the next status line.
            for (int i = 0; i < 2; i++) {
                outputStream.write("GET /hello.txt HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                Response response = TestSupport.read(inputStream);
                assertEquals("keep-alive", response.headers.get("Connection"));
                assertEquals("hello world", response.text());
            }
            // 1000 ms exceeds the 500 ms timeout, so -1 shows the server closed the idle
            // connection; the 5000 ms socket timeout bounds the wait otherwise.
            Thread.sleep(1000);
            assertEquals(-1, inputStream.read());
        }
    }

    @Test
    public void answers429PastMaxLimitSpeed() throws Exception {
        ServerConfigMeta serverConfigMeta = new ServerConfigMeta();
        serverConfigMeta.maxLimitSpeed = 2;
        int limitedPort = TestSupport.start(serverConfigMeta).port;
        boolean limited = false;
        // Five requests against a limit of 2; only at least one 429 is required, not which request
        // gets it.
        for (int i = 0; i < 5; i++) {
            limited |= send(limitedPort, "GET", "/index.html", null).status == 429;
        }
        assertTrue(limited);
    }
}
