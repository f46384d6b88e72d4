/*
 * Pairs a list of GcLogMemoryInfo entries with six boolean flags for heap, eden, young, survivor,
 * old and metaspace. Lombok generates the accessors, and the constructor backs a builder.
 */
package com.huawei.r2d2.be.gc.dto;

import com.huawei.r2d2.be.gc.entity.base.BaseEntity;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * GC log memory usage entity class
 *
 */
@Data
public class GCLogMemoryDto implements BaseEntity {
    private static final long serialVersionUID = 1789353042316323679L;
    /**
     * For boolean fields that start with is, Lombok keeps the name for the getter and drops the
     * prefix for the setter, giving isHeapUsed() and setHeapUsed().
     */
    private boolean isHeapUsed;
    private boolean isEdenUsed;
    private boolean isYoungUsed;
    private boolean isSurvivorUsed;
    private boolean isOldUsed;
    private boolean isMetaspaceUsed;
    private List<GcLogMemoryInfo> memoryInfoList;

    /**
     * Builder methods take the parameter names, so callers write builder().isHeapUsed(true).
     */
    @Builder
    GCLogMemoryDto(boolean isHeapUsed, boolean isEdenUsed, boolean isYoungUsed, boolean isSurvivorUsed, boolean isOldUsed, boolean isMetaspaceUsed, List<GcLogMemoryInfo> memoryInfoList) {
        this.isHeapUsed = isHeapUsed;
        this.isEdenUsed = isEdenUsed;
        this.isYoungUsed = isYoungUsed;
        this.isSurvivorUsed = isSurvivorUsed;
        this.isOldUsed = isOldUsed;
        this.isMetaspaceUsed = isMetaspaceUsed;
        this.memoryInfoList = memoryInfoList;
    }
}
