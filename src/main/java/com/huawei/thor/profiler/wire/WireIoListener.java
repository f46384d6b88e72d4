package com.huawei.thor.profiler.wire;

/**
 * Notified after the state of a {@link WireIo} changes.
 */
@FunctionalInterface
public interface WireIoListener {
    /**
     * state changed.
     *
     * @param state    the new state
     * @param comments details of the change, may be null
     */
    void onStateChange(WireIoState state, String comments);
}
