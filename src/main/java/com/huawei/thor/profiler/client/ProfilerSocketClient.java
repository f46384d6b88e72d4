/*
 * Opens a TLS client socket to the profiler server and hands a WireIo over that socket to the
 * callback once the handshake completes. connect picks the root certificate, from the target's pki
 * or else the default one located by SslEngineFactory, and gets an SSLSocketFactory for it.
 * buildConnect then creates the socket, applies the protocol and cipher settings and runs the
 * handshake. An IOException is logged and reported through onFailure; a missing factory is only
 * logged.
 */
package com.huawei.thor.profiler.client;

import com.huawei.thor.profiler.ProfilerSocketInfo;
import com.huawei.thor.profiler.tls.SslEngineFactory;
import com.huawei.thor.profiler.util.LogUtil;
import com.huawei.thor.profiler.wire.WireIo;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Optional;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import lombok.NoArgsConstructor;

/**
 * a utility class for connecting profiler server using TLS handshake.
 *
 */
@NoArgsConstructor
public class ProfilerSocketClient {
    private static final Logger log = Logger.getLogger(ProfilerSocketClient.class.getName());

    static {
        LogUtil.resetLogger(log, ProfilerSocketClient.class);
    }

    /**
     * connect profiler server.
     *
     * @param target target
     * @param callback callback of connection of profiler server
     */
    public static void connect(ProfilerSocketInfo target, ConnectCallback callback) {
        Socket socket = null;
        // Set only after buildConnect returns, so the finally block closes a socket only when the
        // connection did not complete.
        boolean isConnect = false;
        try {
            // orElse evaluates its argument eagerly, so locateRootCertificate runs even when the
            // target supplies its own pki path.
            String rootCertificatePath = Optional.ofNullable(target.getPki())
                    .orElse(SslEngineFactory.locateRootCertificate());

            Optional<SSLSocketFactory> sslSocketFactory = SslEngineFactory.getInstance()
                    .getSslSocketFactory(rootCertificatePath);

            if (sslSocketFactory.isPresent()) {
                socket = buildConnect(sslSocketFactory.get(), target, callback);
                isConnect = true;
            } else {
                log.severe("Failed to get SSLSocketFactory instance");
            }
        } catch (IOException exc) {
            log.severe("failed to connect profiler server " + target + ". ex.getMessage() : " + exc.getMessage());
            log.severe("failed to connect profiler server. stack trace : " + exc);
            if (callback != null) {
                callback.onFailure(exc);
            }
        } finally {
            try {
                /* close the socket if it has been opened but still unconnected.  */
                if (socket != null && !isConnect) {
                    socket.close();
                }
            } catch (IOException e) {
                log.warning("failed to close socket. e.getMessage() : " + e.getMessage());
            }
        }
    }

    private static Socket buildConnect(SSLSocketFactory socketFactory, ProfilerSocketInfo target, ConnectCallback callback) throws IOException {
        Socket socket = socketFactory.createSocket(target.getHost(), target.getPort());
        // 5*1024*1024 is 5,242,880 bytes for each of the receive and send buffers.
        socket.setReceiveBufferSize(5*1024*1024);
        socket.setSendBufferSize(5*1024*1024);

        /* keep connection alive */
        socket.setKeepAlive(true);

        // A socket that is not an SSLSocket is returned without a handshake, so onComplete is
        // never called for it.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            sslSocket.setEnabledProtocols(SslEngineFactory.ENABLED_PROTOCOLS);

            // Only the first configured suite is checked for support. If it is supported, the
            // whole list is enabled. Otherwise the socket keeps its default suites.
            boolean isContained = Arrays.asList(sslSocket.getSupportedCipherSuites()).contains(SslEngineFactory.ENABLED_CIPHER_SUITES[0]);
            if (isContained) {
                sslSocket.setEnabledCipherSuites(SslEngineFactory.ENABLED_CIPHER_SUITES);
            } else {
                log.severe("The cipher suites doesn't support");
            }

            // The listener is registered before startHandshake so that completion of the handshake
            // cannot be missed. WireIo wraps the socket that completed the handshake.
            sslSocket.addHandshakeCompletedListener(event -> {
                if (callback != null) {
                    callback.onComplete(new WireIo(event.getSocket()));
                }
            });
            // Blocks until the handshake finishes. A failed handshake throws an IOException that
            // reaches the catch in connect.
            sslSocket.startHandshake();
        }

        return socket;
    }
}
