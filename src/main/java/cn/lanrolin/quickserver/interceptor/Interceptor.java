package cn.lanrolin.quickserver.interceptor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 拦截器注解,标注在拦截器类上
 * @see HandlerInterceptor
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Interceptor {
    /**
     * 需要拦截的路径 */
    String[] patterns();

    /**
     * 排除拦截的路径 */
    String[] excludePatterns() default {};

    /**
     * 是否排除静态资源
     * */
    boolean excludeStaticResource() default false;
}
