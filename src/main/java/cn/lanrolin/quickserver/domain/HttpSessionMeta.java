package cn.lanrolin.quickserver.domain;

import java.util.HashMap;
import java.util.Map;

/**
 * http会话数据模型
 * */
public class HttpSessionMeta {
    /**会话sessionKey*/
    public static final String SESSION = "quickServerSession";
    /**id*/
    public String id;
    /**存储对象的容器*/
    public Map<String,Object> attributes = new HashMap<String,Object>();
    /**创建时间*/
    public long createdTime;
    /**最后访问时间*/
    public long lastAccessedTime;
}
