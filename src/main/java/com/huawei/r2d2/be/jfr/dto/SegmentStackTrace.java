package com.huawei.r2d2.be.jfr.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * <p>
 *     分段堆栈
 * </p>
 */
@Getter
@Setter
public class SegmentStackTrace {
    /**
     * 以毫秒为单位时间戳起始值
     */
    private long startTimeMilliSec;

    /**
     * 堆栈树
     */
    private StackNode stackNode;

    /**
     * 堆栈对象池（tracePool）
     */
    @JsonIgnore
    private Map<Integer, StackTraceWithMark> tracePool = new HashMap<>(1);
}
