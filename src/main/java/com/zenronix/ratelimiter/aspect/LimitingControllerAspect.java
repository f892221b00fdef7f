/*
 * Throttles calls to methods carrying @RateLimit. Each call resolves the annotation's rate and
 * error text, expanding ${key} placeholders from the Spring environment, then asks a per-method
 * Guava RateLimiter for a permit. When the annotation lists params, throttling applies only if a
 * request parameter matches a listed value; otherwise the call passes straight through. A call
 * that cannot get a permit within the timeout gets the error JSON written to the servlet response
 * and a null return instead of running the method.
 */
package com.zenronix.ratelimiter.aspect;

import com.google.common.util.concurrent.RateLimiter;
import com.zenronix.ratelimiter.annotation.GetParam;
import com.zenronix.ratelimiter.annotation.RateLimit;
import com.zenronix.ratelimiter.util.ResponseUtils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.stereotype.Component;

/**
 * 接口限流切面
 *
 */
@Aspect
@Component
public class LimitingControllerAspect implements InitializingBean {

    public static final Logger log = LoggerFactory.getLogger(LimitingControllerAspect.class);

    @Resource
    private ConfigurableEnvironment environment;
    @Resource
    public HttpServletResponse response;
    @Resource
    public HttpServletRequest request;

    /**
     * Each annotated method has its own limiter, made on its first call. It starts unbounded until
     * the call sets that method's rate.
     */
    private final Map<Method, RateLimiter> rateLimiters = new ConcurrentHashMap<>();

    /**
     * 切点定义:带有@RateLimit注解的方法
     */
    @Pointcut("@annotation(com.zenronix.ratelimiter.annotation.RateLimit)")
    public void pointcut() {
    }

    /**
     * 环绕通知
     */
    @Around("pointcut()")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        String uri = request.getRequestURI();
        log.debug("拦截到了 {} 方法,url = {}", joinPoint.getSignature().getName(),uri);
        Object obj = null;
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        Method targetMethod = methodSignature.getMethod();
        if (targetMethod.isAnnotationPresent(RateLimit.class)) {
            RateLimit rateLimit = targetMethod.getAnnotation(RateLimit.class);
            String perSec = parseValue(rateLimit.value());
            RateLimiter rateLimiter = rateLimiters.computeIfAbsent(targetMethod, m -> RateLimiter.create(Double.MAX_VALUE));
            // The rate is reset on every call from the resolved value, so a changed property takes
            // effect on the next request. A non-integer value, or a placeholder whose property is
            // unset (null), makes Integer.valueOf throw before the method runs.
            rateLimiter.setRate(Integer.valueOf(perSec));
            String errMsg = parseValue(rateLimit.errMsg());
            GetParam[] params = rateLimit.params();
            if (params.length > 0) {
                boolean isRateLimit = false;
                for (int i = 0; i < params.length; i++) {
                    String key = parseValue(params[i].name());
                    String value = parseValue(params[i].value());
                    String parVal = request.getParameter(key);
                    // Blank configured values never match, so such an entry cannot enable
                    // throttling. For example, name=type and value=vip limit only requests
                    // carrying ?type=vip.
                    if(StringUtils.isNotBlank(value) && value.equals(parVal)) {
                        log.debug("限流:key = {},value = {}",key,parVal);
                        isRateLimit = true;
                        break;
                    }
                }
                if(!isRateLimit) return joinPoint.proceed();
            }
            // Waits up to timeOut in timeOutUnit for one permit; the defaults (1, SECONDS) block a
            // request for at most one second.
            if (!rateLimiter.tryAcquire(rateLimit.timeOut(), rateLimit.timeOutUnit())) {
                log.warn("接口 {} 并发量过大,响应错误信息:{}",uri,errMsg);
                ResponseUtils.renderJson(response, errMsg);
            } else {
                obj = joinPoint.proceed();
            }
        }
        // Stays null when the request was rejected, since the response body has already been
        // written.
        return obj;
    }

    @Override
    public void afterPropertiesSet() {
        log.info("Api限流切面已生效...");
    }

    private String parseValue(String val) {
        // Only the first ${...} is used, and the whole string is replaced by that property:
        // "${api.qps}" and "x${api.qps}y" both return the value of api.qps, or null if it is
        // unset. Strings without a placeholder return unchanged.
        Pattern p = Pattern.compile("\\$\\{(.*?)}");
        Matcher matcher = p.matcher(val);
        if(matcher.find()) {
            return environment.getProperty(matcher.group(1));
        }
        return val;
    }
}
