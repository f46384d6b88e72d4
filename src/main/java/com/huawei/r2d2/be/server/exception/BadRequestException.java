/*
 * Reports an invalid request as HTTP 400 with the BAD_REQUEST error code and the caller's message.
 */
package com.huawei.r2d2.be.server.exception;

import org.springframework.http.HttpStatus;

public class BadRequestException extends ThorException {
    private static final long serialVersionUID = 5872819828922587168L;

    public BadRequestException(String message) {
        super(HttpStatus.BAD_REQUEST, ErrorCode.BAD_REQUEST, message);
    }
}
