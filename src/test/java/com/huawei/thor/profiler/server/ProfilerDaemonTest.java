/*
 * Starts a ProfilerDaemon configured to listen on a loopback port that another ServerSocket
 * already holds, and checks that the thread has ended within 30 seconds. Its handler and
 * certificate publisher are mocks placed into its fields by reflection. The handler resolves the
 * configured host to the loopback address.
 */
package com.huawei.thor.profiler.server;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.huawei.r2d2.be.server.config.ProfilerConfig;
import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.thor.api.ProfilerDaemonHandler;
import com.huawei.thor.pki.CertEventPublisher;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The daemon's listening thread.
 */
class ProfilerDaemonTest {
    private static final String HOST = "127.0.0.1";

    @TempDir
    Path pki;

    /**
     * A port that is already taken cannot be listened on; the daemon thread then ends instead of
     * accepting on a server socket it never got.
     */
    @Test
    void daemonEndsWhenItsPortIsTaken() throws Exception {
        InetAddress loopback = InetAddress.getByName(HOST);
        // Port 0 with backlog 1; the socket stays open for the whole try block, so the daemon's
        // port is taken the entire time.
        try (ServerSocket taken = new ServerSocket(0, 1, loopback)) {
            ThorServerProperties properties = new ThorServerProperties();
            properties.setProfiler(ProfilerConfig.builder().host(HOST).port(taken.getLocalPort())
                .pki(pki.toString()).build());
            ProfilerDaemon daemon = new ProfilerDaemon(properties, 1, ChronoUnit.DAYS);
            ProfilerDaemonHandler handler = mock(ProfilerDaemonHandler.class);
            when(handler.getBindAddress(HOST)).thenReturn(Optional.of(loopback));
            // The field names must match the daemon's private fields, or setField fails.
            ReflectionTestUtils.setField(daemon, "profilerDaemonHandler", handler);
            ReflectionTestUtils.setField(daemon, "certEventPublisher", mock(CertEventPublisher.class));

            daemon.start();
            // The join is bounded, so a daemon stuck listening fails the assertion rather than
            // hanging the test.
            daemon.join(30_000);

            assertThat(daemon.isAlive()).isFalse();
        }
    }
}
