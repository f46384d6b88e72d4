/*
 * Dispatches queued suggestions on its own thread. The loop polls the shared suggestion queue and
 * routes connection-pool suggestions to the per-JVM connection-pool callbacks, and all others to
 * the general callbacks. A suggestion whose JVM has no registered callback is dropped. Registering
 * or removing a connection-pool callback also clears that JVM's connection-pool interceptor chain.
 */
package com.huawei.r2d2.be.profiling.suggest;

import com.huawei.r2d2.be.profiling.interceptor.Interceptors;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Description: background thread that takes suggestions from the queue and
 * dispatches them to the callbacks registered per JVM.
 */
@Slf4j
@Service
public class SuggestService extends Thread {
    /**
     * Keyed by JVM id; registering again for the same JVM replaces the earlier callback.
     */
    private final ConcurrentHashMap<String, Callback> connPoolCallbacks;
    private final ConcurrentHashMap<String, Callback> callbacks;
    /**
     * Volatile so the loop sees a cancel made from another thread.
     */
    private volatile boolean isRunning;

    public SuggestService() {
        super("hyper-tuner-thor-profiling-fetchSuggest");
        this.connPoolCallbacks = new ConcurrentHashMap<>();
        this.callbacks = new ConcurrentHashMap<>();
        this.isRunning = true;
        // The thread starts inside the constructor, before the handler on the next line is
        // installed.
        start();
        setUncaughtExceptionHandler((thread, ex) -> log.info("{}:{}", thread.getName(), ex.getMessage()));
    }

    public void addCallBack(String jvm, Callback callback) {
        callbacks.put(jvm, callback);
    }

    public void addConnectionPoolCallback(String jvm, Callback callback) {
        Interceptors.CONN_POOL_SUGGEST_INTERCEPTOR_CHAIN.clear(jvm);
        connPoolCallbacks.put(jvm, callback);
    }

    @Override
    public void run() {
        // The flag is checked once per pass, so cancel takes effect only after the current poll
        // returns.
        while (isRunning) {
            SuggestionQueue.getInstance()
                .getSuggest()
                .ifPresent(keyVal -> {
                    // Only the connection-pool label goes to the connection-pool map; every other
                    // label value goes to the general callbacks.
                    if (keyVal.getVal().getLabel() == SuggestionDetail.LABEL_CONNECTION_POOL) {
                        dispatchSuggestion(connPoolCallbacks, keyVal.getKey(), keyVal.getVal());
                    } else {
                        dispatchSuggestion(callbacks, keyVal.getKey(), keyVal.getVal());
                    }
                });
        }
    }

    private void dispatchSuggestion(Map<String, Callback> map, String jvm, SuggestionDetail val) {
        Optional.ofNullable(map.get(jvm))
            .ifPresent(callback -> {
                // Catching runtime exceptions keeps one failing callback from ending the loop,
                // which would stop dispatch for every JVM.
                try {
                    callback.onSuggest(val);
                } catch (RuntimeException ex) {
                    log.error("onSuggest failed for {}: {}", jvm, ex.getMessage());
                }
            });
    }

    public void cancel() {
        this.isRunning = false;
    }

    public void remove(String jvm) {
        this.callbacks.remove(jvm);
    }

    public void removeConnPool(String jvm) {
        this.connPoolCallbacks.remove(jvm);
        Interceptors.CONN_POOL_SUGGEST_INTERCEPTOR_CHAIN.clear(jvm);
    }

    /**
     * Callback on suggestion get.
     */
    public interface Callback {
        /**
         * on suggestion callback
         *
         * @param suggest suggestion detail
         */
        void onSuggest(SuggestionDetail suggest);
    }
}
