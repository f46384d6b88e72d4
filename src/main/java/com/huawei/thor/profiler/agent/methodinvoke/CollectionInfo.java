/*
 * Lombok-generated data holder pairing a long array with an exception string.
 */
package com.huawei.thor.profiler.agent.methodinvoke;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class CollectionInfo {

    private long[] collectData;
    private String exceptionStr;

}
