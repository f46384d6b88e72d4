/*
 * Configures the STOMP-over-WebSocket endpoint and broker, and tracks each connection in the
 * session map inherited from BaseWebsocketConfig. A handler decorator reads a URL-encoded token
 * and an optional JVM id from the Sec-Websocket-Protocol header, looks up the user through
 * TokenStore and stores a SessionEntity keyed by session id; WebsocketSubEvent later adds
 * subscribed topics to that entity. When a connection closes, or the scheduled sweep finds a
 * closed session, stop() uses those topics to pick which profiling, dump, GC-log and
 * record-parsing work to end, then drops the entry. wsToken, jvmId and clientIp hold the values of
 * the latest handshake.
 */
package com.huawei.r2d2.be.server.config;

import com.huawei.r2d2.be.jfr.RecordParser;
import com.huawei.r2d2.be.server.auth.token.TokenStore;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.service.GcLogManageService;
import com.huawei.r2d2.be.server.service.GuardianManagementService;
import com.huawei.r2d2.be.server.service.HeapDumpManagementService;
import com.huawei.r2d2.be.server.service.HotspotService;
import com.huawei.r2d2.be.server.service.ThreadDumpManageService;
import com.huawei.r2d2.be.server.util.ProfileUtils;
import com.huawei.r2d2.be.server.websocket.event.RecordType;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.core.Authentication;
import org.springframework.util.CollectionUtils;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketTransportRegistration;
import org.springframework.web.socket.handler.WebSocketHandlerDecorator;

@Slf4j
@Configuration
@EnableScheduling
@EnableWebSocketMessageBroker
public class WebSocketConfig extends BaseWebsocketConfig implements WebSocketMessageBrokerConfigurer {
    @Autowired
    private TokenStore store;

    @Autowired
    private GuardianManagementService guardianManagementService;

    @Autowired
    private HeapDumpManagementService heapDumpManagementService;

    @Autowired
    private GcLogManageService gcLogManageService;

    @Autowired
    private ThreadDumpManageService threadDumpManageService;

    @Autowired
    private HotspotService hotspotService;

    @Getter
    private String wsToken;

    @Getter
    private String jvmId;

    @Getter
    private String clientIp;

    /**
     * Takes the token from the first comma-separated element of the protocol header, decodes it
     * and passes it to the token store with the IP taken from the authenticated principal; the
     * boolean is forwarded unchanged.
     */
    private Optional<ThorUserDetails> getUser(WebSocketSession session, boolean isUpdateUserTokenTime) {
        String encodeUrlToken = session.getHandshakeHeaders().getFirst("Sec-Websocket-Protocol").split(",")[0];
        String token = URLDecoder.decode(encodeUrlToken, StandardCharsets.UTF_8);
        return store.findUserByToken(token, getIpAddress(session), isUpdateUserTokenTime);
    }

    /**
     * Throws IllegalArgumentException when the session principal is not an Authentication, and
     * returns null when its inner principal is not a ThorUserDetails, in which case null goes to
     * the token lookup.
     */
    private String getIpAddress(WebSocketSession session) {
        if (!(session.getPrincipal() instanceof Authentication)) {
            throw new IllegalArgumentException("need init Authentication");
        }

        Authentication authentication = (Authentication) session.getPrincipal();
        String ipAddress;
        if (authentication.getPrincipal() instanceof ThorUserDetails) {
            ThorUserDetails thorUserDetails = (ThorUserDetails) authentication.getPrincipal();
            ipAddress = thorUserDetails.getIp();
        } else {
            ipAddress = null;
        }

        return ipAddress;
    }


    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        // Clients connect at /api/ws, and WebsocketIpHandshakeInterceptor runs during the HTTP
        // upgrade.
        registry.addEndpoint("/api/ws")
                .addInterceptors(new WebsocketIpHandshakeInterceptor())
                .setAllowedOrigins("*");
    }

    @Override
    public void configureWebSocketTransport(final WebSocketTransportRegistration registration) {
        // Limits are 60 000 ms per send, 400 MB (419 430 400 bytes) of buffered outgoing data and
        // 200 MB per incoming message.
        registration.setSendTimeLimit(60_000) // set time limit
                .setSendBufferSizeLimit(400 * 1024 * 1024) // set buffer size limit
                .setMessageSizeLimit(200 * 1024 * 1024); // set message size limit
        // Every WebSocket handler is wrapped by getWebSocketHandler, so connect and close events
        // keep the session map current.
        registration.addDecoratorFactory(this::getWebSocketHandler);
    }

    private WebSocketHandler getWebSocketHandler(final WebSocketHandler handler) {
        return new WebSocketHandlerDecorator(handler) {
            @Override
            public void afterConnectionEstablished(final WebSocketSession session) throws Exception {
                String encodeUrlToken = session.getHandshakeHeaders().getFirst("Sec-Websocket-Protocol");
                // Example: a header of "abc%3D,jvm-7" gives the token "abc=" after decoding and
                // the jvmId "jvm-7"; a header without a comma gives an empty jvmId.
                String[] arr = encodeUrlToken.split(",");
                encodeUrlToken = arr[0];

                WebSocketConfig.this.clientIp = session.getHandshakeHeaders().getFirst("X-FORWARDED-FOR");
                WebSocketConfig.this.wsToken = URLDecoder.decode(encodeUrlToken, StandardCharsets.UTF_8);
                WebSocketConfig.this.jvmId = arr.length >= 2 ? arr[1] : "";
                String id = session.getId();
                // Stored so that WebsocketSubEvent can find this session's entry from a SUBSCRIBE
                // frame.
                session.getAttributes().put("sessionId", id);
                // true asks the token store to refresh the token's time; an empty Optional is
                // stored as is, and stop() then skips the user-based cleanup.
                Optional<ThorUserDetails> thorUserDetails = getUser(session, true);
                getWebSocketSessions().put(id, SessionEntity.builder().
                        session(session).user(thorUserDetails).jvmId(WebSocketConfig.this.jvmId).build());
                // Delegating only after registration means the entry exists before the wrapped
                // handler sees any frame.
                super.afterConnectionEstablished(session);
            }

            @Override
            public void afterConnectionClosed(WebSocketSession session, CloseStatus closeStatus) throws Exception {
                log.info("websocket connection closed, close status: {}", closeStatus);
                WebSocketConfig.this.wsToken = "";
                WebSocketConfig.this.stop(session);
                super.afterConnectionClosed(session, closeStatus);
            }
        };
    }

    /**
     * close resource when disconnect a websocket session.
     *
     * @param session the instance of a websocket session.
     */
    @Override
    public void stop(WebSocketSession session) {
        // No entry means the session was never registered or was already stopped, so only the key
        // is removed.
        String id = session.getId();
        SessionEntity entity = getWebSocketSessions().get(id);
        if (Objects.isNull(entity)) {
            getWebSocketSessions().remove(id);
            return;
        }

        Optional<ThorUserDetails> closeWsUser = entity.getUser();
        // Topics are matched by substring, so a session subscribed to both the profile and
        // home-data topics runs both cleanups.
        if (closeWsUser.isPresent() && Objects.nonNull(entity.getTopics())
                && entity.getTopics().stream().anyMatch(item -> item.contains("/user/queue/profile"))) {
            stopProfiling(entity, closeWsUser.get(), "profiling");
        }
        if (closeWsUser.isPresent() && Objects.nonNull(entity.getTopics())
                && entity.getTopics().stream().anyMatch(item -> item.contains("/user/queue/refresh/home/data"))) {
            stopProfiling(entity, closeWsUser.get(), "home");
        }
        // Record parsers are found by session id, so they are stopped even when no user was
        // resolved.
        if (Objects.nonNull(entity.getTopics())
                && entity.getTopics().stream().anyMatch(item -> item.contains("/user/queue/sample/records"))) {
            stopParseRecord(id);
        }
        getWebSocketSessions().remove(id);
    }

    private void stopProfiling(SessionEntity entity, ThorUserDetails thorUserDetails, String type) {
        // "home" stops all of the user's profiling and clears the whole hotspot cache; any other
        // type limits every step to the entity's JVM id and also ends heap-dump, GC-log and
        // thread-dump work.
        if ("home".equals(type)) {
            guardianManagementService.stopAllProfiling(thorUserDetails);
            hotspotService.clearHotspotCacheData();
        } else {
            guardianManagementService.stopAllProfiling(thorUserDetails, entity.getJvmId());
            hotspotService.clearHotspotCacheData(entity.getJvmId());
            heapDumpManagementService.stopHeapDumpByUser(thorUserDetails.getId(), entity.getJvmId(), "");
            gcLogManageService.stopGcLogParseByUser(thorUserDetails.getId(), entity.getJvmId());
            threadDumpManageService.clearThreadDump(thorUserDetails.getId(), entity.getJvmId());
            threadDumpManageService.clearThreadRecordMap(entity.getJvmId());
        }
        // The user's entry in the JVM alive map is removed in both branches.
        ProfileUtils.getJvmAliveMap().remove(thorUserDetails.getId());
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry config) {
        // Messages to clients go through the in-memory simple broker under /queue/, and frames
        // that clients send to /cmd destinations are routed to application handlers.
        config.enableSimpleBroker("/queue/");
        config.setApplicationDestinationPrefixes("/cmd");
    }

    @Override
    public void configureClientInboundChannel(ChannelRegistration registration) {
        // Every inbound frame passes through the interceptor for the locale setup and the
        // disk-space check.
        registration.interceptors(webSocketChannelInterceptor());
    }

    @Bean
    public WebSocketExecutorChannelInterceptor webSocketChannelInterceptor() {
        return new WebSocketExecutorChannelInterceptor();
    }

    @Override
    public void configureClientOutboundChannel(ChannelRegistration registration) {
        // A single outbound thread delivers messages to clients one at a time, in the order they
        // were queued.
        registration.taskExecutor().corePoolSize(1).maxPoolSize(1);
    }

    /**
     * Each parser of the session is told to stop by clearing its running flag; a null or empty map
     * is skipped.
     */
    private void stopParseRecord(String sessionId) {
        Map<RecordType, RecordParser> recordThreadMap = RecordParser.getRecordThreadMap(sessionId);
        if (!CollectionUtils.isEmpty((recordThreadMap))) {
            recordThreadMap.values().forEach(item -> item.setRunning(false));
        }
    }

    /**
     * remove websocket has disconnected in map.
     */
    @Scheduled(fixedDelay = 30000)
    private void removeDisconnectWebsocket() {
        // Runs 30 seconds after the previous run ends and catches sessions that closed without
        // afterConnectionClosed cleaning them up.
        Enumeration<String> keys = getWebSocketSessions().keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            SessionEntity sessionEntity = getWebSocketSessions().get(key);
            if (Objects.isNull(sessionEntity)) {
                getWebSocketSessions().remove(key);
                continue;
            }

            // stop() ends the session's work before its key is removed here.
            if (!sessionEntity.getSession().isOpen()) {
                stop(sessionEntity.getSession());
                getWebSocketSessions().remove(key);
            }
        }
    }

}
