/*
 * Names GC phases and events across G1, CMS, PS, ZGC and generational ZGC, with a short keyword
 * exposed through getStepKeyword. It also implements BaseEntity.
 */
package com.huawei.r2d2.be.gc.code;

import com.huawei.r2d2.be.gc.entity.base.BaseEntity;

import lombok.Getter;

/**
 * Introduction:GC阶段枚举
 */
@Getter
public enum GcPhaseEnum implements BaseEntity {
    YOUNG("young"),
    MIXED("mixed"),
    /**
     * Written as FullGC with no space, so it never equals the "[Full GC" log marker text.
     */
    FULL_GC("FullGC"),
    INITIAL_MARK("initial-mark"),
    CONCURRENT_ROOT_REGION_SCAN("concurrent-root-region-scan"),
    CONCURRENT_MARK("concurrent-mark"),
    REMARK("remark"),
    CLEANUP("cleanup"),
    CONCURRENT_CLEANUP("concurrent-cleanup"),
    /**
     * CMS_YOUNG shares "young" with YOUNG and PS_YOUNG, as the full-GC, initial-mark and
     * concurrent-mark constants also share text. A keyword alone cannot pick the constant without
     * knowing the collector.
     */
    CMS_YOUNG("young"),
    CMS_FULL_GC("FullGC"),
    CMS_INITIAL_MARK("initial-mark"),
    CMS_FINAL_REMARK("final-remark"),
    CMS_CONCURRENT_MARK("concurrent-mark"),
    CMS_CONCURRENT_PRECLEAN("concurrent-preclean"),
    CMS_CONCURRENT_ABORTABLE_PRECLEAN("concurrent-abortable-preclean"),
    CMS_CONCURRENT_SWEEP("concurrent-sweep"),
    CMS_CONCURRENT_RESET("concurrent-reset"),
    PS_YOUNG("young"),
    PS_FULL_GC("FullGC"),
    MINOR("Minor"),
    MAJOR("Major"),
    /**
     * The parenthesised young and old suffixes separate pauses by generation. PAUSE_MARK_START and
     * the others further down carry no generation.
     */
    PAUSE_MARK_START_YOUNG("pause-mark-start(young)"),
    PAUSE_MARK_END_YOUNG("pause-mark-end(young)"),
    PAUSE_MARK_END_OLD("pause-mark-end(old)"),
    PAUSE_RELOCATE_START_YOUNG("pause-relocate-start(young)"),
    PAUSE_RELOCATE_START_OLD("pause-relocate-start(old)"),
    GC("GarbageCollection"),
    ALLOCATION_STALL("AllocationStall"),
    PAUSE_MARK_START("pause-mark-start"),
    PAUSE_MARK_END("pause-mark-end"),
    CONCURRENT_MARK_FREE("concurrent-mark-free"),
    CONCURRENT_PROCESS_NONSTRONG_REFERENCES("concurrent-process-non-strong-references"),
    CONCURRENT_RESET_RELOCATION_SET("concurrent-reset-relocation-set"),
    CONCURRENT_SELECT_RELOCATION_SET("concurrent-select-relocation-set"),
    PAUSE_RELOCATE_START("pause-relocate-start"),
    CONCURRENT_RELOCATE("concurrent-relocate");
    private static final long serialVersionUID = 1789353042316323679L;
    private String stepKeyword;

    GcPhaseEnum(String stepKeyword) {
        this.stepKeyword = stepKeyword;
    }
}
