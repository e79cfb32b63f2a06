package cn.lanrolin.quickserver.controller.annotation;

import cn.lanrolin.quickserver.controller.RequestMethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 将请求映射到控制器方法
 * 地址中的{name}片段为路径参数
 * */
@Target({ElementType.METHOD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface RequestMapping {
    /**请求地址*/
    String value();
    /**请求方法,为空时支持全部方法*/
    RequestMethod[] method() default {};
}
