/*
 * Static helpers that read one servlet request: the path under the context, the client address
 * from a forwarding header or the socket, and a locale limited to Simplified Chinese and English.
 * Each helper tolerates a null request.
 */
package com.huawei.r2d2.be.server.util;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Http request helpers: request path, client ip and request language.
 */
public class HttpUtil {
    private static final List<Locale> SUPPORTED_LOCALES = List.of(Locale.SIMPLIFIED_CHINESE, Locale.ENGLISH);

    private HttpUtil() {
    }

    /**
     * The request path without the context path, e.g. "/api/ws".
     *
     * @param request the request
     * @return the path, empty when there is no request
     */
    public static Optional<String> getUrl(HttpServletRequest request) {
        if (request == null) {
            return Optional.empty();
        }
        String uri = request.getRequestURI();
        String contextPath = request.getContextPath();
        // Strips the context path only when it is non-empty and a prefix; for example,
        // /thor/api/ws under /thor gives /api/ws. Otherwise the URI is returned unchanged.
        if (uri != null && contextPath != null && !contextPath.isEmpty() && uri.startsWith(contextPath)) {
            uri = uri.substring(contextPath.length());
        }
        return Optional.ofNullable(uri);
    }

    /**
     * The client ip: the first address of X-Forwarded-For when a proxy set it, else the remote address.
     *
     * @param request the request
     * @return the client ip
     */
    public static String getClientIpAddress(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        String forwarded = request.getHeader("X-Forwarded-For");
        // A blank header, or one that is just unknown in any case, falls back to the remote
        // address.
        if (forwarded != null && !forwarded.isBlank() && !"unknown".equalsIgnoreCase(forwarded.trim())) {
            // Only the first entry counts; for example, "client, proxyA" gives client.
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }

    /**
     * The locale of the Accept-Language header, English when absent or not supported.
     *
     * @param request the request
     * @return the locale
     */
    public static Locale getAcceptLanguage(HttpServletRequest request) {
        String header = request == null ? null : request.getHeader("Accept-Language");
        if (header == null || header.isBlank()) {
            return Locale.ENGLISH;
        }
        try {
            // Locale.lookup picks the best supported match for the weighted ranges. For example,
            // zh-CN,zh;q=0.9 gives zh_CN, while fr-FR matches nothing and yields null.
            Locale locale = Locale.lookup(Locale.LanguageRange.parse(header), SUPPORTED_LOCALES);
            return locale == null ? Locale.ENGLISH : locale;
        } catch (IllegalArgumentException e) {
            return Locale.ENGLISH;
        }
    }
}
