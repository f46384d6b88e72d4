/*
 * Signals an operation conflict as HTTP 409 with the CONFLICT error code and the caller's message.
 */
package com.huawei.r2d2.be.server.exception;

import org.springframework.http.HttpStatus;

public class ActionConflictException extends ThorException{
    private static final long serialVersionUID = -1344771776331876199L;

    public ActionConflictException(String message) {
        super(HttpStatus.CONFLICT, ErrorCode.CONFLICT, message);
    }
}
