/*
 * Copies the OS and Java names, the OS and Java thread ids and the id of a JFR RecordedThread into
 * a plain Lombok data object, all read once at construction.
 */
package com.huawei.r2d2.be.jfr.dto;

import jdk.jfr.consumer.RecordedThread;

import lombok.Data;

@Data
public class ThreadBasicInfo {

    private String osName;
    private String javaName;
    private long osThreadId;
    private long javaThreadId;
    private long id;

    public ThreadBasicInfo(RecordedThread thread) {
        this.osName = thread.getOSName();
        this.javaName = thread.getJavaName();
        this.osThreadId = thread.getOSThreadId();
        this.javaThreadId = thread.getJavaThreadId();
        this.id = thread.getId();
    }
}
