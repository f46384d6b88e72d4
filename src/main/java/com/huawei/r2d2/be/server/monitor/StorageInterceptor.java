/*
 * A Spring MVC interceptor that rejects storage-writing requests when the disc check says to.
 * preHandle takes the HTTP method and the request URL, preferring the one from HttpUtil and
 * otherwise using the full request URL. It passes both to onIntercept on an anonymous
 * DiscCheckInterceptor, which is given the write-path list and the current usage from DiscMonitor.
 * A positive result throws DiscSpaceException carrying the usage; otherwise the request proceeds.
 */
package com.huawei.r2d2.be.server.monitor;

import com.huawei.r2d2.be.server.entity.DiscUsage;
import com.huawei.r2d2.be.server.exception.DiscSpaceException;
import com.huawei.r2d2.be.server.util.HttpUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Rejects requests that need to write to storage when the disc check intercepts them.
 *
 */
@Slf4j
@Component
public class StorageInterceptor implements HandlerInterceptor {
    // Request paths that need to write to storage
    private static final String[] API_REQUIRED_WRITE_STORAGE = new String[] {
            "/api/guardians",
            "start-record",
            "start-profile",
            "/api/records/actions/upload",
            "/api/heap/actions/upload",
            "/api/threadDump/actions/upload",
            "/api/gcLog/actions/upload"
    };
    @Autowired
    private DiscMonitor discMonitor;

    /**
     * The anonymous instance is created at construction, before discMonitor is field-injected. It
     * only dereferences discMonitor when currentDiscUsage is called, by which time injection has
     * happened.
     */
    private final DiscCheckInterceptor discCheckInterceptor = new DiscCheckInterceptor() {
        @Override
        public String[] rejectedRequests() {
            return API_REQUIRED_WRITE_STORAGE;
        }

        @Override
        public DiscUsage currentDiscUsage() {
            return discMonitor.getUsage();
        }
    };

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        String method = request.getMethod();
        Optional<String> url = HttpUtil.getUrl(request);
        // When HttpUtil yields an empty Optional, the full request URL string is used instead.
        if (discCheckInterceptor.onIntercept(url.orElse(request.getRequestURL().toString()), method)) {
            // Usage is read again for the exception, so the reported value comes from a second
            // call to getUsage.
            throw new DiscSpaceException(discMonitor.getUsage());
        }
        return true;
    }
}
