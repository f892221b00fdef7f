/*
 * Drives the example app through MockMvc, compares response bodies to decide whether a call passed
 * or was refused, and checks the startup log. The test methods share one application context, so
 * call counts on an endpoint can carry over between tests.
 */
package com.zenronix.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * 通过示例应用的接口测试限流
 *
 */
@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class RateLimitTest {

    /**
     * The body a refused call returns when RateLimit gives no errMsg.
     */
    private static final String DEFAULT_ERR_MSG = "{\"code\":500,\"msg\":\"服务器繁忙，请稍后再试！\"}";

    @Autowired
    private MockMvc mvc;

    /**
     * Returns the body whatever the status, so the tests tell a refusal from a pass by the body
     * alone.
     */
    private String get(String uri) throws Exception {
        return mvc.perform(MockMvcRequestBuilders.get(uri)).andReturn().getResponse().getContentAsString();
    }

    @Test
    void aspectRegistersItselfWithoutScan(CapturedOutput output) {
        // This line is logged at startup even though the example app does not scan the library
        // package.
        assertThat(output).contains("Api限流切面已生效...");
    }

    @Test
    void refusedRequestGetsDefaultErrMsgAsUtf8Json() throws Exception {
        // The first call passes and the second is left unchecked, so only the third is expected to
        // be refused.
        assertThat(get("/hello")).isEqualTo("hello");
        get("/hello");
        mvc.perform(MockMvcRequestBuilders.get("/hello"))
                .andExpect(content().contentType("application/json;charset=UTF-8"))
                .andExpect(content().string(DEFAULT_ERR_MSG));
    }

    @Test
    void requestWaitsForPermitWithinTimeOut() throws Exception {
        long start = System.nanoTime();
        for (int i = 0; i < 3; i++) {
            assertThat(get("/wait")).isEqualTo("wait");
        }
        // At rate 1, three waiting calls must together take over 0.9 seconds (900,000,000 ns).
        assertThat(System.nanoTime() - start).isGreaterThan(900_000_000L);
    }

    @Test
    void placeholdersTakeRateAndErrMsgFromProperties() throws Exception {
        assertThat(get("/config")).isEqualTo("config");
        get("/config");
        // This body comes from the example.err-msg property instead of the default message.
        assertThat(get("/config")).isEqualTo("{\"code\":429,\"msg\":\"too many requests\"}");
    }

    @Test
    void onlyMatchingParamIsLimited() throws Exception {
        get("/param?channel=vip");
        get("/param?channel=vip");
        assertThat(get("/param?channel=vip")).isEqualTo(DEFAULT_ERR_MSG);
        // Calls without the parameter, or with a different value, are not limited.
        assertThat(get("/param")).isEqualTo("param");
        assertThat(get("/param?channel=free")).isEqualTo("param");
        // 配置值为空时永不匹配
        assertThat(get("/param?type=")).isEqualTo("param");
    }

    @Test
    void eachMethodHasItsOwnLimiter() throws Exception {
        for (int i = 0; i < 3; i++) {
            get("/hello");
        }
        // /other still passes after /hello has used up its permits.
        assertThat(get("/other")).isEqualTo("other");
    }

    @Test
    void unresolvedValueFailsTheCall() {
        // The unresolved placeholder cannot be parsed as a number, so the failure's root cause is
        // NumberFormatException.
        assertThatThrownBy(() -> get("/broken")).hasRootCauseInstanceOf(NumberFormatException.class);
    }
}
