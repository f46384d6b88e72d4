/*
 * Keeps one process-wide bounded queue of suggestions, each keyed by a jvm string. Producers call
 * addSuggest, and a consumer blocks in getSuggest until an entry arrives. The holder class creates
 * the single instance on the first getInstance call.
 */
package com.huawei.r2d2.be.profiling.suggest;

import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import lombok.Builder;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SuggestionQueue {

    /**
     * Capacity is 10, and add throws IllegalStateException when the queue is full instead of
     * waiting.
     */
    private final BlockingQueue<SuggestKeyVal> suggestQueue = new ArrayBlockingQueue<>(10);

    private SuggestionQueue() {}

    private static class InstanceHolder {
        private static final SuggestionQueue INSTANCE = new SuggestionQueue();
    }

    public static SuggestionQueue getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void addSuggest(String jvm, SuggestionDetail payload) {
        suggestQueue.add(SuggestKeyVal.builder().key(jvm).val(payload).build());
    }

    public Optional<SuggestKeyVal> getSuggest(){
        try {
            // take waits with no time limit; on interrupt the interrupt flag is left cleared and
            // an empty result is returned.
            return Optional.of(suggestQueue.take());
        } catch (InterruptedException e) {
            log.warn("failed to get suggest because of {}",e.getMessage());
            return Optional.empty();
        }
    }

    @Data
    @Builder
    public static class SuggestKeyVal{
        String key;
        SuggestionDetail val;
    }
}
