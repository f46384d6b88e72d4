package com.huawei.thor.profiler.client;

/**
 * Notified when a unix domain socket connection is established or failed.
 */
public interface UnixConnectCallback {
    /**
     * connected.
     */
    void onComplete();

    /**
     * failed to connect.
     *
     * @param ex the cause
     */
    void onFailure(Throwable ex);
}
