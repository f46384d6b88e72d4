/*
 * Built through Lombok's builder or constructors; it holds a single string, though the matching
 * field of Monitor2ThreadsDto is a list.
 */
package com.huawei.r2d2.be.server.dto.thread;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Filter on the thread texts of a Monitor2ThreadsDto; field names must match those of
 * Monitor2ThreadsDto for ComposeUtil.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class MonitorParam {
    private String threadText;
}
