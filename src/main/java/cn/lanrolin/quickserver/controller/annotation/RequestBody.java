package cn.lanrolin.quickserver.controller.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 请求Body数据,必须为POST/PUT请求
 * 请求方法参数上只能标注一个RequestBody注解
 * 处理逻辑:
 * 1.POST/PUT多个part,自动Json解析为对象
 * 2.POST/PUT单个part,类型为json,自动Json解析为对象
 * 3.POST/PUT单个part,类型为text,返回String
 * 4.POST/PUT单个part,类型为非text,返回byte[]
 * */
@Target({ElementType.PARAMETER})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface RequestBody {
    /**是否必须,默认true*/
    boolean required() default true;
}
