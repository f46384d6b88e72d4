/*
 * Enumerates the states a sampling run can report.
 */
package com.huawei.r2d2.be.sampling;

public enum SamplingState
{
    STARTED,
    STOPPED,
    CANCELLED,
    COMPLETED,
    FAILED
}
