/*
 * Lists audit events, each carrying a fixed English sentence that Lombok exposes through a
 * generated getExpression().
 */
package com.huawei.r2d2.be.server.enums;

import lombok.Getter;

@Getter
public enum AuditLogEvent {
    DOWNLOAD_FLAME_GRAPH("Download flame graph.");

    String expression;

    AuditLogEvent(String expression) {
        this.expression = expression;
    }

}
