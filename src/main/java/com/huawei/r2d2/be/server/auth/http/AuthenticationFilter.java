/*
 * Pulls a token out of each request the matcher selects and hands it, together with the client IP
 * and the request, to the AuthenticationManager as a CustomerAuthenticationToken.
 * attemptAuthentication chooses where the token comes from and uses handleDownloadUrl for download
 * paths. On success, the authentication is stored in the SecurityContext and the request continues
 * down the filter chain instead of going to a success handler. For the WebSocket endpoint, the
 * token travels in the Sec-WebSocket-Protocol header, and the success path echoes that value back.
 */
package com.huawei.r2d2.be.server.auth.http;

import com.huawei.r2d2.be.server.auth.token.CustomerAuthenticationToken;
import com.huawei.r2d2.be.server.util.HttpUtil;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

/**
 * AuthenticationFilter
 */
@Slf4j
public class AuthenticationFilter extends AbstractAuthenticationProcessingFilter {
    /**
     * <p>Constructor for AuthenticationFilter.</p>
     *
     * @param requiresAuth a {@link org.springframework.security.web.util.matcher.RequestMatcher} object
     */
    public AuthenticationFilter(final RequestMatcher requiresAuth) {
        super(requiresAuth);
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) {
        // Precedence runs as follows: the token header; the jwt value on download paths, even when
        // the header is set; the Authorization header while the token is still blank; and on
        // /api/ws, the first WebSocket subprotocol above all.
        String token = request.getHeader("token");
        PathMatcher matcher = new AntPathMatcher();
        // HttpUtil.getUrl must yield a value here, since get() throws on an empty Optional.
        Optional<String> uri = HttpUtil.getUrl(request);
        // ** spans any number of segments, so /api/a/b/actions/download/x matches.
        if (matcher.match("/api/**/actions/download/**", uri.get())) {
            token = handleDownloadUrl(request);
        }
        if (token == null || "".equals(token.trim())) {
            token = request.getHeader("Authorization");
        }
        if ("/api/ws".equals(uri.get())) {
            // This path requires the header; from "JWT%20abc, chat" the first entry "JWT%20abc"
            // decodes to "JWT abc", and a "+" also decodes to a space.
            String encodeUrlToken = request.getHeader("Sec-WebSocket-Protocol").split(",")[0];
            // token进行url解码
            try {
                token = URLDecoder.decode(encodeUrlToken, StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                // Leaves the token null, so authentication goes ahead without one.
                token = null;
            }
        }
        String ipAddress = HttpUtil.getClientIpAddress(request);
        Authentication requestAuthentication = new CustomerAuthenticationToken(ipAddress, token, request);
        return getAuthenticationManager().authenticate(requestAuthentication);
    }

    /**
     * Returns the JWT as "JWT <value>", or "" when none is found, which makes the caller fall back
     * to the Authorization header. Form and multipart requests use the jwt parameter; other
     * requests read the raw body, expected as jwt=<value>. Only the text between the first and
     * second "=" is kept, so "jwt=JWT+abc" and "jwt=JWT%20abc" both give "JWT abc".
     */
    private String handleDownloadUrl(HttpServletRequest request) {
        String contentType = request.getContentType();
        log.debug("handle download url, content type : {}", contentType);
        StringBuilder bodyString = new StringBuilder();
        if (contentType != null && (contentType.contains(MediaType.APPLICATION_FORM_URLENCODED_VALUE)
            || contentType.contains("multipart/form-data"))) {
            // A missing parameter gives "jwt=null", whose value lacks a JWT prefix and so ends as
            // "".
            String jwt = "jwt=" + request.getParameter("jwt");
            bodyString.append(jwt);
        } else {
            try (BufferedReader reader = request.getReader()) {
                String line;
                while ((line = reader.readLine()) != null) {
                    bodyString.append(line);
                }
            } catch (IOException ex) {
                // A read failure leaves the body empty, which also ends as "".
                log.error("read request body failed.", ex);
            }
        }
        String[] parts = bodyString.toString().split("=");
        String body = parts.length > 1 ? parts[1].trim() : "";
        if (body.startsWith("JWT+")) {
            return body.replace("JWT+", "JWT ");
        } else if (body.startsWith("JWT ")) {
            return body;
        } else if (body.startsWith("JWT%20")) {
            return body.replace("JWT%20", "JWT ");
        } else {
            return "";
        }
    }


    @Override
    protected void successfulAuthentication(final HttpServletRequest request,
                                            final HttpServletResponse response,
                                            final FilterChain chain,
                                            final Authentication authResult) throws IOException, ServletException {
        SecurityContextHolder.getContext().setAuthentication(authResult);
        Optional<String> uri = HttpUtil.getUrl(request);
        // ws校验成功后，将Sec-WebSocket-Protocol响应头设置为校验过的token
        if ("/api/ws".equals(uri.get())) {
            // The handshake response must name a subprotocol the client offered, so the first
            // offered value is echoed still URL-encoded, exactly as it was sent.
            String encodeUrlToken = request.getHeader("Sec-WebSocket-Protocol").split(",")[0];
            response.setHeader("Sec-WebSocket-Protocol", encodeUrlToken);
        }
        // Continuing the chain lets the request reach its handler; the inherited implementation
        // would pass it to a success handler instead.
        chain.doFilter(request, response);
    }
}
