package cn.lanrolin.quickserver.session;

import java.util.Date;
import java.util.Map;

/**
 * session接口
 * */
public interface HttpSession {
    /**获取唯一id*/
    String getId();

    /**获取全部属性*/
    Map<String, Object> getAttributes();

    /**获取创建时间*/
    Date getCreatedTime();

    /**获取访问时间*/
    Date getLastAccessedTime();

    /**
     * 设置失效
     * */
    void invalidate();
}
