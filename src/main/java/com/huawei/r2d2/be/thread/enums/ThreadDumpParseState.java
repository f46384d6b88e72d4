package com.huawei.r2d2.be.thread.enums;

/**
 * Stack解析状态
 */
public enum ThreadDumpParseState {
    /**
     * 新任务
     */
    NEW,
    /**
     * 任务开始
     */
    STARTED,
    /**
     * the content being transferred
     */
    TRANSFERRING, // the content being transferred
    
    /**
     * 解析中
     */
    PARSING,
    
    /**
     * 解析完成
     */
    PARSE_COMPLETED,
    
    /**
     * 解析失败
     */
    FAILED,
    
    /**
     * 解析警告
     */
    WARN,
    
    /**
     * 停止完成
     */
    STOP_SUCCEED
}
