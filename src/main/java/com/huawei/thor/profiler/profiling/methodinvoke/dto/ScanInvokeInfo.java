/*
 * Points at one method by its class info and its index into that class's per-method arrays,
 * together with the method's access flags.
 */
package com.huawei.thor.profiler.profiling.methodinvoke.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * 方法内调用初步解析实体
 */
@Data
@Builder
@AllArgsConstructor
public class ScanInvokeInfo {
    private ClazzResolveInfo clazzInfo;
    private int methodIndex;
    private int access;
}
