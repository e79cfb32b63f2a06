package cn.lanrolin.quickserver.domain;

import cn.lanrolin.quickserver.controller.ExceptionHandler;
import cn.lanrolin.quickserver.controller.ResponseBodyAdvice;
import cn.lanrolin.quickserver.websocket.WebSocketServerListener;

import com.alibaba.fastjson.serializer.SerializerFeature;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 服务器配置类
 * */
public class ServerConfigMeta {
    /**服务器主机地址*/
    public String host;
    /**服务器监听端口*/
    public int port;
    /**静态资源路径前缀*/
    public String staticResourcePathPrefix = "";
    /**静态资源路径映射*/
    public Map<String, String> staticResourcePathMap = new HashMap<>();
    /**会话超时时间,单位秒,默认为1小时*/
    public int sessionTimeout = 60 * 60;
    /**会话容器*/
    public ConcurrentHashMap<String, HttpSessionMeta> sessionMap = new ConcurrentHashMap<>();
    /**会话监听定时器*/
    public ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    /**是否开启Http Keep Alive机制*/
    public boolean keepAlive = false;
    /**Keep Alive连接超时时间,默认5秒*/
    public int keepAliveTimeout = 5 * 1000;
    /**
     * Keep Alive连接的客户端数据
     * 用于超时监控
     * */
    public List<Client> keepAliveClientList = new ArrayList<>();
    /**同一客户端请求最大限速*/
    public int maxLimitSpeed;
    /**
     * Json处理参数
     * 默认不解析引用对象
     * 默认跳过transient属性
     * 默认时间格式化
     * 默认输出null值
     */
    public SerializerFeature[] serializerFeatures = new SerializerFeature[]{
            SerializerFeature.DisableCircularReferenceDetect,
            SerializerFeature.SkipTransientField,
            SerializerFeature.WriteDateUseDateFormat,
            SerializerFeature.WriteMapNullValue
    };
    /**Spring Application Context*/
    public AnnotationConfigApplicationContext applicationContext = new AnnotationConfigApplicationContext();
    /**可以处理http请求的Controller列表*/
    public List<ControllerMeta> controllerMetaList = new ArrayList<>();
    /**WebSocketServerListener子类Bean定义容器*/
    public Map<String, WebSocketServerListener> uriWebSocketServerListenerMap = new ConcurrentHashMap<>();
    /**跨域返回头部*/
    public Map<URI, Map<String,List<String>>> crossOriginMap = new ConcurrentHashMap<>();
    /**控制器方法响应参数控制类*/
    public ResponseBodyAdvice responseBodyAdvice;
    /**统一异常处理类*/
    public ExceptionHandler exceptionHandler;
    /**线程池*/
    public ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(200);
}
