package com.huawei.r2d2.be.gc.entity;

import com.huawei.r2d2.be.gc.entity.base.BaseEntity;
import com.huawei.r2d2.be.gc.entity.base.ParallelDetail;

import lombok.Data;

/**
 * parallel 信息
 *
 */
@Data
public class GcParallelInfo implements BaseEntity {
    /**
     * Unlike the double timings, each ParallelDetail starts null until set, so readers must check
     * for null. gcWorkers is 0 when unset. Changing this value breaks reading older serialized
     * instances.
     */
    private static final long serialVersionUID = 1789353042316323679L;

    /**
     * Parallel Time
     */
    private double parallelTime;

    /**
     * gc worker 数
     */
    private int gcWorkers;

    /**
     * ext root scanning 指标
     */
    private ParallelDetail extRootScanning;

    /**
     * update rs
     */
    private ParallelDetail updateRS;

    /**
     * scan rs
     */
    private ParallelDetail scanRS;

    /**
     * code root scanning
     */
    private ParallelDetail codeRootScanning;

    /**
     * object copy
     */
    private ParallelDetail objectCopy;

    /**
     * termination
     */
    private ParallelDetail termination;

    /**
     * gc worker other
     */
    private ParallelDetail gcWorkerOther;
}
