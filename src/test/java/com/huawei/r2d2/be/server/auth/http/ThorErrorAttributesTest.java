package com.huawei.r2d2.be.server.auth.http;

import static org.assertj.core.api.Assertions.assertThat;

import com.huawei.r2d2.be.server.exception.InternalServerException;

import jakarta.servlet.RequestDispatcher;

import java.net.ConnectException;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.ServletWebRequest;

/**
 * The body of the server's error page.
 */
class ThorErrorAttributesTest {
    @Test
    void errorPageCarriesTheMessageTheContainerForwardedWithTheStatus() {
        // As after response.sendError(403, "Forbidden") from the security chain: the container
        // forwards to /error with the status and the message, and no exception.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/error");
        request.setAttribute(RequestDispatcher.ERROR_STATUS_CODE, 403);
        request.setAttribute(RequestDispatcher.ERROR_MESSAGE, "Forbidden");

        Map<String, Object> body = new ThorErrorAttributes()
            .getErrorAttributes(new ServletWebRequest(request), ErrorAttributeOptions.defaults());

        assertThat(body.get("message")).isEqualTo("Forbidden");
        assertThat((Object[]) body.get("messageArgs")).containsExactly("Forbidden");
    }

    @Test
    void errorPageCarriesTheMessageOfAFailedUserManagerCall() {
        // As when a token is checked while the user manager is down: the exception thrown in the
        // security chain is forwarded to /error.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/error");
        request.setAttribute(RequestDispatcher.ERROR_STATUS_CODE, 500);
        request.setAttribute(RequestDispatcher.ERROR_EXCEPTION,
            new InternalServerException("call user management", new ConnectException("Connection refused")));

        Map<String, Object> body = new ThorErrorAttributes()
            .getErrorAttributes(new ServletWebRequest(request), ErrorAttributeOptions.defaults());

        assertThat(body.get("message")).isEqualTo("call user management");
    }
}
