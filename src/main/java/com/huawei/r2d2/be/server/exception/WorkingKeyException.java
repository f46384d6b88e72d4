/*
 * ThorException subclass for failed working-key updates; its only factory always uses BAD_REQUEST
 * and a single empty-string message argument.
 */
package com.huawei.r2d2.be.server.exception;

import org.springframework.http.HttpStatus;

public class WorkingKeyException extends ThorException {

    private static final long serialVersionUID = -4947107997672001992L;

    private WorkingKeyException(ErrorCode code, HttpStatus statusCode, String arg) {
        super(statusCode, code, arg);
    }

    public static WorkingKeyException updateWorkingKeyFailed(ErrorCode errorCode) {
        return new WorkingKeyException(errorCode, HttpStatus.BAD_REQUEST, "");
    }
}
