/*
 * A Spring Boot app whose GET endpoints are each annotated with RateLimit, covering refusal,
 * waiting for a permit, property placeholders, parameter matching and an unresolvable value.
 */
package com.zenronix.example;

import com.zenronix.ratelimiter.annotation.GetParam;
import com.zenronix.ratelimiter.annotation.RateLimit;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例应用：只依赖本库和注解，不扫描 com.zenronix.ratelimiter
 *
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * The tests show that /hello and /other, with identical settings, are limited independently.
     */
    @GetMapping("/hello")
    @RateLimit(value = "1", timeOut = 0)
    public String hello() {
        return "hello";
    }

    @GetMapping("/other")
    @RateLimit(value = "1", timeOut = 0)
    public String other() {
        return "other";
    }

    /**
     * With timeOut 3, a request waits for a permit instead of being refused at once.
     */
    @GetMapping("/wait")
    @RateLimit(value = "1", timeOut = 3)
    public String waitForPermit() {
        return "wait";
    }

    /**
     * The rate and the refusal message both come from properties through placeholders.
     */
    @GetMapping("/config")
    @RateLimit(value = "${example.rate}", timeOut = 0, errMsg = "${example.err-msg}")
    public String config() {
        return "config";
    }

    /**
     * The second parameter's value resolves to a blank property, and a blank configured value
     * never matches.
     */
    @GetMapping("/param")
    @RateLimit(value = "1", timeOut = 0, params = {
            @GetParam(name = "${example.param-name}", value = "${example.param-value}"),
            @GetParam(name = "type", value = "${example.blank}")})
    public String param() {
        return "param";
    }

    /**
     * No property backs this placeholder, so every call fails rather than being limited.
     */
    @GetMapping("/broken")
    @RateLimit("${example.missing}")
    public String broken() {
        return "broken";
    }
}
