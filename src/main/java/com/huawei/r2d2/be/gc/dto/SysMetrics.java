/*
 * Holds run-wide metrics as mutable fields: uptime bounds and the current uptime, throughput,
 * overhead, the maximum, sum, average and count of pauses, average linearity and the garbage
 * collector name. Lombok generates getters, setters, equals, hashCode and toString. There is no
 * builder, so instances start from the default constructor and are filled through setters.
 */
package com.huawei.r2d2.be.gc.dto;

import com.huawei.r2d2.be.gc.entity.base.BaseEntity;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * SysMetrics.
 *
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class SysMetrics implements BaseEntity {
    /**
     * Java serialization compares this value when reading a stored instance, so changing it breaks
     * loading earlier serialized data.
     */
    private static final long serialVersionUID = 1789353042316323679L;

    /**
     * 最小运行时间.
     */
    private double uptimeMin;

    /**
     * 最大运行时间.
     */
    private double uptimeMax;

    /**
     * 当前运行时间.
     */
    private double uptimeCurrent;

    /**
     * 吞吐率.
     */
    private double throughput;

    /**
     * GC开销.
     */
    private double gcOverhead;

    /**
     * 最大gc暂停时间.
     */
    private double maxPauseTime;

    /**
     * 暂停时间总数.
     */
    private double sumPauseTime;

    /**
     * 平均暂停时间.
     */
    private double avgPauseTime;

    /**
     * 暂停次数.
     */
    private int pauseTimes;

    /**
     * 平均线性度.
     */
    private double avgLinearity;

    /**
     * 垃圾回收器.
     */
    private String garbageName;
}
