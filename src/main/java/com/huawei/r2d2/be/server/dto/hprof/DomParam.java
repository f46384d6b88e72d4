package com.huawei.r2d2.be.server.dto.hprof;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.huawei.r2d2.be.server.entity.HeapRecording;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request for one page of the children of a dominator tree node.
 */
@Data
@NoArgsConstructor(onConstructor_ = @JsonCreator)
@AllArgsConstructor
public class DomParam {
    /**
     * The parent node, -1 for the top of the tree
     */
    @NotNull
    @Min(-1)
    private Integer predecessorId;

    /**
     * Number of children the client already shows
     */
    @Min(0)
    private int currentTotal;

    /**
     * Number of children to return
     */
    @Min(1)
    private int size = 20;

    /**
     * Sorting mode
     */
    private String sort = "desc";

    /**
     * Sort field, shallowHeap or retainedHeap
     */
    private String sortBy = "retainedHeap";

    /**
     * The last child of the previous page
     */
    private GcDomInfo currentLastObj;

    /**
     * The heapRecording
     */
    private HeapRecording heapRecording;
}
