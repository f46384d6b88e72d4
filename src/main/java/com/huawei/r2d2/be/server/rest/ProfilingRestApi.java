/*
 * Offers a single precheck endpoint for profiling a JVM, limited to ADMIN and USER roles, which
 * calls ProfilingService twice in a fixed order.
 */
package com.huawei.r2d2.be.server.rest;

import com.huawei.r2d2.be.profiling.ProfilingService;
import com.huawei.r2d2.be.server.dto.Result;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * ProfilingRestApi class
 */
@RestController
@RequestMapping("/api/profiling")
public class ProfilingRestApi {
    @Autowired
    private ProfilingService profilingService;

    /**
     * Check Profiling is support on specify JVM.
     *
     * @param jvmId the JVM's uuid.
     * @return result Result object.
     */
    @GetMapping("/{jvmId}/precheck")
    @Secured({"ROLE_ADMIN", "ROLE_USER"})
    public Result<Boolean> checkJvm(@PathVariable("jvmId") String jvmId) {
        // Any return value is ignored, so this call matters only for its own effect; for example,
        // an exception it throws stops the request before the connection-limit check.
        profilingService.checkJvmActuallyRunningInContainer(jvmId);
        // The service's Result is returned as is.
        return profilingService.checkMaxConnectionLimit();
    }
}
