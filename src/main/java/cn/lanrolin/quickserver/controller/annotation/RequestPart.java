package cn.lanrolin.quickserver.controller.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 将文件参数绑定到请求方法的参数上
 * 支持请求method:POST,PUT请求,Content-Type为"multipart/form-data"
 * */
@Target({ElementType.PARAMETER})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface RequestPart {
    /**参数名*/
    String name();
    /**是否必须,默认true*/
    boolean required() default true;
    /**默认值*/
    String defaultValue() default "";
    /**
     * 日期类型的字符串转换正则
     * 仅当方法参数类型为Date类型有效*/
    String pattern() default "";
}
