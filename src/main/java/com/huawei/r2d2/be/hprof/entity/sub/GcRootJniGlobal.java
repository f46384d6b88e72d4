/*
 * Mutable SubHeapDump subtype holding two long ids; Lombok generates accessors, a builder and
 * constructors, the all-args one taking id then jniGlobalRefId.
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
public class GcRootJniGlobal extends SubHeapDump {
    private static final long serialVersionUID = -9176131211055139940L;

    private long id;
    private long jniGlobalRefId;
}
