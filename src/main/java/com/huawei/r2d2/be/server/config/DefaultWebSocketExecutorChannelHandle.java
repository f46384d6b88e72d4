package com.huawei.r2d2.be.server.config;

import java.security.Principal;

import org.springframework.messaging.Message;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
public class DefaultWebSocketExecutorChannelHandle implements WebSocketExecutorChannelHandle {
    /**
     * Puts the user of the websocket session into the security context of the handling thread,
     * where the controllers read it.
     */
    @Override
    public void beforeHandle(Message<?> message) {
        Principal user = SimpMessageHeaderAccessor.getUser(message.getHeaders());
        SecurityContextHolder.getContext().setAuthentication(user instanceof Authentication ? (Authentication) user : null);
    }
}
