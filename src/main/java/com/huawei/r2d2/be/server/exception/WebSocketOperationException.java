/*
 * Runtime exception that pairs an audit operation with the ThorException behind it, and exposes
 * that exception through a narrowed getCause.
 */
package com.huawei.r2d2.be.server.exception;

import com.huawei.r2d2.be.server.auth.annotation.AuditOperations;

import lombok.Getter;

public class WebSocketOperationException extends RuntimeException {

    private static final long serialVersionUID = -48169962429516017L;

    @Getter
    private final AuditOperations operation;

    /**
     * This is held in its own field and never passed to super, so the inherited cause stays unset
     * and getCause is overridden to return this one.
     */
    private final ThorException cause;

    public WebSocketOperationException(AuditOperations operation, ThorException cause) {
        this.operation = operation;
        this.cause = cause;
    }

    @Override
    public synchronized ThorException getCause() {
        return cause;
    }
}
