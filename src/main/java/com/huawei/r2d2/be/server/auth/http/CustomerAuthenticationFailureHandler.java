/*
 * Turns an authentication failure into a 401 response whose JSON body holds a code built from the
 * exception message, a localized "unauthorized" text, and the exception's cause.
 */
package com.huawei.r2d2.be.server.auth.http;

import com.huawei.r2d2.be.server.util.Translator;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;

import tools.jackson.databind.ObjectMapper;

/**
 * CustomerAuthenticationFailureHandler
 */
public class CustomerAuthenticationFailureHandler implements AuthenticationFailureHandler {
    private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * <p>onAuthenticationFailure.</p>
     *
     * @param request        a {@link jakarta.servlet.http.HttpServletRequest} object
     * @param response       a {@link jakarta.servlet.http.HttpServletResponse} object
     * @param exception      a {@link org.springframework.security.core.AuthenticationException} object
     * @throws java.io.IOException if any.
     */
    @Override
    public void onAuthenticationFailure(HttpServletRequest request,
                                        HttpServletResponse response,
                                        AuthenticationException exception)
        throws IOException {
        response.setStatus(HttpStatus.UNAUTHORIZED.value());
        response.setHeader("Content-Type", "application/json;charset=UTF-8");
        HashMap<String, Object> data = new HashMap<>();
        // For example, a message "Bad credentials" gives the code "JavaPerf.Common.TokenCheck.Bad
        // credentials".
        data.put("code", "JavaPerf.Common.TokenCheck.".concat(exception.getLocalizedMessage()));
        // The text follows Accept-Language, with en-US when the header is absent; a full header
        // such as "en-US,en;q=0.9" keeps only its well-formed leading subtags, here en.
        if (request.getHeader("Accept-Language") != null) {
            data.put("message", Translator.toLocale("unauthorized",
                Locale.forLanguageTag(request.getHeader("Accept-Language"))));
        } else {
            data.put("message", Translator.toLocale("unauthorized", Locale.forLanguageTag("en-US")));
        }
        // Serialized as null when the exception has no cause.
        data.put("messageArgs[]", exception.getCause());
        // The body is written as UTF-8 bytes, matching the charset declared in the Content-Type
        // header.
        response.getOutputStream().write(objectMapper.writeValueAsString(data).getBytes(StandardCharsets.UTF_8));
    }
}
