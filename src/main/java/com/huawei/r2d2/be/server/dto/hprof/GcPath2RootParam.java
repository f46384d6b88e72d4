package com.huawei.r2d2.be.server.dto.hprof;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.r2d2.be.server.entity.HeapRecording;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * GcPath2RootParam
 */
@Data
@NoArgsConstructor(onConstructor_ = @JsonCreator)
@AllArgsConstructor
public class GcPath2RootParam {
    /**
     * The ID of the preceding object
     */
    @NotNull
    @Min(-1)
    private Integer predecessorId;

    /**
     * Whether to include soft reference path analysis
     */
    @JsonProperty("needSoftRef")
    private boolean isNeedSoftRef = false;

    /**
     * Whether to include weak reference path analysis
     */
    @JsonProperty("needWeakRef")
    private boolean isNeedWeakRef = false;

    /**
     * Whether to include phantom reference path analysis
     */
    @JsonProperty("needPhantomRef")
    private boolean isNeedPhantomRef = false;

    /**
     * Sorting mode
     */
    private String sort = "desc";

    /**
     * Sort field
     */
    private String sortBy = "shallowHeap";

    /**
     * The heapRecording
     */
    private HeapRecording heapRecording;
}
