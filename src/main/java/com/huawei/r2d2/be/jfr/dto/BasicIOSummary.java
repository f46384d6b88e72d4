/*
 * Accumulates disk IO statistics for one thread from a series of BasicIOInfo records. The
 * constructor takes only the thread name. Each updateBasicIOSummary call adds the record's
 * duration and count to the totals. It then routes READ and WRITE records to their own byte, count
 * and time counters and to a per-second average-speed map. Records of any other type still raise
 * totalIOTime and totalCount but change nothing else.
 */
package com.huawei.r2d2.be.jfr.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

/**
 * basicIOInfo 映射数据结构
 */
@Slf4j
@Data
@EqualsAndHashCode(callSuper = true)
public class BasicIOSummary extends IOSummaryDto implements PersistentHelper {
    private static final long serialVersionUID = 4025761317921951243L;

    /**
     * 线程名
     */
    @JsonIgnore
    private transient String thread;

    /**
     * 总 IO 耗时
     */
    private long totalIOTime;

    /**
     * IO 总数
     */
    private long totalCount;

    /**
     * 读 IO 数
     */
    private long readCount;

    /**
     * 写 IO 数
     */
    private long writeCount;

    /**
     * 读 IO 字节数
     */
    private long bytesRead;

    /**
     * 写 IO 字节数
     */
    private long bytesWritten;

    /**
     * 读 IO 耗时
     */
    private long totalReadTime;

    /**
     * 写 IO 耗时
     */
    private long totalWriteTime;

    /**
     * 秒级写磁盘带宽
     */
    private Map<Long, SpeedEvent> writeEventMap = new HashMap<>();

    /**
     * 秒级读磁盘带宽
     */
    private Map<Long, SpeedEvent> readEventMap = new HashMap<>();

    /**
     * 根据第一个 basic io info 进行初始化
     *
     * @param basicIOInfo basic io info
     */
    public BasicIOSummary(BasicIOInfo basicIOInfo) {
        // Only the thread is taken here and every counter starts at zero, so the first record is
        // counted only if it is also passed to updateBasicIOSummary.
        thread = basicIOInfo.getThread();
    }

    /**
     * 更新 basic io info
     *
     * @param basicIOInfo basic io info
     */
    @Override
    public void updateBasicIOSummary(BasicIOInfo basicIOInfo) {
        totalIOTime += basicIOInfo.getDuration();
        totalCount++;
        // Because the totals above are raised before this switch, totalCount can exceed readCount
        // plus writeCount when records of other types arrive.
        switch (basicIOInfo.getType()) {
            case READ:
                bytesRead += basicIOInfo.getEventBytes();
                readCount++;
                totalReadTime += basicIOInfo.getDuration();
                handleEventsForSpeed(basicIOInfo, readEventMap);
                break;
            case WRITE:
                bytesWritten += basicIOInfo.getEventBytes();
                writeCount++;
                totalWriteTime += basicIOInfo.getDuration();
                handleEventsForSpeed(basicIOInfo, writeEventMap);
                break;
            default:
                break;
        }
    }

    /**
     * 计算 秒级带宽
     *
     * @param basicIOInfo basic io Info
     * @param speedEventMap 带宽缓存
     */
    private void handleEventsForSpeed(BasicIOInfo basicIOInfo, Map<Long, SpeedEvent> speedEventMap) {
        // 数据是基于秒级的
        long startTimeInSecond = basicIOInfo.getStartTimeInSecond();
        // A new second starts with count 0 so that the compute step below folds in the first speed
        // exactly. For example, with speed 10 it computes (10*0+10)/1 = 10 and count becomes 1. A
        // second record with speed 20 in the same second then gives (10*1+20)/2 = 15 and count 2.
        speedEventMap.putIfAbsent(startTimeInSecond, new SpeedEvent(basicIOInfo.getStartTime(), basicIOInfo.getSpeed(), 0));
        speedEventMap.compute(startTimeInSecond, (startTime, event) -> {
            // This keeps the divisor below from being zero.
            if (event.count + 1 == 0) {
                throw new IllegalStateException("event.count mustn't be equal -1");
            }
            event.speed = (event.speed * event.count + basicIOInfo.getSpeed()) / (event.count + 1);
            event.count++;
            return event;
        });
    }

    /**
     * 每个线程每秒的带宽平均值
     */
    @Data
    @AllArgsConstructor
    static class SpeedEvent implements PersistentHelper {
        private static final long serialVersionUID = 1L;

        /**
         * Holds the full start time of the first record seen in this second; later records in the
         * same second leave it unchanged.
         */
        private long startTime;

        private double speed;

        private long count;
    }
}
