/*
 * Holds megabyte figures for a disk partition and the software on it, together with an alarm
 * status and start and cancel alarm thresholds. Equality and hashing are written by hand over all
 * seven fields, so two instances with the same numbers compare equal and hash alike.
 */
package com.huawei.r2d2.be.server.entity;

import java.util.Objects;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DiscUsage {
    // 磁盘分区总共大小（M）
    private long partitionTotalInMegabyte;
    // 磁盘分区已使用大小（M）
    private long partitionUsedInMegabyte;
    // 分区需要预留大小（M）
    private long softNeededInMegabyte;
    // 软件已使用大小（M）
    private long softUsedInMegabyte;
    // 容量预警状态
    private int alarmStatus;
    // 报警阈值
    private int startAlarmThreshold;
    // 取消报警阈值
    private int cancelAlarmThreshold;

    /**
     * Replaces the Lombok-generated equals by comparing all seven primitive fields by value; null
     * or a non-DiscUsage argument gives false.
     */
    @Override
    public boolean equals(Object discUsageObj) {
        if (discUsageObj == null) {
            return false;
        }
        if (discUsageObj instanceof DiscUsage) {
            DiscUsage discUsage = (DiscUsage) discUsageObj;
            if (this == discUsage) {
                return true;
            } else {
                return this.partitionTotalInMegabyte == discUsage.partitionTotalInMegabyte
                        && this.partitionUsedInMegabyte == discUsage.partitionUsedInMegabyte
                        && this.softNeededInMegabyte == discUsage.softNeededInMegabyte
                        && this.softUsedInMegabyte == discUsage.softUsedInMegabyte
                        && this.alarmStatus == discUsage.alarmStatus
                        && this.startAlarmThreshold == discUsage.startAlarmThreshold
                        && this.cancelAlarmThreshold == discUsage.cancelAlarmThreshold;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the same seven fields that equals compares, so equal objects always
        // produce equal hash codes.
        return Objects.hash(partitionTotalInMegabyte, partitionUsedInMegabyte, softNeededInMegabyte, softUsedInMegabyte,
                alarmStatus, startAlarmThreshold, cancelAlarmThreshold);
    }
}
