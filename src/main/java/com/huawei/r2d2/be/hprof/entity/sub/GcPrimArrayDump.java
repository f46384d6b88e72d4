/*
 * Mutable SubHeapDump subtype whose accessors, builder and constructors come from Lombok; the
 * all-args constructor takes the fields in declaration order.
 */
package com.huawei.r2d2.be.hprof.entity.sub;

import com.huawei.r2d2.be.hprof.entity.SubHeapDump;

import java.util.List;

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
public class GcPrimArrayDump extends SubHeapDump {
    private static final long serialVersionUID = -8355801476855972647L;

    private long id;
    private int stackSerialNumber;
    private int arrayLength;
    private byte type;
    private int shallowHeapSize;
    private int retainedHeapSize;
    /**
     * Stays null unless set, because neither the builder nor the no-args constructor creates a
     * list.
     */
    private List<Object> objs;
}
