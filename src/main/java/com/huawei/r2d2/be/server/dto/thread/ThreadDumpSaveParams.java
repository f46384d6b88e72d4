/*
 * Request body checked by Jakarta constraints when validated: the comment may hold at most 1024
 * characters, and at least one start time must be given, since a null or empty array is rejected.
 */
package com.huawei.r2d2.be.server.dto.thread;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request body for saving the thread dumps taken from a JVM as one report.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ThreadDumpSaveParams {
    /**
     * Report name, checked by the server against the file name rule.
     */
    private String reportName;

    /**
     * Optional; only its length is bounded.
     */
    @Size(max = 1024)
    private String comment;

    /**
     * Address of the target machine.
     */
    private String ip;

    /**
     * Start times (epoch millis) of the thread dumps to save.
     */
    @NotEmpty
    private Long[] startTimes;
}
