package com.huawei.thor.api;

import java.net.InetAddress;
import java.util.Optional;

public interface ProfilerDaemonHandler{

    /**
     * Callers must handle an empty result for any host.
     */
    Optional<InetAddress> getBindAddress(String host);
}
