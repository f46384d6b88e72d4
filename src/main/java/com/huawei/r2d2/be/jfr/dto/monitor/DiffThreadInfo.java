/*
 * Carries one thread's aggregate, its name with a total duration and a count, with accessors and
 * an all-args constructor generated by Lombok.
 */
package com.huawei.r2d2.be.jfr.dto.monitor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.huawei.r2d2.be.jfr.dto.PersistentHelper;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 *  信息
 */
@Data
@AllArgsConstructor
public class DiffThreadInfo implements PersistentHelper {
    private static final long serialVersionUID = 8965348854630679552L;
    private String threadName;
    private long totalDuration;
    private int count;
    /**
     * The stack tree is left out of JSON and, being transient, out of Java serialization.
     */
    @JsonIgnore
    private transient MonitorStackTraceTreeNode stackTraces;
}
