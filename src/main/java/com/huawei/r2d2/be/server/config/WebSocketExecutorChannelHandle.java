package com.huawei.r2d2.be.server.config;

import org.springframework.messaging.Message;

/**
 * web socket executor channel handle
 *
 */
public interface WebSocketExecutorChannelHandle {
    /**
     * before handle
     *
     * @param message message
     */
    void beforeHandle(Message<?> message);
}
