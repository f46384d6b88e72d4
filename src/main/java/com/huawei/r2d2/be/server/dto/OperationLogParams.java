/*
 * Holds one audit-log entry: the operation, which Bean Validation requires to be non-null, plus
 * client IP, resource, a validity flag and a token.
 */
package com.huawei.r2d2.be.server.dto;

import com.huawei.r2d2.be.server.auth.annotation.AuditOperations;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class OperationLogParams {
    @NotNull
    private AuditOperations auditOperations;
    private String clientIp;
    private String resource;
    private boolean isValid;
    private String token;
}
