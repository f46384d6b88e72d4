/*
 * Starts three background jobs once the Spring Boot application is up: disk usage monitoring, the
 * guardian manager's periodic JVM refresh, and creation of thread dump parse tasks. Spring calls
 * run only after the context is ready, so all three injected beans exist by then.
 */
package com.huawei.r2d2.be.server.config;

import com.huawei.r2d2.be.guardian.GuardianMsgManager;
import com.huawei.r2d2.be.server.monitor.DiscUsageManager;
import com.huawei.r2d2.be.server.service.ThreadDumpManageServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Async
@Component
public class AfterServiceStarted implements ApplicationRunner {
    @Autowired
    private DiscUsageManager discUsageManager;
    @Autowired
    private GuardianMsgManager guardianMsgManager;
    @Autowired
    private ThreadDumpManageServiceImpl threadDumpManageServiceImpl;

    @Override
    public void run(ApplicationArguments args) {
        // The calls run one after another in this order, and an exception from one stops the later
        // ones from starting.
        discUsageManager.startMonitor();
        guardianMsgManager.startJvmRefresh();
        threadDumpManageServiceImpl.getAndCreateParseTask();
    }
}
