/*
 * Mutable SubHeapDump subtype carrying a single long id; Lombok supplies accessors, a builder, and
 * no-args and one-arg constructors.
 */
package com.huawei.r2d2.be.hprof.entity.sub;

import com.huawei.r2d2.be.hprof.entity.SubHeapDump;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class GcRootMonitorUsed extends SubHeapDump {
    private static final long serialVersionUID = 1328576834410485457L;

    private long id;
}
