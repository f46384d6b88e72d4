package com.huawei.r2d2.be.server.dto.hprof;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A node of the dominator tree.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GcDomInfo extends HeapDumpInfo {
    /**
     * shallowHeap
     */
    private Long shallowHeap;

    /**
     * retainedHeap
     */
    private Long retainedHeap;

    /**
     * Retained heap as a fraction of the whole heap
     */
    private Double percentage;
}
