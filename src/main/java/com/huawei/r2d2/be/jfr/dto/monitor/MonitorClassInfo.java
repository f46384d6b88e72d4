/*
 * Aggregates monitor data for one class name: a count, a total duration, a list of per-thread
 * entries and a list of per-instance entries, plus a class-level stack tree. Equality and hash
 * code also take in the fields inherited from BasicDto. The three-argument constructor sets only
 * the name and the two lists, so the numeric fields start at zero and the tree at null until they
 * are set.
 */
package com.huawei.r2d2.be.jfr.dto.monitor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.huawei.r2d2.be.jfr.dto.BasicDto;
import com.huawei.r2d2.be.jfr.dto.PersistentHelper;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 *  信息
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class MonitorClassInfo extends BasicDto implements PersistentHelper {
    private static final long serialVersionUID = 5365321063493736727L;
    private String className;
    private int count;
    private List<DiffThreadInfo> diffThreadList;
    /**
     * This count is stored apart from diffThreadList; nothing here ties it to the list's size.
     */
    private int diffThreads;
    private List<InstancesInfo> instances;
    private long totalDuration;
    /**
     * Hidden from JSON but not transient, so Java serialization still writes it.
     */
    @JsonIgnore
    private int totalThread;
    @JsonIgnore
    private transient MonitorStackTraceTreeNode stackTraces;

    public MonitorClassInfo(String className, List<DiffThreadInfo> diffThreadList,
        List<InstancesInfo> instances) {
        this.className = className;
        this.diffThreadList = diffThreadList;
        this.instances = instances;
    }
}
