/*
 * Tests HeapDumpManagementServiceImpl built by hand, with mocked repositories, daemon and guardian
 * service injected into its fields by reflection. The record repository mock is backed by the
 * records map, so states the service saves can be read back. setUp points the static Translator
 * message source at the "messages" bundle and tearDown restores it. tearDown also clears the
 * static CompressUtil fragment count under ESCAPED_ID, because both are shared by every test in
 * the JVM. The tests call stopHeapDump and dumpHeap, then check daemon calls, the states reported
 * to the listener, the saved record and the service's executedParseMap.
 */
package com.huawei.r2d2.be.server.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.gson.JsonObject;
import com.huawei.r2d2.be.hprof.entity.HeapState;
import com.huawei.r2d2.be.hprof.listener.HeapDumpSessionListener;
import com.huawei.r2d2.be.hprof.listener.HprofParserListener;
import com.huawei.r2d2.be.server.config.RecordingConfig;
import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.dto.hprof.HeapDumpConfig;
import com.huawei.r2d2.be.server.entity.HeapRecording;
import com.huawei.r2d2.be.server.entity.Jvm;
import com.huawei.r2d2.be.server.repository.HeapRecordRepository;
import com.huawei.r2d2.be.server.repository.JvmRepository;
import com.huawei.r2d2.be.server.util.Translator;
import com.huawei.thor.guardian.GuardianSession;
import com.huawei.thor.guardian.message.EnablerCommand;
import com.huawei.thor.guardian.message.EnablerCommandType;
import com.huawei.thor.guardian.message.EnablerResponse;
import com.huawei.thor.guardian.message.EnablerResponseCode;
import com.huawei.thor.guardian.message.VmCmdResponse;
import com.huawei.thor.guardian.message.VmCmdType;
import com.huawei.thor.guardian.util.CompressUtil;
import com.huawei.thor.profiler.server.ProfilerDaemon;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.MessageSource;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Dumping a JVM's heap through its guardian, and stopping the dump.
 */
class HeapDumpManagementServiceImplTest {
    /**
     * Key for the dump's fragment count and guardian session; the stop test stubs escapePhysicalId
     * to return it, and dumpConfig presets it.
     */
    private static final String ESCAPED_ID = "phys-1_ns_pod_app";

    /**
     * JUnit gives each test a fresh folder; it becomes the recording data folder, and the stopped
     * record's path lies under it.
     */
    @TempDir
    Path tmp;

    /**
     * Storage behind the mocked HeapRecordRepository, keyed by record id; it is concurrent because
     * the dump thread saves while the test thread reads.
     */
    private final Map<String, HeapRecording> records = new ConcurrentHashMap<>();

    private HeapDumpManagementServiceImpl service;

    private HeapRecordRepository heapRecordRepository;

    private JvmRepository jvmRepository;

    private ProfilerDaemon profilerDaemon;

    private GuardianManagementService guardianManagementService;

    private Jvm jvm;

    /**
     * Translator's static message source as found before setUp, put back in tearDown so that later
     * tests see it unchanged.
     */
    private Object previousMessages;

    @BeforeEach
    void setUp() {
        heapRecordRepository = mock(HeapRecordRepository.class);
        // An id never saved gives Optional.empty.
        when(heapRecordRepository.findById(anyString()))
            .thenAnswer(inv -> Optional.ofNullable(records.get(inv.<String>getArgument(0))));
        // save returns its argument, so the object the service keeps using is the one in records,
        // and its later changes show there.
        when(heapRecordRepository.save(any(HeapRecording.class))).thenAnswer(inv -> {
            HeapRecording record = inv.getArgument(0);
            records.put(record.getId(), record);
            return record;
        });
        // Flagged as running in Kubernetes, the case in which the escaped guardian id differs from
        // the physical one.
        jvm = Jvm.builder().id("jvm-1").lvmid("4242!app").name("app").argument("").isRunningInK8S(true).build();
        jvmRepository = mock(JvmRepository.class);
        // Only "jvm-1" is stubbed; every config and record in these tests points at it.
        when(jvmRepository.findById("jvm-1")).thenReturn(Optional.of(jvm));
        profilerDaemon = mock(ProfilerDaemon.class);
        guardianManagementService = mock(GuardianManagementService.class);
        RecordingConfig recording = new RecordingConfig();
        recording.setDataDir(tmp.toString());
        ThorServerProperties properties = new ThorServerProperties();
        properties.setRecording(recording);

        // Built without Spring, so each collaborator is set by field name; if a field is renamed
        // in the service, setUp throws instead of an assertion failing.
        service = new HeapDumpManagementServiceImpl();
        ReflectionTestUtils.setField(service, "heapRecordRepository", heapRecordRepository);
        ReflectionTestUtils.setField(service, "jvmRepository", jvmRepository);
        ReflectionTestUtils.setField(service, "profilerDaemon", profilerDaemon);
        ReflectionTestUtils.setField(service, "guardianManagementService", guardianManagementService);
        ReflectionTestUtils.setField(service, "properties", properties);
        ReflectionTestUtils.setField(service, "auditLogServiceImpl", mock(AuditLogServiceImpl.class));

        ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
        messages.setBasename("messages");
        messages.setDefaultEncoding("UTF-8");
        // Translator reads a static field, so it is swapped for the test and must be restored
        // afterwards.
        previousMessages = ReflectionTestUtils.getField(Translator.class, "messageSource");
        ReflectionTestUtils.setField(Translator.class, "messageSource", (MessageSource) messages);
    }

    @AfterEach
    void tearDown() {
        ReflectionTestUtils.setField(Translator.class, "messageSource", previousMessages);
        // The first two tests store a count under ESCAPED_ID in this static map; removing it keeps
        // the count out of later tests.
        CompressUtil.guardianSplitCountMap.remove(ESCAPED_ID);
    }

    /**
     * The fragment count of a dump is kept under the escaped guardian id, which for a JVM in
     * Kubernetes differs from the physical id.
     */
    @Test
    void stopOfAKubernetesDumpRemovesItsFragmentListenersAndStopsTheParse() {
        // A record created by "u1", the same user who stops it below, with its path under the temp
        // data folder.
        records.put("rec-1", HeapRecording.builder().id("rec-1").createdBy("u1").jvmId("jvm-1")
            .path(tmp.resolve("heapdump").resolve("rec-1").toString()).build());
        // g-1 resolves to phys-1, which for this JVM escapes to ESCAPED_ID; the count of 3 exists
        // only under the escaped id, so a lookup by phys-1 would find no fragments.
        when(guardianManagementService.getPhysicalIdByGuardianId("g-1")).thenReturn("phys-1");
        when(guardianManagementService.escapePhysicalId(eq("phys-1"), same(jvm))).thenReturn(ESCAPED_ID);
        // With 3 fragments, listeners rec-1_1 to rec-1_3 must be removed and rec-1_4 must not.
        CompressUtil.guardianSplitCountMap.put(ESCAPED_ID, 3);
        HprofParserListener listener = HprofParserListener.getInstance();
        // The service's own running-parse map, so the listener put here is the one stopHeapDump
        // finds under the record id.
        Map<String, HprofParserListener> running = parseListeners();
        running.put("rec-1", listener);
        try {
            Result<?> result = service.stopHeapDump("u1", "rec-1", "g-1");

            assertThat(result.getCode()).isEqualTo(Result.success("").getCode());
            for (int i = 1; i <= 3; i++) {
                // Each fragment's transfer listener is named by the record id, an underscore and a
                // one-based index.
                verify(profilerDaemon).removeTransferSessionListener("rec-1_" + i);
            }
            // Shows that removal stops at the stored count.
            verify(profilerDaemon, never()).removeTransferSessionListener("rec-1_4");
            assertThat(listener.isStopping()).isTrue();
            assertThat(CompressUtil.stopMap).containsEntry("rec-1", true);
        } finally {
            // stopMap is static; dropping the entry even when an assertion fails keeps it out of
            // other tests.
            CompressUtil.stopMap.remove("rec-1");
        }
    }

    /**
     * "No space left on device" from the guardian reports FAILED and also fails the dump, so the
     * thread waiting for it ends and reports the failure to the caller.
     */
    @Test
    void noSpaceLeftOnDeviceFailsTheDumpAndReleasesTheWaitingThread() {
        GuardianSession session = mock(GuardianSession.class);
        // The session is found only under ESCAPED_ID, so the service has to look it up by the
        // config's escaped id.
        when(profilerDaemon.getGuardianSession(ESCAPED_ID)).thenReturn(session);
        CompressUtil.guardianSplitCountMap.put(ESCAPED_ID, 1);
        // Answers each command through the consumer given as its second argument: VM_FLAGS gets
        // flags at once, and any other command gets the disk-full output 300 ms later on another
        // thread.
        doAnswer(inv -> {
            EnablerCommand command = inv.getArgument(0);
            Consumer<EnablerResponse> consumer = inv.getArgument(1);
            if (command.getVmCmd().getType() == VmCmdType.VM_FLAGS) {
                consumer.accept(response("-XX:+UseCompressedOops -XX:ObjectAlignmentInBytes=8"));
            } else {
                // The guardian answers after the dump has run, while the server is waiting.
                CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS)
                    .execute(() -> consumer.accept(response("No space left on device")));
            }
            // The value execute returns; the test does not check it.
            return "cid";
        }).when(session).execute(any(EnablerCommand.class), any(), any());
        HeapDumpSessionListener wsListener = mock(HeapDumpSessionListener.class);
        HeapDumpConfig config = dumpConfig();

        // dumpHeap returns before the dump ends, so the checks below wait up to 5 s.
        service.dumpHeap(ThorUserDetails.builder().id("u1").build(), config, wsListener);

        verify(wsListener, timeout(5000)).onStateChanged(eq(HeapState.STARTED), any(JsonObject.class));
        // Once from the guardian response, once from the dump thread that was waiting for it.
        verify(wsListener, timeout(5000).times(2)).onStateChanged(eq(HeapState.FAILED), any(JsonObject.class));
        // dumpConfig sets no sid, so the record can only be found here if the service filled the
        // sid in.
        assertThat(records.get(config.getSid()).getState()).isEqualTo(HeapState.FAILED);
        // The parse listener registered for this dump has to be gone after the failure as well.
        assertThat(parseListeners()).doesNotContainKey(config.getSid());
    }

    /**
     * A dump asked of a guardian that is not connected fails, and the JVM is free for the next
     * dump rather than reported busy.
     */
    @Test
    void dumpWithoutAGuardianSessionFailsAndLeavesTheJvmFree() {
        // Two dumps on the same JVM: both must end FAILED with no WARN, which shows that the first
        // one left the JVM free.
        for (int attempt = 0; attempt < 2; attempt++) {
            HeapDumpSessionListener wsListener = mock(HeapDumpSessionListener.class);
            HeapDumpConfig config = dumpConfig();

            service.dumpHeap(ThorUserDetails.builder().id("u1").build(), config, wsListener);

            // No session is stubbed, so getGuardianSession on the mock returns null.
            verify(wsListener, timeout(5000)).onStateChanged(eq(HeapState.FAILED), any(JsonObject.class));
            verify(wsListener, never()).onStateChanged(eq(HeapState.WARN), any(JsonObject.class));
        }
    }

    /**
     * A dump of jvm-1 on guardian g-1 with the escaped id preset and no sid.
     */
    private static HeapDumpConfig dumpConfig() {
        HeapDumpConfig config = new HeapDumpConfig();
        config.setJvmId("jvm-1");
        config.setGuardianId("g-1");
        config.setEscapedPhysicalGuardianId(ESCAPED_ID);
        return config;
    }

    @SuppressWarnings("unchecked")
    private Map<String, HprofParserListener> parseListeners() {
        // getField returns the map itself, so entries the test adds are seen by the service.
        return (Map<String, HprofParserListener>) ReflectionTestUtils.getField(service, "executedParseMap");
    }

    /**
     * A VM command response with code SUCCESS whatever its output, so any failure the service
     * reports must come from the output text.
     */
    private static EnablerResponse response(String output) {
        return EnablerResponse.newBuilder().setType(EnablerCommandType.VM_CMD_EXECUTE)
            .setCode(EnablerResponseCode.SUCCESS)
            .setCmdResponse(VmCmdResponse.newBuilder().setOutput(output)).build();
    }
}
