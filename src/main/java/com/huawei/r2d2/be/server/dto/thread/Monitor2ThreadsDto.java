/*
 * Filled field by field through Lombok setters; the counts and the text list are set
 * independently, so nothing here keeps them in agreement.
 */
package com.huawei.r2d2.be.server.dto.thread;

import java.util.List;

import lombok.Data;

/**
 * One monitor of a thread dump with the threads that hold it or wait for it.
 */
@Data
public class Monitor2ThreadsDto {
    private String monitorId;

    private String monitorName;

    /**
     * One entry per thread, e.g. THREAD-LOCKED:"main" tid=0x1.
     */
    private List<String> threadText;

    /**
     * Number of threads that hold the monitor.
     */
    private int locked;

    /**
     * Number of threads that wait for the monitor.
     */
    private int waiting;
}
