package com.huawei.thor.profiler.profiling.io.fileio;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * File剖析点
 *
 */
@Data
@AllArgsConstructor
public class FileProfilingPoint {
    /** 实现类 */
    String implementation;

    /** 线程名称 */
    String threadName;

    /** 线程ID */
    String threadId;

    /** 方法 */
    String description;

    /** 维度 */
    String speed;

    /** 是否调用close */
    String fd;
}
