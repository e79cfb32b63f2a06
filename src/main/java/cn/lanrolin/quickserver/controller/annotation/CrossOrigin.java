package cn.lanrolin.quickserver.controller.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 允许跨域请求
 * */
@Target({ElementType.METHOD,ElementType.TYPE})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface CrossOrigin {
    /**允许的Origin,为空时允许全部*/
    String[] origins() default {};
    /**允许的请求方法*/
    String[] methods() default {};
    /**允许的请求头部*/
    String[] headers() default {};
    /**暴露给客户端的响应头部*/
    String[] exposedHeaders() default {};
    /**预检请求缓存时间,单位秒*/
    long maxAge() default 1800;
    /**是否允许携带凭证*/
    boolean allowCredentials() default false;
}
