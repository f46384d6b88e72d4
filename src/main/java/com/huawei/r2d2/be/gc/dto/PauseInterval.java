/*
 * Holds pause statistics for one interval: a text and an integer form of the interval, the pause
 * count, the summed pause time and its share. Lombok generates the builder, accessors, equals,
 * hashCode and toString.
 */
package com.huawei.r2d2.be.gc.dto;

import com.huawei.r2d2.be.gc.entity.base.BaseEntity;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * PauseInterval.
 *
 */
@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class PauseInterval implements BaseEntity {
    /**
     * Java serialization checks this value on read, so changing it stops earlier serialized
     * instances from loading.
     */
    private static final long serialVersionUID = 1789353042316323679L;

    /**
     * 区间.
     */
    private String interval;

    /**
     * 暂停时间次数.
     */
    private int pauseTimes;

    /**
     * 暂停时间总数.
     */
    private double pauseTimeSum;

    /**
     * 暂停时间占比.
     */
    private double pauseTimePercent;

    /**
     * 区间数字.
     */
    private int intervalInt;
}
