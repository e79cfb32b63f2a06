package cn.lanrolin.quickserver.controller.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 将会话数据绑定到请求方法的参数上
 * */
@Target({ElementType.PARAMETER})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface SessionValue {
    /**参数名*/
    String name();
    /**是否必须,默认true*/
    boolean required() default true;
    /**默认值*/
    String defaultValue() default "";
}
