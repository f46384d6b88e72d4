/*
 * Lombok builder holds one class row: id, name, instance count, shallow and retained heap.
 */
package com.huawei.r2d2.be.server.dto.hprof;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class GcHistogram {
    private Long classId;
    private String className;
    private Long numOfInstance;
    private Long shallowHeap;
    private Long retainedHeap;
}
