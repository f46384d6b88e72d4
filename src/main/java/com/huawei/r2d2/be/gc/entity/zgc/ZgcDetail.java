/*
 * Sampled ZGC phase timings, with a flat double per phase and a nested GcOldInfo. The nested
 * object is created eagerly, so callers can fill it without a null check. Unlike GcOldInfo, it has
 * a pause-mark-start field but no remap-roots field, and it names the non-strong-references field
 * differently.
 */
package com.huawei.r2d2.be.gc.entity.zgc;

import com.huawei.r2d2.be.gc.entity.base.BaseEntity;

import lombok.Data;

/**
 * old gc 采样计算
 *
 */
@Data
public class ZgcDetail implements BaseEntity {
    private static final long serialVersionUID = 1789353042316323679L;

    /**
     * Free-form label that defaults to null; nothing here limits its values.
     */
    private String tag;

    /**
     * Free-form string that defaults to null and is kept separate from the numeric per-phase
     * fields below.
     */
    private String phase;

    /**
     * 初始标记暂停阶段
     */
    private double pauseMarkStart;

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
    private double concurrentProcessNonStrongReferences;

    /**
     *  并发重置转移集
     */
    private double concurrentResetRelocationSet;

    /**
     * 并发选择转移集
     */
    private double concurrentSelectRelocationSet;


    /**
     * 重定位初始化暂停阶段
     */
    private double pauseRelocateStart;

    /**
     * 并发重定位阶段
     */
    private double concurrentRelocate;

    /**
     * 老年代各阶段耗时
     */
    private GcOldInfo gcOldInfo = new GcOldInfo();






}
