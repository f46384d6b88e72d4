/*
 * Forwards record objects to one user destination through Spring's messaging template, keeping a
 * per-instance set of the record types it has seen so that repeats are dropped.
 */
package com.huawei.r2d2.be.jfr.suggestion;

import com.huawei.r2d2.be.server.websocket.event.RecordType;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;

import org.springframework.messaging.simp.SimpMessagingTemplate;

/**
 * Sends only the first object of each record type to the user's topic.
 */
public class SuggestionsBiConsumer implements BiConsumer<RecordType, Object> {
    /**
     * Grows with each new record type and is never cleared, so each instance forwards each type at
     * most once.
     */
    private Set<RecordType> recordTypeSet = new HashSet<>();

    private SimpMessagingTemplate messagingTemplate;
    private String user;
    private String topic;

    public SuggestionsBiConsumer(SimpMessagingTemplate messagingTemplate, String user, String topic) {
        this.messagingTemplate = messagingTemplate;
        this.user = user;
        this.topic = topic;
    }

    @Override
    public void accept(RecordType recordType, Object obj) {
        // Set.add returns true only for a type not yet seen, so one call both tests and records
        // it.
        if (recordTypeSet.add(recordType)) {
            messagingTemplate.convertAndSendToUser(user, topic, obj);
        }
    }
}
