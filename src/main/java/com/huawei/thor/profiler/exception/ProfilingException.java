/*
 * Unchecked exception that may carry a ProfilingErrorCode. The public constructor leaves the code
 * null, while the create factories set it and build the message from the code's id. Code that
 * reads getErrorCode must handle null.
 */
package com.huawei.thor.profiler.exception;

import lombok.Getter;

/**
 * Failure of a profiling operation, on the agent or on the server.
 */
public class ProfilingException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    @Getter
    private final ProfilingErrorCode errorCode;

    public ProfilingException(String message) {
        this(message, null);
    }

    private ProfilingException(String message, ProfilingErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * The message is exactly the id, for example profiling.session.not.found.
     */
    public static ProfilingException create(ProfilingErrorCode errorCode) {
        return new ProfilingException(errorCode.getId(), errorCode);
    }

    /**
     * The message is the code's id followed by the details.
     *
     * @param errorCode error code
     * @param details   details of the failure
     * @return the exception
     */
    public static ProfilingException create(ProfilingErrorCode errorCode, String details) {
        return new ProfilingException(errorCode.getId() + ": " + details, errorCode);
    }
}
