/*
 * Writes dump text into a temporary data directory, runs ThreadDumpReaderTask over it, and reads
 * the parsed results back through a ThreadDumpManageServiceImpl that is given the same
 * ThorServerProperties. A Spring context holding a Translator and a message source is started once
 * for the whole class, before any parse, and closed after the last test. Each test must call
 * storeDump before it builds the task, and the task's start must return before the service is
 * queried. Each test uses its own time string, so each has its own dump folder. The four tests
 * cover a full deadlock dump, text that is not a dump, a dump cut before its deadlock report, and
 * a thread name that contains an equals sign.
 */
package com.huawei.r2d2.be.thread;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.huawei.r2d2.be.profiling.suggest.SuggestionDetail;
import com.huawei.r2d2.be.server.config.RecordingConfig;
import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.r2d2.be.server.dto.thread.Monitor2ThreadsDto;
import com.huawei.r2d2.be.server.dto.thread.MonitorRequestParam;
import com.huawei.r2d2.be.server.dto.thread.StackRequestParam;
import com.huawei.r2d2.be.server.dto.thread.ThreadGeneral;
import com.huawei.r2d2.be.server.dto.thread.ThreadRequestParam;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.service.ThreadDumpManageServiceImpl;
import com.huawei.r2d2.be.server.util.Translator;
import com.huawei.r2d2.be.thread.entity.StackInfoDto;
import com.huawei.r2d2.be.thread.entity.ThreadInfoDto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Parses a thread dump the way a live dump of a JVM is parsed: the raw text is stored under
 * dataDir/threadDump/user/jvm/time/time, ThreadDumpReaderTask writes its results next to it, and
 * they are read back through ThreadDumpManageServiceImpl as the REST API does. The dump is real
 * jstack -l output of a program with two threads deadlocked on two monitors, a thread in
 * Object.wait() and one parked on a ReentrantLock held by main, trimmed to a few threads.
 */
class ThreadDumpJobTest {
    /**
     * USER and JVM are path segments in storeDump and also the ids passed to every service query,
     * so writing and reading use the same folder.
     */
    private static final String USER = "u1";

    private static final String JVM = "jvm1";

    /**
     * Every Java thread priority from 1 to 10, so threadFilter's priority part does not narrow the
     * results.
     */
    private static final String ALL_PRIOS = "1,2,3,4,5,6,7,8,9,10";

    private static AnnotationConfigApplicationContext context;

    /**
     * Under the per-method lifecycle this field gets a fresh directory for each test, so the dumps
     * of different tests never meet.
     */
    @TempDir
    Path tempDir;

    private String dataDir;

    private ThorServerProperties properties;

    private ThreadDumpManageServiceImpl service;

    @BeforeAll
    static void startTranslator() {
        // The deadlock suggestion is worded at parse time from the server's message bundle.
        ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
        // Resolves bundles named messages on the class path, read as UTF-8 so non-ASCII message
        // text decodes correctly.
        messageSource.setBasename("messages");
        messageSource.setDefaultEncoding("UTF-8");
        context = new AnnotationConfigApplicationContext();
        // Registered under the bean name messageSource, the name a Spring context looks up for its
        // MessageSource.
        context.registerBean("messageSource", MessageSource.class, () -> messageSource);
        context.registerBean(Translator.class);
        // refresh creates the registered beans, so Translator exists before the first parse runs.
        context.refresh();
    }

    @AfterAll
    static void stopTranslator() {
        context.close();
    }

    @BeforeEach
    void setUp() {
        // The server joins the data directory and "threadDump" without a separator.
        dataDir = tempDir.toString() + File.separator;
        RecordingConfig recordingConfig = new RecordingConfig();
        recordingConfig.setDataDir(dataDir);
        properties = new ThorServerProperties();
        properties.setRecording(recordingConfig);
        service = new ThreadDumpManageServiceImpl();
        // Sets the private field directly because no container builds this service here; it must
        // be the same properties object that the task receives.
        ReflectionTestUtils.setField(service, "properties", properties);
    }

    @Test
    void jstackOutputWithDeadlockIsParsedIntoThreadsStacksMonitorsAndSuggestion() throws IOException {
        // This string names both the dump folder and the dump file inside it.
        String time = "1797294820000";
        String folder = storeDump(time, readResource("/thread/jstack-l-deadlock.txt"));

        // The arguments are the time, the shared properties, the dump file path (folder/time) and
        // its folder. The queries that follow rely on start having finished the parse by the time
        // it returns.
        new ThreadDumpReaderTask(time, properties, folder + File.separator + time, folder, "").start();

        // Threads: 9 in the dump; the VM-internal ones have no state line and are classified by
        // their header.
        ThreadGeneral general = service.getThreadDumpGeneral(time, JVM, USER).getData();
        // 2 BLOCKED + 3 WAITING + 1 TIMED_WAITING + 3 RUNNABLE = 9, so every thread in the dump is
        // counted exactly once.
        assertThat(general.getBlocked()).isEqualTo(2);
        assertThat(general.getWaiting()).isEqualTo(3);
        assertThat(general.getTimedWaiting()).isEqualTo(1);
        assertThat(general.getRunnable()).isEqualTo(3);

        List<ThreadInfoDto> blocked = service.queryThreadListByStatus(time, JVM, USER,
            threadFilter("BLOCKED")).getMembers();
        assertThat(blocked).extracting(ThreadInfoDto::getName).containsExactlyInAnyOrder("dl-1", "dl-2");
        ThreadInfoDto dl1 = blocked.stream().filter(t -> t.getName().equals("dl-1")).findFirst().orElseThrow();
        assertThat(dl1.getTid()).isEqualTo("0x00007f337c121de0");
        assertThat(dl1.getPrio()).isEqualTo("5");
        // threadFilter asks for both Task and Daemon types, so the type filter lets dl-1 through
        // whichever type it has.
        assertThat(dl1.getType()).isEqualTo("Task");
        // cpu and elapsed come back as doubles parsed from the thread's header.
        assertThat(dl1.getCpu()).isEqualTo(0.24);
        assertThat(dl1.getElapsed()).isEqualTo(2.20);
        assertThat(dl1.getStackContext()).contains("at Deadlock.lambda$main$0(Deadlock.java:4)",
            "- waiting to lock <0x000000069ec198d0> (a java.lang.Object)");
        // Looking a thread up by tid must return the same stack text as the list entry, so the two
        // read paths agree.
        assertThat(service.getThreadStack(JVM, time, dl1.getTid(), USER).getData())
            .isEqualTo(dl1.getStackContext());

        // Stacks: each deadlocked thread has its own call stack.
        StackRequestParam stackFilter = new StackRequestParam("BLOCKED", "Deadlock.lambda");
        List<StackInfoDto> stacks = service.getThreadsGroupByStack(time, JVM, USER, stackFilter).getMembers();
        assertThat(stacks).hasSize(2);
        assertThat(stacks).allSatisfy(stack -> assertThat(stack.getQuantity()).isEqualTo(1));
        // Stack ids tie each group back to the thread it came from.
        assertThat(stacks).extracting(StackInfoDto::getStackId)
            .containsExactlyInAnyOrder(dl1.getStackId(), threadNamed(blocked, "dl-2").getStackId());

        // Monitors and the thread-monitor relations: each deadlocked monitor is held by one thread
        // and awaited by the other; main's held ReentrantLock (an ownable synchronizer, not a
        // monitor) shows only through the thread parked on it.
        MonitorRequestParam monitorFilter = new MonitorRequestParam("LOCKED,WAITING", null, null);
        List<Monitor2ThreadsDto> monitors = service.getMonitor2Threads(time, JVM, USER, monitorFilter).getMembers();
        // The monitor helper fails unless exactly one entry has this id, so a duplicated monitor
        // is caught here.
        Monitor2ThreadsDto monitorA = monitor(monitors, "0x000000069ec198c0");
        assertThat(monitorA.getMonitorName()).isEqualTo("java.lang.Object");
        // One locked and one waiting relation, matching the two threadText entries checked below.
        assertThat(monitorA.getLocked()).isEqualTo(1);
        assertThat(monitorA.getWaiting()).isEqualTo(1);
        // Each entry has the form RELATION:"name" tid=..., so the expected strings fix both the
        // text format and the tid.
        assertThat(monitorA.getThreadText()).containsExactlyInAnyOrder(
            "THREAD-LOCKED:\"dl-1\" tid=0x00007f337c121de0", "THREAD-WAITING:\"dl-2\" tid=0x00007f337c122d90");
        Monitor2ThreadsDto monitorB = monitor(monitors, "0x000000069ec198d0");
        assertThat(monitorB.getThreadText()).containsExactlyInAnyOrder(
            "THREAD-LOCKED:\"dl-2\" tid=0x00007f337c122d90", "THREAD-WAITING:\"dl-1\" tid=0x00007f337c121de0");
        // Only parker's waiting relation appears, and containsExactly forbids any others, so main,
        // which holds the lock, has no entry here.
        Monitor2ThreadsDto sync = monitor(monitors, "0x000000069ec33038");
        assertThat(sync.getMonitorName()).isEqualTo("java.util.concurrent.locks.ReentrantLock$NonfairSync");
        assertThat(sync.getThreadText()).containsExactly("THREAD-WAITING:\"parker\" tid=0x00007f337c126700");
        // Finalizer waits on the queue lock it also holds: two relations on one monitor.
        assertThat(monitor(monitors, "0x000000069ec02f40").getThreadText()).containsExactlyInAnyOrder(
            "THREAD-LOCKED:\"Finalizer\" tid=0x00007f337c102b30", "THREAD-WAITING:\"Finalizer\" tid=0x00007f337c102b30");

        // The deadlock report at the end of the dump yields the deadlock suggestion.
        List<SuggestionDetail> suggestions = service.getThreadSuggestions(time, USER, JVM).getData();
        assertThat(suggestions).singleElement().satisfies(suggestion -> {
            // titleName is the message key. getTitle is expected to be that key's text from the
            // bundle, which needs the context started in startTranslator.
            assertThat(suggestion.getTitleName()).isEqualTo("suggestion.title.thread.deadlock");
            assertThat(suggestion.getTitle()).isEqualTo("Thread deadlock");
            assertThat(suggestion.getSuggestion()).contains("deadlocked");
        });
    }

    @Test
    void textThatIsNoThreadDumpIsRefusedAndItsFolderRemoved() throws IOException {
        String time = "1797294820001";
        // Three lines of plain text with no thread header in them.
        String folder = storeDump(time, "hello world\nthis is not a thread dump\nline three\n");

        ThreadDumpReaderTask task =
            new ThreadDumpReaderTask(time, properties, folder + File.separator + time, folder, "");

        // start is expected to throw instead of returning quietly.
        assertThatThrownBy(task::start).isInstanceOf(ThorException.class);
        // The whole time folder is gone, including the dump file written by storeDump.
        assertThat(new File(folder)).doesNotExist();
    }

    /**
     * The status filter takes comma-separated states and matches each whole, so WAITING does not
     * pick up TIMED_WAITING threads, and a dump without a deadlock report gets no suggestion.
     */
    @Test
    void threadFilterMatchesWholeStatesAndDumpWithoutDeadlockHasNoSuggestion() throws IOException {
        String time = "1797294820002";
        String dump = readResource("/thread/jstack-l-deadlock.txt");
        // Keeps every thread and drops only the report. If the resource lacked the marker, indexOf
        // would return -1 and substring would throw, so the test fails loudly.
        String folder = storeDump(time, dump.substring(0, dump.indexOf("Found one Java-level deadlock")));

        new ThreadDumpReaderTask(time, properties, folder + File.separator + time, folder, "").start();

        // main is TIMED_WAITING and must not appear, which shows WAITING is not matched as a
        // prefix. The three names agree with getWaiting() being 3 in the first test.
        assertThat(service.queryThreadListByStatus(time, JVM, USER, threadFilter("WAITING")).getMembers())
            .extracting(ThreadInfoDto::getName).containsExactlyInAnyOrder("Finalizer", "waiter", "parker");
        // Two states are combined: 1 TIMED_WAITING (main) + 2 BLOCKED (dl-1, dl-2) = 3 names.
        assertThat(service.queryThreadListByStatus(time, JVM, USER, threadFilter("TIMED_WAITING,BLOCKED"))
            .getMembers()).extracting(ThreadInfoDto::getName).containsExactlyInAnyOrder("main", "dl-1", "dl-2");
        assertThat(service.getThreadSuggestions(time, USER, JVM).getData()).isEmpty();
    }

    /**
     * A thread name may hold "= ", which leaves a header entry with nothing after its "=".
     */
    @Test
    void threadNameEndingInEqualsSignIsParsed() throws IOException {
        String time = "1797294820003";
        // replace renames every quoted "waiter" to "waiter= 1", which puts "= " inside the
        // thread's header.
        String folder = storeDump(time, readResource("/thread/jstack-l-deadlock.txt").replace("\"waiter\"", "\"waiter= 1\""));

        new ThreadDumpReaderTask(time, properties, folder + File.separator + time, folder, "").start();

        // The renamed thread keeps its full name, equals sign and space included.
        assertThat(service.queryThreadListByStatus(time, JVM, USER, threadFilter("WAITING")).getMembers())
            .extracting(ThreadInfoDto::getName).containsExactlyInAnyOrder("Finalizer", "waiter= 1", "parker");
    }

    private ThreadRequestParam threadFilter(String status) {
        // Both types and all priorities are allowed, so only the status narrows the list.
        return ThreadRequestParam.builder().status(status).type("Task,Daemon").prio(ALL_PRIOS).build();
    }

    private static ThreadInfoDto threadNamed(List<ThreadInfoDto> threads, String name) {
        // orElseThrow fails the test when no thread has the name.
        return threads.stream().filter(t -> t.getName().equals(name)).findFirst().orElseThrow();
    }

    private static Monitor2ThreadsDto monitor(List<Monitor2ThreadsDto> monitors, String id) {
        List<Monitor2ThreadsDto> found = monitors.stream().filter(m -> m.getMonitorId().equals(id))
            .collect(Collectors.toList());
        // Zero matches or more than one both fail, and the message names the id.
        assertThat(found).as("monitor " + id).hasSize(1);
        return found.get(0);
    }

    /**
     * Same layout as a live dump: dataDir/threadDump/user/jvm/time/time.
     */
    private String storeDump(String time, String content) throws IOException {
        // Because setUp appended a separator, dataDir + "threadDump" is exactly this
        // tempDir/threadDump folder.
        Path folder = tempDir.resolve("threadDump").resolve(USER).resolve(JVM).resolve(time);
        Files.createDirectories(folder);
        // The file takes the same name as its folder, time inside time.
        Files.writeString(folder.resolve(time), content, StandardCharsets.UTF_8);
        // The task receives this folder, and folder + separator + time as the dump file path.
        return folder.toString();
    }

    private static String readResource(String name) throws IOException {
        // requireNonNull makes a missing resource fail at this line. try-with-resources closes the
        // stream.
        try (InputStream in = Objects.requireNonNull(ThreadDumpJobTest.class.getResourceAsStream(name))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
