package com.huawei.r2d2.be.server.dto.hprof;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.r2d2.be.hprof.structure.IntSet;
import com.huawei.r2d2.be.server.entity.HeapRecording;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request for one page of the merged shortest paths from the instances of a class to the GC roots.
 */
@Data
@NoArgsConstructor(onConstructor_ = @JsonCreator)
@AllArgsConstructor
public class GcShortest2GcRootParam {
    /**
     * The node whose referrers are listed, -1 for the instances of the class
     */
    @NotNull
    @Min(-1)
    private Integer predecessorId;

    /**
     * Class index analysed when no class name is given
     */
    private Integer analysisId;

    /**
     * Class name analysed; all classes of that name are taken
     */
    private String className;

    /**
     * Number of instances of the analysed classes
     */
    private int instanceCount;

    /**
     * Class index of the predecessor
     */
    private Integer preClassId;

    /**
     * Position of the predecessor's record in the heap dump file
     */
    private long position;

    /**
     * Number of rows the client already shows
     */
    @Min(0)
    private int currentTotal;

    /**
     * Number of rows to return
     */
    @Min(1)
    private int size = 20;

    /**
     * Sorting mode
     */
    private String sort = "desc";

    /**
     * Sort field: shallowHeap, retainedHeap, refShallowHeap or refObjects
     */
    private String sortBy = "refObjects";

    /**
     * The last row of the previous page
     */
    private GcShortest2GcRootInfo currentLastObj;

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
     * Class indexes analysed, filled in by the server
     */
    @JsonIgnore
    private IntSet classIdSet;

    /**
     * The heapRecording
     */
    private HeapRecording heapRecording;
}
