/*
 * Counts how often one exception name was seen on a traced tree node; MethodTracingData adds one
 * on each repeat.
 */
package com.huawei.r2d2.be.server.dto.hotspot;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class MethodTracingExceptionDetail {
    private int count;
    private String exceptionName;
}
