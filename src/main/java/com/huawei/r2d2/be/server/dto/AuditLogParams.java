/*
 * Carries the audit event type and the JVM id that the front end sends for an audit log entry.
 */
package com.huawei.r2d2.be.server.dto;

import com.huawei.r2d2.be.server.enums.AuditLogEvent;

import lombok.Data;

/**
 * An operation the front end asks to audit, and the JVM it concerns.
 */
@Data
public class AuditLogParams {
    private AuditLogEvent logEvent;

    private String jvmId;
}
