/*
 * Lists the sub-steps of a GC pause detail breakdown. Each is paired with the exact label text it
 * has in the log, which the Lombok getter exposes as getStepKeyword.
 */
package com.huawei.r2d2.be.gc.code;

import lombok.Getter;

/**
 * Introduction:GCPause详情阶段枚举
 */
@Getter
public enum GcPauseDetailPhaseEnum {
    GC_WORKER_START("GC Worker Start"),
    EXT_ROOT_SCANNING("Ext Root Scanning"),
    UPDATE_RS("Update RS"),
    PROCESSED_BUFFERS("Processed Buffers"),
    SCAN_RS("Scan RS"),
    CODE_ROOT_SCANNING("Code Root Scanning"),
    OBJECT_COPY("Object Copy"),
    TERMINATION("Termination"),
    TERMINATION_ATTEMPTS("Termination Attempts"),
    GC_WORKER_OTHER("GC Worker Other"),
    GC_WORKER_TOTAL("GC Worker Total"),
    GC_WORKER_END("GC Worker End"),
    CODE_ROOT_FIXUP("Code Root Fixup"),
    CODE_ROOT_PURGE("Code Root Purge"),
    CLEAR_CT("Clear CT"),
    OTHER("Other"),
    CHOOSE_CSET("Choose CSet"),
    REF_PROC("Ref Proc"),
    REF_ENQ("Ref Enq"),
    REDIRTY_CARDS("Redirty Cards"),
    HUMONGOUS_REGISTER("Humongous Register"),
    HUMONGOUS_RECLAIM("Humongous Reclaim"),
    FREE_CSET("Free CSet"),
    /**
     * Its keyword is "Eden", so the memory usage line is identified by that label, not by text
     * matching the constant name.
     */
    MEMORY_USED("Eden"),
    TIMES("Times");
    private String stepKeyword;

    GcPauseDetailPhaseEnum(String stepKeyword) {

        this.stepKeyword = stepKeyword;

    }
}
