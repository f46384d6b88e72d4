/*
 * Reports an authentication failure as HTTP 401. The no-arg form leaves the other three
 * ThorException constructor arguments null, and the second form carries a message.
 */
package com.huawei.r2d2.be.server.exception;

import org.springframework.http.HttpStatus;

public class AuthException extends ThorException {
    private static final long serialVersionUID = 7847294193766920312L;

    public AuthException() {
        super(null, HttpStatus.UNAUTHORIZED, null, null);
    }

	public AuthException(String message){
		super(null, HttpStatus.UNAUTHORIZED, message);
	}
}
