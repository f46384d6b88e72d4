/*
 * Records each STOMP subscription on its session's SessionEntity, which WebSocketConfig.stop later
 * reads to choose the cleanup to run. The entity is found through the sessionId attribute set at
 * connection time, and subscriptions for unknown sessions are ignored.
 */
package com.huawei.r2d2.be.server.config;

import java.time.Instant;

import org.springframework.context.ApplicationListener;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.messaging.SessionSubscribeEvent;

@Component
public class WebsocketSubEvent implements ApplicationListener<SessionSubscribeEvent> {
    @Override
    public void onApplicationEvent(SessionSubscribeEvent event) {
        StompHeaderAccessor simpAccessor = StompHeaderAccessor.wrap(event.getMessage());
        String sessionId = simpAccessor.getSessionAttributes().get("sessionId").toString();
        BaseWebsocketConfig.SessionEntity entity = BaseWebsocketConfig.getWebSocketSessions().get(sessionId);
        if (entity == null) {
            return;
        }

        String topic = event.getMessage().getHeaders().get("simpDestination").toString();
        // The shared lock keeps the counter, timestamp and topics consistent when subscriptions
        // arrive at the same time.
        synchronized (BaseWebsocketConfig.getLock()) {
            entity.setSubscriptionNumber(entity.getSubscriptionNumber() + 1);
            entity.setUpdateTime(Instant.now());
            entity.getTopics().add(topic);
        }
    }
}
