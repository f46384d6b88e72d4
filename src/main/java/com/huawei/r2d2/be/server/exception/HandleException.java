/*
 * A checked exception whose three constructors pass a message, a cause or nothing directly to
 * Exception.
 */
package com.huawei.r2d2.be.server.exception;

public class HandleException extends Exception {
    private static final long serialVersionUID = 5872819828922587162L;

    public HandleException(String message) {
        super(message);
    }

    public HandleException(Throwable cause) {
        super(cause);
    }

    public HandleException() {
        super();
    }
}
