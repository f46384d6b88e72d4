package com.huawei.thor.profiler.client;

import com.huawei.thor.profiler.wire.WireIo;

/**
 * Notified when a connection to the profiler server is established or failed.
 */
@FunctionalInterface
public interface ConnectCallback {
    /**
     * connected; the TLS handshake is completed.
     *
     * @param io wire over the connected socket
     */
    void onComplete(WireIo io);

    /**
     * failed to connect.
     *
     * @param ex the cause
     */
    default void onFailure(Throwable ex) {
    }
}
