package cn.lanrolin.quickserver.handler;

import cn.lanrolin.quickserver.domain.Client;

/**
 * 请求处理器
 * */
public interface Handler {
    /**
     * 处理客户端请求
     * @param client 客户端数据模型
     * @return 下一个处理器,为null时处理结束
     * */
    Handler handle(Client client) throws Exception;
}
