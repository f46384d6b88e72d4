/*
 * Raises HTTP 400 tagged KUBECTL_ERROR, whose message key is check.kubectl.config.fail; it takes
 * no arguments.
 */
package com.huawei.r2d2.be.server.exception;

import org.springframework.http.HttpStatus;

public class KubectlException extends ThorException {
    private static final long serialVersionUID = 6318112119731152899L;

    public KubectlException() {
        super(HttpStatus.BAD_REQUEST, ErrorCode.KUBECTL_ERROR);
    }
}
