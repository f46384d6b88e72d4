/*
 * Carries one instance's aggregate, keyed by an address string, with total duration, count and a
 * per-thread breakdown, with Lombok accessors and an all-args constructor.
 */
package com.huawei.r2d2.be.jfr.dto.monitor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.huawei.r2d2.be.jfr.dto.PersistentHelper;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 *  信息
 */
@Data
@AllArgsConstructor
public class InstancesInfo implements PersistentHelper {
    private static final long serialVersionUID = -758020989733463886L;
    private String address;
    private long totalDuration;
    private int count;
    private List<DiffThreadInfo> diffThreads;
    /**
     * The selection flag and the stack tree are skipped by Jackson and, being transient, by Java
     * serialization.
     */
    @JsonIgnore
    private transient boolean isSelect = false;
    @JsonIgnore
    private transient MonitorStackTraceTreeNode stackTraces;
}
