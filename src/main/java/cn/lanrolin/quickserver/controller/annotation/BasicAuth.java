package cn.lanrolin.quickserver.controller.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标识接口拦截,需要BasicAuth验证
 * */
@Target({ElementType.METHOD,ElementType.TYPE})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface BasicAuth {
    /**用户名*/
    String username();
    /**密码*/
    String password();
    /**域名*/
    String realm() default "quickServer Basic Auth";
}
