package com.huawei.r2d2.be.guardian;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.huawei.r2d2.be.common.ssh.GuardianDeployService;
import com.huawei.r2d2.be.server.PortalServer;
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
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.springframework.messaging.converter.StringMessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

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
    private static final String TOKEN = "guardian-jobs-it-token-0001";

    private static final String ROOT_CERT = "7d9532e2-2201-40e3-b2a3-99ee820d81fc";

    private static final ObjectMapper JSON = new ObjectMapper();

    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

    private static Path work;

    private static int serverPort;

    private static int daemonPort;

    private static Process userManager;

    private final HttpClient http = HttpClient.newHttpClient();

    private final List<Process> targets = new ArrayList<>();

    private Process target;

    private String guardianId;

    private String physicalId;

    private String jvmId;

    private Path guardianHome;

    private Optional<ProcessHandle> guardianProcess = Optional.empty();

    private Stomp profiling;

    @MockitoBean
    private GuardianDeployService deployService;

    @Autowired
    private GuardianService guardianService;

    @Autowired
    private ProfilerDaemon profilerDaemon;

    @DynamicPropertySource
    static void serverProperties(DynamicPropertyRegistry registry) throws Exception {
        work = Files.createTempDirectory("guardian-jobs-it");
        Path home = Files.createDirectories(work.resolve("home"));
        Files.createDirectories(home.resolve("config"));
        Files.createDirectories(home.resolve("secure"));
        // the install's data directory: the server creates only the job folders in it
        Files.createDirectories(home.resolve("data"));
        Path settings = Files.createFile(home.resolve("settings.properties"));
        Path users = work.resolve("users.properties");
        Files.writeString(users, TOKEN + "=7,tester,ROLE_USER\n");
        int userManagerPort = freePort();
        userManager = new ProcessBuilder(JAVA, "stubs/user-manager/UserManagerStub.java",
                "--port", String.valueOf(userManagerPort), "--users", users.toString(),
                "--log", work.resolve("operation_logs.jsonl").toString(),
                "--ini", home.resolve("install.ini").toString(), "--secure-dir", home.resolve("secure").toString())
                .redirectErrorStream(true).redirectOutput(work.resolve("user-manager.out").toFile()).start();
        waitFor(() -> Files.exists(home.resolve("install.ini")), Duration.ofSeconds(30), "user manager stand-in");
        serverPort = freePort();
        daemonPort = freePort();
        System.setProperty("thor.config.settings", settings.toString());
        registry.add("thor.home-dir", home::toString);
        registry.add("server.port", () -> serverPort);
        registry.add("thor.profiler.port", () -> daemonPort);
        registry.add("thor.profiler.external-port", () -> daemonPort);
    }

    @AfterAll
    void stopAll() {
        if (profiling != null) {
            profiling.close();
        }
        guardianProcess.ifPresent(ProcessHandle::destroy);
        targets.forEach(Process::destroy);
        if (userManager != null) {
            userManager.destroy();
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> FileSystemUtils.deleteRecursively(work.toFile())));
    }

    @Test
    @Order(1)
    void addedGuardianShowsAsConnectedWithItsJvms() throws Exception {
        when(deployService.deploy(any())).thenAnswer(invocation ->
                CompletableFuture.supplyAsync(() -> deployLocally(invocation.getArgument(0))));
        target = startTarget();
        // the daemon makes its PKI on its own thread after start-up; the deploy hands out its root certificate
        waitFor(() -> Files.exists(work.resolve("home/pki").resolve(ROOT_CERT)), Duration.ofSeconds(30), "server PKI");
        ObjectNode params = JSON.createObjectNode().put("host", "127.0.0.1").put("sshPort", 22)
                .put("sshUsername", "tester").put("sshPassword", "secret");
        JsonNode daemon = ok(post("/api/guardians", params));
        guardianId = daemon.get("id").asText();
        physicalId = daemon.get("physicalId").asText();

        JsonNode member = await(() -> guardianMember(guardianId).filter(m -> "CONNECTED".equals(m.get("state").asText())
                && jvmOf(m, target.pid()).isPresent()), Duration.ofSeconds(40), "guardian connected with the target");
        jvmId = jvmOf(member, target.pid()).get().get("id").asText();
        assertThat(member.get("ip").asText()).isEqualTo("127.0.0.1");
        assertThat(guardianProcess).isPresent();
    }

    @Test
    @Order(2)
    void jvmDetailHasPropertiesArgumentsAndVersion() throws Exception {
        JsonNode detail = ok(get("/api/guardians/" + guardianId + "/jvms/" + jvmId));

        assertThat(detail.get("lvmid").asText()).isEqualTo(String.valueOf(target.pid()));
        assertThat(detail.get("properties").get("java.version").asText()).isEqualTo(System.getProperty("java.version"));
        assertThat(detail.get("properties").get("sun.java.command").asText()).isEqualTo(GuardianJobsTarget.class.getName());
        assertThat(detail.get("jvmArguments").get("jvm_args").asText()).contains("-Xmx64m", "-Xlog:gc*:file=");
        assertThat(detail.get("vmVersion").asText()).contains("VM version");
        assertThat(detail.get("jdkVersion").asText()).startsWith("JDK " + Runtime.version().feature());
    }

    @Test
    @Order(6)
    void threadDumpOfLiveJvmIsSavedAndParsed() throws Exception {
        profiling();
        JsonNode dump = ok(post("/api/guardians/" + guardianId + "/cmds/dump-thread",
                JSON.createObjectNode().put("jvmId", jvmId)));
        assertThat(dump.get("content").asText()).contains("Full thread dump", "\"main\"",
                GuardianJobsTarget.class.getName() + ".main");
        long startTime = dump.get("startTime").asLong();

        ObjectNode save = JSON.createObjectNode().put("reportName", "threads-of-target");
        save.putArray("startTimes").add(startTime);
        JsonNode saved = ok(post("/api/guardians/" + guardianId + "/jvms/" + jvmId + "/threadDump", save));
        assertThat(saved.get("code").asInt()).isZero();
        assertThat(saved.get("data").get("startTimes").asText()).isEqualTo("[" + startTime + "]");

        JsonNode general = ok(get("/api/threadDump/" + startTime + "/jvms/" + jvmId + "/general")).get("data");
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
        assertThat(held.get("instances").asLong()).isEqualTo(GuardianJobsTarget.HELD_COUNT);
        assertThat(find(histogram.get("classes"), c -> c.get("className").asText().equals("byte[]"))
                .get("moduleName").asText()).startsWith("java.base");
    }

    @Test
    @Order(4)
    void jfrRecordingIsStoppedAndTransferred() throws Exception {
        String recordId = startRecording("jfr_stopped");
        JsonNode stopped = ok(post("/api/guardians/" + guardianId + "/cmds/stop-record",
                JSON.createObjectNode().put("recordId", recordId)));

        assertThat(stopped.get("state").asText()).isEqualTo("FINISHED");
        assertThat(record(recordId)).hasValueSatisfying(r -> assertThat(r.get("state").asText()).isEqualTo("FINISHED"));
        Path file = work.resolve("home/data").resolve(recordId);
        assertThat(file).isRegularFile();
        try (InputStream in = Files.newInputStream(file)) {
            assertThat(new String(in.readNBytes(4), StandardCharsets.US_ASCII)).isEqualTo("FLR\0");
        }
    }

    @Test
    @Order(5)
    void cancelledJfrRecordingIsDropped() throws Exception {
        String recordId = startRecording("jfr_cancelled");
        HttpResponse<String> cancelled = post("/api/guardians/" + guardianId + "/cmds/cancel-record",
                JSON.createObjectNode().put("recordId", recordId));

        assertThat(cancelled.statusCode()).isEqualTo(200);
        await(() -> record(recordId).isEmpty() ? Optional.of(true) : Optional.empty(), Duration.ofSeconds(20),
                "cancelled recording dropped from /api/records");
        assertThat(work.resolve("home/data").resolve(recordId)).doesNotExist();
    }

    @Test
    @Order(7)
    void heapDumpIsTransferredParsedAndQueried() throws Exception {
        Stomp ws = profiling();
        String topic = "/user/queue/profile/jvms/" + jvmId + "/heap";
        ws.subscribe(topic);
        ws.send("/cmd/start-heap-dump", JSON.createObjectNode().put("guardianId", guardianId).put("jvmId", jvmId));

        JsonNode done = JSON.readTree(ws.await(topic, f -> f.contains("PARSE_COMPLETED") || f.contains("FAILED"),
                Duration.ofSeconds(60)));
        assertThat(done.get("jvmRecord").get("state").asText()).isEqualTo("PARSE_COMPLETED");
        String heapId = done.get("jvmRecord").get("id").asText();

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
        JsonNode check = ok(post("/api/guardians/" + guardianId + "/startGcPreCheck/" + jvmId, null));
        assertThat(check.get("code").asInt()).as(check.toString()).isZero();

        Stomp ws = profiling();
        String topic = "/user/queue/profile/jvms/" + jvmId + "/gcLog";
        ws.subscribe(topic);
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
        JsonNode state = JSON.readTree(profiling().await("/user/queue/profile/jvms/" + jvmId + "/state",
                f -> true, Duration.ofSeconds(20)));
        assertThat(state.get("classCount").asInt()).isPositive();
        assertThat(state.get("heaps").get(0).get("committedSize").asLong()).isPositive();

        String pid = String.valueOf(target.pid());
        BlockingQueue<List<VmCounter>> counters = new LinkedBlockingQueue<>();
        VmMonitorParameter parameter = VmMonitorParameter.builder().gid(physicalId).vid(pid)
                .setting(MonitorSetting.newBuilder().setVid(pid).setCounter("java\\.threads\\..*").setInterval(500).build())
                .build();
        parameter.setSid(guardianService.startMonitor(parameter, counters::add));
        try {
            List<VmCounter> first = counters.poll(20, TimeUnit.SECONDS);
            assertThat(first).isNotNull().extracting(VmCounter::getName).contains("java.threads.live");
            assertThat(first).filteredOn(c -> c.getName().equals("java.threads.live"))
                    .allSatisfy(c -> assertThat(Long.parseLong(c.getValue())).isPositive());
        } finally {
            guardianService.stopMonitor(parameter);
        }
    }

    @Test
    @Order(10)
    void numaCheckAndOsReleaseOfGuardianHost() throws Exception {
        String pid = String.valueOf(target.pid());
        Properties osRelease = guardianService.getOsRelease(physicalId, pid).get(20, TimeUnit.SECONDS);
        Properties expected = new Properties();
        try (var reader = Files.newBufferedReader(Paths.get("/etc/os-release"))) {
            expected.load(reader);
        }
        assertThat(osRelease.getProperty("ID")).isEqualTo(expected.getProperty("ID"));

        Assumptions.assumeTrue(new File("/usr/bin/numactl").canExecute(), "numactl is not installed");
        CompletableFuture<EnablerResponse> numa = new CompletableFuture<>();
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
        Process ended = startTarget();
        String endedJvmId = await(() -> guardianMember(guardianId).flatMap(m -> jvmOf(m, ended.pid())),
                Duration.ofSeconds(30), "second target listed").get("id").asText();
        ended.destroy();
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
        if (profiling != null) {
            profiling.close();
            profiling = null;
        }
        HttpResponse<String> removed = send(HttpRequest.newBuilder(uri("/api/guardians/" + guardianId)).DELETE());

        assertThat(removed.statusCode()).as(removed.body()).isEqualTo(200);
        assertThat(guardianProcess.get().onExit().get(30, TimeUnit.SECONDS).isAlive()).isFalse();
        await(() -> Files.exists(guardianHome) ? Optional.empty() : Optional.of(true), Duration.ofSeconds(30),
                "guardian home removed");
        assertThat(guardianMember(guardianId)).isEmpty();
    }

    private String startRecording(String name) throws Exception {
        ObjectNode config = JSON.createObjectNode().put("jvmId", jvmId).put("physicalGuardianId", physicalId)
                .put("createTime", System.currentTimeMillis()).put("name", name).put("duration", -1)
                .put("enableMethodSample", true).put("javaMethodSampleInterval", 20)
                .put("nativeMethodSampleInterval", 20).put("enableThreadDump", false).put("threadDumpInterval", 0)
                .put("enableFileIO", false).put("enableSocketIO", false).put("enableOldObjectSample", false);
        JsonNode started = ok(post("/api/guardians/" + guardianId + "/cmds/start-record", config));
        String recordId = started.get("id").asText();
        await(() -> record(recordId).filter(r -> "RECORDING".equals(r.get("state").asText())),
                Duration.ofSeconds(20), "recording started");
        Thread.sleep(1500);
        return recordId;
    }

    private Optional<JsonNode> record(String recordId) throws Exception {
        for (JsonNode r : ok(get("/api/records")).get("members")) {
            if (r.get("id").asText().equals(recordId)) {
                return Optional.of(r);
            }
        }
        return Optional.empty();
    }

    private Optional<JsonNode> guardianMember(String id) throws Exception {
        for (JsonNode m : ok(get("/api/guardians")).get("members")) {
            if (m.get("id").asText().equals(id)) {
                return Optional.of(m);
            }
        }
        return Optional.empty();
    }

    private static Optional<JsonNode> jvmOf(JsonNode member, long pid) {
        for (JsonNode jvm : member.get("jvms")) {
            if (jvm.get("lvmid").asText().equals(String.valueOf(pid))) {
                return Optional.of(jvm);
            }
        }
        return Optional.empty();
    }

    private static JsonNode find(JsonNode array, Predicate<JsonNode> predicate) {
        for (JsonNode node : array) {
            if (predicate.test(node)) {
                return node;
            }
        }
        return fail("not found in " + array.toString().substring(0, Math.min(500, array.toString().length())));
    }

    /**
     * The profiling session of the target (STOMP start-profile), opened once: heap dumps, GC log
     * parsing and thread dump reports belong to it.
     */
    private Stomp profiling() throws Exception {
        if (profiling == null) {
            profiling = new Stomp(jvmId);
            String state = "/user/queue/profile/jvms/" + jvmId + "/state";
            profiling.subscribe(state);
            profiling.subscribe("/user/queue/profile/jvms/" + jvmId + "/errors");
            profiling.send("/cmd/start-profile", JSON.createObjectNode().put("guardianId", guardianId).put("jvmId", jvmId));
            profiling.await(state, f -> true, Duration.ofSeconds(30));
        }
        return profiling;
    }

    private Process startTarget() throws IOException {
        String classes = Paths.get(URI.create(GuardianJobsTarget.class.getProtectionDomain().getCodeSource()
                .getLocation().toString())).toString();
        Process process = new ProcessBuilder(JAVA, "-Xmx64m",
                "-Xlog:gc*:file=" + work.resolve("gc-" + System.nanoTime() + ".log"),
                "-cp", classes, GuardianJobsTarget.class.getName())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        targets.add(process);
        return process;
    }

    /**
     * What the deploy does over SSH, on this machine: the package and the root certificate go into
     * the guardian home, then util.sh and deploy.sh run with the deploy's variables.
     */
    private boolean deployLocally(GuardianEnvInfo env) {
        try {
            Path base = Files.createDirectories(work.resolve("deploy"));
            String dir = ".thor_guardian_127_0_0_1_" + daemonPort + "_" + env.getId();
            guardianHome = Files.createDirectories(base.resolve(dir));
            Path pkg = Paths.get(System.getProperty("thor.guardian.tar", "target/thor-guardian.tar"));
            Files.copy(pkg, guardianHome.resolve("thor-guardian.tar"));
            Files.copy(work.resolve("home/pki").resolve(ROOT_CERT),
                    Files.createDirectories(guardianHome.resolve("pki")).resolve(ROOT_CERT));
            Map<String, String> vars = Map.of("THOR_GUARDIAN_DEPLOY_BASE_DIR", base.toString(),
                    "THOR_GUARDIAN_DIR", dir, "THOR_GUARDIAN_PKI_DIR", dir + "/pki",
                    "THOR_GUARDIAN_ID", env.getId(), "THOR_SERVER_IP", "127.0.0.1",
                    "THOR_SERVER_PORT", String.valueOf(daemonPort),
                    // no Kubernetes here: let the guardian's cluster check fail at once
                    "KUBERNETES_REQUEST_RETRY_BACKOFFLIMIT", "0");
            runScript("util.sh", vars);
            Matcher pid = Pattern.compile("pid (\\d+)").matcher(runScript("deploy.sh", vars));
            if (pid.find()) {
                guardianProcess = ProcessHandle.of(Long.parseLong(pid.group(1)));
            }
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private String runScript(String name, Map<String, String> vars) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder("bash", "-s");
        builder.environment().putAll(vars);
        Process bash = builder.redirectInput(Paths.get("src/main/resources/scripts/guardian", name).toFile()).start();
        String out = new String(bash.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(bash.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!bash.waitFor(60, TimeUnit.SECONDS) || bash.exitValue() != 0 || !err.isEmpty()) {
            throw new IllegalStateException(name + " failed: " + out + err);
        }
        return out;
    }

    private HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).GET());
    }

    private HttpResponse<String> post(String path, JsonNode body) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : body.toString())));
    }

    private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return http.send(request.header("token", TOKEN).timeout(Duration.ofSeconds(60)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static JsonNode ok(HttpResponse<String> response) throws IOException {
        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        return JSON.readTree(response.body());
    }

    private static URI uri(String path) {
        return URI.create("http://127.0.0.1:" + serverPort + path);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private interface Probe<T> {
        Optional<T> get() throws Exception;
    }

    private static <T> T await(Probe<T> probe, Duration timeout, String what) throws Exception {
        long end = System.nanoTime() + timeout.toNanos();
        while (System.nanoTime() < end) {
            Optional<T> value = probe.get();
            if (value.isPresent()) {
                return value.get();
            }
            Thread.sleep(500);
        }
        return fail("timed out waiting for " + what);
    }

    private static void waitFor(java.util.function.BooleanSupplier condition, Duration timeout, String what)
            throws InterruptedException {
        long end = System.nanoTime() + timeout.toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new IllegalStateException("timed out waiting for " + what);
            }
            Thread.sleep(200);
        }
    }

    /**
     * A STOMP session on /api/ws with the token and the JVM id in Sec-WebSocket-Protocol, as the
     * front end opens it.
     */
    private final class Stomp implements AutoCloseable {
        private final StompSession session;

        private final Map<String, BlockingQueue<String>> frames = new java.util.concurrent.ConcurrentHashMap<>();

        Stomp(String jvm) throws Exception {
            WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
            StringMessageConverter converter = new StringMessageConverter() {
                {
                    addSupportedMimeTypes(MimeTypeUtils.APPLICATION_JSON);
                }
            };
            client.setMessageConverter(converter);
            WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
            headers.setSecWebSocketProtocol(List.of(TOKEN, jvm));
            session = client.connectAsync("ws://127.0.0.1:" + serverPort + "/api/ws", headers, new StompHeaders(),
                    new StompSessionHandlerAdapter() { }).get(20, TimeUnit.SECONDS);
        }

        void subscribe(String destination) {
            BlockingQueue<String> queue = frames.computeIfAbsent(destination, d -> new LinkedBlockingQueue<>());
            session.subscribe(destination, new StompFrameHandler() {
                @Override
                public Type getPayloadType(StompHeaders headers) {
                    return String.class;
                }

                @Override
                public void handleFrame(StompHeaders headers, Object payload) {
                    queue.add(String.valueOf(payload));
                }
            });
        }

        void send(String destination, JsonNode payload) {
            StompHeaders headers = new StompHeaders();
            headers.setDestination(destination);
            headers.setContentType(MimeTypeUtils.APPLICATION_JSON);
            session.send(headers, payload.toString());
        }

        String await(String destination, Predicate<String> match, Duration timeout) throws InterruptedException {
            long end = System.nanoTime() + timeout.toNanos();
            BlockingQueue<String> queue = frames.get(destination);
            while (System.nanoTime() < end) {
                String frame = queue.poll(500, TimeUnit.MILLISECONDS);
                if (frame != null && match.test(frame)) {
                    return frame;
                }
                String error = Optional.ofNullable(frames.get("/user/queue/profile/jvms/" + jvmId + "/errors"))
                        .map(BlockingQueue::peek).orElse(null);
                if (error != null) {
                    return fail("profiling error: " + error);
                }
            }
            return fail("no frame on " + destination);
        }

        @Override
        public void close() {
            session.disconnect();
        }
    }
}
