/*
 * Groups per-method statuses under their class, with a class-level status of the same enum; Lombok
 * supplies accessors and both constructors.
 */
package com.huawei.r2d2.be.server.dto.hotspot;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Instrument state of one traced class and of its requested methods.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MethodTracingInstrumentDetail {
    private String className;

    private List<MethodTracingInstrumentMethodDetail> methodDetails;

    private MethodTracingInstrumentStatus status;

    /**
     * Same as the all-argument constructor, with the arguments in the fixed order class name,
     * method details, status.
     */
    public static MethodTracingInstrumentDetail create(String className,
        List<MethodTracingInstrumentMethodDetail> methodDetails, MethodTracingInstrumentStatus status) {
        return new MethodTracingInstrumentDetail(className, methodDetails, status);
    }
}
