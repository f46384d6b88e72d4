/*
 * Aggregates socket IO statistics for one port, keeping a port-wide summary plus one summary per
 * calling thread name; each update feeds both.
 */
package com.huawei.r2d2.be.jfr.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * <p>
 *     每个端口对应的统计信息（含线程维度）
 * </p>
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class SocketPortIOSummary extends IOSummaryDto implements PersistentHelper {

    private static final long serialVersionUID = 345102105706246170L;

    /**
     * IO套接字使用的端口号
     */
    @JsonIgnore
    private String port;

    /**
     * IO套接字调用线程
     */
    @JsonIgnore
    private String thread;

    /**
     * 端口的IO信息统计
     */
    private BasicIOSummary basicIOSummary;


    /**
     * <p>
     *     IO套接字端口使用的线程信息
     *     Map&lt;ThreadName, BasicIOSummary&gt;
     * </p>
     */
    private Map<String, BasicIOSummary> threadIOSummaryMap = new HashMap<>();


    /**
     * Port and thread come from this first record and are not changed by later updates; both are
     * left out of JSON.
     */
    public SocketPortIOSummary(IOInfo ioInfo) {
        this.thread = ioInfo.getThread();
        this.port = ioInfo.getPort();
        this.basicIOSummary = new BasicIOSummary(ioInfo);
    }

    @Override
    public void updateBasicIOSummary(BasicIOInfo basicIOInfo) {
        basicIOSummary.updateBasicIOSummary(basicIOInfo);
        String key = basicIOInfo.getThread();
        // The argument is built on every call but stored only for a thread's first record; the
        // next line then folds the record into whichever summary is stored.
        threadIOSummaryMap.putIfAbsent(key, new BasicIOSummary(basicIOInfo));
        threadIOSummaryMap.get(key).updateBasicIOSummary(basicIOInfo);
    }

}
