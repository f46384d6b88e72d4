/*
 * Checks how MinaSshService reports a failed SFTP channel as a GuardianException. The upload
 * helper builds a mocked ClientSession whose every channel registration throws an IOException with
 * a chosen message, then calls service.upload and returns what it threw. A message starting
 * "Received message is too long" must map to RECEIVE_TOO_MANY_MESSAGE. Any other message must map
 * to DEPLOY_TRANSFER_CHANNEL_FAILED, with the message kept as the details.
 */
package com.huawei.r2d2.be.common.ssh;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowableOfType;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.huawei.thor.guardian.exception.GuardianErrorCode;
import com.huawei.thor.guardian.exception.GuardianException;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.io.IoSession;
import org.apache.sshd.common.session.ConnectionService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Uploading a file over SFTP to the guardian's host.
 */
class MinaSshServiceTest {
    /**
     * JUnit gives each test a fresh directory and deletes it afterwards; here it only holds the
     * one-character source file.
     */
    @TempDir
    Path tmp;

    /**
     * An SFTP channel that fails to open with a too-long message keeps its own code; any other I/O
     * failure is a transfer failure carrying its message.
     */
    @Test
    void sftpFailureIsReportedByItsKind() throws IOException {
        // The file only has to exist: the mocked channel fails at registration, so its content is
        // never sent.
        File source = Files.writeString(tmp.resolve("guardian.tar.gz"), "x").toFile();
        MinaSshService service = new MinaSshService();

        // Both calls share one service instance, so the second outcome also shows that a failed
        // upload leaves nothing behind that changes the next one.
        GuardianException tooLong = upload(service, source, "Received message is too long: 1953724755");
        assertThat(tooLong.getCode()).isEqualTo(GuardianErrorCode.RECEIVE_TOO_MANY_MESSAGE);

        GuardianException other = upload(service, source, "Connection reset");
        assertThat(other.getCode()).isEqualTo(GuardianErrorCode.DEPLOY_TRANSFER_CHANNEL_FAILED);
        assertThat(other.getDetails()).isEqualTo("Connection reset");
    }

    private static GuardianException upload(MinaSshService service, File source, String failure) throws IOException {
        ClientSession session = mock(ClientSession.class);
        IoSession ioSession = mock(IoSession.class);
        // Unstubbed mock methods return null, so the session is given an I/O session with a remote
        // address and a user name for the upload to read.
        when(session.getIoSession()).thenReturn(ioSession);
        when(ioSession.getRemoteAddress()).thenReturn(new InetSocketAddress("10.0.0.5", 22));
        when(session.getUsername()).thenReturn("root");
        ConnectionService connection = mock(ConnectionService.class);
        when(session.getService(ConnectionService.class)).thenReturn(connection);
        // Every channel registration throws, which is where opening the SFTP channel fails.
        when(connection.registerChannel(any())).thenThrow(new IOException(failure));

        // catchThrowableOfType returns null when no GuardianException is thrown, so the caller's
        // assertions then fail on a null result.
        return catchThrowableOfType(GuardianException.class,
            () -> service.upload(LocalSshSession.builder().session(session).build(), source, "/opt/guardian", false, 0));
    }
}
