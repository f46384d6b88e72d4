/*
 * Runtime exception that carries an error code, an HTTP status and an optional list of message
 * arguments. Every constructor ends in one of the two full constructors, and both replace a null
 * error code with UNKNOWN_ERROR. The argument-taking convenience constructors pass a null cause.
 * Only the message-taking constructors set a detail message. getErrorMessage localizes the code's
 * id with the arguments through Translator.
 */
package com.huawei.r2d2.be.server.exception;

import com.huawei.r2d2.be.server.util.Translator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

import org.springframework.http.HttpStatus;

public class ThorException extends RuntimeException {
    private static final long serialVersionUID = -4076753708656119235L;

    @Getter
    private ErrorCode errorCode;

    @Getter
    private HttpStatus statusCode;

    @Getter
    private List<?> args;

    public ThorException(ErrorCode errorCode, HttpStatus statusCode, Throwable cause) {
        this(errorCode, statusCode, cause, null);
    }

    public ThorException(ErrorCode errorCode, HttpStatus statusCode, String message) {
        this(message, null, errorCode, statusCode, null);
    }

    public ThorException(String message, Throwable cause, ErrorCode errorCode, HttpStatus statusCode,
        List<?> args) {
        super(message, cause);
        // A null code falls back to UNKNOWN_ERROR, so errorCode is never null once an instance is
        // built.
        ErrorCode tmpErrorCode = errorCode;
        if (errorCode == null) {
            tmpErrorCode = ErrorCode.UNKNOWN_ERROR;
        }
        this.errorCode = tmpErrorCode;
        this.statusCode = statusCode;
        // args stays null when the first two constructors are used, and it reaches
        // Translator.toLocale unchanged.
        this.args = args;
    }

    public ThorException(ErrorCode errorCode, HttpStatus statusCode, Throwable cause, List<?> args) {
        super(cause);
        ErrorCode tmpErrorCode = errorCode;
        if (errorCode == null) {
            tmpErrorCode = ErrorCode.UNKNOWN_ERROR;
        }
        this.errorCode = tmpErrorCode;
        this.statusCode = statusCode;
        this.args = args;
    }

    public ThorException(HttpStatus statusCode, ErrorCode errorCode) {
        this(errorCode, statusCode, null, Collections.emptyList());
    }

    public ThorException(HttpStatus statusCode, ErrorCode errorCode, Object arg0) {
        // Arrays.asList gives a fixed-size list, and a null arg0 becomes a single null element.
        this(errorCode, statusCode, null, Arrays.asList(arg0));
    }

    public ThorException(HttpStatus statusCode, ErrorCode errorCode, Object arg0, Object arg1) {
        this(errorCode, statusCode, null, Arrays.asList(arg0, arg1));
    }

    public ThorException(HttpStatus statusCode, ErrorCode errorCode, Object arg0, Object arg1, Object arg2) {
        this(errorCode, statusCode, null, Arrays.asList(arg0, arg1, arg2));
    }

    /**
     * Falls back to the status reason phrase when there is no code, then to the 500 reason phrase
     * when there is no status either.
     */
    public String getErrorMessage() {
        if (errorCode != null) {
            return Translator.toLocale(errorCode.getId(), args);
        } else if (statusCode != null) {
            return statusCode.getReasonPhrase();
        } else {
            return HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase();
        }
    }

    public String errorCodeToString() {
        if (errorCode != null) {
            return errorCode.name();
        } else {
            return HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase();
        }
    }

    public String getErrorBodyCode() {
        if (errorCode != null) {
            // Builds a prefix with a trailing dot, e.g. module "heap" and process "dump" give
            // "JavaPerf.heap.dump.".
            return "JavaPerf.".concat(errorCode.getModule().concat(".").
                concat(errorCode.getProcess()).concat("."));
        } else {
            return HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase();
        }
    }
}
