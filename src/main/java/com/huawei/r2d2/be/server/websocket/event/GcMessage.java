package com.huawei.r2d2.be.server.websocket.event;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Gc Message.
 *
 */
@Data
@AllArgsConstructor
public class GcMessage {

    /**
     * gcId.
     */
    private long gcId;

    /**
     * startTime.
     */
    private long startTime;

    /**
     * duration.
     */
    private long duration;

    /**
     * pauseTime.
     */
    private long pauseTime;

    /**
     * gcName.
     */
    private String gcName;

    /**
     * gcCause.
     */
    private String gcCause;

    /**
     * committedBeforeGc.
     */
    private long committedBeforeGc;

    /**
     * committedAfterGc.
     */
    private long committedAfterGc;

    /**
     * usedBeforeGc.
     */
    private long usedBeforeGc;

    /**
     * usedAfterGc.
     */
    private long usedAfterGc;

    /**
     * gcThreadCount.
     */
    private long gcThreadCount;

}
