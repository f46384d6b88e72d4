/*
 * Mutable SubHeapDump subtype with Lombok-generated accessors, builder and constructors.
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
public class GcRootThreadObj extends SubHeapDump {
    private static final long serialVersionUID = 655094830691935623L;

    /**
     * Boxed types let each field be null, which is what the no-args constructor and an unset
     * builder field leave.
     */
    private Long id;
    private String name;
    private Integer threadNumber;
    private Integer stackNumber;
}
