package com.huawei.r2d2.be.server.dto.hprof;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What the user gives when a heap dump is kept as a recording.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HeapRecordingDto {
    /**
     * Recording name
     */
    private String alias;

    /**
     * Comments
     */
    private String comments;

    /**
     * Ip of the host the dump was taken on
     */
    private String ip;
}
