package cn.lanrolin.quickserver;

import cn.lanrolin.quickserver.TestSupport.Response;
import cn.lanrolin.quickserver.controller.annotation.RequestMapping;
import cn.lanrolin.quickserver.controller.annotation.RequestParam;
import cn.lanrolin.quickserver.controller.annotation.RestController;
import cn.lanrolin.quickserver.controller.annotation.SessionValue;
import cn.lanrolin.quickserver.domain.ServerConfigMeta;
import cn.lanrolin.quickserver.interceptor.HandlerInterceptor;
import cn.lanrolin.quickserver.interceptor.Interceptor;
import cn.lanrolin.quickserver.request.HttpRequest;
import cn.lanrolin.quickserver.response.HttpResponse;
import cn.lanrolin.quickserver.response.HttpStatus;
import cn.lanrolin.quickserver.session.HttpSession;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static cn.lanrolin.quickserver.TestSupport.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

public class SessionInterceptorTest {
    private static ServerConfigMeta serverConfigMeta;
    private static List<String> events = new CopyOnWriteArrayList<>();

    @RestController
    public static class SessionController {
        @RequestMapping("/login")
        public String login(HttpSession httpSession, @RequestParam(name = "user") String user) {
            httpSession.getAttributes().put("user", user);
            return "hi";
        }

        @RequestMapping("/me")
        public String me(@SessionValue(name = "user", defaultValue = "guest") String user) {
            return user;
        }

        @RequestMapping("/logout")
        public void logout(HttpSession httpSession) {
            httpSession.invalidate();
        }

        @RequestMapping("/guarded/{name}")
        public String guarded() {
            events.add("method");
            return "guarded";
        }
    }

    @Interceptor(patterns = "/guarded/**", excludePatterns = "/guarded/free/**", excludeStaticResource = true)
    public static class GuardInterceptor implements HandlerInterceptor {
        @Override
        public boolean preHandle(HttpRequest httpRequest, HttpResponse httpResponse, HttpSession httpSession) {
            events.add("preHandle");
            if (httpRequest.uri().getPath().endsWith("/blocked")) {
                httpResponse.httpStatus(HttpStatus.FORBIDDEN);
                return false;
            }
            return true;
        }

        @Override
        public void postHandle(HttpRequest httpRequest, HttpResponse httpResponse, HttpSession httpSession) {
            events.add("postHandle");
        }

        @Override
        public void beforeResponse(HttpRequest httpRequest, HttpResponse httpResponse, HttpSession httpSession) {
            events.add("beforeResponse");
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        Path folder = Files.createTempDirectory("static");
        Files.createDirectories(folder.resolve("guarded/static"));
        Files.write(folder.resolve("guarded/static/file.txt"), "file".getBytes(StandardCharsets.UTF_8));
        serverConfigMeta = new ServerConfigMeta();
        serverConfigMeta.staticResourcePathMap.put(folder.toString(), "");
        TestSupport.start(serverConfigMeta, SessionController.class, GuardInterceptor.class);
    }

    @Before
    public void clearEvents() {
        events.clear();
    }

    private static String sessionCookie(Response response) {
        return response.headers.get("Set-Cookie").split(";")[0];
    }

    @Test
    public void keepsSessionByCookieUntilInvalidated() throws Exception {
        String cookie = "Cookie: " + sessionCookie(send(serverConfigMeta.port, "GET", "/login?user=tom", null));
        Response response = send(serverConfigMeta.port, "GET", "/me", null, cookie);
        assertEquals("tom", response.text());
        assertFalse(response.headers.containsKey("Set-Cookie"));
        send(serverConfigMeta.port, "GET", "/logout", null, cookie);
        response = send(serverConfigMeta.port, "GET", "/me", null, cookie);
        assertEquals("guest", response.text());
        assertNotEquals(cookie, "Cookie: " + sessionCookie(response));
    }

    @Test
    public void expiresIdleSession() throws Exception {
        String cookie = sessionCookie(send(serverConfigMeta.port, "GET", "/login?user=tom", null));
        serverConfigMeta.sessionTimeout = 1;
        try {
            Thread.sleep(3000);
            assertFalse(serverConfigMeta.sessionMap.containsKey(cookie.split("=")[1]));
            assertEquals("guest", send(serverConfigMeta.port, "GET", "/me", null, "Cookie: " + cookie).text());
        } finally {
            serverConfigMeta.sessionTimeout = 3600;
        }
    }

    @Test
    public void runsInterceptorAroundMethod() throws Exception {
        assertEquals("guarded", send(serverConfigMeta.port, "GET", "/guarded/a", null).text());
        assertEquals(Arrays.asList("preHandle", "method", "postHandle", "beforeResponse"), events);
    }

    @Test
    public void stopsRequestWhenPreHandleFails() throws Exception {
        Response response = send(serverConfigMeta.port, "GET", "/guarded/blocked", null);
        assertEquals(403, response.status);
        assertEquals(Arrays.asList("preHandle"), events);
    }

    @Test
    public void skipsExcludedPathsAndStaticResources() throws Exception {
        assertEquals("guarded", send(serverConfigMeta.port, "GET", "/guarded/free", null).text());
        assertEquals("file", send(serverConfigMeta.port, "GET", "/guarded/static/file.txt", null).text());
        assertEquals(Arrays.asList("method"), events);
    }
}
