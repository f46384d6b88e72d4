/*
 * Mutable SubHeapDump subtype carrying a single long id, zero unless set; Lombok supplies
 * accessors, a builder and both constructors.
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
public class GcRootStickyClass extends SubHeapDump {
    private static final long serialVersionUID = 6733937852851215058L;

    private long id;
}
