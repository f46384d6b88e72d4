/*
 * Finds the local interface address whose text form equals the configured host, so the server
 * socket can bind to that address. It scans every address of every network interface and returns
 * the first match. If there is no match, or enumerating the interfaces fails, the result is empty.
 */
package com.huawei.thor.profiler.server;

import com.huawei.thor.api.ProfilerDaemonHandler;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class DevkitProfilerDaemon implements ProfilerDaemonHandler {

    @Override
    public Optional<InetAddress> getBindAddress(String host) {
        try {
            return NetworkInterface.networkInterfaces()
                .flatMap(NetworkInterface::inetAddresses)
                .filter(address -> !address.isLinkLocalAddress() && !address.isAnyLocalAddress()
                                                                    && !address.isLoopbackAddress())
                .filter(address -> address.getHostAddress().equals(host))
                .findFirst();
        } catch (SocketException ex) {
            // A SocketException here is logged and treated the same as no match, so the caller
            // binds as it would without an address.
            log.warn("failed to get bind address. stack trace : ", ex);
        }

        return Optional.empty();
    }
}
