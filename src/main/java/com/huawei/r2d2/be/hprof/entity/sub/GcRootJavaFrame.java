/*
 * Mutable SubHeapDump subtype with Lombok-generated accessors, builder and constructors; the
 * all-args constructor takes id, threadSerialNumber and frameDepth in that order.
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
public class GcRootJavaFrame extends SubHeapDump {
    private static final long serialVersionUID = -2357363076667007455L;

    private long id;
    private int threadSerialNumber;
    private int frameDepth;
}
