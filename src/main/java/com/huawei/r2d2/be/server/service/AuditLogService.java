/*
 * Provides the audit-logging contract and two default helpers that read the current Spring
 * Security principal. getUser yields the authenticated ThorUserDetails or nothing, and
 * getIpAddress uses it to choose a client IP. Implementations then pass that IP to createLog.
 */
package com.huawei.r2d2.be.server.service;

import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.util.HttpUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public interface AuditLogService {
    /**
     * 记录审计日志
     *
     * @param ip          请求IP
     * @param operation   操作名称
     * @param resource    资源列表，使用逗号分隔
     * @param isSucceeded 是否成功
     * @param token      token
     */
    void createLog(String ip, String operation, String resource, boolean isSucceeded, String token);

    /**
     * 获取当前用户
     *
     * @return 用户信息
     */
    default Optional<ThorUserDetails> getUser() {
        // A missing Authentication, or a principal of any other type (for example an anonymous
        // principal string), produces Optional.empty().
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Object principal = (authentication == null) ? null : authentication.getPrincipal();
        return (principal instanceof ThorUserDetails)
            ? Optional.of((ThorUserDetails) principal)
            : Optional.empty();
    }

    /**
     * 获取IP地址
     *
     * @param request 请求
     * @return IP地址
     */
    default String getIpAddress(HttpServletRequest request) {
        // The IP stored on the logged-in user wins. The request-derived address is used only when
        // no ThorUserDetails principal is present.
        String ip = getUser()
            .map(ThorUserDetails::getIp)
            .orElseGet(() -> HttpUtil.getClientIpAddress(request));
        // Keeps the last 250 characters with a "..." prefix, so the result is at most 253
        // characters. A 300-character value becomes "..." plus characters 51 to 300.
        if (ip != null && ip.length() > 250) {
            ip = "..." + ip.substring(ip.length() - 250);
        }
        return ip;
    }
}
