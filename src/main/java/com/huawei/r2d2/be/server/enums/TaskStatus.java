/*
 * getCode, generated by Lombok, returns the lowercase code, so STOP gives stop.
 */
package com.huawei.r2d2.be.server.enums;

import lombok.Getter;

/**
 * Status of a task in the remote task manager; the code is the value sent to it.
 */
@Getter
public enum TaskStatus {
    RUNNING("running"),
    FINISH("finish"),
    STOP("stop");

    private final String code;

    TaskStatus(String code) {
        this.code = code;
    }
}
