package com.huawei.r2d2.be.sampling;

/**
 * Tells uploaded collection data apart from data recorded by sampling.
 */
public enum SamplingRecordSource {
    UPLOAD, // upload collect data
    SAMPLING // sampling
}
