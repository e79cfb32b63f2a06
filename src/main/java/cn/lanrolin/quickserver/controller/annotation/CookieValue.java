package cn.lanrolin.quickserver.controller.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 将请求体中的Cookie数据绑定到请求方法的参数上
 * */
@Target({ElementType.PARAMETER})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface CookieValue {
    /**参数名*/
    String name();
}
