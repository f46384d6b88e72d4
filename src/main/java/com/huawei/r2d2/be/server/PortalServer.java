/*
 * Starts the Spring Boot application, scanning components under both base packages, leaving out
 * Elasticsearch data auto-configuration by class name, and turning on asynchronous method
 * execution.
 */
package com.huawei.r2d2.be.server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;

@SpringBootApplication(scanBasePackages = {"com.huawei.r2d2.be", "com.huawei.thor"},
        excludeName = {"org.springframework.boot.data.elasticsearch.autoconfigure.DataElasticsearchAutoConfiguration"})
@EnableAsync
public class PortalServer {

    public static void main(String[] args) {
        SpringApplication.run(PortalServer.class, args);
    }
}
