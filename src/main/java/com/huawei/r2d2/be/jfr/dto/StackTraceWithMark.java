package com.huawei.r2d2.be.jfr.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class StackTraceWithMark {

    private int count;
    private Integer stackTrace;

    /**
     * Starts count at zero, whereas the Lombok all-args constructor takes count first and then the
     * stack trace id.
     */
    public StackTraceWithMark(Integer id) {
        this.stackTrace = id;
        this.count = 0;
    }

    public void increaseCount() {
        count++;
    }
}
