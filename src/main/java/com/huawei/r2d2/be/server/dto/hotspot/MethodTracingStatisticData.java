package com.huawei.r2d2.be.server.dto.hotspot;

import java.util.Collection;
import java.util.Map;

import lombok.Data;

/**
 * Method tracing statistics of one method.
 */
@Data
public class MethodTracingStatisticData {
    /**
     * Class name, recorded by index.
     */
    private int classNameIndex;

    /**
     * Method name, recorded by index.
     */
    private int methodNameIndex;

    /**
     * Statistic detail.
     */
    private Collection<MethodTracingStatisticDetail> details;

    /**
     * MethodTracingStatisticData Constructor
     *
     * @param classNameIndex classNameIndex
     * @param methodNameIndex methodNameIndex
     * @param statisticDataMap statisticDataMap
     */
    public MethodTracingStatisticData(int classNameIndex, int methodNameIndex,
        Map<String, MethodTracingStatisticDetail> statisticDataMap) {
        this.classNameIndex = classNameIndex;
        this.methodNameIndex = methodNameIndex;
        // values() is a live view of the map, not a copy, so entries later added, removed or
        // refreshed in the map show up in details.
        this.details = statisticDataMap.values();
    }
}
