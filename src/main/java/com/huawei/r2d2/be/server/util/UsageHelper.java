/*
 * Classifies disk usage into one of four states by checking, in order, for an invalid partition
 * total, 100 MB or less free, and software usage reaching its required amount.
 */
package com.huawei.r2d2.be.server.util;

import com.huawei.r2d2.be.server.entity.DiscUsage;

import lombok.extern.slf4j.Slf4j;

/**
 * Usage helper.
 *
 */
@Slf4j
public class UsageHelper {
    /**
     * 磁盘状态.
     *
     */
    public enum DiscUsageState {
        ABNORMAL, NORMAL, FULL, DANGER;
    }

    /**
     * calculation of disk status.
     *
     * @param info DiscUsageInfo.
     */
    public static DiscUsageState calcDiscState(DiscUsage info) {
        // 分区总量为0或已用量超过总量时，磁盘状态为异常
        if (info.getPartitionTotalInMegabyte() == 0 || info.getPartitionTotalInMegabyte() < info.getPartitionUsedInMegabyte()) {
            return DiscUsageState.ABNORMAL;
        }

        // 磁盘的剩余空间小于等于100M时，磁盘状态为危险
        long leftInMegabyte = info.getPartitionTotalInMegabyte() - info.getPartitionUsedInMegabyte();
        if (leftInMegabyte <= 100) {
            return DiscUsageState.DANGER;
        }

        // Example: total 1000 and used 500 leave 500 free, so soft used 200 against soft needed
        // 200 gives FULL.
        if (info.getSoftUsedInMegabyte() >= info.getSoftNeededInMegabyte()) {
            return DiscUsageState.FULL;
        }

        return DiscUsageState.NORMAL;
    }
}
