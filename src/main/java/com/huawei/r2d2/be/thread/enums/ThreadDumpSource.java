package com.huawei.r2d2.be.thread.enums;

/**
 * Stack文件来源
 */
public enum ThreadDumpSource {
    /**
     * 线上上传
     */
    THREAD_DUMP,
    
    /**
     * 本地采样分析
     */
    SAMPLING_ANALYSIS,
    
    /**
     * 本地import采样分析
     */
    IMPORT_SAMPING_ANALYSIS,
    
    /**
     * 本地import thread.dump分析
     */
    IMPORT_THREAD_DUMP
}
