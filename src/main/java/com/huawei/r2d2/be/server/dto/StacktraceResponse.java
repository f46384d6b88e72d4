/*
 * Models one node of a stack-trace tree, with children nesting the same type recursively; the
 * counts are kept as strings beside an int array value.
 */
package com.huawei.r2d2.be.server.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StacktraceResponse {
    private int level;

    private String nodeId;

    private String parentCount;

    private String count;

    private String label;

    private String key;

    private boolean hasChild;

    private boolean isExpanded;

    private int[] value;

    private List<StacktraceResponse> children;
}
