package com.huawei.thor.profiler.wire;

/**
 * Notified after a message is written to the wire, or writing failed.
 */
@FunctionalInterface
public interface WriteCallback extends ErrorCallback {
    /**
     * the message is written.
     */
    default void onComplete() {
    }
}
