package com.huawei.r2d2.be.server.entity;

/**
 * CANCELED and FAILED share code "300", so a code cannot be mapped back to a single state.
 */
public enum JvmRecordState {
    // record jfr files is preparing
    SCHEDULED("200"),
    // recording
    RECORDING("100"),
    // record jfr files is finished
    FINISHED("400"),
    // record was canceled
    CANCELED("300"),
    // record jfr files failed
    FAILED("300");

    private String code;

    JvmRecordState(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
