/*
 * Tests GC log parsing end to end: recording() copies a sample log from the classpath folder /gc/
 * into a new directory tree and stubs the mocked repository to return its GcLogRecording by id.
 * GcLogReaderTask.run() then parses it on the test thread, and the service, wired to the same
 * repository and properties, reads the results back by that id. setUp() replaces the repository
 * mock and the properties before each test, so recording() and parse() only work after it and no
 * recording carries over to another test. The Spring context is built once per class and only
 * serves Translator, which words the suggestions.
 */
package com.huawei.r2d2.be.gc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.within;
import static org.junit.jupiter.params.provider.Arguments.arguments;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.huawei.r2d2.be.gc.code.GcLogParseState;
import com.huawei.r2d2.be.gc.dto.GCCause;
import com.huawei.r2d2.be.gc.dto.GCLogPause;
import com.huawei.r2d2.be.gc.dto.GcLogPhaseParallelDto;
import com.huawei.r2d2.be.gc.dto.GcLogPhaseSerialDto;
import com.huawei.r2d2.be.gc.dto.SysMetrics;
import com.huawei.r2d2.be.gc.entity.LinearityInfo;
import com.huawei.r2d2.be.gc.parse.GcLogReaderTask;
import com.huawei.r2d2.be.profiling.suggest.SuggestionDetail;
import com.huawei.r2d2.be.server.config.RecordingConfig;
import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.r2d2.be.server.dto.Validator;
import com.huawei.r2d2.be.server.entity.GcLogRecording;
import com.huawei.r2d2.be.server.repository.GcLogRepository;
import com.huawei.r2d2.be.server.service.GcLogServiceImpl;
import com.huawei.r2d2.be.server.service.PermissionSettingService;
import com.huawei.r2d2.be.server.util.Translator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Parses GC logs the way the server does, through GcLogReaderTask on an uploaded recording, and
 * reads the results back through GcLogServiceImpl. The JDK 17 and JDK 25 logs are cut from real
 * -Xlog:gc* output down to a few collections and the tags the readers parse; the JDK 8 logs are
 * small -XX:+PrintGCDetails -XX:+PrintGCDateStamps samples.
 */
class GcLogParseTest {
    /**
     * Shared by every test of the class: built once in startTranslator() and closed in
     * stopTranslator().
     */
    private static AnnotationConfigApplicationContext context;

    /**
     * JUnit gives each test method a new temporary directory for this instance field.
     */
    @TempDir
    Path dataDir;

    /**
     * Recreated in setUp() for each test, so verify(...) calls only count that test's
     * interactions.
     */
    private GcLogRepository repository;

    /**
     * Carries the data directory; recording() and the service both read it, so both resolve the
     * same paths.
     */
    private ThorServerProperties properties;

    private GcLogServiceImpl service;

    @BeforeAll
    static void startTranslator() {
        // Suggestions are worded at parse time from the server's own message bundle.
        ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
        // Resolves messages*.properties on the test class path, the bundle the suggestion titles
        // and texts are looked up in.
        messageSource.setBasename("messages");
        // Read as UTF-8 so text outside ASCII in the bundle is not garbled.
        messageSource.setDefaultEncoding("UTF-8");
        context = new AnnotationConfigApplicationContext();
        // Registered under the bean name messageSource, the name a Spring ApplicationContext takes
        // as its own MessageSource.
        context.registerBean("messageSource", MessageSource.class, () -> messageSource);
        // Registered as a bean so the container creates and wires it; refresh() must come after
        // both registrations, or the beans are never created.
        context.registerBean(Translator.class);
        context.refresh();
    }

    @AfterAll
    static void stopTranslator() {
        context.close();
    }

    @BeforeEach
    void setUp() {
        repository = mock(GcLogRepository.class);
        // Returns the entity it is given, so whatever the task saves is the same object the test
        // later reads getState() from.
        when(repository.save(any())).thenAnswer(invocation -> invocation.getArgument(0));
        RecordingConfig recordingConfig = new RecordingConfig();
        // The data directory as a string; recording() appends "gcLog" to it.
        recordingConfig.setDataDir(dataDir.toString());
        properties = new ThorServerProperties();
        properties.setRecording(recordingConfig);
        PermissionSettingService permissionSettingService = mock(PermissionSettingService.class);
        // Permission checks always pass, so the service's read methods never reject a call in
        // these tests.
        when(permissionSettingService.checkResourcePermission(anyString())).thenReturn(true);
        service = new GcLogServiceImpl();
        // The service is built without Spring, so its collaborators are set into its fields by
        // reflection.
        ReflectionTestUtils.setField(service, "properties", properties);
        ReflectionTestUtils.setField(service, "gcLogRepository", repository);
        ReflectionTestUtils.setField(service, "permissionSettingService", permissionSettingService);
    }

    /**
     * The shifts turn sizes into bytes: 13L << 20 is 13 × 1,048,576 = 13,631,488, and 34944L << 10
     * is 34944 × 1024 = 35,782,656. Pauses counted and pause entries are separate columns because
     * for the ZGC logs they differ, for example 3 against 12.
     */
    static Stream<Arguments> supportedLogs() {
        // file, collector, pauses counted, pause entries listed, a cause and its count, heap
        // before the first GC, a phase, suggestions
        return Stream.of(
                arguments("g1-jdk17.log", "G1", 8, 8, "G1 Evacuation Pause", 2, 13L << 20, "mixed",
                        List.of("suggestion.title.humongous.allocation.gc", "suggestion.title.evacuation.failed",
                                "suggestion.title.full.gc", "suggestion.title.system.gc")),
                arguments("zgc-jdk17.log", "ZGC", 3, 12, "Warmup", 1, 256L << 20, "pause-mark-start",
                        List.of("suggestion.title.allocation.stall")),
                arguments("gzgc-jdk25.log", "GENERATIONAL_ZGC", 3, 14, "Allocation Rate", 1, 26L << 20, "Minor",
                        List.of("suggestion.title.allocation.stall")),
                arguments("g1-jdk8.log", "G1", 8, 8, "G1 Evacuation Pause", 3, 24L << 20, "remark",
                        List.of("suggestion.title.humongous.allocation.gc", "suggestion.title.evacuation.failed",
                                "suggestion.title.full.gc", "suggestion.title.system.gc")),
                arguments("cms-jdk8.log", "CMS", 5, 5, "Full GC:System.gc()", 1, 34944L << 10, "final-remark",
                        List.of("suggestion.title.full.gc", "suggestion.title.system.gc")),
                arguments("ps-jdk8.log", "PS", 6, 6, "Allocation Failure", 2, 33280L << 10, "FullGC",
                        List.of("suggestion.title.metaspace.gc", "suggestion.title.full.gc",
                                "suggestion.title.system.gc")));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("supportedLogs")
    void parsesSupportedLogAndServesResults(String file, String garbageName, int pauseTimes, int pauseEntries,
            String cause, int causeCount, long firstHeapBefore, String phase, List<String> suggestionTitles)
            throws IOException {
        // Fails here, before any read, if the task does not reach PARSE_COMPLETED or deletes the
        // recording.
        String logId = parse(file);

        // Only the log id is given; the two leading arguments are passed as null throughout these
        // tests.
        SysMetrics metrics = service.getMetrics(null, null, logId);
        assertThat(metrics.getGarbageName()).isEqualTo(garbageName);
        assertThat(metrics.getPauseTimes()).isEqualTo(pauseTimes);
        // Only the sign is checked; the exact maximum is not fixed here.
        assertThat(metrics.getMaxPauseTime()).isPositive();
        assertThat(service.getGcPause(null, null, logId)).hasSize(pauseEntries);
        // Exactly one entry may carry the cause; a duplicate or a missing entry fails
        // singleElement().
        assertThat(service.getGcCauses(null, null, logId))
                .filteredOn(item -> cause.equals(item.getCause()))
                .singleElement()
                .extracting(GCCause::getCount)
                .isEqualTo(causeCount);
        // The pause counts of all intervals must add up to the total, so no pause is dropped or
        // counted twice across intervals.
        assertThat(service.getPauseInterval(null, null, logId).stream().mapToInt(item -> item.getPauseTimes()).sum())
                .isEqualTo(pauseTimes);
        // Index 0 is the first collection in the log, so this checks that memory entries keep log
        // order.
        assertThat(service.getMemory(null, null, logId).getMemoryInfoList().get(0).getHeapBeforeGcUsed())
                .isEqualTo(firstHeapBefore);
        assertThat(service.getPhaseStatistic(null, null, logId)).containsKey(phase);
        // Passed as an Accept-Language value; the bundle's English wording is expected.
        Collection<SuggestionDetail> suggestions = service.getSuggestions(logId, "en-US,en;q=0.9");
        // Exact set in any order: an extra suggestion fails as much as a missing one.
        assertThat(suggestions).extracting(SuggestionDetail::getTitleName)
                .containsExactlyInAnyOrderElementsOf(suggestionTitles);
        // Worded from the bundle, not left as keys.
        assertThat(suggestions).allSatisfy(item -> {
            // A title equal to its key means the lookup fell back to the key instead of finding
            // bundle text.
            assertThat(item.getTitle()).isNotBlank().isNotEqualTo(item.getTitleName());
            assertThat(item.getSuggestion()).isNotBlank().isNotEqualTo(item.getSuggestionName());
        });
    }

    @Test
    void refusesLogInNoSupportedFormat() throws IOException {
        // The file is copied and stubbed like a real upload; only its content is unparseable.
        GcLogRecording recording = recording("not-a-gc-log.log");

        // The upload check builds a reader to prove the log can be parsed.
        assertThatThrownBy(() -> GcLogReaderFactory.getLogReader(recording.getParsePath(), recording.getSavePath(),
                null, ""))
                .isInstanceOf(IOException.class)
                .hasMessage("GC logs are not complete or cannot be parsed.");

        // Runs the same task as a good log, to see how it handles a failed parse.
        new GcLogReaderTask(recording.getId(), repository, properties).run();
        // A recording that cannot be parsed is expected to be deleted from the repository.
        verify(repository).delete(recording);
        // The state is left at PARSING, never moved to PARSE_COMPLETED.
        assertThat(recording.getState()).isEqualTo(GcLogParseState.PARSING);
        // The parse directory must hold only the recording's own subdirectory, so a failed parse
        // leaves no result files beside it.
        try (Stream<Path> files = Files.list(Path.of(recording.getParsePath()))) {
            assertThat(files.map(item -> item.getFileName().toString())).containsExactly(recording.getId());
        }
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource({"ps-jdk8.log, ps-jdk8-next.log, 7, 13.312", "g1-jdk17.log, g1-jdk17-next.log, 9, 1.322",
        "g1-jdk17.log, g1-jdk17-later.log, 9, 12.322"})
    void readsRotatedFilesPastAnEmptyOne(String file, String nextFile, int pauseTimes, double lastUptime)
            throws IOException {
        // A rotated log: the first file, an empty one, then the current one with one more pause.
        GcLogRecording recording = recording(file);
        // The rotated pieces are named file.1 (empty) and file.2 and sit next to the original in
        // the save directory.
        Path saveDir = Path.of(recording.getSavePath());
        Files.createFile(saveDir.resolve(file + ".1"));
        try (InputStream in = Objects.requireNonNull(getClass().getResourceAsStream("/gc/" + nextFile))) {
            Files.copy(in, saveDir.resolve(file + ".2"));
        }

        // One task run must read all three files in turn and not stop at the empty one.
        new GcLogReaderTask(recording.getId(), repository, properties).run();

        assertThat(recording.getState()).isEqualTo(GcLogParseState.PARSE_COMPLETED);
        SysMetrics metrics = service.getMetrics(null, null, recording.getId());
        // One more than the single file gives in supportedLogs(): 6 + 1 = 7 for ps-jdk8 and 8 + 1
        // = 9 for g1-jdk17.
        assertThat(metrics.getPauseTimes()).isEqualTo(pauseTimes);
        // The last uptime comes from the final file, so it proves that file was read; the "next"
        // and "later" variants differ only in this value.
        assertThat(metrics.getUptimeMax()).isEqualTo(lastUptime);
    }

    @Test
    void servesG1PhaseDetailsOfJdk8Log() throws IOException {
        String logId = parse("g1-jdk8.log");

        // Only the first young pause prints every worker phase; the to-space exhausted one
        // prints "Parallel Time: 40.0 ms" and "Evacuation Failure: 30.0 ms".
        Map<String, GcLogPhaseParallelDto> parallel = service.getPhaseParallel(null, null, logId, "young");
        // Minimum and maximum across worker threads of that one pause: 1.2 and 2.2 ms.
        assertThat(parallel.get("objectCopy").getMinUsedTime()).isEqualTo(1.2);
        assertThat(parallel.get("objectCopy").getMaxUsedTime()).isEqualTo(2.2);
        // Counted once, because only one young pause prints the worker phases.
        assertThat(parallel.get("extRootScanning").getTimes()).isEqualTo(1);
        Map<String, GcLogPhaseSerialDto> serial = service.getPhaseSerial(null, null, logId, "young");
        // Both values come from the to-space exhausted pause, quoted in the comment above.
        assertThat(serial.get("evacuationFailure").getMaxUsedTime()).isEqualTo(30.0);
        assertThat(serial.get("parallelInfo").getMaxUsedTime()).isEqualTo(40.0);
    }

    @Test
    void skipsConcurrentMarkResetForOverflowOfJdk8Log() throws IOException {
        // A mark stack overflow restarts marking with a line that carries no duration.
        GcLogRecording recording = recording("g1-jdk8.log");
        // The log as recording() copied it into the save directory.
        Path log = Path.of(recording.getSavePath(), "g1-jdk8.log");
        List<String> lines = new ArrayList<>(Files.readAllLines(log));
        // Inserted at list index 41, so the new line becomes the log's 42nd line, before the task
        // runs.
        lines.add(41, "2021-07-02T10:15:07.310+0800: 1.122: [GC concurrent-mark-reset-for-overflow]");
        Files.write(log, lines);

        new GcLogReaderTask(recording.getId(), repository, properties).run();

        assertThat(recording.getState()).isEqualTo(GcLogParseState.PARSE_COMPLETED);
        // Still the 8 pauses of the unmodified log: the inserted line neither adds a pause nor
        // stops the parse.
        assertThat(service.getMetrics(null, null, recording.getId()).getPauseTimes()).isEqualTo(8);
    }

    @Test
    void servesZgcPhaseDetails() throws IOException {
        String logId = parse("zgc-jdk17.log");

        // The REST layer lets only these phases through to the service.
        assertThat(Validator.isValidGCLogPhase("GarbageCollection")).isTrue();
        assertThat(Validator.isValidGCLogPhase("AllocationStall")).isTrue();
        // The phase name is one the validator above accepts.
        Map<String, GcLogPhaseSerialDto> young = service.getPhaseYoung(null, null, logId, "GarbageCollection");
        // GC(12) and GC(37): Concurrent Mark 1.908 ms and 1.522 ms, kept in seconds.
        assertThat(young.get("concurrentMark").getTimes()).isEqualTo(2);
        // 1.908 ms is 0.001908 s; the tolerance of 1e-9 allows for floating-point error only.
        assertThat(young.get("concurrentMark").getMaxUsedTime()).isCloseTo(0.001908, within(1e-9));
        assertThat(young.get("concurrentMark").getMinUsedTime()).isCloseTo(0.001522, within(1e-9));
        // 2.715 ms in the log becomes 0.002715 s.
        assertThat(service.getPhaseYoung(null, null, logId, "AllocationStall").get("concurrentRelocate")
                .getMaxUsedTime()).isCloseTo(0.002715, within(1e-9));
    }

    @Test
    void servesGenerationalZgcPausesAndOldPhases() throws IOException {
        String logId = parse("gzgc-jdk25.log");

        // Pause times are served in milliseconds, like the collections: "Y: Pause Mark Start
        // (Major) 0.037ms" and "Major Collection (Warmup) ... 0.016s".
        List<GCLogPause> pauses = service.getGcPause(null, null, logId);
        // 0.037 ms is served rounded to two decimals, 0.04; the three values are the young
        // mark-start pauses in log order.
        assertThat(pauses).filteredOn(item -> "pause-mark-start(young)".equals(item.getPhase()))
                .extracting(GCLogPause::getPauseTime)
                .containsExactly(0.04, 0.0, 0.01);
        // 0.016 s becomes 16.0 ms, one entry for the single major collection.
        assertThat(pauses).filteredOn(item -> "Major".equals(item.getPhase()))
                .extracting(GCLogPause::getPauseTime)
                .containsExactly(16.0);
        assertThat(service.getPhaseStatistic(null, null, logId).get("pause-mark-end(old)").getMaxUsedTime())
                .isEqualTo(0.02);
        // Keyed by the "Major" phase, which getGcPause above also lists.
        Map<String, GcLogPhaseSerialDto> old = service.getPhaseOld(null, null, logId, "Major");
        assertThat(old.get("concurrentMark").getMaxUsedTime()).isEqualTo(0.319);
        assertThat(old.get("concurrentRemapRoots").getMaxUsedTime()).isEqualTo(0.097);
    }

    @Test
    void keepsAMajorCollectionThatAMinorOneEndsInside() throws IOException {
        // GC(1), a minor collection, starts and ends while the major GC(0) is still running.
        String logId = parse("gzgc-jdk25-minor-during-major.log");

        // Both collections must be listed, even though the minor one started and ended inside the
        // major one.
        List<GCLogPause> pauses = service.getGcPause(null, null, logId);
        assertThat(pauses).filteredOn(item -> "Minor".equals(item.getPhase()))
                .extracting(GCLogPause::getPauseTime)
                .containsExactly(1.0);
        assertThat(pauses).filteredOn(item -> "Major".equals(item.getPhase()))
                .extracting(GCLogPause::getPauseTime)
                .containsExactly(16.0);
    }

    @Test
    void keepsCmsPauseTimesOffConcurrentPhases() throws IOException {
        String logId = parse("cms-jdk8.log");

        // The initial mark prints "[Times: user=0.00 sys=0.00, real=0.00 secs]"; the concurrent
        // phases after it print their own times, which belong to no pause.
        List<LinearityInfo> linearity = service.getLinearity(null, null, logId);
        // Five pause phases in log order and no concurrent phase among them.
        assertThat(linearity).extracting(LinearityInfo::getPausePhase)
                .containsExactly("young", "initial-mark", "final-remark", "FullGC", "FullGC");
        // Index 1 is the initial mark, the second entry above.
        LinearityInfo initialMark = linearity.get(1);
        assertThat(initialMark.getUser()).isZero();
        assertThat(initialMark.getReal()).isZero();
        // Pinned exactly, so any concurrent phase's times counted into a pause would change this
        // average.
        assertThat(service.getMetrics(null, null, logId).getAvgLinearity()).isEqualTo(1.1842);
    }

    /**
     * Lays out an uploaded recording as the server does and runs its parse task.
     */
    private String parse(String file) throws IOException {
        // Same layout and stubbing as in the failing-log test, so only the log content differs.
        GcLogRecording recording = recording(file);
        new GcLogReaderTask(recording.getId(), repository, properties).run();
        assertThat(recording.getState()).isEqualTo(GcLogParseState.PARSE_COMPLETED);
        // A deleted recording means the parse failed, even if the state looked right.
        verify(repository, never()).delete(any());
        return recording.getId();
    }

    /**
     * The log goes to "<dataDir>gcLog/<parseId>/<gcLogId>/", results to "<dataDir>gcLog/<parseId>".
     */
    private GcLogRecording recording(String file) throws IOException {
        // A random id per call, so repeated calls in one test never share directories or stubs.
        String gcLogId = UUID.randomUUID().toString();
        // Parse results go here; the log itself goes one level down, in the gcLogId directory.
        Path parseDir = Path.of(properties.getRecording().getDataDir() + "gcLog", UUID.randomUUID().toString());
        Path saveDir = Files.createDirectories(parseDir.resolve(gcLogId));
        try (InputStream in = Objects.requireNonNull(getClass().getResourceAsStream("/gc/" + file))) {
            // REPLACE_EXISTING lets a copy over an existing file succeed instead of throwing.
            Files.copy(in, saveDir.resolve(file), StandardCopyOption.REPLACE_EXISTING);
        }
        // Starts as NEW, the state the task reads it in; the tests then check the state it leaves.
        GcLogRecording recording = GcLogRecording.builder()
                .id(gcLogId)
                .logName(file)
                .state(GcLogParseState.NEW)
                .parsePath(parseDir.toString())
                .savePath(saveDir.toString())
                .build();
        // Without this stub the mock's findById returns an empty Optional and the task would not
        // find the recording.
        when(repository.findById(gcLogId)).thenReturn(Optional.of(recording));
        return recording;
    }
}
