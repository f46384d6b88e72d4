/*
 * Raises HTTP 403 with the FORBIDDEN error code, whose message key is permission.deny, and carries
 * no custom message.
 */
package com.huawei.r2d2.be.server.exception;

import org.springframework.http.HttpStatus;

public class PermissionDenyException extends ThorException {
    private static final long serialVersionUID = -6868949997216137159L;

    public PermissionDenyException() {
        super(HttpStatus.FORBIDDEN, ErrorCode.FORBIDDEN);
    }
}
