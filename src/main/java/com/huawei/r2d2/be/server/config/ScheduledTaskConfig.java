/*
 * Gives Spring's @Scheduled tasks a shared pool of five named threads, so up to five scheduled
 * tasks can run at the same time.
 */
package com.huawei.r2d2.be.server.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
@EnableScheduling
public class ScheduledTaskConfig implements SchedulingConfigurer {
    private final int poolSize = 5;

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setPoolSize(poolSize);
        scheduler.setThreadNamePrefix("thor-task-scheduler-");
        // The scheduler is created by hand rather than as a bean, so it must be initialized here
        // before the registrar uses it.
        scheduler.initialize();
        taskRegistrar.setTaskScheduler(scheduler);
    }
}
