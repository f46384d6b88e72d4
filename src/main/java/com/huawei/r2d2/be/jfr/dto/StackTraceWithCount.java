/*
 * Counts how often one stack trace, referred to by its id, occurs.
 */
package com.huawei.r2d2.be.jfr.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * <p>
 *     计数的堆栈Dto
 * </p>
 */
@Getter
@Setter
public class StackTraceWithCount {
    /**
     * 堆栈计数
     */
    private long count;

    /**
     * 堆栈对象ID
     */
    private Integer stackTrace;

    public StackTraceWithCount(Integer id) {
        this.stackTrace = id;
        // Starts at 1, so the constructor counts one occurrence and increaseCount adds each
        // further one.
        this.count = 1L;
    }

    public void increaseCount() {
        count++;
    }
}
