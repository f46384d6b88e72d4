package com.huawei.r2d2.be.jfr.dto;

import jdk.jfr.consumer.RecordedEvent;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class MethodSample extends BasicDto {

    /**
     * Time at which execution sampling started.
     */
    private long startTime;

    /**
     * The thread that was executing.
     */
    private ThreadBasicInfo thread;

    /**
     * The thread's stack trace.
     */
    private StackTrace stackTrace;

    private String state;

    public MethodSample(RecordedEvent event) {
        startTime = event.getStartTime().toEpochMilli();
        state = event.getString("state");
        stackTrace = new StackTrace(event.getStackTrace());
        // The thread comes from sampledThread, the thread that was sampled, rather than from the
        // event's own thread.
        thread = new ThreadBasicInfo(event.getThread("sampledThread"));
    }
}
