package com.zenronix.ratelimiter.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * 限流注解
 * 1、每秒处理多少请求数量?
 * 2、等待多少时间就走服务降级路径
 */
@Documented
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface RateLimit {

    /**
     * 支持${key}占位符从配置中取值
     * 默认值较大，用于表示较大的限流流量
     * 每秒处理多少-请求数量
     */
    String value() default "999999999";

    /**
     * 超时时间
     * 默认值:1
     * 注：超时时间只能设成整数
     */
    int timeOut() default 1;

    /**
     * 超时时间单位
     * 默认值：秒
     * @see TimeUnit
     */
    TimeUnit timeOutUnit() default TimeUnit.SECONDS;

    /**
     * 错误信息JSON
     * 限流后的错误信息返回值
     */
    String errMsg() default "{\"code\":500,\"msg\":\"服务器繁忙，请稍后再试！\"}";

    /**
     * 限流参数注解
     * 当请求传递此参数并且值相同时，限流才会生效
     * 占位符: ${key}:${value}
     */
    GetParam[] params() default {};

}
