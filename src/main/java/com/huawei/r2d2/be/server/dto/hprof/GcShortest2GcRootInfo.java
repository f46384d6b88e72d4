/*
 * Holds the sizes and reference totals reported for one object on a shortest path to a GC root,
 * with Lombok generating its accessors, constructors and builder.
 */
package com.huawei.r2d2.be.server.dto.hprof;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Equality includes the inherited HeapDumpInfo fields; null Long fields are left out of JSON, but
 * the primitive position and classId are always written, as 0 when unset.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GcShortest2GcRootInfo extends HeapDumpInfo {
    /**
     * shallowHeap
     */
    private Long shallowHeap;

    /**
     * retainedHeap
     */
    private Long retainedHeap;

    /**
     * refShallowHeap
     */
    private Long refShallowHeap;

    /**
     * refObjects
     */
    private Long refObjects;

    /**
     * position
     */
    private long position;

    /**
     * classId
     */
    private long classId;
}
