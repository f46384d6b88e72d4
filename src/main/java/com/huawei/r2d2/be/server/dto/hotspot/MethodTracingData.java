/*
 * Builds one node of a call tree for traced methods, adding up call counts, cost times and
 * exception counts from each collected trace record, and feeding a per-method statistics map
 * shared by all nodes. refreshData runs once per record. It passes its instrumentation overhead up
 * to the parent through instrumentCostTimeByChildren, which the parent uses on its own next
 * refresh and then sets back to zero. The caller keeps the recursion depth current through
 * refreshRecursiveCount, and resetData clears any overhead still carried between records. Fields
 * marked JsonIgnore stay out of JSON, and the rest use short keys.
 */
package com.huawei.r2d2.be.server.dto.hotspot;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;
import com.huawei.thor.profiler.message.MethodTracingCollectInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Method tracing data structure
 */
@Data
public class MethodTracingData {
    private int id;
    @JsonIgnore
    private int dropCount;
    @JsonProperty("tc")
    private int totalCount;
    @JsonProperty("tct")
    private long totalCostTime;
    @JsonProperty("act")
    private long averageCostTime;
    @JsonProperty("ict")
    private long instrumentCostTime;
    @JsonProperty("cni")
    private int classNameIndex;
    @JsonProperty("mni")
    private int methodNameIndex;
    @JsonProperty("e")
    private List<MethodTracingExceptionDetail> exceptionDetails;

    @JsonProperty("c")
    private List<MethodTracingData> children = new ArrayList<>();
    @JsonIgnore
    private Map<String, MethodTracingData> name2Children = new HashMap<>();
    @JsonIgnore
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private MethodTracingData parent;
    @JsonIgnore
    private int line;

    @JsonIgnore
    private int recursiveCount;
    @JsonIgnore
    private int recursiveInstrumentCostTime;
    @JsonIgnore
    private long instrumentCostTimeByChildren;

    /**
     * Refresh method tree data based on the collected data
     *
     * @param data collected data
     * @param statisticMap method statistic data
     * @param isEnter is enter method
     */
    public void refreshData(MethodTracingCollectInfo data, Map<String, MethodTracingStatisticDetail> statisticMap, boolean isEnter) {
        // Overhead is the enter probe span plus the return probe span plus the invalid trace time
        // plus the overhead the children passed up, e.g. 3 + 4 + 1 + 2 = 10, kept undivided here.
        long currentInstrumentCostTime = (data.getEnterEndTime() - data.getEnterStartTime())
                + (data.getReturnEndTime() - data.getReturnStartTime()) + data.getInvalidTraceCostTime() + instrumentCostTimeByChildren;
        // not thread_safe
        totalCount++;
        // Own cost is the gap between the end of the enter probe and the start of the return
        // probe, minus the invalid, child and recursive overhead, then divided by 1000 with
        // integer truncation.
        long currentCostTime = (data.getReturnStartTime() - data.getEnterEndTime()
                                -data.getInvalidTraceCostTime() - instrumentCostTimeByChildren - recursiveInstrumentCostTime) / 1000L;
        instrumentCostTime += currentInstrumentCostTime / 1000L;
        if (parent != null) {
            // The parent gets the undivided value, so its own overhead and cost subtract it on its
            // next refresh.
            parent.instrumentCostTimeByChildren += currentInstrumentCostTime;
        }

        // While inside recursion, overhead builds up so that the outermost frame can subtract it
        // from its cost.
        if (recursiveCount > 0) {
            recursiveInstrumentCostTime += currentInstrumentCostTime;
        }
        // Totals and the average change only at depth zero; totalCount is at least 1 here, so the
        // division is safe.
        if (recursiveCount == 0) {
            totalCostTime += currentCostTime;
            // Reset recursiveInstrumentCostTime for the next loop
            recursiveInstrumentCostTime = 0;
            averageCostTime = totalCostTime / totalCount;
        }

        // Reset the instrument time accumulated from the children
        instrumentCostTimeByChildren = 0;
        updateExceptionData(data.getExceptionName());
        // Head method records still update this node but skip the shared statistics map.
        if (data.getIsHeadMethod()) {
            return;
        }
        // If it is recursive call, only the first execution time is counted
        if (recursiveCount > 0 && (!isEnter || recursiveCount != 1)) {
            // The call is still counted in the statistics, with its overhead but with zero cost.
            currentCostTime = 0;
        }
        buildStatisticData(statisticMap, classNameIndex, methodNameIndex, currentCostTime, currentInstrumentCostTime / 1000L);
    }

    private void buildStatisticData(Map<String, MethodTracingStatisticDetail> statisticMap,
                                    int classNameIndex, int methodNameIndex, long currentCostTime, long currentInstrumentCostTime) {
        // Both indexes joined by '#' form the key, e.g. 3 and 7 give "3#7"; computeIfAbsent
        // creates each entry only once.
        String methodKey = classNameIndex + "#" + methodNameIndex;
        MethodTracingStatisticDetail statisticDetail =
                statisticMap.computeIfAbsent(methodKey, key -> MethodTracingStatisticDetail.builder()
                .classNameIndex(classNameIndex).methodNameIndex(methodNameIndex).build());
        statisticDetail.refresh(currentCostTime, currentInstrumentCostTime);
    }

    private void updateExceptionData(String exceptionName) {
        // Records without an exception name leave the list as it is, and it stays null if no
        // exception is ever seen.
        if (Strings.isNullOrEmpty(exceptionName)) {
            return;
        }
        if (exceptionDetails == null) {
            exceptionDetails = new ArrayList<>();
        }
        // Exceptions are matched by name in a linear scan; a match adds one to its count, and a
        // new name is appended with count 1.
        for (MethodTracingExceptionDetail data : exceptionDetails) {
            if (data.getExceptionName().equals(exceptionName)) {
                data.setCount(data.getCount() + 1);
                return;
            }
        }
        exceptionDetails.add(new MethodTracingExceptionDetail(1, exceptionName));
    }

    public void refreshRecursiveCount(int count) {
        // Adds to the depth, so a negative count lowers it; refreshData treats any positive depth
        // as recursion.
        recursiveCount += count;
    }

    /**
     * Clears only the carried overhead, and leaves counts and totals as they are.
     */
    public void resetData() {
        this.recursiveInstrumentCostTime = 0;
        this.instrumentCostTimeByChildren = 0;
    }
}
