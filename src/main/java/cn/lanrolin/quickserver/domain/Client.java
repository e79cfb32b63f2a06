package cn.lanrolin.quickserver.domain;

import cn.lanrolin.quickserver.request.HttpRequest;
import cn.lanrolin.quickserver.response.HttpResponse;
import cn.lanrolin.quickserver.session.HttpSession;
import cn.lanrolin.quickserver.websocket.WebSocketServerListener;

import java.net.Socket;

/**
 * 客户端数据模型
 * */
public class Client {
    /**客户端套接字*/
    public Socket socket;
    /**服务器配置*/
    public ServerConfigMeta serverConfigMeta;
    /**请求数据*/
    public HttpRequestMeta httpRequestMeta;
    /**响应数据*/
    public HttpResponseMeta httpResponseMeta;
    /**请求*/
    public HttpRequest httpRequest;
    /**响应*/
    public HttpResponse httpResponse;
    /**会话*/
    public HttpSession httpSession;
    /**匹配的Controller*/
    public ControllerMeta controllerMeta;
    /**匹配的WebSocket监听器*/
    public WebSocketServerListener webSocketServerListener;
}
