/*
 * Bundles what is needed to handle one pool profiling point: the vendor, an interface entry and
 * its key, the point builder being filled, advanced method info and a stack depth.
 */
package com.huawei.thor.profiler.profiling.strategy;

import com.huawei.thor.profiler.message.ProfilingPoint;
import com.huawei.thor.profiler.message.SupportedVendor;
import com.huawei.thor.profiler.profiling.pool.AdvancedPoolProfiledMethodInfo;
import com.huawei.thor.profiler.profiling.pool.SupportedPoolInterface;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok generates a constructor taking every field in declaration order, plus getters and no
 * setters.
 */
@AllArgsConstructor
@Getter
public class ProfilingHandlerInfo {
    SupportedVendor poolVendor;
    Map.Entry<SupportedPoolInterface, ?> action;
    SupportedPoolInterface key;
    ProfilingPoint.Builder profilingPoint;
    AdvancedPoolProfiledMethodInfo advancedPoolProfiledMethodInfo;
    long stackDepthNum;
}
