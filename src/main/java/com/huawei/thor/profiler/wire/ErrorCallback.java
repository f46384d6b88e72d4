package com.huawei.thor.profiler.wire;

/**
 * Notified when an operation on the wire fails.
 */
@FunctionalInterface
public interface ErrorCallback {
    /**
     * operation failed.
     *
     * @param ex the cause
     */
    void onFailure(Throwable ex);
}
