/*
 * Writes a JSON string to a servlet response with a UTF-8 JSON content type.
 */
package com.zenronix.ratelimiter.util;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * 响应工具类
 *
 */
public class ResponseUtils {

    /**
     * 以UTF-8编码的JSON写出响应内容
     */
    public static void renderJson(HttpServletResponse response, String json) throws IOException {
        // The charset must be set before getWriter is called, or the writer will not use it.
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(json);
    }
}
