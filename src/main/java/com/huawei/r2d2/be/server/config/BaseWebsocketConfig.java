/*
 * Holds websocket session records in one static concurrent map keyed by string, shared by every
 * subclass. It also exposes one shared lock object that callers can synchronize on when a change
 * needs several steps. Subclasses supply how a session is stopped.
 */
package com.huawei.r2d2.be.server.config;

import com.huawei.r2d2.be.server.dto.ThorUserDetails;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;

import org.springframework.web.socket.WebSocketSession;

public abstract class BaseWebsocketConfig {

    @Getter private static final ConcurrentHashMap<String, SessionEntity> webSocketSessions = new ConcurrentHashMap<>();
    private static final Object LOCK = new Object();

    public static Object getLock() {
        return LOCK;
    }

    public abstract void stop(WebSocketSession session);

    @Data
    @Builder
    @AllArgsConstructor
    public static class SessionEntity {
        private WebSocketSession session;
        private Optional<ThorUserDetails> user;
        private String jvmId;
        @Builder.Default private int subscriptionNumber = 0;
        @Builder.Default private volatile Instant updateTime = Instant.now();
        @Builder.Default private volatile List<String> topics = new CopyOnWriteArrayList<>();
    }
}
