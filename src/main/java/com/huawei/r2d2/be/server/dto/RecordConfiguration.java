/*
 * Settings for one recording session, checked through Bean Validation. Lombok's @Data generates
 * accessors, and for the boolean fields named isX Lombok keeps isX() as the getter and uses setX()
 * as the setter. Each @AssertTrue method below passes one or two fields to Validator, and when a
 * method returns false its message key is reported.
 */
package com.huawei.r2d2.be.server.dto;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class RecordConfiguration {
    @NotNull
    private String jvmId;

    private String physicalGuardianId;

    private String name;

    private long duration;

    private boolean isEnableMethodSample;

    private boolean isEnableThreadDump;

    private boolean isEnableFileIO;

    private boolean isEnableSocketIO;

    private long fileIOInterval;

    private long socketIOInterval;

    private long javaMethodSampleInterval;

    private long nativeMethodSampleInterval;

    private long threadDumpInterval;

    private boolean isEnableOldObjectSample;

    private long createTime;

    private String ip;

    /**
     * Bean Validation only treats these methods as properties because they follow the is-getter
     * naming.
     */
    @AssertTrue(message = "{duration.error}")
    public boolean isDurationError() {
        return Validator.isValidDuration(duration);
    }

    @AssertTrue(message = "{threadDumpIntervalLessDuration.error}")
    public boolean isThreadDumpIntervalLessThanDuration() {
        // Only this check ties two numeric settings together: the thread dump interval and the
        // duration.
        return Validator.threadDumpIntervalIsLessDuration(threadDumpInterval,duration);
    }

    @AssertTrue(message = "{javaMethodSampleInterval.error}")
    public boolean isJavaMethodSampleInterval() {
        // The Java and native sample interval checks both take the same isEnableMethodSample flag.
        return Validator.isValidJavaMethodSampleInterval(isEnableMethodSample,javaMethodSampleInterval);
    }

    @AssertTrue(message = "{nativeMethodSampleInterval.error}")
    public boolean isNativeMethodSampleInterval() {
        return Validator.isValidNativeMethodSampleInterval(isEnableMethodSample,nativeMethodSampleInterval);
    }

    @AssertTrue(message = "{threadDumpIntervalError.error}")
    public boolean isThreadDumpInterval() {
        // The thread dump interval is also checked against its own enable flag, apart from the
        // duration check above.
        return Validator.isValidThreadDumpInterval(isEnableThreadDump,threadDumpInterval);
    }

    @AssertTrue(message = "{fileIOIntervalError.error}")
    public boolean isFileIOInterval() {
        return Validator.isValidFileIOInterval(isEnableFileIO,fileIOInterval);
    }

    @AssertTrue(message = "{socketIOIntervalError.error}")
    public boolean isSocketIOInterval() {
        return Validator.isValidSocketIOInterval(isEnableSocketIO,socketIOInterval);
    }

}
