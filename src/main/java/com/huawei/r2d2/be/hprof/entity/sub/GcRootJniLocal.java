/*
 * Mutable SubHeapDump subtype with Lombok-generated accessors, builder and constructors; its
 * fields match GcRootJavaFrame's, and the all-args constructor takes them in declared order.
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
public class GcRootJniLocal extends SubHeapDump {
    private static final long serialVersionUID = -2719239558237290205L;

    private long id;
    private int threadSerialNumber;
    private int frameDepth;
}
