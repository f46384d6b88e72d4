package com.huawei.r2d2.be.server.websocket.event;

/**
 * Event类型.
 */
public enum JvmRecordEventType {
    /**
     * 录制开始相关信息事件类型.
     */
    RECORDING_INFO,

    /**
     * 系统环境变量事件类型.
     */
    SYSTEM_ENV,

    /**
     * JVM信息事件类型.
     */
    JVM_INFORMATION,

    /**
     * 栈帧快照事件类型.
     */
    THREAD_DUMP,

    /**
     * GC配置事件类型.
     */
    GC_CONFIGURATION,

    /**
     * GC统计数据事件类型.
     */
    GC_STATISTIC,

    /**
     * CPU统计数据事件类型.
     */
    CPU_STATISTICS,

    /**
     * java方法采样事件类型.
     */
    JAVA_METHOD_SAMPLE,

    /**
     * native方法采样事件类型.
     */
    NATIVE_METHOD_SAMPLE,

    /**
     * 同步监视器事件类型.
     */
    MONITOR,

    /**
     * 实例统计数据事件类型.
     */
    INSTANCE_STATISTICS,

    /**
     * 新的TLAB分配事件类型.
     */
    OBJECT_ALLOCATION_IN_NEW_TLAB,

    /**
     * TLAB外的对象分配事件类型.
     */
    OBJECT_ALLOCATION_OUTSIDE_TLAB,

    /**
     * 堆统计数据事件类型.
     */
    HEAP_STATISTICS,

    /**
     * 录制结束标记事件类型.
     */
    FINISH_FLAG,

    /**
     * 收集监视器相关对象事件类型.
     */
    OBJECT,

    /**
     * 收集监视器相关对象堆栈事件类型.
     */
    OBJECT_STACKTRACE,

    /**
     * 收集监视器相关对象Reference Chain事件类型.
     */
    OBJECT_FRAMES_MAP,

    /**
     * FILE IO事件类型.
     */
    FILE_IO,

    /**
     * SOCKET IO事件类型.
     */
    SOCKET_IO,

    /**
     * 收集监视器相关FILE IO堆栈事件类型.
     */
    FILE_STACKTRACE,

    /**
     * 收集监视器相关SOCKET IO堆栈事件类型.
     */
    SOCKET_STACKTRACE,

    /**
     * monitor class事件类型.
     */
    MONITOR_CLASS,

    /**
     * monitor thread事件类型.
     */
    MONITOR_THREAD,

    /**
     * monitor instance事件类型.
     */
    MONITOR_INSTANCE,

    /**
     * 监视器关系数据事件类型.
     */
    MONITOR_MAP,

    /**
     * FILE IO关系数据事件类型.
     */
    FILE_IO_MAP,

    /**
     * SOCKET IO关系数据事件类型.
     */
    SOCKET_IO_MAP,

    /**
     * 元数据统计数据类型.
     */
    METASPACE_STATISTICS,

    /**
     * 老年代对象样本类型.
     */
    OLD_OBJECT_SAMPLE
}
