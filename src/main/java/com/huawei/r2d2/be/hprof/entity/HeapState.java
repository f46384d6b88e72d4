package com.huawei.r2d2.be.hprof.entity;

/**
 * HeapState: heap状态：新建/开始/转存中/转存完成/传输中/传输完毕/转存完毕/分析中/分析完成/失败/告警/终止成功
 */
public enum HeapState {
    /**
     * 新建
     */
    NEW,
    /**
     * 开始
     */
    STARTED,
    /**
     * 转存中
     */
    DUMPING,
    /**
     * 转存完成
     */
    DUMPED,
    /**
     * 传输中
     */
    TRANSFERRING,
    /**
     * 传输完毕
     */
    TRANSFER_COMPLETED,
    /**
     * 转存完毕
     */
    DUMP_COMPLETED,
    /**
     * 分析中
     */
    PARSING,
    /**
     * 分析完成
     */
    PARSE_COMPLETED,
    /**
     * 失败
     */
    FAILED,
    /**
     * 告警
     */
    WARN,
    /**
     * 终止成功
     */
    STOP_SUCCEED
}
