/*
 * Unchecked, so callers need not declare it; it carries a message only, never a cause.
 */
package com.huawei.thor.profiler.wire;

/**
 * Thrown when a {@link WireIo} cannot be used for communication.
 */
public class WireIoException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public WireIoException(String message) {
        super(message);
    }
}
