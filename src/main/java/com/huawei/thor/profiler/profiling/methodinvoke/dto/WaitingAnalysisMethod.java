/*
 * Names a call target waiting for analysis by dotted class name, method name and descriptor, plus
 * an int depth that is 0 unless set.
 */
package com.huawei.thor.profiler.profiling.methodinvoke.dto;

import lombok.Builder;
import lombok.Data;

/**
 * 待分析方法
 */
@Data
@Builder
public class WaitingAnalysisMethod {
    private String clazzName;
    private String methodName;
    private String methodSign;
    private int depth;
}
