/*
 * Boots the server: it refreshes the Spring context held in the config, builds the routing tables
 * from annotated beans, schedules session expiry, binds a server socket and accepts connections on
 * the shared thread pool. Each accepted socket is driven through a chain of Handler objects,
 * starting at HttpRequestHandler, where each handler returns the next one until a null ends the
 * connection. ServerConfigMeta is the state shared by start and every connection: start fills its
 * controller list, listener map, advice and exception handler, and the handlers only read them
 * afterwards. Calling start a second time appends the same mappings again and binds another
 * socket.
 */
package cn.lanrolin.quickserver;

import cn.lanrolin.quickserver.controller.ExceptionHandler;
import cn.lanrolin.quickserver.controller.ResponseBodyAdvice;
import cn.lanrolin.quickserver.controller.annotation.RequestMapping;
import cn.lanrolin.quickserver.controller.annotation.RestController;
import cn.lanrolin.quickserver.domain.Client;
import cn.lanrolin.quickserver.domain.ControllerMeta;
import cn.lanrolin.quickserver.domain.ServerConfigMeta;
import cn.lanrolin.quickserver.handler.Handler;
import cn.lanrolin.quickserver.handler.HttpRequestHandler;
import cn.lanrolin.quickserver.handler.HttpResponseHandler;
import cn.lanrolin.quickserver.handler.RequestResponseLogHandler;
import cn.lanrolin.quickserver.util.QuickServerUtil;
import cn.lanrolin.quickserver.websocket.ServerEndpoint;
import cn.lanrolin.quickserver.websocket.WebSocketServerListener;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 服务器启动类
 * */
public class QuickServer {
    private Logger logger = LoggerFactory.getLogger(QuickServer.class);

    private ServerConfigMeta serverConfigMeta;

    public QuickServer(ServerConfigMeta serverConfigMeta) {
        this.serverConfigMeta = serverConfigMeta;
    }

    /**
     * 刷新Spring容器,注册控制器,WebSocket监听器等Bean,绑定端口后在线程池中接收连接
     * @throws IOException 绑定端口失败
     * */
    public void start() throws IOException {
        // The context is refreshed below, so it must arrive unrefreshed; a
        // GenericApplicationContext such as this one rejects a second refresh.
        AnnotationConfigApplicationContext applicationContext = serverConfigMeta.applicationContext;
        applicationContext.refresh();
        for (Object instance : applicationContext.getBeansWithAnnotation(RestController.class).values()) {
            // getMethods yields only public methods, inherited ones included, so a mapping on a
            // non-public method is never registered.
            for (Method method : instance.getClass().getMethods()) {
                RequestMapping requestMapping = method.getAnnotation(RequestMapping.class);
                if (null == requestMapping) {
                    continue;
                }
                ControllerMeta controllerMeta = new ControllerMeta();
                controllerMeta.mappingUrl = requestMapping.value();
                // An empty method array leaves the list empty, which HttpRequestHandler treats as
                // accepting every request method.
                controllerMeta.requestMethodList.addAll(Arrays.asList(requestMapping.method()));
                controllerMeta.antPatternUrl = requestMapping.value().replaceAll("\\{[^/]+}", "*");
                controllerMeta.method = method;
                controllerMeta.instance = instance;
                serverConfigMeta.controllerMetaList.add(controllerMeta);
                logger.info("映射地址:{},方法:{}", controllerMeta.mappingUrl, method);
            }
        }
        for (WebSocketServerListener webSocketServerListener : applicationContext.getBeansOfType(WebSocketServerListener.class).values()) {
            // Listeners without ServerEndpoint are skipped. The endpoint value is looked up
            // against the exact request path, and two listeners with the same value leave only the
            // last one found.
            ServerEndpoint serverEndpoint = webSocketServerListener.getClass().getAnnotation(ServerEndpoint.class);
            if (null != serverEndpoint) {
                serverConfigMeta.uriWebSocketServerListenerMap.put(serverEndpoint.value(), webSocketServerListener);
            }
        }
        // A value already set in the config wins; the context bean is used only when the field is
        // null, and getIfAvailable gives null when there is no such bean.
        if (null == serverConfigMeta.responseBodyAdvice) {
            serverConfigMeta.responseBodyAdvice = applicationContext.getBeanProvider(ResponseBodyAdvice.class).getIfAvailable();
        }
        if (null == serverConfigMeta.exceptionHandler) {
            serverConfigMeta.exceptionHandler = applicationContext.getBeanProvider(ExceptionHandler.class).getIfAvailable();
        }
        //清理过期会话
        serverConfigMeta.scheduledExecutorService.scheduleAtFixedRate(() -> {
            long now = System.currentTimeMillis();
            // sessionTimeout is in seconds, so a value of 1800 removes any session untouched for
            // more than 1,800,000 ms on the next tick. The task first runs after one second and
            // then every second.
            serverConfigMeta.sessionMap.values().removeIf(httpSessionMeta -> now - httpSessionMeta.lastAccessedTime > serverConfigMeta.sessionTimeout * 1000L);
        }, 1, 1, TimeUnit.SECONDS);

        // Backlog 0 means the platform default, and a null host binds all local addresses.
        ServerSocket serverSocket = new ServerSocket(serverConfigMeta.port, 0, null == serverConfigMeta.host ? null : InetAddress.getByName(serverConfigMeta.host));
        logger.info("服务器启动,地址:{}", serverSocket.getLocalSocketAddress());
        // The accept loop is itself a pool task and holds one pool thread for as long as the
        // socket is open. A failed accept is logged and the loop tries again.
        serverConfigMeta.threadPoolExecutor.execute(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    serverConfigMeta.threadPoolExecutor.execute(() -> handle(socket));
                } catch (IOException e) {
                    logger.error("接收连接失败", e);
                }
            }
        });
    }

    /**
     * 执行处理器链,处理器抛出的异常交由统一异常处理后响应
     * 读写套接字失败时关闭连接
     * */
    private void handle(Socket socket) {
        // One Client is made per connection and reused for every request on it; HttpRequestHandler
        // replaces its per-request fields each time.
        Client client = new Client();
        client.socket = socket;
        client.serverConfigMeta = serverConfigMeta;
        // Try-with-resources closes the socket on every exit from this method, including the early
        // returns.
        try (Socket s = socket) {
            if (serverConfigMeta.keepAlive) {
                // setSoTimeout takes milliseconds, so an idle keep-alive connection times out on
                // its next read and is closed through the SocketTimeoutException branch.
                socket.setSoTimeout(serverConfigMeta.keepAliveTimeout);
            }
            Handler handler = new HttpRequestHandler();
            // The loop ends only when a handler returns null or one of the returns below leaves
            // it.
            while (null != handler) {
                try {
                    handler = handler.handle(client);
                } catch (SocketException | SocketTimeoutException e) {
                    logger.debug("连接已断开或超时,{}", e.getMessage());
                    return;
                } catch (Exception e) {
                    // A failure while the response is being written or logged gets no second
                    // response, because output may already be on the wire.
                    if (handler instanceof HttpResponseHandler || handler instanceof RequestResponseLogHandler) {
                        logger.error("写入响应失败", e);
                        return;
                    }
                    // Other failures, HttpStatusException from parameter binding included, are
                    // turned into a response by the exception handler, and the chain resumes at
                    // HttpResponseHandler.
                    QuickServerUtil.handleExceptionHandler(client, e);
                    handler = new HttpResponseHandler();
                }
            }
        } catch (Exception e) {
            logger.error("处理请求失败", e);
        }
    }
}
