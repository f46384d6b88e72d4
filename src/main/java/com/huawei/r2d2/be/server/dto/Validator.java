package com.huawei.r2d2.be.server.dto;

import com.huawei.r2d2.be.gc.code.GcPhaseEnum;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Param Validator
 *
 */
public class Validator {
    /**
     * Durations are in milliseconds: 5 * 60 * 1000 = 300000, which is five minutes.
     */
    private static final long MAX_DURATION_IN_MILLS = 5 * 60 * 1000L;
    private static final long MIN_DURATION_IN_MILLS = 1L;
    /**
     * A duration of -1 means the task runs until stopped by hand, not for a fixed time.
     */
    private static final long MANUAL_STOP_FLAG = -1L;

    private static final int MIN_STACK_DEPTH = 16;

    private static final int MAX_STACK_DEPTH = 64;

    /**
     * Anchored, so find() must match the whole name: 6 to 32 characters with a letter first, e.g.
     * "a12345" passes and "a1234" fails.
     */
    private static final Pattern PATTERN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_.]{5,31}$");
    /**
     * Lowercase hex in 8-4-4-4-12 groups, 36 characters in all; uppercase hex fails.
     */
    private static final Pattern RECORDING_ID_PATTERN = Pattern
            .compile("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");

    private Validator() {
    }

    /**
     * check name is valid
     *
     * @param name name
     * @return boolean
     */
    public static boolean isValidGuardianOrRecordingName(String name) {
        if (name == null || name.trim().length() == 0) {
            return false;
        }

        Matcher matcher = PATTERN.matcher(name);
        return matcher.find();
    }

    /**
     * check recording id is valid
     *
     * @param recordingId recording id
     * @return boolean
     */
    public static boolean isValidRecordingId(String recordingId) {
        if (recordingId == null || recordingId.trim().length() == 0) {
            return false;
        }
        if (recordingId.length() != 36) {
            return false;
        }
        if (!recordingId.contains("-")) {
            return false;
        }
        Matcher matcher = RECORDING_ID_PATTERN.matcher(recordingId);
        return matcher.find();
    }

    /**
     * Verify the parameter gcPhase for verbose gc profiling
     *
     * @param phase input phase
     * @return boolean
     */
    public static boolean isValidGCLogPhase(String phase) {
        // An exact, case-sensitive match against the step keyword of one of seven phases.
        return Objects.equals(phase, GcPhaseEnum.YOUNG.getStepKeyword())
                || Objects.equals(phase, GcPhaseEnum.MIXED.getStepKeyword())
                || Objects.equals(phase, GcPhaseEnum.INITIAL_MARK.getStepKeyword())
                || Objects.equals(phase, GcPhaseEnum.MINOR.getStepKeyword())
                || Objects.equals(phase, GcPhaseEnum.MAJOR.getStepKeyword())
                || Objects.equals(phase, GcPhaseEnum.GC.getStepKeyword())
                || Objects.equals(phase, GcPhaseEnum.ALLOCATION_STALL.getStepKeyword());
    }

    /**
     * is valid duration
     *
     * @param duration task duration
     * @return boolean
     */
    public static boolean isValidDuration(long duration) {
        // True when the duration is accepted: either -1 for a manual stop, or 1 to 300000 ms.
        return duration == MANUAL_STOP_FLAG
                || (duration >= MIN_DURATION_IN_MILLS && duration <= MAX_DURATION_IN_MILLS);
    }

    /**
     * threaddump interval
     *
     * @param threadDumpInterval threadDumpInterval
     * @param duration           duration
     * @return boolean
     */
    public static boolean threadDumpIntervalIsLessDuration(long threadDumpInterval, long duration) {
        // Checked only for a bounded duration; with -1 or an out-of-range duration this check
        // always passes. An interval equal to the duration is accepted.
        if (duration >= MIN_DURATION_IN_MILLS && duration <= MAX_DURATION_IN_MILLS) {
            return threadDumpInterval <= duration;
        }
        return true;
    }

    /**
     * is valid java method sample interval
     *
     * @param isEnableMethodSample      isEnableMethodSample
     * @param javaMethodSampleInterval  javaMethodSampleInterval
     * @return boolean
     */
    public static boolean isValidJavaMethodSampleInterval(boolean isEnableMethodSample,
        long javaMethodSampleInterval) {
        // True when accepted. A disabled feature skips the range check, and this applies to each
        // interval check below.
        if (isEnableMethodSample) {
            return javaMethodSampleInterval >= 1L && javaMethodSampleInterval <= 1000L;
        }
        return true;
    }

    /**
     * is valid native method sample interval
     *
     * @param isEnableMethodSample      isEnableMethodSample
     * @param nativeMethodSampleInterval  nativeMethodSampleInterval
     * @return boolean
     */
    public static boolean isValidNativeMethodSampleInterval(boolean isEnableMethodSample,
        long nativeMethodSampleInterval) {
        if (isEnableMethodSample) {
            return nativeMethodSampleInterval >= 1L && nativeMethodSampleInterval <= 1000L;
        }
        return true;
    }

    /**
     * is valid threaddump interval
     *
     * @param isEnableThreadDump   isEnableThreadDump
     * @param threadDumpInterval   threadDumpInterval
     * @return boolean
     */
    public static boolean isValidThreadDumpInterval(boolean isEnableThreadDump,
        long threadDumpInterval) {
        if (isEnableThreadDump) {
            // 1000 to 300000 ms, which is one second to five minutes.
            return threadDumpInterval >= 1000L && threadDumpInterval <= 5 * 60 * 1000L;
        }
        return true;
    }

    /**
     * is valid fileIO interval
     *
     * @param isEnableFileIO    isEnableFileIO
     * @param fileIOInterval    fileIOInterval
     * @return boolean
     */
    public static boolean isValidFileIOInterval(boolean isEnableFileIO, Long fileIOInterval) {
        if (isEnableFileIO) {
            // Unboxed only when enabled, so a null interval throws NullPointerException then. Zero
            // is allowed.
            return fileIOInterval >= 0 && fileIOInterval <= 1000000L;
        }
        return true;
    }

    /**
     * is valid socketIO interval
     *
     * @param isEnableSocketIO          isEnableSocketIO
     * @param socketIOInterval          socketIOInterval
     * @return boolean
     */
    public static boolean isValidSocketIOInterval(boolean isEnableSocketIO, Long socketIOInterval) {
        if (isEnableSocketIO) {
            return socketIOInterval >= 0 && socketIOInterval <= 1000000L;
        }
        return true;
    }

    /**
     * check stack depth valid
     *
     * @param stackDepth stackDepth num
     * @return valid
     */
    public static boolean checkStackDepthNum(int stackDepth) {
        // Both ends are inclusive, 16 to 64.
        return stackDepth >= MIN_STACK_DEPTH && stackDepth <= MAX_STACK_DEPTH;
    }
}
