/*
 * Tests that stopping a user's collection on a JVM ends everything the service holds for it. The
 * repository finds one recording of user u1 on jvm-1, and the mocked daemon returns a mocked
 * guardian session for its physical guardian id. The service's private run-flag and parse-task
 * maps are filled for log-1 beforehand. Translator's static message source is swapped in only
 * around the call and restored in a finally block. The test then checks the result code, the
 * cleared flag, the reader's cancel(), a GC_LOG stop command to the guardian and the deletion of
 * the record.
 */
package com.huawei.r2d2.be.server.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.huawei.r2d2.be.gc.parse.AbstractGcLogReader;
import com.huawei.r2d2.be.server.config.RecordingConfig;
import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.entity.GcLogRecording;
import com.huawei.r2d2.be.server.repository.GcLogRepository;
import com.huawei.r2d2.be.server.util.Translator;
import com.huawei.thor.guardian.GuardianSession;
import com.huawei.thor.guardian.message.EnablerCommand;
import com.huawei.thor.guardian.message.EnablerCommandType;
import com.huawei.thor.profiler.server.ProfilerDaemon;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;
import org.springframework.context.MessageSource;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Stopping a user's GC log collection of a JVM, as stop-profile and the closing of its page do.
 */
class GcLogManageServiceImplTest {
    @TempDir
    Path tmp;

    @Test
    @SuppressWarnings("unchecked")
    void stopByUserCancelsTheRunningParseAndTheGuardiansCollection() {
        // Owner and JVM match the arguments of stopGcLogParseByUser; the physical guardian id is
        // the one the daemon stub answers for.
        GcLogRecording recording = GcLogRecording.builder().id("log-1").createdBy("u1").jvmId("jvm-1")
            .lvmId("4242!app").physicalGuardianId("phys-1").parsePath(tmp.resolve("gcLog").resolve("p1").toString())
            .build();
        GcLogRepository repository = mock(GcLogRepository.class);
        // findAll() is where the recording can be found by owner and JVM; findById() answers for
        // its id.
        when(repository.findAll()).thenReturn(List.of(recording));
        when(repository.findById("log-1")).thenReturn(Optional.of(recording));
        GuardianSession session = mock(GuardianSession.class);
        ProfilerDaemon profilerDaemon = mock(ProfilerDaemon.class);
        when(profilerDaemon.getGuardianSession("phys-1")).thenReturn(session);
        RecordingConfig recordingConfig = new RecordingConfig();
        // The data directory is given with a trailing slash.
        recordingConfig.setDataDir(tmp + "/");
        ThorServerProperties properties = new ThorServerProperties();
        properties.setRecording(recordingConfig);
        GcLogManageServiceImpl service = new GcLogManageServiceImpl();
        ReflectionTestUtils.setField(service, "gcLogRepository", repository);
        ReflectionTestUtils.setField(service, "profilerDaemon", profilerDaemon);
        ReflectionTestUtils.setField(service, "properties", properties);
        // what a running collection holds: its run flag and its parse task
        AtomicBoolean running = new AtomicBoolean(true);
        ((Map<String, AtomicBoolean>) ReflectionTestUtils.getField(service, "gcLogStartMap")).put("log-1", running);
        // A mock, so cancel() can be verified without running a real parse.
        AbstractGcLogReader reader = mock(AbstractGcLogReader.class);
        ((Map<String, AbstractGcLogReader>) ReflectionTestUtils.getField(service, "executedParseMap"))
            .put("log-1", reader);

        ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
        messages.setBasename("messages");
        // Translator's message source is a static field, so it is saved here and put back in the
        // finally block, even when the call throws, leaving later tests unaffected.
        Object previousMessages = ReflectionTestUtils.getField(Translator.class, "messageSource");
        ReflectionTestUtils.setField(Translator.class, "messageSource", (MessageSource) messages);
        Result<Void> result;
        try {
            result = service.stopGcLogParseByUser("u1", "jvm-1");
        } finally {
            ReflectionTestUtils.setField(Translator.class, "messageSource", previousMessages);
        }

        // Compared with the code of a fresh success result instead of a literal.
        assertThat(result.getCode()).isEqualTo(Result.success().getCode());
        // The same AtomicBoolean put into gcLogStartMap, now set to false.
        assertThat(running).isFalse();
        verify(reader).cancel();
        ArgumentCaptor<EnablerCommand> command = ArgumentCaptor.forClass(EnablerCommand.class);
        // The captor takes the one command sent on the session; the other two arguments may be
        // anything.
        verify(session).execute(command.capture(), any(), any());
        assertThat(command.getValue().getType()).isEqualTo(EnablerCommandType.GC_LOG);
        assertThat(command.getValue().getGcLogInfo().getStop()).isTrue();
        // Deleted by id, not by entity.
        verify(repository).deleteById("log-1");
    }
}
