/*
 * Exposes one GET endpoint that returns the disc usage reported by the injected DiscMonitor.
 */
package com.huawei.r2d2.be.server.rest;

import com.huawei.r2d2.be.server.entity.DiscUsage;
import com.huawei.r2d2.be.server.monitor.DiscMonitor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * DiscUsageRestApi
 */
@RestController
@RequestMapping("/api/usage")
public class DiscUsageRestApi {
    @Autowired
    private DiscMonitor discMonitor;

    /**
     * 获取磁盘使用情况
     * 
     * @return DiscUsage
     */
    @GetMapping("/disc")
    public DiscUsage getDiskUsage() {
        // Returns whatever DiscUsage the monitor gives back, with no permission check in this
        // method.
        return this.discMonitor.getUsage();
    }
}
