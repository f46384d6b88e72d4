package com.huawei.r2d2.be.gc.entity;

import com.huawei.r2d2.be.gc.entity.base.BaseEntity;

import lombok.Data;

/**
 * gc 详情
 *
 */
@Data
public class GcDetail implements BaseEntity {
    /**
     * Every timing field defaults to 0.0, so a phase that was never set reads as zero time rather
     * than absent. parallelInfo starts non-null, so callers can read it without a null check
     * unless a setter stores null.
     */
    private static final long serialVersionUID = 1789353042316323679L;

    /**
     * 标签
     */
    private String tag;

    /**
     * gc 阶段
     */
    private String phase;

    /**
     * choose CSet
     */
    private double chooseCSet;

    /**
     * humongous register
     */
    private double humongousRegister;

    /**
     * parallel 信息
     */
    private GcParallelInfo parallelInfo = new GcParallelInfo();

    /**
     * evacuate CSet
     */
    private double evacuateCSet;

    /**
     * evacuation failure
     */
    private double evacuationFailure;

    /**
     * code root fixup
     */
    private double codeRootFixup;

    /**
     * clear CT
     */
    private double clearCT;

    /**
     * reference processing
     */
    private double referenceProc;

    /**
     * weak reference processing
     */
    private double weakProc;

    /**
     * code root purge
     */
    private double codeRootPurge;

    /**
     * redirty cards
     */
    private double redirtyCards;

    /**
     * free collection set
     */
    private double freeCSet;

    /**
     * humongous reclaim
     */
    private double humongousReclaim;

    /**
     * other
     */
    private double other;

    /**
     * ref proc
     */
    private double refProc;

    /**
     * ref enq
     */
    private double refEnq;
}
