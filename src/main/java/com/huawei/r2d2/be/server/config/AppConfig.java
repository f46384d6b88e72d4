/*
 * Deletes old audit log records once a day through Spring scheduling, which this class also turns
 * on for the whole application. The number of days to keep comes from the thor.audit-log.age
 * property.
 */
package com.huawei.r2d2.be.server.config;

import com.huawei.r2d2.be.server.repository.AuditLogRepository;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@Slf4j
@Configuration
@EnableScheduling
public class AppConfig {
  @Autowired ThorServerProperties properties;

  @Autowired AuditLogRepository auditLogRepository;

  @Value("${thor.audit-log.age}")
  int auditLogAge;

  // every day at midnight
  @Scheduled(cron = "0 0 0 * * ?")
  public void removeExpiredAuditLogs() {
    // The cutoff is today's midnight in UTC minus auditLogAge days, so with age 30 every run on
    // the same UTC day uses the same cutoff, 30 days before that midnight.
    Instant instant = Instant.now().truncatedTo(ChronoUnit.DAYS).minus(auditLogAge, ChronoUnit.DAYS);
    log.info("remove audit log from database created before {}", instant);
    auditLogRepository.deleteLessThan(instant);
  }
}
