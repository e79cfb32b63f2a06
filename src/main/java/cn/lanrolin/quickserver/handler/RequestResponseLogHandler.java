package cn.lanrolin.quickserver.handler;

import cn.lanrolin.quickserver.domain.Client;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**记录请求响应日志,开启Keep Alive时继续读取下一个请求,否则关闭连接*/
public class RequestResponseLogHandler implements Handler {
    private static Logger logger = LoggerFactory.getLogger(RequestResponseLogHandler.class);

    @Override
    public Handler handle(Client client) throws IOException {
        logger.info("{} {} {} {}", client.httpRequestMeta.ip, client.httpRequestMeta.method, client.httpRequestMeta.uri, client.httpResponseMeta.status);
        if (client.serverConfigMeta.keepAlive && !client.socket.isClosed()) {
            return new HttpRequestHandler();
        }
        client.socket.close();
        return null;
    }
}
