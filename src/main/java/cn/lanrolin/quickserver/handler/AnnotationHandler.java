/*
 * Checks a controller method's annotations before the controller runs. handle applies BasicAuth
 * first, then CrossOrigin, and returns the next Handler in the chain: a HttpResponseHandler when a
 * check fails, or a ControllerHandler when both pass. Each check looks on the method first and
 * falls back to its declaring class. Request headers come from client.httpRequestMeta. Failures
 * set the status through client.httpResponse, and headers are written into
 * client.httpResponseMeta.
 */
package cn.lanrolin.quickserver.handler;

import cn.lanrolin.quickserver.controller.annotation.BasicAuth;
import cn.lanrolin.quickserver.controller.annotation.CrossOrigin;
import cn.lanrolin.quickserver.domain.Client;
import cn.lanrolin.quickserver.response.HttpStatus;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 注解实现
 * */
public class AnnotationHandler implements Handler {
    private Logger logger = LoggerFactory.getLogger(AnnotationHandler.class);

    /**
     * Requires client.controllerMeta to be resolved, since both checks dereference its method.
     * Auth runs first, so a request that fails auth gets 401 before any CORS check can set 400.
     */
    @Override
    public Handler handle(Client client) throws Exception {
        if(!handleBasicAuth(client)){
            return new HttpResponseHandler();
        }
        if(!handleCrossOrigin(client)){
            return new HttpResponseHandler();
        }
        return new ControllerHandler();
    }

    /**
     * 处理BasicAuth注解
     * @param client 客户端数据模型
     * */
    public boolean handleBasicAuth(Client client){
        // A method-level annotation wins over one on the class, so each method can carry its own
        // credentials.
        BasicAuth basicAuth = client.controllerMeta.method.getAnnotation(BasicAuth.class);
        if (null == basicAuth) {
            //判断类上有无该注解
            basicAuth = client.controllerMeta.method.getDeclaringClass().getAnnotation(BasicAuth.class);
        }
        if (null == basicAuth) {
            return true;
        }
        logger.debug("处理BasicAuth注解,地址:{},用户名:{}",client.httpRequestMeta.uri,basicAuth.username());
        // The lookup ignores case because request headers are kept in a case-insensitive TreeMap,
        // so "authorization" also matches.
        if(client.httpRequestMeta.headers.containsKey("Authorization")){
            String authorization = client.httpRequestMeta.headers.get("Authorization").get(0);
            // For "Basic dXNlcjpwYXNz", indexOf gives 0 and substring(6) leaves "dXNlcjpwYXNz".
            authorization = authorization.substring(authorization.indexOf("Basic ") + 6);
            // For username "user" and password "pass", "user:pass" encodes to "dXNlcjpwYXNz". The
            // check is an exact, case-sensitive string comparison.
            String expectAuthorization = new String(Base64.getEncoder().encode((basicAuth.username() + ":" + basicAuth.password()).getBytes()));
            if (authorization.equals(expectAuthorization)) {
                logger.debug("BasicAuth验证通过");
                return true;
            }
        }
        // A missing or mismatched header ends here with 401 and a challenge. With the default
        // realm, the header reads: Basic realm="quickServer Basic Auth".
        client.httpResponse.httpStatus(HttpStatus.UNAUTHORIZED);
        client.httpResponseMeta.headers.put("WWW-Authenticate", Arrays.asList("Basic realm=\"" + basicAuth.realm() + "\""));
        return false;
    }

    /**
     * 处理跨域请求注解
     * @param client 客户端数据模型
     * */
    private boolean handleCrossOrigin(Client client) {
        CrossOrigin crossOriginAnnotation = client.controllerMeta.method.getDeclaredAnnotation(CrossOrigin.class);
        if (null == crossOriginAnnotation) {
            //判断类上有无该注解
            crossOriginAnnotation = client.controllerMeta.method.getDeclaringClass().getDeclaredAnnotation(CrossOrigin.class);
        }
        if (null == crossOriginAnnotation) {
            return true;
        }
        logger.debug("处理CrossOrigin注解,方法名:{}", client.controllerMeta.method.getName());
        // An endpoint marked CrossOrigin rejects any request without an Origin header with 400.
        if (!client.httpRequestMeta.headers.containsKey("Origin")) {
            logger.warn("CrossOrigin服务端为跨域请求,但客户端无Origin头部!");
            client.httpResponse.httpStatus(HttpStatus.BAD_REQUEST);
            return false;
        }
        String origin = client.httpRequestMeta.headers.get("Origin").get(0);
        boolean allowOrigin = false;
        if (crossOriginAnnotation.origins().length != 0) {
            String[] crossOrigins = crossOriginAnnotation.origins();
            for (String crossOrigin : crossOrigins) {
                if (origin.equalsIgnoreCase(crossOrigin) || "*".equalsIgnoreCase(crossOrigin)) {
                    allowOrigin = true;
                    break;
                }
            }
        } else {
            allowOrigin = true;
        }
        if (!allowOrigin) {
            logger.warn("CrossOrigin,origin头部不匹配,跨域失败!客户端Origin头部:{}", origin);
            client.httpResponse.httpStatus(HttpStatus.BAD_REQUEST);
            return false;
        }

        String accessControlRequestMethod = null;
        if (client.httpRequestMeta.headers.containsKey("Access-Control-Request-Method")) {
            accessControlRequestMethod = client.httpRequestMeta.headers.get("Access-Control-Request-Method").get(0);
        }
        // The method check runs only when the client sent Access-Control-Request-Method and
        // methods are configured; otherwise any method passes.
        if (null != accessControlRequestMethod && crossOriginAnnotation.methods().length > 0) {
            //http method限定跨域访问
            boolean allowMethod = false;
            for (String method : crossOriginAnnotation.methods()) {
                if (accessControlRequestMethod.equalsIgnoreCase(method)) {
                    allowMethod = true;
                    break;
                }
            }
            if (!allowMethod) {
                logger.warn("CrossOrigin请求方法不允许!客户端头部Access-Control-Request-Method:{}", accessControlRequestMethod);
                client.httpResponse.httpStatus(HttpStatus.BAD_REQUEST);
                return false;
            }
        }

        String accessControlRequestHeaders = null;
        if (client.httpRequestMeta.headers.containsKey("Access-Control-Request-Headers")) {
            accessControlRequestHeaders = client.httpRequestMeta.headers.get("Access-Control-Request-Headers").get(0);
        }
        // The header check runs only when the client sent Access-Control-Request-Headers and
        // headers are configured. For "Content-Type, X-Token" against {"content-type"}, X-Token
        // finds no match and the request gets 400.
        if (null != accessControlRequestHeaders && crossOriginAnnotation.headers().length > 0) {
            // Values are split on commas, trimmed and compared ignoring case.
            String[] requestHeaders = accessControlRequestHeaders.split(",");
            //请求头部是否均被允许
            for (String requestHeader : requestHeaders) {
                // exist resets for each requested header, so one unmatched header rejects the
                // whole request.
                boolean exist = false;
                for (String allowHeader : crossOriginAnnotation.headers()) {
                    if ("*".equals(allowHeader) || requestHeader.trim().equalsIgnoreCase(allowHeader)) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    logger.warn("CrossOrigin,请求头部不允许!客户端头部Access-Control-Request-Headers:{}", accessControlRequestHeaders);
                    client.httpResponse.httpStatus(HttpStatus.BAD_REQUEST);
                    return false;
                }
            }
        }
        // Headers collect in a local map and are copied out only after every check passes. A
        // failed check therefore leaves the response headers untouched.
        Map<String, List<String>> crossOriginMap = new HashMap<>();
        // With no configured origins, "*" is returned; otherwise the client's own Origin is
        // echoed, and Vary: Origin is added below so caches key on it.
        crossOriginMap.put("Access-Control-Allow-Origin", Arrays.asList(crossOriginAnnotation.origins().length == 0 ? "*" : origin));
        crossOriginMap.put("Access-Control-Max-Age", Arrays.asList(crossOriginAnnotation.maxAge() + ""));
        if (crossOriginAnnotation.origins().length != 0) {
            crossOriginMap.put("Vary", Arrays.asList("Origin"));
        }
        if (crossOriginAnnotation.allowCredentials()) {
            crossOriginMap.put("Access-Control-Allow-Credentials", Arrays.asList("true"));
        }
        // Joins the configured methods with commas and deletes the trailing comma; {"GET","POST"}
        // becomes "GET,POST". The length check keeps deleteCharAt from running on an empty buffer.
        if (crossOriginAnnotation.methods().length > 0) {
            StringBuffer stringBuffer = new StringBuffer();
            for (String method : crossOriginAnnotation.methods()) {
                stringBuffer.append(method + ",");
            }
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
            crossOriginMap.put("Access-Control-Allow-Methods", Arrays.asList(stringBuffer.toString()));
        } else {
            // With no configured methods, the requested method is echoed back if one was sent.
            if (null != accessControlRequestMethod) {
                crossOriginMap.put("Access-Control-Allow-Methods", Arrays.asList(accessControlRequestMethod));
            }
        }
        StringBuilder builder = new StringBuilder();
        if (crossOriginAnnotation.headers().length > 0) {
            for (String header : crossOriginAnnotation.headers()) {
                builder.append(header + ",");
            }
            builder.deleteCharAt(builder.length() - 1);
            crossOriginMap.put("Access-Control-Allow-Headers", Arrays.asList(builder.toString()));
        } else {
            // With no configured headers, the requested header list is echoed back as received.
            if (null != accessControlRequestHeaders) {
                crossOriginMap.put("Access-Control-Allow-Headers", Arrays.asList(accessControlRequestHeaders));
            }
        }
        if (crossOriginAnnotation.exposedHeaders().length > 0) {
            // The builder still holds the Allow-Headers text, so it is cleared before it is
            // reused.
            builder.setLength(0);
            for (String exposedHeader : crossOriginAnnotation.exposedHeaders()) {
                builder.append(exposedHeader + ",");
            }
            builder.deleteCharAt(builder.length() - 1);
            crossOriginMap.put("Access-Control-Expose-Headers", Arrays.asList(builder.toString()));
        }
        // putAll replaces any entries under the same keys. The response header map is a plain
        // HashMap, so keys that differ only in case stay separate.
        client.httpResponseMeta.headers.putAll(crossOriginMap);
        return true;
    }

}
