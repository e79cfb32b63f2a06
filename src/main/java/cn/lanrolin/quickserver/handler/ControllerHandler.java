/*
 * Runs the matched controller method for one request. It binds each Java parameter from the
 * request, session or body, invokes the method by reflection, lets an optional ResponseBodyAdvice
 * replace the result, and stores the serialized result as the response body. It reads what
 * HttpRequestHandler left in Client (the controllerMeta, request meta, request, response and
 * session), and every normal return hands off to HttpResponseHandler. Binding failures raise
 * HttpStatusException with status 400, which QuickServer's loop passes to the exception handler.
 */
package cn.lanrolin.quickserver.handler;

import cn.lanrolin.quickserver.controller.RequestMethod;
import cn.lanrolin.quickserver.controller.ResponseBodyAdvice;
import cn.lanrolin.quickserver.controller.annotation.CookieValue;
import cn.lanrolin.quickserver.controller.annotation.PathVariable;
import cn.lanrolin.quickserver.controller.annotation.RequestBody;
import cn.lanrolin.quickserver.controller.annotation.RequestHeader;
import cn.lanrolin.quickserver.controller.annotation.RequestParam;
import cn.lanrolin.quickserver.controller.annotation.RequestPart;
import cn.lanrolin.quickserver.controller.annotation.SessionValue;
import cn.lanrolin.quickserver.domain.Client;
import cn.lanrolin.quickserver.domain.ControllerMeta;
import cn.lanrolin.quickserver.domain.HttpRequestMeta;
import cn.lanrolin.quickserver.domain.HttpResponseMeta;
import cn.lanrolin.quickserver.domain.MultipartFile;
import cn.lanrolin.quickserver.exception.HttpStatusException;
import cn.lanrolin.quickserver.request.HttpRequest;
import cn.lanrolin.quickserver.response.HttpResponse;
import cn.lanrolin.quickserver.session.HttpSession;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.HttpCookie;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 绑定参数,调用控制器方法并写入返回结果
 * */
public class ControllerHandler implements Handler {
    private Logger logger = LoggerFactory.getLogger(ControllerHandler.class);

    @Override
    public Handler handle(Client client) throws Exception {
        ControllerMeta controllerMeta = client.controllerMeta;
        HttpResponseMeta httpResponseMeta = client.httpResponseMeta;
        //方法不支持的OPTIONS请求为跨域预检请求,不调用方法
        if (!controllerMeta.requestMethodList.isEmpty() && !controllerMeta.requestMethodList.contains(RequestMethod.valueOf(client.httpRequestMeta.method))) {
            // This is reached only for OPTIONS, because HttpRequestHandler picks a controller
            // whose list lacks the request method just in that case; an empty list, meaning all
            // methods, never gets here.
            logger.debug("跨域预检请求,地址:{}", client.httpRequestMeta.uri);
            return new HttpResponseHandler();
        }
        Method method = controllerMeta.method;
        Parameter[] parameters = method.getParameters();
        // Arguments are positional, one per declared parameter. A failure while binding any of
        // them aborts before the method is invoked.
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            args[i] = getParameter(client, parameters[i]);
        }
        // An exception thrown inside the controller reaches QuickServer wrapped in
        // InvocationTargetException and goes to the exception handler there.
        Object result = method.invoke(controllerMeta.instance, args);
        ResponseBodyAdvice responseBodyAdvice = client.serverConfigMeta.responseBodyAdvice;
        if (null != responseBodyAdvice && responseBodyAdvice.support(method)) {
            result = responseBodyAdvice.beforeBodyWrite(result, method, client.httpRequest, client.httpResponse, client.httpSession);
        }
        // A null result, whether returned by the method or produced by the advice, leaves the body
        // unset; only the status and headers are sent.
        if (null == result) {
            return new HttpResponseHandler();
        }
        // A String is written as is and keeps whatever content type was already set. Anything else
        // becomes JSON, so returning a map of a to 1 writes {"a":1} as application/json.
        if (result instanceof String) {
            httpResponseMeta.result = (String) result;
        } else {
            httpResponseMeta.result = JSON.toJSONString(result, client.serverConfigMeta.serializerFeatures);
            httpResponseMeta.contentType = "application/json";
        }
        // The length counts encoded bytes, not characters: a result of "中" is 3 bytes in UTF-8, so
        // contentLength is 3. The body is always UTF-8, whatever charset the request used.
        byte[] bytes = httpResponseMeta.result.getBytes(StandardCharsets.UTF_8);
        httpResponseMeta.contentLength = bytes.length;
        httpResponseMeta.bodyInputStream = new ByteArrayInputStream(bytes);
        return new HttpResponseHandler();
    }

    /**
     * 按参数注解获取参数值
     * 必须的参数缺失或者转换失败时响应400
     * */
    private Object getParameter(Client client, Parameter parameter) throws IOException {
        // These three types are matched by exact class before any annotation is read, so a
        // parameter declared as an implementation type is not injected.
        Class<?> type = parameter.getType();
        if (HttpRequest.class.equals(type)) {
            return client.httpRequest;
        }
        if (HttpResponse.class.equals(type)) {
            return client.httpResponse;
        }
        if (HttpSession.class.equals(type)) {
            return client.httpSession;
        }
        HttpRequestMeta httpRequestMeta = client.httpRequestMeta;
        // Without one of the annotations below, the name is the reflected one (argN unless
        // compiled with parameter names) and the value stays null.
        String name = parameter.getName();
        Object value = null;
        boolean required = false;
        String defaultValue = "";
        String pattern = "";
        try {
            // Only the first annotation found in this order is used when a parameter carries
            // several.
            if (parameter.isAnnotationPresent(RequestParam.class)) {
                RequestParam requestParam = parameter.getAnnotation(RequestParam.class);
                name = requestParam.name();
                value = httpRequestMeta.dataMap.get(name);
                required = requestParam.required();
                defaultValue = requestParam.defaultValue();
                pattern = requestParam.pattern();
            } else if (parameter.isAnnotationPresent(PathVariable.class)) {
                PathVariable pathVariable = parameter.getAnnotation(PathVariable.class);
                name = pathVariable.name();
                value = httpRequestMeta.pathVariable.get(name);
                required = pathVariable.required();
            } else if (parameter.isAnnotationPresent(RequestHeader.class)) {
                RequestHeader requestHeader = parameter.getAnnotation(RequestHeader.class);
                name = requestHeader.name();
                value = client.httpRequest.getHeader(name);
                required = requestHeader.required();
                defaultValue = requestHeader.defaultValue();
            } else if (parameter.isAnnotationPresent(CookieValue.class)) {
                name = parameter.getAnnotation(CookieValue.class).name();
                // The loop does not stop at a match, so the last cookie with that name wins. There
                // is no required flag or default here, so a missing cookie gives null.
                for (HttpCookie httpCookie : httpRequestMeta.cookieList) {
                    if (httpCookie.getName().equals(name)) {
                        value = httpCookie.getValue();
                    }
                }
            } else if (parameter.isAnnotationPresent(SessionValue.class)) {
                SessionValue sessionValue = parameter.getAnnotation(SessionValue.class);
                name = sessionValue.name();
                value = client.httpSession.getAttributes().get(name);
                required = sessionValue.required();
                defaultValue = sessionValue.defaultValue();
            } else if (parameter.isAnnotationPresent(RequestPart.class)) {
                RequestPart requestPart = parameter.getAnnotation(RequestPart.class);
                name = requestPart.name();
                List<MultipartFile> multipartFileList = httpRequestMeta.fileParameterMap.get(name);
                if (null != multipartFileList) {
                    // Only the first part with that name is used. A parameter of any type other
                    // than MultipartFile receives the part's bytes decoded in the request charset.
                    MultipartFile multipartFile = multipartFileList.get(0);
                    value = MultipartFile.class.equals(type) ? multipartFile : new String(multipartFile.bytes, httpRequestMeta.charset);
                }
                required = requestPart.required();
                defaultValue = requestPart.defaultValue();
                pattern = requestPart.pattern();
            } else if (parameter.isAnnotationPresent(RequestBody.class)) {
                value = getRequestBody(httpRequestMeta, type);
                required = parameter.getAnnotation(RequestBody.class).required();
            }
            // The default is applied before the required check, so a non-empty default satisfies
            // required. It is a String until the cast below, so a default of "10" on an int
            // parameter becomes 10.
            if (null == value && !defaultValue.isEmpty()) {
                value = defaultValue;
            }
            if (null == value) {
                if (required) {
                    throw new HttpStatusException(400, "缺少必要参数:" + name);
                }
                return null;
            }
            // The pattern comes only from RequestParam or RequestPart. A new SimpleDateFormat is
            // made per call because instances are not thread-safe and connections run on several
            // threads.
            if (Date.class.equals(type) && !pattern.isEmpty()) {
                return new SimpleDateFormat(pattern).parse(value.toString());
            }
            // The full generic type is passed, so a JSON array bound to List<Integer> is converted
            // element by element.
            return TypeUtils.cast(value, parameter.getParameterizedType(), ParserConfig.getGlobalInstance());
        } catch (RuntimeException | ParseException e) {
            logger.debug("参数转换失败,参数名:{},值:{}", name, value, e);
            throw new HttpStatusException(400, "参数格式错误:" + name);
        }
    }

    /**
     * 获取请求Body
     * 多个part时将各part组成Json对象,String参数返回文本,byte[]参数返回字节,其余按Json解析
     * */
    private Object getRequestBody(HttpRequestMeta httpRequestMeta, Class<?> type) throws IOException {
        // If any multipart part exists, the body is a JSON object of each name's first part as
        // text, whatever the parameter type: parts a=1 and b=x give {"a":"1","b":"x"}, which the
        // caller then casts to the target type.
        if (!httpRequestMeta.fileParameterMap.isEmpty()) {
            JSONObject jsonObject = new JSONObject();
            for (Map.Entry<String, List<MultipartFile>> entry : httpRequestMeta.fileParameterMap.entrySet()) {
                jsonObject.put(entry.getKey(), new String(entry.getValue().get(0).bytes, httpRequestMeta.charset));
            }
            return jsonObject;
        }
        // An absent or empty body gives null, which the caller turns into a 400 when the body is
        // required.
        if (null == httpRequestMeta.bodyBytes || 0 == httpRequestMeta.bodyBytes.length) {
            return null;
        }
        if (String.class.equals(type)) {
            return httpRequestMeta.body;
        }
        if (byte[].class.equals(type)) {
            return httpRequestMeta.bodyBytes;
        }
        // Parsed without a target type; getParameter then casts the resulting JSON value to the
        // parameter type.
        return JSON.parse(httpRequestMeta.body);
    }
}
