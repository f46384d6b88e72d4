/*
 * Common update contract for the per-key summaries that IOSummary keeps.
 */
package com.huawei.r2d2.be.jfr.dto;

/**
 * 用来辅助IOSummary 作为它的一个field
 */
public abstract class IOSummaryDto {
    public abstract void updateBasicIOSummary(BasicIOInfo basicIOInfo);
}
