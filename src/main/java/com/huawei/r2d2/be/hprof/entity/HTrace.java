/*
 * Holds one HPROF stack trace record: the stack and thread serial numbers, and the IDs of the
 * frames that form the trace.
 */
package com.huawei.r2d2.be.hprof.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Every field is boxed, so fields left unset in the builder stay null rather than zero.
 * framesCount is set separately from frameIds.
 */
@Builder
@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class HTrace {

    /**
     * STACK NUMBER
     */
    private Integer stackSerialNumber;

    /**
     * THREAD SERIAL NUMBER
     */
    private Integer threadSerialNumber;

    /**
     * FRAME NUMBER
     */
    private Integer framesCount;

    /**
     * FRAME IDS
     */
    private List<Long> frameIds;
}
