/*
 * Raises HTTP 500 in two ways. The first wraps a message and cause under UNKNOWN_ERROR with an
 * empty argument list; the second reports a caller-chosen error code without a message.
 */
package com.huawei.r2d2.be.server.exception;

import java.util.Collections;

import org.springframework.http.HttpStatus;

public class InternalServerException extends ThorException {
    private static final long serialVersionUID = 9002256516232674787L;

    public InternalServerException(String message, Throwable cause) {
        super(message, cause, ErrorCode.UNKNOWN_ERROR, HttpStatus.INTERNAL_SERVER_ERROR, Collections.emptyList());
    }

    public InternalServerException(ErrorCode errorCode) {
        super(HttpStatus.INTERNAL_SERVER_ERROR, errorCode);
    }
}
