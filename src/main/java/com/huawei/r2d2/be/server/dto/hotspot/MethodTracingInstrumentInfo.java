/*
 * Collects instrument details in a list alongside counts of instrumented methods and entry
 * methods; addInInstrumentDetail appends each detail with no check for duplicates or null.
 */
package com.huawei.r2d2.be.server.dto.hotspot;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Method tracing instrument information
 */
@Data
@EqualsAndHashCode
@ToString
public class MethodTracingInstrumentInfo {
    private List<MethodTracingInstrumentDetail> details = new ArrayList<>();
    private int instrumentMethodCount;
    private int instrumentEntryMethodCount;

    public void addInInstrumentDetail(MethodTracingInstrumentDetail detail) {
        details.add(detail);
    }
}
