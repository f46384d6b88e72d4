/*
 * Plain holder for one reference kind's timestamps, count and clean time.
 */
package com.huawei.r2d2.be.gc.entity.base;

import lombok.Data;

@Data
public class GcReferenceBase {
    private double startTimeStamp;
    private String startDateStamp;

    private int refCount;
    private double cleanTime;
}
