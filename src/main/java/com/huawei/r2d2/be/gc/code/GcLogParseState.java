package com.huawei.r2d2.be.gc.code;

/**
 * GC日志解析状态
 */
public enum GcLogParseState {
    /**
     * 初始状态
     */
    NEW,

    /**
     * 开始解析
     */
    STARTED,

    /**
     * 传输。文件上传..保存数据
     */
    TRANSFERRING,

    /**
     * 解析中
     */
    PARSING,

    /**
     * 解析完成
     */
    PARSE_COMPLETED,

    /**
     * 失败了
     */
    FAILED,

    /**
     * 警告，表示中间有失败的，但是可忽略
     */
    WARN,

    /**
     * 停止解析器成功
     */
    STOP_SUCCEED
}
