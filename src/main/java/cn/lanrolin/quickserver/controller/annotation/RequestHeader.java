package cn.lanrolin.quickserver.controller.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 将请求头中对应字段数据绑定到请求方法参数上
 * */
@Target({ElementType.PARAMETER})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface RequestHeader {
    /**参数名*/
    String name();
    /**是否必须,默认true*/
    boolean required() default true;
    /**默认值*/
    String defaultValue() default "";
}
