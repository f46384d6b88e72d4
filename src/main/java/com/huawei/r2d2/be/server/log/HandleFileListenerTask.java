/*
 * Starts watching files once the Spring application has started: ApplicationRunner calls run after
 * the context is ready, and init must finish before watch begins. The class-level @Async lets run
 * execute on an async executor, so a blocking watch need not hold up startup. Any I/O error or
 * interrupt is logged and ends the watching.
 */
package com.huawei.r2d2.be.server.log;

import com.huawei.r2d2.be.server.log.service.FileWatchedService;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * Task for handle the file listener based on the {@link ApplicationRunner}. The
 * watting of the file change was the async method.
 */
@Slf4j
@Async
@Component
public class HandleFileListenerTask implements ApplicationRunner {
    @Autowired
    private FileWatchedService fileWatchedService;

    @Override
    public void run(ApplicationArguments args) {
        try {
            fileWatchedService.init();
            fileWatchedService.watch();
        } catch (IOException | InterruptedException e) {
            log.error("The file listening service is abnormal.", e);
        }
    }
}
