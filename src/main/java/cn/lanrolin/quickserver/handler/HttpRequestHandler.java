/*
 * Opens every request on a connection. It resets the per-request state in Client, parses the
 * request line, headers, cookies, query and body, applies a per-IP, per-second rate limit,
 * attaches a session, and then picks the route. WebSocket paths go to WebSocketHandler, controller
 * matches to AnnotationHandler and everything else to StaticResourceHandler. For the last two,
 * matching interceptors wrap the chain, which is driven here until it yields HttpResponseHandler.
 * So a normal return is HttpResponseHandler, WebSocketHandler, or null once the client has closed.
 */
package cn.lanrolin.quickserver.handler;

import cn.lanrolin.quickserver.domain.Client;
import cn.lanrolin.quickserver.domain.ControllerMeta;
import cn.lanrolin.quickserver.domain.HttpRequestMeta;
import cn.lanrolin.quickserver.domain.HttpResponseMeta;
import cn.lanrolin.quickserver.domain.HttpSessionMeta;
import cn.lanrolin.quickserver.domain.MultipartFile;
import cn.lanrolin.quickserver.domain.ServerConfigMeta;
import cn.lanrolin.quickserver.exception.HttpStatusException;
import cn.lanrolin.quickserver.interceptor.HandlerInterceptor;
import cn.lanrolin.quickserver.interceptor.Interceptor;
import cn.lanrolin.quickserver.request.ChunkedInputStream;
import cn.lanrolin.quickserver.request.HttpRequestImpl;
import cn.lanrolin.quickserver.response.HttpResponseImpl;
import cn.lanrolin.quickserver.response.HttpStatus;
import cn.lanrolin.quickserver.session.HttpSessionImpl;
import cn.lanrolin.quickserver.util.AntPathMatcherUtil;
import cn.lanrolin.quickserver.util.QuickServerUtil;
import cn.lanrolin.quickserver.websocket.WebSocketServerListener;
import cn.lanrolin.quickserver.websocket.stream.WebSocketStream;
import cn.lanrolin.quickserver.websocket.stream.WebSocketStreamImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 读取http请求并路由到WebSocketHandler,AnnotationHandler或StaticResourceHandler
 * */
public class HttpRequestHandler implements Handler {
    private static Logger logger = LoggerFactory.getLogger(HttpRequestHandler.class);
    /**各客户端ip当前秒的请求次数,{秒,次数}*/
    private static Map<String, long[]> requestCountMap = new ConcurrentHashMap<>();

    @Override
    public Handler handle(Client client) throws Exception {
        // Fresh objects are made for each request because the Client lives for the whole
        // keep-alive connection. controllerMeta is cleared so the previous request's match cannot
        // carry over.
        client.httpRequestMeta = new HttpRequestMeta();
        client.httpResponseMeta = new HttpResponseMeta();
        client.httpRequest = new HttpRequestImpl(client.httpRequestMeta);
        client.httpResponse = new HttpResponseImpl(client.httpResponseMeta);
        client.controllerMeta = null;
        // Status starts at 200, so later handlers set it only when the outcome differs.
        client.httpResponse.httpStatus(HttpStatus.OK);
        client.httpResponseMeta.outputStream = client.socket.getOutputStream();
        // False means the stream ended before a request line, which is the normal end of a
        // keep-alive connection; returning null stops QuickServer's loop.
        if (!readRequest(client)) {
            logger.debug("客户端已关闭连接");
            client.socket.close();
            return null;
        }
        ServerConfigMeta serverConfigMeta = client.serverConfigMeta;
        if (serverConfigMeta.maxLimitSpeed > 0) {
            // Windows are whole epoch seconds. With maxLimitSpeed 5, the sixth request from one ip
            // within the same second gets 429, and the count restarts at 1 when the second
            // changes. Rejected requests never create a session.
            long second = System.currentTimeMillis() / 1000;
            long[] count = requestCountMap.compute(client.httpRequestMeta.ip, (ip, old) -> null == old || old[0] != second ? new long[]{second, 1} : new long[]{second, old[1] + 1});
            if (count[1] > serverConfigMeta.maxLimitSpeed) {
                logger.warn("请求超出限速,ip:{}", client.httpRequestMeta.ip);
                client.httpResponse.httpStatus(HttpStatus.TOO_MANY_REQUESTS);
                return new HttpResponseHandler();
            }
        }
        // The session is attached before routing, so static, controller and WebSocket handling all
        // see client.httpSession.
        handleSession(client);

        String path = client.httpRequestMeta.uri.getPath();
        // Lookup uses the exact path without the query.
        WebSocketServerListener webSocketServerListener = serverConfigMeta.uriWebSocketServerListenerMap.get(path);
        if (null != webSocketServerListener) {
            client.webSocketServerListener = webSocketServerListener;
            //WebSocket连接不受Keep Alive超时限制
            client.socket.setSoTimeout(0);
            return new WebSocketHandler();
        }
        Handler handler = new StaticResourceHandler();
        List<ControllerMeta> controllerMetaList = new ArrayList<>();
        // Exact matches are tried first; ant patterns are tried only if none exist, so "/user/me"
        // wins over "/user/{id}". Several entries may share one URL with different methods.
        for (ControllerMeta controllerMeta : serverConfigMeta.controllerMetaList) {
            if (path.equals(controllerMeta.mappingUrl)) {
                controllerMetaList.add(controllerMeta);
            }
        }
        if (controllerMetaList.isEmpty()) {
            for (ControllerMeta controllerMeta : serverConfigMeta.controllerMetaList) {
                if (AntPathMatcherUtil.match(path, controllerMeta.antPatternUrl)) {
                    controllerMetaList.add(controllerMeta);
                }
            }
        }
        if (!controllerMetaList.isEmpty()) {
            for (ControllerMeta controllerMeta : controllerMetaList) {
                // The first candidate in registration order whose method list is empty or contains
                // the request method is chosen.
                if (controllerMeta.requestMethodList.isEmpty() || controllerMeta.requestMethodList.stream().anyMatch(requestMethod -> requestMethod.name().equals(client.httpRequestMeta.method))) {
                    client.controllerMeta = controllerMeta;
                    break;
                }
            }
            if (null == client.controllerMeta) {
                // A matched path with no matching method gives 405, except for OPTIONS, which
                // falls back to the first candidate so ControllerHandler can answer the preflight
                // without invoking it.
                if (!"OPTIONS".equals(client.httpRequestMeta.method)) {
                    client.httpResponse.httpStatus(HttpStatus.METHOD_NOT_ALLOWED);
                    return new HttpResponseHandler();
                }
                client.controllerMeta = controllerMetaList.get(0);
            }
            // Segments are paired by index: "/user/{id}" with "/user/42" gives id=42. getPath has
            // already decoded the path, so "%20" arrives as a space.
            String[] names = client.controllerMeta.mappingUrl.split("/");
            String[] values = path.split("/");
            for (int i = 0; i < names.length && i < values.length; i++) {
                if (names[i].startsWith("{") && names[i].endsWith("}")) {
                    client.httpRequestMeta.pathVariable.put(names[i].substring(1, names[i].length() - 1), values[i]);
                }
            }
            handler = new AnnotationHandler();
        }
        // Interceptors are not applied on the WebSocket, rate-limit or 405 returns above.
        return handleInterceptor(client, handler);
    }

    /**
     * 读取请求行,头部及Body
     * @return 客户端关闭连接时返回false
     * */
    private boolean readRequest(Client client) throws Exception {
        HttpRequestMeta httpRequestMeta = client.httpRequestMeta;
        // A new reader wraps the socket for each request; a null line below means the stream ended
        // before any data.
        WebSocketStream webSocketStream = new WebSocketStreamImpl(client.socket);
        httpRequestMeta.statusLine = webSocketStream.readLine();
        if (null == httpRequestMeta.statusLine) {
            return false;
        }
        logger.trace("请求行:{}", httpRequestMeta.statusLine);
        // Splitting on single spaces must give exactly three parts, as in "GET /a?b=1 HTTP/1.1"; a
        // doubled space or a missing version gives 400.
        String[] statusLine = httpRequestMeta.statusLine.split(" ");
        if (statusLine.length != 3) {
            throw new HttpStatusException(400, "请求行格式错误:" + httpRequestMeta.statusLine);
        }
        httpRequestMeta.method = statusLine[0];
        try {
            httpRequestMeta.uri = new URI(statusLine[1]);
        } catch (URISyntaxException e) {
            throw new HttpStatusException(400, "请求地址格式错误:" + statusLine[1]);
        }
        httpRequestMeta.protocol = statusLine[2];
        httpRequestMeta.headers = webSocketStream.readHeaders();
        httpRequestMeta.remoteAddress = client.socket.getInetAddress();
        String forwardedFor = client.httpRequest.getHeader("X-Forwarded-For");
        // The first X-Forwarded-For entry is used when present, so "client, proxy" yields client.
        // This value keys the rate limit.
        httpRequestMeta.ip = null == forwardedFor ? httpRequestMeta.remoteAddress.getHostAddress() : forwardedFor.split(",")[0].trim();
        String cookie = client.httpRequest.getHeader("Cookie");
        if (null != cookie) {
            // Pairs without '=' or with an empty name are skipped: "a=1; b" yields only a. Values
            // are trimmed but not unquoted.
            for (String pair : cookie.split(";")) {
                int index = pair.indexOf('=');
                if (index > 0) {
                    httpRequestMeta.cookieList.add(new HttpCookie(pair.substring(0, index).trim(), pair.substring(index + 1).trim()));
                }
            }
        }
        httpRequestMeta.contentType = client.httpRequest.getHeader("Content-Type");
        if (null != httpRequestMeta.contentType) {
            // A charset parameter overrides the default held by HttpRequestMeta; boundary is kept
            // for multipart parsing.
            String charset = getParameter(httpRequestMeta.contentType, "charset");
            if (null != charset) {
                httpRequestMeta.charset = charset;
            }
            httpRequestMeta.boundary = getParameter(httpRequestMeta.contentType, "boundary");
        }
        if (null != httpRequestMeta.uri.getRawQuery()) {
            // Query and form body feed the same dataMap.
            QuickServerUtil.handleFormData(httpRequestMeta.uri.getRawQuery(), httpRequestMeta.dataMap, httpRequestMeta.charset);
        }

        //读取Body
        if ("chunked".equalsIgnoreCase(client.httpRequest.getHeader("Transfer-Encoding"))) {
            // The decoded body is copied byte by byte until the chunked stream reports its end.
            InputStream chunkedInputStream = new ChunkedInputStream(client.socket.getInputStream());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int b;
            while ((b = chunkedInputStream.read()) != -1) {
                baos.write(b);
            }
            //读取最后一块之后的trailer及空行
            webSocketStream.readHeaders();
            httpRequestMeta.bodyBytes = baos.toByteArray();
        } else if (client.httpRequest.hasHeader("Content-Length")) {
            // The declared number of bytes is read; a non-numeric header throws
            // NumberFormatException, which QuickServer passes to the exception handler.
            httpRequestMeta.bodyBytes = webSocketStream.readByteArray(Integer.parseInt(client.httpRequest.getHeader("Content-Length")));
        } else {
            // With neither header, the body fields keep their defaults and form parsing is
            // skipped.
            return true;
        }
        httpRequestMeta.contentLength = httpRequestMeta.bodyBytes.length;
        httpRequestMeta.body = new String(httpRequestMeta.bodyBytes, httpRequestMeta.charset);
        httpRequestMeta.inputStream = new ByteArrayInputStream(httpRequestMeta.bodyBytes);
        if (null == httpRequestMeta.contentType) {
            return true;
        }
        // Prefix checks accept parameters such as "; charset=UTF-8"; the comparison is
        // case-sensitive.
        if (httpRequestMeta.contentType.startsWith("application/x-www-form-urlencoded")) {
            QuickServerUtil.handleFormData(httpRequestMeta.body, httpRequestMeta.dataMap, httpRequestMeta.charset);
        } else if (httpRequestMeta.contentType.startsWith("multipart/form-data") && null != httpRequestMeta.boundary) {
            handleMultipart(httpRequestMeta);
        }
        return true;
    }

    /**按boundary解析multipart/form-data数据*/
    private void handleMultipart(HttpRequestMeta httpRequestMeta) throws Exception {
        //ISO_8859_1编码使字符与字节一一对应
        String body = new String(httpRequestMeta.bodyBytes, StandardCharsets.ISO_8859_1);
        // For a body "--B\r\nH\r\n\r\nC\r\n--B--", start is 0, headerStart skips the delimiter and
        // CRLF, headerEnd finds the blank line, and end finds "\r\n--B". C lies between
        // headerEnd+4 and end, start moves to the next delimiter, and the "--" after it ends the
        // loop.
        String delimiter = "--" + httpRequestMeta.boundary;
        int start = body.indexOf(delimiter);
        while (start >= 0 && !body.startsWith("--", start + delimiter.length())) {
            int headerStart = start + delimiter.length() + 2;
            int headerEnd = body.indexOf("\r\n\r\n", headerStart);
            int end = body.indexOf("\r\n" + delimiter, headerStart);
            // A part without a blank line after its headers, or without a following delimiter (end
            // is then -1), gives 400.
            if (headerEnd < 0 || end < headerEnd) {
                throw new HttpStatusException(400, "multipart数据格式错误!");
            }
            MultipartFile multipartFile = new MultipartFile();
            // The headers are decoded again in the request charset so that non-ASCII file names
            // read correctly.
            String headers = new String(body.substring(headerStart, headerEnd).getBytes(StandardCharsets.ISO_8859_1), httpRequestMeta.charset);
            for (String header : headers.split("\r\n")) {
                if (header.toLowerCase().startsWith("content-disposition:")) {
                    multipartFile.name = getParameter(header, "name");
                    multipartFile.fileName = getParameter(header, "filename");
                } else if (header.toLowerCase().startsWith("content-type:")) {
                    multipartFile.contentType = header.substring(header.indexOf(':') + 1).trim();
                }
            }
            // The ISO-8859-1 round trip restores the part's original bytes exactly.
            multipartFile.bytes = body.substring(headerEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
            // Parts sharing a name are kept in arrival order.
            httpRequestMeta.fileParameterMap.computeIfAbsent(multipartFile.name, k -> new ArrayList<>()).add(multipartFile);
            start = end + 2;
        }
    }

    /**获取头部值中的参数,如Content-Type中的charset*/
    private static String getParameter(String header, String name) {
        // The name must follow ';' or ':', so looking up "name" does not match inside "filename=".
        // Quotes are optional and case is ignored: for form-data; name="f"; filename="a.txt", name
        // gives f.
        Matcher matcher = Pattern.compile("[;:]\\s*" + name + "=\"?([^\";]*)\"?", Pattern.CASE_INSENSITIVE).matcher(header);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    /**查找会话,不存在或已过期时创建新会话*/
    private void handleSession(Client client) {
        Map<String, HttpSessionMeta> sessionMap = client.serverConfigMeta.sessionMap;
        long now = System.currentTimeMillis();
        HttpSessionMeta httpSessionMeta = null;
        for (HttpCookie httpCookie : client.httpRequestMeta.cookieList) {
            // The last cookie with the session name decides; if its id is unknown, earlier ones
            // are ignored.
            if (HttpSessionMeta.SESSION.equals(httpCookie.getName())) {
                httpSessionMeta = sessionMap.get(httpCookie.getValue());
            }
        }
        // This repeats the scheduled sweep so that a session expiring between sweeps is not
        // revived.
        if (null != httpSessionMeta && now - httpSessionMeta.lastAccessedTime > client.serverConfigMeta.sessionTimeout * 1000L) {
            sessionMap.remove(httpSessionMeta.id);
            httpSessionMeta = null;
        }
        if (null == httpSessionMeta) {
            httpSessionMeta = new HttpSessionMeta();
            // The id is the random UUID's 32 hex digits.
            httpSessionMeta.id = UUID.randomUUID().toString().replace("-", "");
            httpSessionMeta.createdTime = now;
            sessionMap.put(httpSessionMeta.id, httpSessionMeta);
            // Set-Cookie is sent only when a session is created; existing sessions rely on the
            // browser's cookie.
            client.httpResponseMeta.headers.put("Set-Cookie", Arrays.asList(HttpSessionMeta.SESSION + "=" + httpSessionMeta.id + "; Path=/; HttpOnly"));
        }
        // Every request refreshes the access time, which is what keeps a session from expiring.
        httpSessionMeta.lastAccessedTime = now;
        client.httpSession = new HttpSessionImpl(httpSessionMeta, sessionMap);
    }

    /**
     * 执行匹配当前路径的拦截器
     * preHandle返回false时直接响应,否则执行处理器直到响应前调用postHandle及beforeResponse
     * */
    private Handler handleInterceptor(Client client, Handler handler) throws Exception {
        String path = client.httpRequestMeta.uri.getPath();
        List<HandlerInterceptor> handlerInterceptorList = new ArrayList<>();
        // Interceptors are looked up in the context on every request. Those marked
        // excludeStaticResource are skipped when the static handler was chosen, and annotated
        // beans that do not implement HandlerInterceptor are ignored.
        for (Object bean : client.serverConfigMeta.applicationContext.getBeansWithAnnotation(Interceptor.class).values()) {
            Interceptor interceptor = bean.getClass().getAnnotation(Interceptor.class);
            if (!(bean instanceof HandlerInterceptor) || (interceptor.excludeStaticResource() && handler instanceof StaticResourceHandler)) {
                continue;
            }
            // A bean applies when any pattern matches and no exclude pattern does; with no
            // patterns it never applies.
            if (Arrays.stream(interceptor.patterns()).anyMatch(pattern -> AntPathMatcherUtil.match(path, pattern))
                    && Arrays.stream(interceptor.excludePatterns()).noneMatch(pattern -> AntPathMatcherUtil.match(path, pattern))) {
                handlerInterceptorList.add((HandlerInterceptor) bean);
            }
        }
        for (HandlerInterceptor handlerInterceptor : handlerInterceptorList) {
            // The first false stops the request: later preHandle calls, the handler chain and
            // every postHandle and beforeResponse are skipped, and the response uses whatever the
            // interceptor set.
            if (!handlerInterceptor.preHandle(client.httpRequest, client.httpResponse, client.httpSession)) {
                logger.debug("拦截器中止请求,地址:{}", path);
                return new HttpResponseHandler();
            }
        }
        // The chain runs here so the hooks below see the finished result before
        // HttpResponseHandler writes it; an exception mid-chain skips them.
        while (!(handler instanceof HttpResponseHandler)) {
            handler = handler.handle(client);
        }
        // All postHandle calls finish before any beforeResponse call runs.
        for (HandlerInterceptor handlerInterceptor : handlerInterceptorList) {
            handlerInterceptor.postHandle(client.httpRequest, client.httpResponse, client.httpSession);
        }
        for (HandlerInterceptor handlerInterceptor : handlerInterceptorList) {
            handlerInterceptor.beforeResponse(client.httpRequest, client.httpResponse, client.httpSession);
        }
        return handler;
    }
}
