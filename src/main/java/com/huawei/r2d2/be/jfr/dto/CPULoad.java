/*
 * Captures one CPU load JFR event: its start time in epoch milliseconds and the jvmUser, jvmSystem
 * and machineTotal values, each read by field name.
 */
package com.huawei.r2d2.be.jfr.dto;

import jdk.jfr.consumer.RecordedEvent;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode(callSuper = true)
public class CPULoad extends BasicDto implements PersistentHelper {
    private static final long serialVersionUID = 4173608998399984412L;

    /**
     * 记录时间戳
     */
    private long startTime;

    /**
     * 当前jvm虚拟机使用CPU
     */
    private float jvmUser;

    /**
     * 当前虚拟机所占用的CPU和系统CPU的总量
     */
    private float machineTotal;

    /**
     * 当前系统使用CPU
     */
    private float jvmSystem;

    public CPULoad(RecordedEvent event) {
        startTime = event.getStartTime().toEpochMilli();
        // getFloat fails if the event has no field with this name, so only events carrying these
        // three fields can be passed.
        jvmSystem = event.getFloat("jvmSystem");
        jvmUser = event.getFloat("jvmUser");
        machineTotal = event.getFloat("machineTotal");
    }
}
