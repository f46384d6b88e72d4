/*
 * Checks the command path of the guardian service with a stubbed session: execute reports a send
 * failure through its third argument, the error callback, before it returns, and the future from
 * getOsRelease must then complete with that failure as its root cause instead of staying pending.
 */
package com.huawei.r2d2.be.guardian;

import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.huawei.thor.guardian.GuardianSession;
import com.huawei.thor.guardian.message.EnablerCommand;
import com.huawei.thor.profiler.server.ProfilerDaemon;
import com.huawei.thor.profiler.wire.ErrorCallback;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Commands the server sends to a guardian over its session.
 */
class GuardianServiceImplTest {
    /**
     * A command that cannot be sent to the guardian fails its answer, so a caller waiting for the
     * host's OS release gets the error instead of waiting without end.
     */
    @Test
    void osReleaseFailsWhenTheCommandCannotBeSent() {
        GuardianSession session = mock(GuardianSession.class);
        doAnswer(inv -> {
            // The failure is reported synchronously from inside execute; the returned id is never
            // used by the assertion.
            inv.<ErrorCallback>getArgument(2).onFailure(new IOException("Broken pipe"));
            return "cid";
        }).when(session).execute(any(EnablerCommand.class), any(), any());
        ProfilerDaemon profilerDaemon = mock(ProfilerDaemon.class);
        when(profilerDaemon.getGuardianSession("g-1")).thenReturn(session);
        GuardianServiceImpl service = new GuardianServiceImpl();
        // The service is built without a container, so the daemon goes into the field named
        // profilerDaemon by reflection; renaming that field breaks this test.
        ReflectionTestUtils.setField(service, "profilerDaemon", profilerDaemon);

        // The five-second bound stops a future that never completes from hanging the run; the test
        // would then fail with a TimeoutException rather than the expected ExecutionException.
        assertThatThrownBy(() -> service.getOsRelease("g-1", "4242").get(5, TimeUnit.SECONDS))
            .isInstanceOf(ExecutionException.class)
            .hasRootCauseMessage("Broken pipe");
    }
}
