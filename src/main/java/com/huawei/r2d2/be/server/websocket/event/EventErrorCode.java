package com.huawei.r2d2.be.server.websocket.event;

/**
 * Event 错误码.
 */
public enum EventErrorCode {
    /**
     * profiling中，连接的jvm终止.
     */
    PROFILED_JVM_TERMINATED,
    /**
     * Agent服务端跟Guardian Agent断链
     */
    CONNECTION_DISCONNECTED
}
