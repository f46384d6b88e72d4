/*
 * Holds one JDK 8 heap printout, filled field by field through Lombok's builder and setters. The
 * before fields come first, and the after and commit fields come once `after` turns true.
 * `memoryInfo` ties the printout to its pause, which later receives the saved sizes.
 */
package com.huawei.r2d2.be.gc.dto;

import lombok.Builder;
import lombok.Data;

/**
 * One "{Heap before ... Heap after ...}" printout of a JDK8 log. Sizes are kept as logged (for
 * example "5120K") until the block is saved into its memory info.
 */
@Data
@Builder
public class HeapInfo {
    /**
     * invocations= count of the "Heap before" header, -1 when the header has none.
     */
    private int currentInvocations;

    /**
     * False while the before half is read, true once the matching "Heap after" header arrives.
     */
    private boolean after;

    /**
     * The memory info of the pause this printout belongs to.
     */
    private GcLogMemoryInfo memoryInfo;

    /**
     * Each size stays the raw logged string, such as "5120K". No field here parses the unit or
     * checks it.
     */
    private String youngBeforeGc;
    private String youngAfterGc;
    private String youngAfterCommit;

    private String survivorsBeforeGc;
    private String survivorsAfterGc;

    private String edenBeforeCommit;
    private String edenBeforeGcPercent;
    private String edenAfterCommit;

    private String oldBeforeGc;
    private String oldAfterGc;
    private String oldAfterCommit;

    private String metaspaceBeforeGc;
    private String metaspaceAfterGc;
    private String metaspaceCapacity;
    private String metaspaceCommit;
    private String metaspaceReserved;
}
