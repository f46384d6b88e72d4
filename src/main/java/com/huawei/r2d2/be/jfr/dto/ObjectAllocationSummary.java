/*
 * Summarizes allocations for a class over time and is serialized as JSON with null fields left
 * out. Per-period child summaries gather in segmentsMap and are exposed only through getSegments
 * under the "segments" property. When there are more than MAX_SEGMENTS_NUM of them, they are
 * merged into equal time buckets. increaseEstimatedSize adds to the size, starting from zero when
 * it is unset.
 */
package com.huawei.r2d2.be.jfr.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.r2d2.be.jfr.util.RecordUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ObjectAllocationSummary extends BasicDto implements PersistentHelper {
    private static final long serialVersionUID = -356772788285042903L;
    private static final int MAX_SEGMENTS_NUM = 15;
    private long startTimeMilliSec;

    private long durationSec;

    private Long maxSize;
    private Long maxInstanceCount;

    private String className;
    private Long estimatedSize;

    @JsonIgnore
    private Map<Long, ObjectAllocationSummary> segmentsMap = new HashMap<>();

    @JsonProperty("segments")
    public List<ObjectAllocationSummary> getSegments() {
        if (segmentsMap == null) {
            return Collections.emptyList();
        }

        // Up to 15 segments are returned unchanged, in the map's iteration order, so the order is
        // not guaranteed to be by time.
        if (segmentsMap.size() <= MAX_SEGMENTS_NUM) {
            return segmentsMap.values().stream().collect(Collectors.toList());
        }

        // 合并segment，防止segment 过多
        long classStartTimeInSecond = Collections.min(segmentsMap.keySet());
        long classEndTimeInSecond = Collections.max(segmentsMap.keySet());
        // The +1 keeps the width at least 1 and makes 15 buckets cover the whole span: keys 0 to
        // 29 give (29 - 0) / 15 + 1 = 2 seconds, and 15 * 2 = 30 > 29.
        long duration = (classEndTimeInSecond - classStartTimeInSecond) / MAX_SEGMENTS_NUM + 1;
        ArrayList<ObjectAllocationSummary>[] segmentsArr =
            RecordUtils.initArrayList(segmentsMap, classStartTimeInSecond, duration, MAX_SEGMENTS_NUM);
        return combineSegmentSummary(segmentsArr, classStartTimeInSecond, duration);
    }

    private List<ObjectAllocationSummary> combineSegmentSummary(ArrayList<ObjectAllocationSummary>[] segmentsArr,
                                                                long classStartTimeInSecond, long duration) {
        List<ObjectAllocationSummary> result = new ArrayList<>();
        // Empty buckets are skipped, so the result can hold fewer than 15 entries. Each merged
        // entry carries only the bucket width, its start and the summed size.
        for (int i = 0; i < MAX_SEGMENTS_NUM; i++) {
            if (!segmentsArr[i].isEmpty()) {
                ObjectAllocationSummary summary = new ObjectAllocationSummary();
                summary.setDurationSec(duration);
                // Bucket i starts at min + i * duration seconds; with min 100, duration 2 and i 3
                // this is 106 seconds, or 106000 ms.
                summary.setStartTimeMilliSec((classStartTimeInSecond + i * duration) * 1000);
                long segmentsEstimatedSize = 0;
                for (ObjectAllocationSummary allocationSummary : segmentsArr[i]) {
                    segmentsEstimatedSize += allocationSummary.getEstimatedSize();
                }

                summary.setEstimatedSize(segmentsEstimatedSize);
                result.add(summary);
            }
        }
        return result;
    }

    public void increaseEstimatedSize(long size) {
        // A null size counts as 0, so the first call sets the size to the amount passed in.
        if (estimatedSize == null) {
            estimatedSize = 0L;
        }
        estimatedSize = estimatedSize + size;
    }
}
