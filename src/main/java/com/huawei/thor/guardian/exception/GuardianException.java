/*
 * Unchecked exception that pairs a message with a GuardianErrorCode. The constructors and create
 * factories differ only in argument order and in how details default, and all of them funnel into
 * the three-argument constructor.
 */
package com.huawei.thor.guardian.exception;

import lombok.Getter;

/**
 * Failure of a guardian operation: deploying, talking to or executing commands through a
 * guardian. The details are the message text; the code defaults to
 * {@link GuardianErrorCode#GUARDIAN_CMD_EXECUTION_FAILED}.
 */
@Getter
public class GuardianException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final GuardianErrorCode code;

    /**
     * Same text as getMessage(), held in its own field for the Lombok getter.
     */
    private final String details;

    public GuardianException(String details) {
        this(details, null, GuardianErrorCode.GUARDIAN_CMD_EXECUTION_FAILED);
    }

    public GuardianException(String details, GuardianErrorCode code) {
        this(details, null, code);
    }

    public GuardianException(String details, Throwable cause, GuardianErrorCode code) {
        super(details, cause);
        this.details = details;
        this.code = code;
    }

    /**
     * Exception whose details are the code's id.
     *
     * @param code error code
     * @return the exception
     */
    public static GuardianException create(GuardianErrorCode code) {
        return new GuardianException(code.getId(), null, code);
    }

    /**
     * Unlike create(code), null details stay null here, and getMessage() then returns null too.
     */
    public static GuardianException create(GuardianErrorCode code, String details) {
        return new GuardianException(details, null, code);
    }

    /**
     * Exception whose details are the message of the cause, or the code's id when the cause has
     * none.
     *
     * @param code  error code
     * @param cause the cause
     * @return the exception
     */
    public static GuardianException create(GuardianErrorCode code, Throwable cause) {
        // For example, a NullPointerException without a message together with
        // GUARDIAN_CMD_EXECUTION_FAILED gives details guardian.cmd.execution.failed.
        String details = cause == null ? null : cause.getMessage();
        return new GuardianException(details == null ? code.getId() : details, cause, code);
    }

    /**
     * Same as the three-argument constructor, with code and cause in the other order.
     */
    public static GuardianException create(String details, GuardianErrorCode code, Throwable cause) {
        return new GuardianException(details, cause, code);
    }

    /**
     * With module "A" and process "B" this returns "JavaPerf.A.B.", including the trailing dot.
     *
     * @return the prefix of the error body code
     */
    public String getErrorBodyCode() {
        // Needs a non-null code; the two- and three-argument constructors store whatever code they
        // are given.
        return "JavaPerf." + code.getModule() + "." + code.getProcess() + ".";
    }
}
