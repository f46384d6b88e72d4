package com.huawei.thor.profiler.agent;

import java.lang.management.MemoryUsage;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * GC事件数据
 */
@Data
@AllArgsConstructor
@Builder
public class GcEvent {
    /**
     * gc事件ID
     */
    private long id;

    /**
     * gc名称
     */
    private String gcName;

    /**
     * gc的动作名称
     */
    private String gcAction;

    /**
     * gc原因
     */
    private String gcCause;

    /**
     * gc执行时长
     */
    private long duration;

    /**
     * gc pause time
     */
    private long pauseTime;

    /**
     * gc开始时间
     */
    private long startTime;

    /**
     * gc结束时间
     */
    private long endTime;

    /**
     * 回收的gc线程数量
     */
    private int gcThreadCount;

    /**
     * gc发生前内存情况
     */
    private Map<String, MemoryUsage> memoryUsageBeforeGc;

    /**
     * gc发生后内存情况
     */
    private Map<String, MemoryUsage> memoryUsageAfterGc;

    /**
     * 吞吐率
     */
    private double throughput;
}
