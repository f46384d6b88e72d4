/*
 * Copies a JFR monitor-enter event into plain serializable fields: monitor class, start time,
 * duration, thread, stack trace and monitor address.
 */
package com.huawei.r2d2.be.jfr.dto;

import java.util.Locale;

import jdk.jfr.consumer.RecordedEvent;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class JavaMonitorEnter extends BasicDto {
    /**
     * Start time
     */
    private long startTime;

    /**
     * Duration
     */
    private long duration;

    /**
     * 接受事件的线程名称和线程Id
     */
    private ThreadBasicInfo thread;

    private ThreadBasicInfo previousThread;

    /**
     * The address of the monitor being entered
     */
    private String address;
    /**
     * 监视器对象的类名
     */
    private String monitorClass;

    /**
     * 堆栈信息
     */
    private StackTrace stackTrace;

    public JavaMonitorEnter(RecordedEvent event) {
        monitorClass = event.getClass("monitorClass").getName();
        startTime = event.getStartTime().toEpochMilli();
        // Duration is kept in nanoseconds while startTime is in epoch milliseconds, so the two
        // need converting before being combined.
        duration = event.getDuration().toNanos();
        thread = new ThreadBasicInfo(event.getThread());
        stackTrace = new StackTrace(event.getStackTrace());
        // Formats the address as uppercase hex with a 0x prefix, for example 255 becomes 0xFF.
        // Locale.ENGLISH keeps the uppercasing independent of the default locale.
        address = "0x" + Long.toHexString(event.getLong("address")).toUpperCase(Locale.ENGLISH);
    }

}
