/*
 * Builds a DTO from a JFR jdk.JVMInformation event, rejecting any other event type. It keeps the
 * JVM name, version, arguments and start time.
 */
package com.huawei.r2d2.be.jfr.dto;

import jdk.jfr.consumer.RecordedEvent;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class JvmInformation extends BasicDto implements PersistentHelper {
    private static final long serialVersionUID = 5841122511880474342L;
    /**
     * JVM启动时间
     */
    private long jvmStartTime;

    private String javaApplication;

    /**
     * JVM启动参数
     */
    private String jvmArguments;

    /**
     * JVM名称
     */
    private String jvmName;

    /**
     * JVM版本号
     */
    private String jvmVersion;

    public JvmInformation(RecordedEvent event) {
        // Checks the event type before any field is read, so a wrong event fails with an
        // IllegalArgumentException that names its type.
        if (!"jdk.JVMInformation".equals(event.getEventType().getName())) {
            throw new IllegalArgumentException("Wrong Event Type: " +
                event.getEventType().getName());
        }
        this.jvmName = event.getString("jvmName");
        this.jvmVersion = event.getString("jvmVersion");
        // javaApplication is filled from the event's javaArguments field.
        this.javaApplication = event.getString("javaArguments");
        this.jvmArguments = event.getString("jvmArguments");
        // Start time is stored as epoch milliseconds.
        this.jvmStartTime = event.getInstant("jvmStartTime").toEpochMilli();
    }
}
