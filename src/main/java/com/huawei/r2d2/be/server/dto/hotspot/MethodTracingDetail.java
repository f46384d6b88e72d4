/*
 * Holds a class name and its method names and copies them into the protobuf message of the same
 * name through its builder; protobuf setters throw NullPointerException on null fields.
 */
package com.huawei.r2d2.be.server.dto.hotspot;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class MethodTracingDetail {
    private String className;
    private String methodNames;

    /**
     * Convert to the protobuf MethodTracingDetail message
     */
    public com.huawei.thor.profiler.message.MethodTracingDetail transferTo() {
        return com.huawei.thor.profiler.message.MethodTracingDetail.newBuilder().setClassName(className).setMethodNames(methodNames).build();
    }

}
