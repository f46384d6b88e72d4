package com.huawei.r2d2.be.server.config;

import org.springframework.messaging.Message;
import org.springframework.stereotype.Component;

@Component
public class DefaultWebSocketExecutorChannelHandle implements WebSocketExecutorChannelHandle {
    /**
     * This default does nothing, so every message passes through with no pre-handling.
     */
    @Override
    public void beforeHandle(Message<?> message) {

    }
}
