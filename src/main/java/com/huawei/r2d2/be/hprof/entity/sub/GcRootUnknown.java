/*
 * Mutable SubHeapDump subtype with Lombok-generated accessors, builder and constructors; its boxed
 * id and its name stay null until set.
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
public class GcRootUnknown extends SubHeapDump {
    private static final long serialVersionUID = -1252521494021437724L;

    private Long id;
    private String name;
}
