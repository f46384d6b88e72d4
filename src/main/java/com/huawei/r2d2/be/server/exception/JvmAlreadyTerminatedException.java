/*
 * Signals HTTP 400, leaving the other three ThorException constructor arguments null.
 */
package com.huawei.r2d2.be.server.exception;

import org.springframework.http.HttpStatus;

public class JvmAlreadyTerminatedException extends ThorException {

    private static final long serialVersionUID = 2630186448609805215L;

    public JvmAlreadyTerminatedException() {
        super(null, HttpStatus.BAD_REQUEST, null, null);
    }
}
