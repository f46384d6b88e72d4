/*
 * Holds the TLAB settings copied from one JFR recorded event, and Lombok generates accessors,
 * equality and toString.
 */
package com.huawei.r2d2.be.jfr.dto;

import jdk.jfr.consumer.RecordedEvent;

import lombok.Data;

/**
 * GcTlabConfiguration
 * Tlab收集配置信息
 */
@Data
public class GcTlabConfiguration implements PersistentHelper {
    private static final long serialVersionUID = 6705664815820230625L;
    /**
     * 组合条件，返回(TLAB)浪费的空间的限制
     */
    private long tlabRefillWasteLimit;

    /**
     * 是否使用tlab
     */
    private boolean isUsesTLABs;

    /**
     * 最小的TLAB大小
     */
    private long minTLABSize;

    /**
     * Constructor
     * @param event 结构化事件
     */
    public GcTlabConfiguration(RecordedEvent event) {
        // Each getter throws if the event lacks the named field, so construction only succeeds for
        // events that carry all three fields.
        tlabRefillWasteLimit = event.getLong("tlabRefillWasteLimit");
        isUsesTLABs = event.getBoolean("usesTLABs");
        minTLABSize = event.getLong("minTLABSize");
    }
}
