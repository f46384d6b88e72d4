/*
 * Records a real JFR session of this JVM once for the class and feeds the file through the
 * server's parse, store and subscribe path. It also drives two smaller paths with hand-made
 * inputs: the lock file for one topic, and the suggestion creator given mocked flag events. The
 * @BeforeAll step builds a Spring context that holds a Translator and message bundle, sets
 * RecordUtils.recordingDataDir to the temporary directory, and writes the recording there under
 * RECORDING_ID. The tests then read that static state, so it must be in place before any test
 * runs. Messages are turned into Jackson trees so the assertions work on JSON fields.
 */
package com.huawei.r2d2.be.jfr;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.huawei.r2d2.be.jfr.dto.BasicDto;
import com.huawei.r2d2.be.jfr.dto.BooleanFlag;
import com.huawei.r2d2.be.jfr.dto.JvmInformation;
import com.huawei.r2d2.be.jfr.dto.UnsignedLongFlag;
import com.huawei.r2d2.be.jfr.suggestion.CommonSettingSuggestionCreator;
import com.huawei.r2d2.be.jfr.suggestion.SuggestionsBiConsumer;
import com.huawei.r2d2.be.jfr.util.RecordParserUtils;
import com.huawei.r2d2.be.jfr.util.RecordSuggestionCreatorUtil;
import com.huawei.r2d2.be.jfr.util.RecordUtils;
import com.huawei.r2d2.be.server.util.LocaleUtil;
import com.huawei.r2d2.be.server.util.Translator;
import com.huawei.r2d2.be.server.websocket.event.RecordType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import jdk.jfr.Configuration;
import jdk.jfr.EventType;
import jdk.jfr.Recording;
import jdk.jfr.consumer.RecordedEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.messaging.simp.SimpMessagingTemplate;

/**
 * Records this JVM with the JDK's "profile" configuration while a small workload allocates,
 * contends on a lock, sleeps, does file and socket I/O and calls System.gc(), then parses the
 * recording the way the server does: RecordParserTotalTask stores every topic, RecordParser
 * sends each topic to the subscriber, and the stored suggestions go out through
 * SuggestionsBiConsumer. A few settings differ from "profile": thread dumps every second (60 s),
 * TLAB allocation events on, and I/O thresholds of 1 us (10 ms), so a short run has them all.
 */
class JfrRecordingJobTest {
    /**
     * Serves both as the file name of the recording under the data directory and as the key the
     * parse state is stored under.
     */
    private static final String RECORDING_ID = "6a1f0c2e-jfr-test";

    /**
     * With FAIL_ON_EMPTY_BEANS off, a message object with no readable properties becomes an empty
     * JSON object instead of making valueToTree throw.
     */
    private static final ObjectMapper JSON = new ObjectMapper()
        .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private static AnnotationConfigApplicationContext context;

    @TempDir
    static Path tempDir;

    private static Path ioFile;

    @BeforeAll
    static void recordWorkload() throws Exception {
        ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
        messageSource.setBasename("messages");
        messageSource.setDefaultEncoding("UTF-8");
        context = new AnnotationConfigApplicationContext();
        context.registerBean("messageSource", MessageSource.class, () -> messageSource);
        context.registerBean(Translator.class);
        // Refreshing creates the Translator bean with the message source registered above.
        context.refresh();

        // As the server sets it: recordings sit directly under the data directory, named by id.
        RecordUtils.recordingDataDir = tempDir.toString() + File.separator;
        ioFile = tempDir.resolve("workload.dat");
        try (Recording recording = new Recording(Configuration.getConfiguration("profile"))) {
            recording.enable("jdk.ThreadDump").withPeriod(Duration.ofSeconds(1));
            recording.enable("jdk.ObjectAllocationInNewTLAB").withStackTrace();
            recording.enable("jdk.ObjectAllocationOutsideTLAB").withStackTrace();
            for (String io : List.of("jdk.FileRead", "jdk.FileWrite", "jdk.FileForce", "jdk.SocketRead",
                "jdk.SocketWrite")) {
                // A 1000 ns threshold is 1 us, so nearly every read, write and force call of the
                // workload is recorded.
                recording.enable(io).withThreshold(Duration.ofNanos(1000)).withStackTrace();
            }
            recording.start();
            // Runs the workload on this thread for 2500 ms while the recording is active.
            Workload.run(ioFile, 2500);
            // Stopped before dumping, so the file holds the full session.
            recording.stop();
            // The dump goes to the data directory under the id, the path the test rebuilds from
            // recordingDataDir.
            recording.dump(tempDir.resolve(RECORDING_ID));
        }
    }

    @AfterAll
    static void stopTranslator() {
        context.close();
    }

    @Test
    void recordingIsStoredPerTopicAndSentToSubscriberWithSuggestions() throws IOException {
        // Simple concatenation works because recordingDataDir was set with a trailing separator.
        String recordingPath = RecordUtils.recordingDataDir + RECORDING_ID;
        // What the upload checks before accepting a recording and enabling its tabs.
        assertThat(RecordUtils.isJFR(recordingPath)).isTrue();
        assertThat(RecordUtils.getEnableProperties(recordingPath)).containsExactlyInAnyOrder(
            "ENABLE_THREAD_DUMP", "ENABLE_METHOD_SAMPLE", "ENABLE_FILE_IO", "ENABLE_SOCKET_IO", "ENABLE_OLD_SAMPLE");
        // Checked before the parse, so the later true result must come from this run.
        assertThat(RecordParserUtils.hasExecuted(RECORDING_ID)).isFalse();

        // run is called directly, so the whole parse finishes on this thread before the checks
        // that follow.
        new RecordParserTotalTask(RECORDING_ID).run();

        assertThat(RecordParserUtils.hasExecuted(RECORDING_ID)).isTrue();
        Map<RecordType, List<JsonNode>> sent = new EnumMap<>(RecordType.class);
        // Every persisted topic must be marked as stored before it is read back through subscribe.
        for (RecordType type : RecordParserUtils.TOPIC_PERSISTENCE_LIST) {
            assertThat(RecordParserUtils.hasFinishedStoring(RECORDING_ID, type)).as(type.name()).isTrue();
            sent.put(type, subscribe(type));
        }

        // Environment: system, recording and JVM information and the CPU load.
        List<JsonNode> env = sent.get(RecordType.ENV);
        assertThat(env).extracting(node -> node.get("type").asText())
            .contains("SYSTEM_ENV", "RECORDING_INFO", "JVM_INFORMATION", "CPU_STATISTICS");
        // The first get picks the data of the first message, and the second picks its first
        // element.
        JsonNode jvm = ofType(env, "JVM_INFORMATION").get(0).get(0);
        long recordingStart = ofType(env, "RECORDING_INFO").get(0).get(0).get("recordingStartTime").asLong();
        // The JVM started before the recording did, so its start time is positive and not later
        // than the recording start.
        assertThat(jvm.get("jvmStartTime").asLong()).isPositive().isLessThanOrEqualTo(recordingStart);
        assertThat(jvm.get("jvmName").asText()).isNotEmpty();

        // GC: the System.gc() collections with their phases and the heap used before and after.
        List<JsonNode> gc = sent.get(RecordType.GC);
        assertThat(gc).extracting(node -> node.get("type").asText())
            .contains("GC_CONFIGURATION", "GC_STATISTIC", "HEAP_STATISTICS", "METASPACE_STATISTICS");
        List<JsonNode> systemGcs = new ArrayList<>();
        // Only collections caused by System.gc() are kept, since those are the ones the workload
        // triggers for certain.
        ofType(gc, "GC_STATISTIC").get(0).forEach(statistic -> {
            if ("System.gc()".equals(statistic.get("gcStatistic").get("cause").asText())) {
                systemGcs.add(statistic);
            }
        });
        assertThat(systemGcs).isNotEmpty().allSatisfy(statistic -> {
            assertThat(statistic.get("phases").size()).isPositive();
            assertThat(statistic.get("gcStatistic").get("beforeGcHeap").asLong()).isPositive();
            assertThat(statistic.get("gcStatistic").get("afterGcHeap").asLong()).isPositive();
        });

        // Locks: the contended monitor, by class and by thread.
        List<JsonNode> lock = sent.get(RecordType.LOCK);
        JsonNode monitorClass = ofType(lock, "MONITOR_CLASS").get(0);
        assertThat(monitorClass.findValuesAsText("className")).contains(WorkloadLock.class.getName());
        assertThat(ofType(lock, "MONITOR_THREAD").get(0).findValuesAsText("threadName"))
            .isNotEmpty().allSatisfy(name -> assertThat(name).startsWith("locker-"));
        // Lock stack frames use the class.method plus descriptor form, unlike the space-separated
        // form used by the object and I/O maps.
        assertThat(text(ofType(lock, "MONITOR_MAP"))).contains("JfrRecordingJobTest$Workload.contend()V");

        // Thread dumps: one per period, sent as their timestamps.
        assertThat(ofType(sent.get(RecordType.THREAD_DUMP), "THREAD_DUMP").get(0).size()).isPositive();

        // Java and native method samples: call trees under the root "d-0", whose name table holds
        // the sampled workload methods under other keys.
        JsonNode javaTree = ofType(sent.get(RecordType.METHOD_SAMPLING), "JAVA_METHOD_SAMPLE").get(0).get(0);
        // Tree nodes use short keys: n is the node's name key, d is the table from keys to names,
        // v is the sample count and c holds the children.
        assertThat(javaTree.get("n").asText()).isEqualTo("d-0");
        assertThat(javaTree.get("d").get("d-0").asText()).isEqualTo("root");
        assertThat(javaTree.get("v").asInt()).isPositive();
        // The root key must appear only at the root, never again among its descendants.
        assertThat(javaTree.get("c").findValuesAsText("n")).doesNotContain("d-0");
        assertThat(text(javaTree.get("d"))).contains("JfrRecordingJobTest$Workload.spin()V");
        JsonNode nativeTree =
            ofType(sent.get(RecordType.NATIVE_METHOD_SAMPLING), "NATIVE_METHOD_SAMPLE").get(0).get(0);
        assertThat(nativeTree.get("v").asInt()).isPositive();
        assertThat(text(nativeTree.get("d"))).contains("JfrRecordingJobTest$Workload");

        // Objects: allocations by class and where they were allocated; old object samples.
        assertThat(ofType(sent.get(RecordType.OBJECT), "OBJECT").get(0).findValuesAsText("className"))
            .contains("byte[]");
        assertThat(text(ofType(sent.get(RecordType.OBJECT_STACKTRACE), "OBJECT_FRAMES_MAP")))
            .contains("JfrRecordingJobTest$Workload allocate() void");
        List<JsonNode> oldObjects = sent.get(RecordType.OLD_OBJECT_SAMPLE);
        // The first old object message is expected to be the field index.
        assertThat(oldObjects.get(0).get("recordType").asText()).isEqualTo("FIELD_INDEX");
        assertThat(text(oldObjects)).contains("byte[", "JfrRecordingJobTest$Workload allocate() void");

        // File and socket I/O per file or address, with the stack traces that did it.
        JsonNode file = find(ofType(sent.get(RecordType.FILE_IO), "FILE_IO").get(0), "path", ioFile.toString());
        assertIoSummary(file.get("basicIOSummary"));
        assertThat(text(ofType(sent.get(RecordType.FILE_STACKTRACE), "FILE_IO_MAP")))
            .contains("JfrRecordingJobTest$Workload fileIo(java.nio.file.Path) void");
        JsonNode socket = find(ofType(sent.get(RecordType.SOCKET_IO), "SOCKET_IO").get(0), "ip", "127.0.0.1");
        assertIoSummary(socket.get("basicIOSummary"));
        assertThat(text(ofType(sent.get(RecordType.SOCKET_STACKTRACE), "SOCKET_IO_MAP")))
            .contains("JfrRecordingJobTest$Workload socketIo(java.net.Socket) void");

        // Suggestions stored by the parse go to the subscriber once per kind.
        SimpMessagingTemplate template = mock(SimpMessagingTemplate.class);
        String topic = "/queue/sample/records/" + RECORDING_ID + "/u-1/suggestion";
        RecordSuggestionCreatorUtil.executeOptimizationSuggestionsTask(
            new SuggestionsBiConsumer(template, "alice", topic), RECORDING_ID);
        ArgumentCaptor<Object> payload = ArgumentCaptor.forClass(Object.class);
        verify(template, atLeastOnce()).convertAndSendToUser(eq("alice"), eq(topic), payload.capture());
        List<JsonNode> suggestions = payload.getAllValues().stream().map(p -> (JsonNode) JSON.valueToTree(p))
            .collect(Collectors.toList());
        // Checks one message per suggestion kind, with the GC kind among them.
        assertThat(suggestions).extracting(node -> node.get("label").asText()).doesNotHaveDuplicates()
            .contains("GC");
        // Present because the workload called System.gc().
        assertThat(text(suggestions)).contains("suggestion.title.system.gc");
    }

    @Test
    void lockingATopicClearsWhatAnUnfinishedSaveOfItLeftInTheRecording() throws IOException {
        String recordingId = "7b2e1d3f-jfr-stale";
        // Builds a file inside the GC topic directory of a recording that was never parsed, as if
        // a save had stopped partway.
        File leftover = new File(RecordParserUtils.getJFRDirectory() + recordingId + File.separator
            + RecordType.GC.name() + File.separator + "content");
        // mkdirs returns true only if it created the directories, which proves they did not exist
        // before.
        assertThat(leftover.getParentFile().mkdirs()).isTrue();
        assertThat(leftover.createNewFile()).isTrue();

        // Taking the lock must succeed and must remove what is already in the topic directory.
        assertThat(RecordParserUtils.createLockFile(recordingId, RecordType.GC)).isTrue();

        assertThat(leftover).doesNotExist();
        // Releases the lock so the topic is not left held after the test.
        RecordParserUtils.delLockFile(recordingId, RecordType.GC);
    }

    @Test
    void heapSizingSuggestionsAreMadeOnlyWhenTheRecordedJvmRunsG1() {
        // A recording of a Serial GC JVM started with -Xms64m -Xmx256m: JFR records UseG1GC there
        // too, with the value false.
        String recordingId = "9c4d2a7e-jfr-serial";
        // Registers English for this recording id, which the suggestion text is produced in.
        LocaleUtil.addSamplingLocale(recordingId, Locale.ENGLISH);
        CommonSettingSuggestionCreator creator = new CommonSettingSuggestionCreator(recordingId);
        // The flag is recorded with false, as a non-G1 JVM still reports UseG1GC.
        RecordedEvent useG1 = flagEvent("UseG1GC", "Default");
        when(useG1.getBoolean("value")).thenReturn(false);
        creator.appendData(new BooleanFlag(useG1));
        for (String flag : List.of("MaxHeapSize", "InitialHeapSize", "MaxNewSize", "NewSize", "NewRatio")) {
            // The two heap sizes come from the command line and the young sizes are defaults.
            RecordedEvent size = flagEvent(flag, flag.endsWith("HeapSize") ? "Command line" : "Default");
            // Flags whose names start with Max get 256 MiB and the rest get 64 MiB, NewRatio
            // included.
            when(size.getLong("value")).thenReturn(flag.startsWith("Max") ? 256L << 20 : 64L << 20);
            creator.appendData(new UnsignedLongFlag(size));
        }
        // The name and origin stubs are null here; this mock stands only for the JVM information
        // event.
        RecordedEvent jvm = flagEvent(null, null);
        EventType type = mock(EventType.class);
        when(type.getName()).thenReturn("jdk.JVMInformation");
        when(jvm.getEventType()).thenReturn(type);
        // The arguments name the serial collector and the same heap limits as the flags.
        when(jvm.getString("jvmArguments")).thenReturn("-XX:+UseSerialGC -Xms64m -Xmx256m -Xlog:gc:gc.log::filecount=5");
        when(jvm.getInstant("jvmStartTime")).thenReturn(Instant.EPOCH);
        creator.setJvmInformation(new JvmInformation(jvm));

        // Writes the suggestions to the file that readFromFile reads back as the environment
        // report.
        creator.saveToFile();

        String report = text(JSON.valueToTree(RecordSuggestionCreatorUtil.readFromFile(recordingId,
            RecordSuggestionCreatorUtil.SuggestionFileName.ENVIRONMENT).orElseThrow()));
        // The heap dump suggestion shows the report was written, while the two heap sizing titles
        // must be absent because UseG1GC is false.
        assertThat(report).contains("suggestion.title.heap.dump.oom.error")
            .doesNotContain("suggestion.title.xmx.xms", "suggestion.title.xmn");
    }

    /**
     * Only name and origin are stubbed, and each caller stubs the value getter of the type it
     * needs.
     */
    private static RecordedEvent flagEvent(String name, String origin) {
        RecordedEvent event = mock(RecordedEvent.class);
        when(event.getString("name")).thenReturn(name);
        when(event.getString("origin")).thenReturn(origin);
        return event;
    }

    /**
     * The workload both writes and reads each file and socket, so every count and byte total must
     * be positive.
     */
    private static void assertIoSummary(JsonNode summary) {
        assertThat(summary.get("readCount").asLong()).isPositive();
        assertThat(summary.get("writeCount").asLong()).isPositive();
        assertThat(summary.get("bytesRead").asLong()).isPositive();
        assertThat(summary.get("bytesWritten").asLong()).isPositive();
        // Total time is the sum of read and write time, with nothing else added.
        assertThat(summary.get("totalIOTime").asLong())
            .isEqualTo(summary.get("totalReadTime").asLong() + summary.get("totalWriteTime").asLong());
    }

    /**
     * The data of every message of one event type.
     */
    private static List<JsonNode> ofType(List<JsonNode> messages, String type) {
        // path never returns null, so a message without a type field is skipped instead of causing
        // a NullPointerException.
        List<JsonNode> data = messages.stream().filter(node -> type.equals(node.path("type").asText()))
            .map(node -> node.get("data")).collect(Collectors.toList());
        // Fails with the type name as its label, so callers can take get(0) without checking.
        assertThat(data).as(type).isNotEmpty();
        return data;
    }

    private static JsonNode find(JsonNode array, String field, String value) {
        for (JsonNode node : array) {
            if (value.equals(node.path(field).asText())) {
                return node;
            }
        }
        // Includes the whole array in the message so a failure shows what entries were there.
        throw new AssertionError("no entry with " + field + " " + value + " in " + text(array));
    }

    private static String text(Object node) {
        // For a JsonNode this gives its JSON text, and for a list of nodes the texts of its
        // elements, so contains searches the whole content.
        return String.valueOf(node);
    }

    /**
     * What the websocket controller does for one subscribed topic once the total task has run.
     */
    private static List<JsonNode> subscribe(RecordType type) throws IOException {
        // Collects every message the parser hands to the consumer, in the order sent.
        List<JsonNode> messages = new ArrayList<>();
        List<Translate> translates = new ArrayList<>();
        List<Aggregate<? extends BasicDto>> aggregates = new ArrayList<>();
        Consumer<Object> consumer = message -> messages.add(JSON.valueToTree(message));
        // Fills the translate and aggregate lists with what this topic needs, which the parser
        // then runs.
        RecordUtils.selectEvents(translates, aggregates, type, RECORDING_ID, consumer);
        // The session id is an arbitrary label for this parse.
        new RecordParser(RECORDING_ID, consumer, translates, aggregates, type).parse("session-1");
        return messages;
    }

    /**
     * The recorded program. Method names show up in the stack traces the test looks for.
     */
    static final class Workload {
        /**
         * Typed as WorkloadLock so the lock events name a class the test can look for.
         */
        private static final Object LOCK = new WorkloadLock();

        /**
         * Static and growing, so allocated arrays stay alive long enough to be picked up as old
         * object samples.
         */
        private static final List<byte[]> RETAINED = new ArrayList<>();

        /**
         * Results are added into a static field so the work that produced them stays observable.
         */
        private static long sink;

        static void run(Path file, long millis) throws Exception {
            long end = System.currentTimeMillis() + millis;
            // Port 0 picks a free port, and a backlog of 1 suffices for the single client on the
            // loopback address.
            try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                Thread echo = new Thread(() -> echo(server), "echo-server");
                echo.start();
                Thread locker1 = new Thread(Workload::contend, "locker-1");
                Thread locker2 = new Thread(Workload::contend, "locker-2");
                locker1.start();
                locker2.start();
                // The client socket closes when this block ends, which makes the echo thread's
                // read return -1 so it can be joined afterwards.
                try (Socket socket = new Socket(server.getInetAddress(), server.getLocalPort())) {
                    int round = 0;
                    while (System.currentTimeMillis() < end) {
                        allocate();
                        fileIo(file);
                        socketIo(socket);
                        spin();
                        Thread.sleep(20);
                        // Collects on round 0 and on every tenth round after it.
                        if (round++ % 10 == 0) {
                            System.gc();
                        }
                    }
                }
                // Each locker holds the lock 15 times for 30 ms with 5 ms pauses, about 525 ms in
                // all, so both finish well inside the run.
                locker1.join();
                locker2.join();
                echo.join();
            }
            System.gc();
        }

        private static void allocate() {
            // 2000 arrays of 1024 to 3023 bytes each round give the allocation events many
            // samples.
            for (int i = 0; i < 2000; i++) {
                RETAINED.add(new byte[1024 + i]);
            }
            // Below half of the smallest G1 region, so no humongous allocation starts a concurrent
            // cycle that the end of the recording could cut in half.
            RETAINED.add(new byte[256 << 10]);
            // Each round adds 2001 arrays, so after 8 rounds the list passes 16 000 and the oldest
            // 8000 are dropped, which bounds the retained memory.
            if (RETAINED.size() > 16000) {
                RETAINED.subList(0, 8000).clear();
            }
        }

        private static void fileIo(Path file) throws IOException {
            byte[] buffer = new byte[1 << 20];
            try (FileOutputStream out = new FileOutputStream(file.toFile())) {
                out.write(buffer);
                // force(true) produces the FileForce event alongside the write.
                out.getChannel().force(true);
            }
            try (FileInputStream in = new FileInputStream(file.toFile())) {
                // Reads the 1 MiB file back through a 1 MiB buffer, counting the reads into sink.
                while (in.read(buffer) > 0) {
                    sink++;
                }
            }
        }

        private static void socketIo(Socket socket) throws IOException {
            byte[] buffer = new byte[256 << 10];
            socket.getOutputStream().write(buffer);
            socket.getOutputStream().flush();
            InputStream in = socket.getInputStream();
            int got = 0;
            // read may return fewer bytes than asked, so the loop continues until all 256 KiB
            // written this round have come back, keeping each round's echo consumed before the
            // next.
            while (got < buffer.length) {
                int n = in.read(buffer, got, buffer.length - got);
                // A negative count means the stream has ended, so waiting for more would never
                // finish.
                if (n < 0) {
                    break;
                }
                got += n;
            }
        }

        private static void spin() {
            StringBuilder builder = new StringBuilder();
            // 400 000 appends keep this method busy enough to appear in the execution samples.
            for (int i = 0; i < 400000; i++) {
                builder.append(i % 10);
            }
            sink += builder.toString().hashCode();
        }

        private static void contend() {
            for (int i = 0; i < 15; i++) {
                try {
                    synchronized (LOCK) {
                        // Sleeping while holding the monitor makes the other locker block on it.
                        Thread.sleep(30);
                    }
                    // Lets the other locker in, so both wait.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // Ends the loop early if the thread is interrupted.
                    return;
                }
            }
        }

        private static void echo(ServerSocket server) {
            // Accepts the single client connection; the try-with-resources closes it when the loop
            // ends.
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                byte[] buffer = new byte[64 << 10];
                int n;
                // Copies back whatever arrives until the client closes its socket and read returns
                // -1.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                sink--;
            }
        }
    }

    /**
     * The monitor the lockers contend on, so it is recognisable by class name.
     */
    static final class WorkloadLock {
    }
}
