/*
 * Reports heap dump parsing failures as HTTP 500, defaulting to HEAP_DUMP_PARSE_ERROR. One
 * constructor wraps a caught exception, and another lets the caller choose a different error code.
 */
package com.huawei.r2d2.be.server.exception;

import org.springframework.http.HttpStatus;

public class HeapParseException extends ThorException {
    private static final long serialVersionUID = -2793465274593210589L;

    public HeapParseException(String message) {
        super(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.HEAP_DUMP_PARSE_ERROR, message);
    }

    /**
     * This ThorException constructor takes the error code before the status, the reverse of the
     * message form above.
     */
    public HeapParseException(Exception ex) {
        super(ErrorCode.HEAP_DUMP_PARSE_ERROR, HttpStatus.INTERNAL_SERVER_ERROR, ex);
    }

    public HeapParseException(ErrorCode errorCode, String message) {
        super(HttpStatus.INTERNAL_SERVER_ERROR, errorCode, message);
    }
}
