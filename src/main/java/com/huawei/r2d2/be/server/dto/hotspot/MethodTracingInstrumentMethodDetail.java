/*
 * Pairs a method name with the status enum its class entry also uses; Lombok supplies accessors
 * and constructors.
 */
package com.huawei.r2d2.be.server.dto.hotspot;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Instrument status of one requested method of a traced class.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MethodTracingInstrumentMethodDetail {
    private String methodName;

    private MethodTracingInstrumentStatus status;
}
