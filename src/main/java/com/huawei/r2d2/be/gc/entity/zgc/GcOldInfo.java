/*
 * Mutable holder of per-phase durations for an old-generation ZGC cycle, with one double per
 * phase. Each field stays 0.0 until it is set through the Lombok-generated setters, so a phase
 * that never occurred cannot be told apart from one that took zero time.
 */
package com.huawei.r2d2.be.gc.entity.zgc;

import com.huawei.r2d2.be.gc.entity.base.BaseEntity;

import lombok.Data;

/**
 * old gc 信息
 *
 */
@Data
public class GcOldInfo implements BaseEntity {

    /**
     * Shares its value with other classes in this package; changing it makes Java serialization
     * reject streams written with the old value.
     */
    private static final long serialVersionUID = 1789353042316323679L;

    /**
     * 并发标记
     */
    private double concurrentMark;
    /**
     * 标记结束暂停
     */
    private double pauseMarkEnd;

    /**
     * 并发释放标记阶段
     */
    private double concurrentMarkFree;

    /**
     * 并发处理非强引用
     */
    private double concurrentProcessNonStrong;

    /**
     *  并发重置转移集
     */
    private double concurrentResetRelocationSet;

    /**
     * 并发选择转移集
     */
    private double concurrentSelectRelocationSet;

    /**
     * 并发修复根阶段
     */
    private double concurrentRemapRoots;

    /**
     * 重定位初始化暂停阶段
     */
    private double pauseRelocateStart;

    /**
     * 并发重定位阶段
     */
    private double concurrentRelocate;




}
