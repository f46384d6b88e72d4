/*
 * Enumerates two alarm levels, STOP and ALERT, carrying no data.
 */
package com.huawei.r2d2.be.server.websocket.event;

public enum AlarmLevelType {

    /**
     * 立即停止Profiler.
     */
    STOP,

    /**
     * 启动预警机制.
     */
    ALERT
}
