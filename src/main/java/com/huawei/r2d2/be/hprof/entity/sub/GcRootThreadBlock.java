/*
 * Mutable SubHeapDump subtype with Lombok-generated accessors, builder and constructors; the
 * all-args constructor takes id then threadSerialNumber, both primitives that read as zero when
 * unset.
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
public class GcRootThreadBlock extends SubHeapDump {

    private static final long serialVersionUID = -4810882740026982907L;

    private long id;
    private int threadSerialNumber;
}
