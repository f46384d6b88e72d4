/*
 * Two tests of WireIo. The first generates a self-signed key store and root certificate in a
 * temporary directory and opens a TLS server socket limited to SslEngineFactory's protocols and
 * cipher suites. It accepts on a pool thread while ProfilerSocketClient connects trusting that
 * root, and the client sends a SessionResponse and then an EnablerCommand. The accepting side
 * registers the command receiver only inside the session callback and completes futures that are
 * compared for equality. The second test shows that terminate closes the socket even after a
 * receive on shut input has already moved the wire to CLOSED.
 */
package com.huawei.thor.profiler.wire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.thor.guardian.message.EnablerCommand;
import com.huawei.thor.guardian.message.EnablerCommandType;
import com.huawei.thor.guardian.message.VmCmd;
import com.huawei.thor.guardian.message.VmCmdType;
import com.huawei.thor.pki.SelfSignedCertGenerator;
import com.huawei.thor.profiler.ProfilerSocketInfo;
import com.huawei.thor.profiler.client.ConnectCallback;
import com.huawei.thor.profiler.client.ProfilerSocketClient;
import com.huawei.thor.profiler.message.SessionResponse;
import com.huawei.thor.profiler.message.SessionType;
import com.huawei.thor.profiler.tls.SslEngineFactory;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A session response and a guardian command sent by the profiler socket client reach a listening
 * wire over TLS unchanged.
 */
class WireIoTlsTest {
    private static final String HOST = "127.0.0.1";

    @TempDir
    Path pki;

    @Test
    void messagesSentOverTlsAreReadBackEqual() throws Exception {
        char[] password = "wire-test-password".toCharArray();
        // Writes a key store and root certificate into the temp directory for HOST, valid for one
        // day.
        SelfSignedCertGenerator.generate(pki.toString(), password, HOST, 1, ChronoUnit.DAYS);
        String keyStore = pki.resolve(SelfSignedCertGenerator.KEY_STORE_FILE_NAME).toString();
        String rootCertificate = pki.resolve(SelfSignedCertGenerator.ROOT_CERT_FILE_NAME).toString();

        // An empty Optional fails the test at once rather than later at accept.
        ServerSocketFactory factory = SslEngineFactory.getInstance()
            .getSslServerSocketFactory(keyStore, password)
            .orElseThrow();
        SessionResponse session = SessionResponse.newBuilder()
            .setType(SessionType.ENABLER)
            .setToken("token")
            .setGid("gid-1")
            .setName("guardian")
            .setIsFirst(true)
            .setFileCompressCount(10)
            .setContainerId("container")
            .build();
        EnablerCommand command = EnablerCommand.newBuilder()
            .setType(EnablerCommandType.VM_CMD_EXECUTE)
            .setCid("cid-1")
            .setVid("1234")
            .setVmCmd(VmCmd.newBuilder().setType(VmCmdType.VM_FLAGS).setOptions("-all"))
            .build();

        CompletableFuture<SessionResponse> receivedSession = new CompletableFuture<>();
        CompletableFuture<EnablerCommand> receivedCommand = new CompletableFuture<>();
        // Port 0 picks a free port; backlog 1 is enough for the single client.
        try (ServerSocket server = factory.createServerSocket(0, 1, InetAddress.getByName(HOST))) {
            SSLServerSocket sslServer = (SSLServerSocket) server;
            sslServer.setEnabledProtocols(SslEngineFactory.ENABLED_PROTOCOLS);
            sslServer.setEnabledCipherSuites(SslEngineFactory.ENABLED_CIPHER_SUITES);
            // accept blocks until the client connects, so it runs on a pool thread while this
            // thread goes on to connect.
            CompletableFuture<WireIo> peerFuture = CompletableFuture.supplyAsync(() -> accept(server));
            // The receivers are registered only once accept has returned a wire.
            CompletableFuture<WireIo> peerReady = peerFuture.thenApply(peer -> {
                // like the daemon: the first message names the session, the next ones are commands
                peer.receiveMessage(SessionResponse.getDefaultInstance(), message -> {
                    receivedSession.complete(message);
                    // The command receiver is registered only after the session has arrived, so
                    // the two messages are read with the right types in order.
                    peer.receiveMessage(EnablerCommand.getDefaultInstance(), next -> {
                        receivedCommand.complete(next);
                        return false;
                    });
                    return false;
                });
                return peer;
            });

            CompletableFuture<WireIo> client = new CompletableFuture<>();
            ProfilerSocketInfo target = ProfilerSocketInfo.builder()
                .host(HOST)
                .port(server.getLocalPort())
                .pki(rootCertificate)
                .build();
            ProfilerSocketClient.connect(target, new ConnectCallback() {
                @Override
                public void onComplete(WireIo io) {
                    client.complete(io);
                }

                @Override
                public void onFailure(Throwable ex) {
                    client.completeExceptionally(ex);
                }
            });
            // Waits up to 30 seconds for the connect callback, which also covers the TLS
            // handshake.
            WireIo clientIo = client.get(30, TimeUnit.SECONDS);
            CompletableFuture<Boolean> written = new CompletableFuture<>();
            // The session is sent without a callback; only the command's write is awaited.
            clientIo.sendMessage(session, null);
            clientIo.sendMessage(command, new WriteCallback() {
                @Override
                public void onComplete() {
                    written.complete(true);
                }

                @Override
                public void onFailure(Throwable ex) {
                    written.completeExceptionally(ex);
                }
            });

            assertTrue(written.get(30, TimeUnit.SECONDS));
            // Message equality compares every field, so any field lost or changed on the wire
            // fails here.
            assertEquals(session, receivedSession.get(30, TimeUnit.SECONDS));
            assertEquals(command, receivedCommand.get(30, TimeUnit.SECONDS));
            // Both ends are terminated before the server socket closes with the try block.
            clientIo.terminate();
            peerReady.get(30, TimeUnit.SECONDS).terminate();
        }
    }

    /**
     * A receive on a wire whose input is shut marks it CLOSED; terminating it afterwards still
     * closes the socket it holds.
     */
    @Test
    void terminateClosesTheSocketOfAWireAlreadyMarkedClosed() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(HOST));
             Socket client = new Socket(HOST, server.getLocalPort());
             Socket socket = server.accept()) {
            // A plain socket pair without TLS; the wire wraps the accepted end.
            WireIo wireIo = new WireIo(socket);
            CompletableFuture<WireIoState> closed = new CompletableFuture<>();
            wireIo.addListener((state, comments) -> closed.complete(state));
            // After shutdownInput, reads see end of stream, so the receive below finds no message
            // and the state changes.
            socket.shutdownInput();
            wireIo.receiveMessage(SessionResponse.getDefaultInstance(), message -> false);
            assertEquals(WireIoState.CLOSED, closed.get(30, TimeUnit.SECONDS));
            // Being marked CLOSED leaves the socket itself open.
            assertFalse(socket.isClosed());

            wireIo.terminate();

            assertTrue(socket.isClosed());
        }
    }

    /**
     * Wraps any checked exception so the call fits the Supplier that supplyAsync expects.
     */
    private static WireIo accept(ServerSocket server) {
        try {
            Socket socket = server.accept();
            return new WireIo(socket);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
