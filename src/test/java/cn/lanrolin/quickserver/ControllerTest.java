package cn.lanrolin.quickserver;

import cn.lanrolin.quickserver.TestSupport.Response;
import cn.lanrolin.quickserver.controller.ExceptionHandler;
import cn.lanrolin.quickserver.controller.RequestMethod;
import cn.lanrolin.quickserver.controller.ResponseBodyAdvice;
import cn.lanrolin.quickserver.controller.annotation.BasicAuth;
import cn.lanrolin.quickserver.controller.annotation.CookieValue;
import cn.lanrolin.quickserver.controller.annotation.CrossOrigin;
import cn.lanrolin.quickserver.controller.annotation.PathVariable;
import cn.lanrolin.quickserver.controller.annotation.RequestBody;
import cn.lanrolin.quickserver.controller.annotation.RequestHeader;
import cn.lanrolin.quickserver.controller.annotation.RequestMapping;
import cn.lanrolin.quickserver.controller.annotation.RequestParam;
import cn.lanrolin.quickserver.controller.annotation.RequestPart;
import cn.lanrolin.quickserver.controller.annotation.RestController;
import cn.lanrolin.quickserver.domain.MultipartFile;
import cn.lanrolin.quickserver.domain.ServerConfigMeta;
import cn.lanrolin.quickserver.exception.HttpStatusException;
import cn.lanrolin.quickserver.request.HttpRequest;
import cn.lanrolin.quickserver.response.HttpResponse;
import cn.lanrolin.quickserver.session.HttpSession;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import static cn.lanrolin.quickserver.TestSupport.send;
import static org.junit.Assert.assertEquals;

public class ControllerTest {
    private static int port;
    private static int handledPort;

    public static class User {
        public int id;
        public String name;
    }

    @RestController
    public static class UserController {
        @RequestMapping(value = "/users/{id}", method = RequestMethod.GET)
        public User user(@PathVariable(name = "id") int id, @RequestParam(name = "name") String name) {
            User user = new User();
            user.id = id;
            user.name = name;
            return user;
        }

        @RequestMapping("/users")
        public List<User> users() {
            List<User> users = new ArrayList<>();
            for (int i = 0; i < 100; i++) {
                users.add(user(i, "user" + i));
            }
            return users;
        }

        @RequestMapping("/bind")
        public String bind(@RequestHeader(name = "X-Token") String token, @CookieValue(name = "lang") String lang,
                           @RequestParam(name = "page", defaultValue = "1") int page,
                           @RequestParam(name = "day", pattern = "yyyy-MM-dd") Date day, HttpRequest httpRequest) {
            return token + "," + lang + "," + page + "," + new SimpleDateFormat("dd/MM/yyyy").format(day) + "," + httpRequest.method();
        }

        @RequestMapping(value = "/json", method = RequestMethod.POST)
        public User json(@RequestBody User user) {
            user.id++;
            return user;
        }

        @RequestMapping(value = "/form", method = RequestMethod.POST)
        public String form(@RequestParam(name = "a") String a, @RequestParam(name = "b") int b) {
            return a + (b + 1);
        }

        @RequestMapping(value = "/upload", method = RequestMethod.POST)
        public String upload(@RequestPart(name = "file") MultipartFile file, @RequestPart(name = "note") String note) {
            return file.fileName + ":" + new String(file.bytes, StandardCharsets.UTF_8) + ":" + note;
        }

        @RequestMapping(value = "/text", method = RequestMethod.POST)
        public String text(@RequestBody String body) {
            return body;
        }

        @RequestMapping("/advised")
        public String advised() {
            return "raw";
        }

        @RequestMapping("/fail")
        public void fail() throws IOException {
            throw new HttpStatusException(403, "forbidden here");
        }

        @BasicAuth(username = "admin", password = "secret")
        @RequestMapping("/secret")
        public String secret() {
            return "ok";
        }

        @CrossOrigin(origins = "http://a.example", methods = {"GET", "PUT"}, headers = {"Content-Type", "X-A"})
        @RequestMapping(value = "/cors", method = RequestMethod.GET)
        public String cors() {
            return "cors";
        }
    }

    @BasicAuth(username = "admin", password = "secret", realm = "admin")
    @RestController
    public static class AdminController {
        @RequestMapping("/admin")
        public String admin() {
            return "admin";
        }
    }

    public static class Advice implements ResponseBodyAdvice {
        @Override
        public boolean support(Method method) {
            return method.getName().equals("advised");
        }

        @Override
        public Object beforeBodyWrite(Object result, Method method, HttpRequest httpRequest, HttpResponse httpResponse, HttpSession httpSession) {
            return Collections.singletonMap("data", result);
        }
    }

    public static class ErrorHandler implements ExceptionHandler {
        @Override
        public Object beforeBodyWrite(Throwable exception, HttpRequest httpRequest, HttpResponse httpResponse, HttpSession httpSession) {
            return Collections.singletonMap("error", exception.getMessage());
        }
    }

    @BeforeClass
    public static void startServers() throws Exception {
        port = TestSupport.start(new ServerConfigMeta(), UserController.class, AdminController.class, Advice.class).port;
        handledPort = TestSupport.start(new ServerConfigMeta(), UserController.class, ErrorHandler.class).port;
    }

    @Test
    public void mapsPathVariableAndQueryToJson() throws Exception {
        Response response = send(port, "GET", "/users/7?name=tom", null);
        assertEquals("application/json", response.headers.get("Content-Type"));
        assertEquals("{\"id\":7,\"name\":\"tom\"}", response.text());
    }

    @Test
    public void gzipsLargeResult() throws Exception {
        Response response = send(port, "GET", "/users", null, "Accept-Encoding: gzip, deflate");
        assertEquals("gzip", response.headers.get("Content-Encoding"));
        byte[] bytes = readAll(new GZIPInputStream(new ByteArrayInputStream(response.body)));
        assertEquals(100, JSON.parseArray(new String(bytes, StandardCharsets.UTF_8)).size());
    }

    @Test
    public void answers404And405() throws Exception {
        assertEquals(404, send(port, "GET", "/nothing", null).status);
        assertEquals(405, send(port, "POST", "/users/7", "").status);
    }

    @Test
    public void bindsParameters() throws Exception {
        Response response = send(port, "GET", "/bind?day=2024-02-29", null, "X-Token: t1", "Cookie: a=b; lang=zh");
        assertEquals("t1,zh,1,29/02/2024,GET", response.text());
        assertEquals(400, send(port, "GET", "/bind", null, "X-Token: t1").status);
        assertEquals(400, send(port, "GET", "/bind?day=2024-02-29&page=abc", null, "X-Token: t1").status);
        assertEquals(400, send(port, "GET", "/bind?day=yesterday", null, "X-Token: t1").status);
    }

    @Test
    public void readsRequestBodies() throws Exception {
        assertEquals("{\"id\":2,\"name\":\"amy\"}", send(port, "POST", "/json", "{\"id\":1,\"name\":\"amy\"}", "Content-Type: application/json").text());
        assertEquals("x%3", send(port, "POST", "/form", "a=x%25&b=2", "Content-Type: application/x-www-form-urlencoded").text());
        String multipart = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nline1\r\nline2\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\n备注\r\n--XyZ--\r\n";
        assertEquals("a.txt:line1\r\nline2:备注", send(port, "POST", "/upload", multipart, "Content-Type: multipart/form-data; boundary=XyZ").text());
        Response response = TestSupport.raw(port, "POST /text HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: text/plain\r\nTransfer-Encoding: chunked\r\n\r\n"
                + "5\r\nhello\r\nB\r\n, chunked!!\r\n0\r\n\r\n");
        assertEquals("hello, chunked!!", response.text());
    }

    @Test
    public void checksBasicAuthOnMethodAndClass() throws Exception {
        Response response = send(port, "GET", "/secret", null);
        assertEquals(401, response.status);
        assertEquals("Basic realm=\"quickServer Basic Auth\"", response.headers.get("WWW-Authenticate"));
        String authorization = "Authorization: Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8));
        assertEquals("ok", send(port, "GET", "/secret", null, authorization).text());
        assertEquals("Basic realm=\"admin\"", send(port, "GET", "/admin", null, "Authorization: Basic eDp5").headers.get("WWW-Authenticate"));
        assertEquals("admin", send(port, "GET", "/admin", null, authorization).text());
    }

    @Test
    public void checksCrossOrigin() throws Exception {
        Response response = send(port, "GET", "/cors", null, "Origin: http://a.example");
        assertEquals("cors", response.text());
        assertEquals("http://a.example", response.headers.get("Access-Control-Allow-Origin"));
        assertEquals(400, send(port, "GET", "/cors", null, "Origin: http://b.example").status);
        assertEquals(400, send(port, "OPTIONS", "/cors", null, "Origin: http://a.example", "Access-Control-Request-Method: DELETE").status);
        response = send(port, "OPTIONS", "/cors", null, "Origin: http://a.example", "Access-Control-Request-Method: PUT", "Access-Control-Request-Headers: content-type, x-a");
        assertEquals(200, response.status);
        assertEquals("GET,PUT", response.headers.get("Access-Control-Allow-Methods"));
        assertEquals(0, response.body.length);
        assertEquals(200, send(port, "OPTIONS", "/cors", null, "Origin: http://a.example", "Access-Control-Request-Headers: x-a").status);
        assertEquals(400, send(port, "OPTIONS", "/cors", null, "Origin: http://a.example", "Access-Control-Request-Headers: x-a, x-b").status);
    }

    @Test
    public void appliesAdviceAndExceptionHandling() throws Exception {
        assertEquals("{\"data\":\"raw\"}", send(port, "GET", "/advised", null).text());
        Response response = send(port, "GET", "/fail", null);
        assertEquals(403, response.status);
        assertEquals("forbidden here", response.text());
        response = send(handledPort, "GET", "/fail", null);
        assertEquals(403, response.status);
        assertEquals("{\"error\":\"forbidden here\"}", response.text());
    }

    private static byte[] readAll(GZIPInputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] bytes = new byte[4096];
        int length;
        while ((length = inputStream.read(bytes)) != -1) {
            baos.write(bytes, 0, length);
        }
        return baos.toByteArray();
    }
}
