/*
 * Holds a stack depth next to its default; both are Integer, so either may be null.
 */
package com.huawei.r2d2.be.server.dto.hprof;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StackSetting {
    private Integer stackDepth;

    private Integer defaultStackDepth;
}
