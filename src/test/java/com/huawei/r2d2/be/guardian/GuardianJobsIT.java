/*
 * Runs one ordered scenario against a single server instance. Test 1 deploys a guardian through
 * the mocked deploy service, starts a target JVM and stores guardianId, physicalId and jvmId in
 * instance fields. PER_CLASS keeps those fields alive, so every later test depends on them and the
 * tests pass only in @Order order, not in declaration order. HTTP calls go through get and post
 * with TOKEN, and STOMP work goes through the one session profiling() opens on first use. Test 12
 * removes the guardian and clears that session before stopAll hands what is left to the harness.
 */
package com.huawei.r2d2.be.guardian;

import static com.huawei.r2d2.be.testsupport.GuardianHarness.jvmOf;
import static com.huawei.r2d2.be.testsupport.ServerHarness.await;
import static com.huawei.r2d2.be.testsupport.ServerHarness.find;
import static com.huawei.r2d2.be.testsupport.ServerHarness.ok;
import static com.huawei.r2d2.be.testsupport.ServerHarness.waitFor;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.huawei.r2d2.be.common.ssh.GuardianDeployService;
import com.huawei.r2d2.be.server.PortalServer;
import com.huawei.r2d2.be.testsupport.GuardianHarness;
import com.huawei.r2d2.be.testsupport.ServerHarness;
import com.huawei.r2d2.be.testsupport.ServerHarness.Http;
import com.huawei.r2d2.be.testsupport.ServerHarness.Stomp;
import com.huawei.thor.guardian.message.EnablerCommand;
import com.huawei.thor.guardian.message.EnablerCommandType;
import com.huawei.thor.guardian.message.EnablerResponse;
import com.huawei.thor.guardian.message.MonitorSetting;
import com.huawei.thor.guardian.message.VmCounter;
import com.huawei.thor.guardian.monitor.VmMonitorParameter;
import com.huawei.thor.profiler.server.ProfilerDaemon;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * The guardian jobs end to end: the web server (this JVM), the sign-in stand-in, a guardian from
 * the packaged home (target/thor-guardian.tar) and a small target JVM, driven through the REST
 * API and the STOMP websocket with a stand-in token. The guardian is added with POST
 * /api/guardians; only the SSH transport of the deploy is replaced: the package and the root
 * certificate are copied into the guardian home and the deploy's own util.sh and deploy.sh run
 * on this machine.
 */
@SpringBootTest(classes = PortalServer.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(value = 90, unit = TimeUnit.SECONDS)
class GuardianJobsIT {
    /**
     * Sent on every HTTP request and on the STOMP connection; the same value is registered with
     * the server in serverProperties.
     */
    private static final String TOKEN = "guardian-jobs-it-token-0001";

    private static final ObjectMapper JSON = ServerHarness.JSON;

    private static GuardianHarness harness;

    /**
     * The port comes from a supplier, so it is read at each request, after the static harness has
     * been prepared, rather than when the instance is built.
     */
    private final Http http = new Http(() -> harness.serverPort(), "token", Duration.ofSeconds(60));

    /**
     * The target JVM started in test 1; later tests use its pid and the jvmId the guardian lists
     * for it.
     */
    private Process target;

    private String guardianId;

    private String physicalId;

    private String jvmId;

    /**
     * Null until profiling() first runs, and reset to null in test 12 so stopAll does not see a
     * session that is already closed.
     */
    private Stomp profiling;

    /**
     * Replaces the deploy service bean; deployLocallyFor configures it before the guardian is
     * added.
     */
    @MockitoBean
    private GuardianDeployService deployService;

    @Autowired
    private GuardianService guardianService;

    @Autowired
    private ProfilerDaemon profilerDaemon;

    /**
     * Runs before the context starts, so the harness and its server properties exist before the
     * server reads them; the harness is static for that reason.
     */
    @DynamicPropertySource
    static void serverProperties(DynamicPropertyRegistry registry) throws Exception {
        harness = GuardianHarness.prepare("guardian-jobs-it", TOKEN + "=7,tester,ROLE_USER\n", registry);
    }

    @AfterAll
    void stopAll() throws InterruptedException {
        // profiling may be null here, either when no test opened it or after test 12 closed it.
        harness.stop(profiling);
    }

    @Test
    @Order(1)
    void addedGuardianShowsAsConnectedWithItsJvms() throws Exception {
        // Must run before the POST below, which triggers the deploy.
        harness.deployLocallyFor(deployService);
        // Started before the guardian, so the guardian can list it once it connects.
        target = startTarget();
        // the daemon makes its PKI on its own thread after start-up; the deploy hands out its root certificate
        waitFor(() -> Files.exists(harness.rootCertificate()), Duration.ofSeconds(30), "server PKI");
        ObjectNode params = JSON.createObjectNode().put("host", "127.0.0.1").put("sshPort", 22)
                .put("sshUsername", "tester").put("sshPassword", "secret");
        // These SSH values go to the mocked deploy service, so no real SSH login is made.
        JsonNode daemon = ok(post("/api/guardians", params));
        guardianId = daemon.get("id").asText();
        physicalId = daemon.get("physicalId").asText();

        // Polls until the guardian is CONNECTED and also lists the target's pid; either condition
        // alone is not enough for the later tests.
        JsonNode member = await(() -> guardianMember(guardianId).filter(m -> "CONNECTED".equals(m.get("state").asText())
                && jvmOf(m, target.pid()).isPresent()), Duration.ofSeconds(40), "guardian connected with the target");
        jvmId = jvmOf(member, target.pid()).get().get("id").asText();
        assertThat(member.get("ip").asText()).isEqualTo("127.0.0.1");
        assertThat(harness.guardianProcess()).isPresent();
    }

    @Test
    @Order(2)
    void jvmDetailHasPropertiesArgumentsAndVersion() throws Exception {
        JsonNode detail = ok(get("/api/guardians/" + guardianId + "/jvms/" + jvmId));

        assertThat(detail.get("lvmid").asText()).isEqualTo(String.valueOf(target.pid()));
        assertThat(detail.get("properties").get("java.version").asText()).isEqualTo(System.getProperty("java.version"));
        assertThat(detail.get("properties").get("sun.java.command").asText()).isEqualTo(GuardianJobsTarget.class.getName());
        // These arguments are the ones startTarget passes.
        assertThat(detail.get("jvmArguments").get("jvm_args").asText()).contains("-Xmx64m", "-Xlog:gc*:file=");
        assertThat(detail.get("vmVersion").asText()).contains("VM version");
        // Checks only the feature release, for example "JDK 21", since the target runs on the same
        // Java as this JVM.
        assertThat(detail.get("jdkVersion").asText()).startsWith("JDK " + Runtime.version().feature());
    }

    @Test
    @Order(6)
    void threadDumpOfLiveJvmIsSavedAndParsed() throws Exception {
        // Thread dump reports belong to the profiling session, so it is opened before dumping.
        profiling();
        JsonNode dump = ok(post("/api/guardians/" + guardianId + "/cmds/dump-thread",
                JSON.createObjectNode().put("jvmId", jvmId)));
        assertThat(dump.get("content").asText()).contains("Full thread dump", "\"main\"",
                GuardianJobsTarget.class.getName() + ".main");
        // The dump's start time identifies it both when saving the report and when querying it.
        long startTime = dump.get("startTime").asLong();

        ObjectNode save = JSON.createObjectNode().put("reportName", "threads-of-target");
        save.putArray("startTimes").add(startTime);
        JsonNode saved = ok(post("/api/guardians/" + guardianId + "/jvms/" + jvmId + "/threadDump", save));
        assertThat(saved.get("code").asInt()).isZero();
        // The saved start times are returned as the text of a list, so one dump gives "[" +
        // startTime + "]".
        assertThat(saved.get("data").get("startTimes").asText()).isEqualTo("[" + startTime + "]");

        JsonNode general = ok(get("/api/threadDump/" + startTime + "/jvms/" + jvmId + "/general")).get("data");
        // At least four threads across these three states, with at least one in timed waiting.
        assertThat(general.get("runnable").asInt() + general.get("waiting").asInt()
                + general.get("timedWaiting").asInt()).isGreaterThan(3);
        assertThat(general.get("timedWaiting").asInt()).isPositive();
    }

    @Test
    @Order(3)
    void classHistogramOfLiveJvm() throws Exception {
        JsonNode histogram = ok(post("/api/guardians/" + guardianId + "/cmds/dump-histogram",
                JSON.createObjectNode().put("jvmId", jvmId)));

        JsonNode held = find(histogram.get("classes"),
                c -> c.get("className").asText().equals(GuardianJobsTarget.Held.class.getName()));
        // The histogram must count exactly the instances the target holds.
        assertThat(held.get("instances").asLong()).isEqualTo(GuardianJobsTarget.HELD_COUNT);
        // Module names are reported for JDK classes; byte[] belongs to java.base.
        assertThat(find(histogram.get("classes"), c -> c.get("className").asText().equals("byte[]"))
                .get("moduleName").asText()).startsWith("java.base");
    }

    @Test
    @Order(4)
    void jfrRecordingIsStoppedAndTransferred() throws Exception {
        String recordId = startRecording("jfr_stopped");
        JsonNode stopped = ok(post("/api/guardians/" + guardianId + "/cmds/stop-record",
                JSON.createObjectNode().put("recordId", recordId)));

        // Stopping answers with the final state, and /api/records must agree.
        assertThat(stopped.get("state").asText()).isEqualTo("FINISHED");
        assertThat(record(recordId)).hasValueSatisfying(r -> assertThat(r.get("state").asText()).isEqualTo("FINISHED"));
        Path file = harness.serverHome().resolve("data").resolve(recordId);
        assertThat(file).isRegularFile();
        try (InputStream in = Files.newInputStream(file)) {
            // The first four bytes must be the JFR file magic, so the file was transferred whole
            // and unaltered.
            assertThat(new String(in.readNBytes(4), StandardCharsets.US_ASCII)).isEqualTo("FLR\0");
        }
    }

    @Test
    @Order(5)
    void cancelledJfrRecordingIsDropped() throws Exception {
        String recordId = startRecording("jfr_cancelled");
        HttpResponse<String> cancelled = post("/api/guardians/" + guardianId + "/cmds/cancel-record",
                JSON.createObjectNode().put("recordId", recordId));

        // Cancelling only returns 200; the record is dropped asynchronously, hence the polling
        // below.
        assertThat(cancelled.statusCode()).isEqualTo(200);
        await(() -> record(recordId).isEmpty() ? Optional.of(true) : Optional.empty(), Duration.ofSeconds(20),
                "cancelled recording dropped from /api/records");
        // A cancelled recording never leaves a file in the server's data directory.
        assertThat(harness.serverHome().resolve("data").resolve(recordId)).doesNotExist();
    }

    @Test
    @Order(7)
    void heapDumpIsTransferredParsedAndQueried() throws Exception {
        Stomp ws = profiling();
        String topic = "/user/queue/profile/jvms/" + jvmId + "/heap";
        // Subscribed before sending, so the completion frame cannot arrive unseen.
        ws.subscribe(topic);
        ws.send("/cmd/start-heap-dump", JSON.createObjectNode().put("guardianId", guardianId).put("jvmId", jvmId));

        // Waiting for FAILED as well ends the wait early on failure, and the state assertion then
        // reports it.
        JsonNode done = JSON.readTree(ws.await(topic, f -> f.contains("PARSE_COMPLETED") || f.contains("FAILED"),
                Duration.ofSeconds(60)));
        assertThat(done.get("jvmRecord").get("state").asText()).isEqualTo("PARSE_COMPLETED");
        String heapId = done.get("jvmRecord").get("id").asText();

        // The class name filter narrows the first page of 20 entries down to the held class.
        ObjectNode query = JSON.createObjectNode().put("page", 1).put("size", 20)
                .put("filterClassName", GuardianJobsTarget.Held.class.getName());
        JsonNode members = ok(post("/api/guardians/" + guardianId + "/jvms/" + jvmId + "/heaps/" + heapId
                + "/histogram", query)).get("members");
        JsonNode held = find(members, m -> m.get("className").asText().equals(GuardianJobsTarget.Held.class.getName()));
        assertThat(held.get("numOfInstance").asLong()).isEqualTo(GuardianJobsTarget.HELD_COUNT);
        assertThat(held.get("shallowHeap").asLong()).isPositive();
    }

    @Test
    @Order(8)
    void gcLogOfLiveJvmIsFetchedAndParsed() throws Exception {
        // The pre-check sends no body, so post sends an empty string; code 0 means the JVM's GC
        // log can be fetched.
        JsonNode check = ok(post("/api/guardians/" + guardianId + "/startGcPreCheck/" + jvmId, null));
        assertThat(check.get("code").asInt()).as(check.toString()).isZero();

        Stomp ws = profiling();
        String topic = "/user/queue/profile/jvms/" + jvmId + "/gcLog";
        ws.subscribe(topic);
        // Works because startTarget gave the target a -Xlog:gc* file to read.
        ws.send("/cmd/start-gcLog-parse", JSON.createObjectNode().put("guardianId", guardianId).put("jvmId", jvmId));
        JsonNode done = JSON.readTree(ws.await(topic, f -> f.contains("PARSE_COMPLETED") || f.contains("FAILED"),
                Duration.ofSeconds(60)));
        assertThat(done.get("gcLogRecord").get("state").asText()).isEqualTo("PARSE_COMPLETED");
        String logId = done.get("gcLogRecord").get("id").asText();

        String base = "/api/guardians/" + guardianId + "/jvms/" + jvmId + "/gclog/" + logId;
        assertThat(ok(get(base + "/garbageName")).get("data").asText()).containsIgnoringCase("G1");
        assertThat(ok(get(base + "/gccauses")).get("data")).isNotEmpty();
    }

    @Test
    @Order(9)
    void jvmCountersArriveOverWebsocketAndGuardianMonitor() throws Exception {
        // Any frame on the state queue will do; the session has already sent at least one.
        JsonNode state = JSON.readTree(profiling().await("/user/queue/profile/jvms/" + jvmId + "/state",
                f -> true, Duration.ofSeconds(20)));
        assertThat(state.get("classCount").asInt()).isPositive();
        assertThat(state.get("heaps").get(0).get("committedSize").asLong()).isPositive();

        String pid = String.valueOf(target.pid());
        BlockingQueue<List<VmCounter>> counters = new LinkedBlockingQueue<>();
        // The counter pattern, once unescaped from the Java string, is the regex
        // java\.threads\..*, matching every counter name that starts with "java.threads.".
        VmMonitorParameter parameter = VmMonitorParameter.builder().gid(physicalId).vid(pid)
                .setting(MonitorSetting.newBuilder().setVid(pid).setCounter("java\\.threads\\..*").setInterval(500).build())
                .build();
        // The sid returned by startMonitor is stored on the parameter, because stopMonitor needs
        // it.
        parameter.setSid(guardianService.startMonitor(parameter, counters::add));
        try {
            // poll returns null after 20 seconds without counters, and isNotNull then fails the
            // test.
            List<VmCounter> first = counters.poll(20, TimeUnit.SECONDS);
            assertThat(first).isNotNull().extracting(VmCounter::getName).contains("java.threads.live");
            assertThat(first).filteredOn(c -> c.getName().equals("java.threads.live"))
                    .allSatisfy(c -> assertThat(Long.parseLong(c.getValue())).isPositive());
        } finally {
            // In finally, so the monitor is stopped even when an assertion fails.
            guardianService.stopMonitor(parameter);
        }
    }

    @Test
    @Order(10)
    void numaCheckAndOsReleaseOfGuardianHost() throws Exception {
        String pid = String.valueOf(target.pid());
        // The guardian runs on this machine, so its /etc/os-release must have the same ID as the
        // local one.
        Properties osRelease = guardianService.getOsRelease(physicalId, pid).get(20, TimeUnit.SECONDS);
        Properties expected = new Properties();
        try (var reader = Files.newBufferedReader(Paths.get("/etc/os-release"))) {
            expected.load(reader);
        }
        assertThat(osRelease.getProperty("ID")).isEqualTo(expected.getProperty("ID"));

        // Skips only the NUMA half; the OS release check above has already run.
        Assumptions.assumeTrue(new File("/usr/bin/numactl").canExecute(), "numactl is not installed");
        CompletableFuture<EnablerResponse> numa = new CompletableFuture<>();
        // Sent straight through the daemon's guardian session; the two callbacks complete the
        // future with the response or with the failure.
        profilerDaemon.getGuardianSession(physicalId).execute(
                EnablerCommand.newBuilder().setVid(pid).setType(EnablerCommandType.NUMA_CHECK).build(),
                numa::complete, numa::completeExceptionally);
        EnablerResponse response = numa.get(20, TimeUnit.SECONDS);
        assertThat(response.getNumaAndProcStat().getNodesList()).isNotEmpty()
                .allSatisfy(node -> assertThat(node.getSize()).isPositive());
        // the target's own binding (taskset -p) and per-node memory (numastat -p)
        assertThat(response.getNumaAndProcStat().getCpuAffinityList()).isNotEmpty();
        assertThat(response.getNumaAndProcStat().getMemoryUsageList()).isNotEmpty();
    }

    @Test
    @Order(11)
    void commandForEndedJvmGetsTheGuardianError() throws Exception {
        // A second target is used so that killing it leaves the first one running.
        Process ended = startTarget();
        String endedJvmId = await(() -> guardianMember(guardianId).flatMap(m -> jvmOf(m, ended.pid())),
                Duration.ofSeconds(30), "second target listed").get("id").asText();
        ended.destroy();
        // Waits up to 10 seconds so the JVM is gone before the command is sent.
        ended.waitFor(10, TimeUnit.SECONDS);

        HttpResponse<String> dump = post("/api/guardians/" + guardianId + "/cmds/dump-thread",
                JSON.createObjectNode().put("jvmId", endedJvmId));

        assertThat(dump.statusCode()).isEqualTo(400);
        // the JVM is gone from the guardian, or (when the JVM list was refreshed in between) from the server
        assertThat(JSON.readTree(dump.body()).get("message").asText())
                .matches("(?s).*(failed to attach vm: " + ended.pid() + ".*No such process|resource was not found).*");
    }

    @Test
    @Order(12)
    void removedGuardianIsDestructed() throws Exception {
        // Closed before removal, and nulled so stopAll does not close it again.
        if (profiling != null) {
            profiling.close();
            profiling = null;
        }
        HttpResponse<String> removed = http.send("DELETE", "/api/guardians/" + guardianId, TOKEN, null);

        assertThat(removed.statusCode()).as(removed.body()).isEqualTo(200);
        // harness.guardianProcess() was checked in test 1, so get() holds; the process must exit
        // within 30 seconds.
        assertThat(harness.guardianProcess().get().onExit().get(30, TimeUnit.SECONDS).isAlive()).isFalse();
        await(() -> Files.exists(harness.guardianHome()) ? Optional.empty() : Optional.of(true), Duration.ofSeconds(30),
                "guardian home removed");
        // An empty result means the server no longer lists the guardian.
        assertThat(guardianMember(guardianId)).isEmpty();
    }

    private String startRecording(String name) throws Exception {
        // A duration of -1 leaves the recording running until it is stopped or cancelled; only
        // method sampling is enabled.
        ObjectNode config = JSON.createObjectNode().put("jvmId", jvmId).put("physicalGuardianId", physicalId)
                .put("createTime", System.currentTimeMillis()).put("name", name).put("duration", -1)
                .put("enableMethodSample", true).put("javaMethodSampleInterval", 20)
                .put("nativeMethodSampleInterval", 20).put("enableThreadDump", false).put("threadDumpInterval", 0)
                .put("enableFileIO", false).put("enableSocketIO", false).put("enableOldObjectSample", false);
        JsonNode started = ok(post("/api/guardians/" + guardianId + "/cmds/start-record", config));
        String recordId = started.get("id").asText();
        // The recording must reach RECORDING before the pause below starts.
        await(() -> record(recordId).filter(r -> "RECORDING".equals(r.get("state").asText())),
                Duration.ofSeconds(20), "recording started");
        // Lets time pass between start and stop, so the stop or cancel acts on a recording that
        // has been running.
        Thread.sleep(1500);
        return recordId;
    }

    /**
     * Linear search of /api/records by id; empty when the id is absent, which the cancel test
     * relies on.
     */
    private Optional<JsonNode> record(String recordId) throws Exception {
        for (JsonNode r : ok(get("/api/records")).get("members")) {
            if (r.get("id").asText().equals(recordId)) {
                return Optional.of(r);
            }
        }
        return Optional.empty();
    }

    private Optional<JsonNode> guardianMember(String id) throws Exception {
        return GuardianHarness.member(ok(get("/api/guardians")), id);
    }

    /**
     * The profiling session of the target (STOMP start-profile), opened once: heap dumps, GC log
     * parsing and thread dump reports belong to it.
     */
    private Stomp profiling() throws Exception {
        // Opened once and then cached in the field, so every test shares the same profiling
        // session.
        if (profiling == null) {
            profiling = new Stomp(harness.serverPort(), TOKEN, jvmId);
            String state = "/user/queue/profile/jvms/" + jvmId + "/state";
            // Both queues are subscribed before start-profile, so no early frame is missed.
            profiling.subscribe(state);
            profiling.subscribe("/user/queue/profile/jvms/" + jvmId + "/errors");
            profiling.send("/cmd/start-profile", JSON.createObjectNode().put("guardianId", guardianId).put("jvmId", jvmId));
            // Returns only after the first state frame arrives, so the session is active before
            // the caller uses it.
            profiling.await(state, f -> true, Duration.ofSeconds(30));
        }
        return profiling;
    }

    private Process startTarget() throws IOException {
        // Output is discarded; a nanoTime-based name gives each started JVM its own GC log file in
        // the harness work directory.
        return harness.startJvm(ProcessBuilder.Redirect.DISCARD, "-Xmx64m",
                "-Xlog:gc*:file=" + harness.work().resolve("gc-" + System.nanoTime() + ".log"),
                "-cp", ServerHarness.classesOf(GuardianJobsTarget.class), GuardianJobsTarget.class.getName());
    }

    private HttpResponse<String> get(String path) throws Exception {
        return http.get(path, TOKEN);
    }

    private HttpResponse<String> post(String path, JsonNode body) throws Exception {
        // A null body is sent as an empty string rather than as JSON null.
        return http.send("POST", path, TOKEN, body == null ? "" : body.toString());
    }
}
