package com.huawei.thor.profiler;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.huawei.r2d2.be.guardian.GuardianService;
import com.huawei.r2d2.be.server.PortalServer;
import com.huawei.r2d2.be.server.entity.Daemon;
import com.huawei.r2d2.be.server.entity.GuardianRunningState;
import com.huawei.r2d2.be.server.entity.Jvm;
import com.huawei.r2d2.be.server.entity.PhysicalGuardian;
import com.huawei.r2d2.be.server.entity.ProfileState;
import com.huawei.r2d2.be.server.repository.GuardianRepository;
import com.huawei.r2d2.be.server.repository.JvmRepository;
import com.huawei.r2d2.be.server.repository.PhysicalGuardianRepository;
import com.huawei.r2d2.be.server.service.GuardianManagementService;
import com.huawei.thor.guardian.enums.GuardianState;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import jakarta.websocket.ContainerProvider;
import jakarta.websocket.WebSocketContainer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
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
import org.springframework.util.FileSystemUtils;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * The live profiling jobs from the server's websocket down to a JVM on this machine: the server
 * runs in this JVM, the sign-in stand-in, a guardian unpacked from the build's guardian package
 * (system property thor.guardian.tar, default target/thor-guardian.tar) and
 * {@link ProfilingJobsTarget} run as processes. The guardian attaches the agent when start-profile
 * arrives; each instrument job is started, awaited and stopped in turn, because starting one
 * probe set replaces the other (JDBC and pool probes apart).
 */
@SpringBootTest(classes = PortalServer.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class ProfilingJobsIT {
    private static final String USER_ID = "17";

    private static final String TOKEN = "profiling-jobs-it-user-token";

    private static final String ADMIN_TOKEN = "profiling-jobs-it-admin-token";

    private static final String ROOT_CERT = "7d9532e2-2201-40e3-b2a3-99ee820d81fc";

    private static final String GUARDIAN_ID = "dm-profiling-it";

    private static final String PHYSICAL_ID = "pg-profiling-it";

    private static final ObjectMapper JSON = new ObjectMapper();

    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

    private static final List<String> EXPORTS = List.of(
        "--add-exports", "jdk.attach/sun.tools.attach=ALL-UNNAMED",
        "--add-exports", "jdk.internal.jvmstat/sun.jvmstat.monitor=ALL-UNNAMED",
        "--add-exports", "jdk.internal.jvmstat/sun.jvmstat.monitor.event=ALL-UNNAMED");

    private static Path work;

    private static int serverPort;

    private static int daemonPort;

    private static Process userManager;

    private final HttpClient http = HttpClient.newHttpClient();

    private final List<Process> processes = new ArrayList<>();

    private Process target;

    private String jvmId;

    private Stomp profiling;

    @Autowired
    private PhysicalGuardianRepository physicalGuardianRepository;

    @Autowired
    private GuardianRepository guardianRepository;

    @Autowired
    private JvmRepository jvmRepository;

    @Autowired
    private GuardianService guardianService;

    @Autowired
    private GuardianManagementService guardianManagementService;

    @DynamicPropertySource
    static void serverProperties(DynamicPropertyRegistry registry) throws Exception {
        work = Files.createTempDirectory("profiling-jobs-it");
        Path home = Files.createDirectories(work.resolve("home"));
        Files.createDirectories(home.resolve("config"));
        Files.createDirectories(home.resolve("secure"));
        Files.createDirectories(home.resolve("data"));
        Path settings = Files.createFile(home.resolve("settings.properties"));
        Path users = work.resolve("users.properties");
        Files.writeString(users, TOKEN + "=" + USER_ID + ",profiler,ROLE_USER\n" + ADMIN_TOKEN + "=18,boss,ROLE_ADMIN\n");
        int userManagerPort = freePort();
        userManager = new ProcessBuilder(JAVA, "stubs/user-manager/UserManagerStub.java",
            "--port", String.valueOf(userManagerPort), "--users", users.toString(),
            "--log", work.resolve("operation_logs.jsonl").toString(),
            "--ini", home.resolve("install.ini").toString(), "--secure-dir", home.resolve("secure").toString())
            .redirectErrorStream(true).redirectOutput(work.resolve("user-manager.out").toFile()).start();
        await(() -> Optional.of(true).filter(ok -> Files.exists(home.resolve("install.ini"))),
            Duration.ofSeconds(30), "user manager stand-in");
        serverPort = freePort();
        daemonPort = freePort();
        System.setProperty("thor.config.settings", settings.toString());
        registry.add("thor.home-dir", home::toString);
        registry.add("server.port", () -> serverPort);
        registry.add("thor.profiler.port", () -> daemonPort);
        registry.add("thor.profiler.external-port", () -> daemonPort);
    }

    /**
     * A guardian already added by the user (what a deploy leaves in the database), its process
     * started from the guardian package, and the target JVM it lists.
     */
    @BeforeAll
    void startGuardianAndTarget() throws Exception {
        PhysicalGuardian physical = physicalGuardianRepository.save(PhysicalGuardian.builder().physicalId(PHYSICAL_ID)
            .ip("127.0.0.1").sshPort(22).sshUser("tester").state(GuardianRunningState.CONNECTED)
            .isRunningInContainer(false).containerId("").fingerprint("").jvms(new HashSet<>()).build());
        guardianRepository.save(Daemon.builder().id(GUARDIAN_ID).name("local").ownerId(USER_ID)
            .physicalGuardian(physical).build());
        // what the server does at start for the guardians it knows: their sessions keep the state
        guardianService.registerListener(PHYSICAL_ID, (state, message) -> guardianManagementService
            .updatePhysicalGuardianState(null, PHYSICAL_ID, state == GuardianState.CONNECTED
                ? GuardianRunningState.CONNECTED : GuardianRunningState.DISCONNECTED, message));
        await(() -> {
            try (Socket socket = new Socket("127.0.0.1", daemonPort)) {
                return Optional.of(true);
            } catch (IOException e) {
                return Optional.empty();
            }
        }, Duration.ofSeconds(30), "profiler daemon listening");
        Path guardianHome = Files.createDirectories(work.resolve("guardian"));
        Path pkg = Paths.get(System.getProperty("thor.guardian.tar", "target/thor-guardian.tar"));
        assertThat(new ProcessBuilder("tar", "-xf", pkg.toAbsolutePath().toString(), "-C", guardianHome.toString())
            .inheritIO().start().waitFor()).isZero();
        Path pki = Files.createDirectories(guardianHome.resolve("pki"));
        Files.createDirectories(guardianHome.resolve("data"));
        Files.createDirectories(guardianHome.resolve("log"));
        Files.copy(work.resolve("home/pki").resolve(ROOT_CERT), pki.resolve(ROOT_CERT));
        Files.writeString(pki.resolve("guardian_id"), PHYSICAL_ID + "\n");
        List<String> guardian = new ArrayList<>(List.of(JAVA, "-DTHOR_GUARDIAN_DIR=" + guardianHome, "-Xmx256m"));
        guardian.addAll(EXPORTS);
        guardian.addAll(List.of("-cp", guardianHome.resolve("lib") + "/*", "com.huawei.thor.guardian.ThorGuardianApp",
            "-h", "127.0.0.1", "-p", String.valueOf(daemonPort), "-n", "profiling-it"));
        start(new ProcessBuilder(guardian).directory(guardianHome.toFile()), "guardian.out");
        target = start(new ProcessBuilder(JAVA, "-Xmx96m", "-cp", targetClassPath(), ProfilingJobsTarget.class.getName(),
            work.resolve("tomcat").toString()),
            "target.out");
        jvmId = await(this::targetJvmId, Duration.ofSeconds(50), "target JVM listed by the guardian");
    }

    @AfterAll
    void stopAll() {
        if (profiling != null) {
            profiling.close();
        }
        processes.forEach(Process::destroy);
        if (userManager != null) {
            userManager.destroy();
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> FileSystemUtils.deleteRecursively(work.toFile())));
    }

    @Test
    @Order(1)
    void precheckAcceptsARunningJvm() throws Exception {
        JsonNode result = ok(get("/api/profiling/" + jvmId + "/precheck", TOKEN));

        assertThat(result.get("data").asBoolean()).isTrue();
    }

    @Test
    @Order(2)
    void moreProfiledJvmsThanAllowedAreRefused() throws Exception {
        List<Jvm> busy = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            busy.add(Jvm.builder().id(UUID.randomUUID().toString()).lvmid(String.valueOf(900000 + i)).name("busy")
                .occupiedBy(USER_ID).profileState(ProfileState.PROFILING).isRunningInContainer(false)
                .isActuallyRunningInContainer(false).isRunningInK8S(false).build());
        }
        jvmRepository.saveAll(busy);
        try (Stomp stomp = new Stomp()) {
            String errors = stomp.subscribe("errors");
            stomp.send("/cmd/start-profile", request(0));

            JsonNode error = JSON.readTree(stomp.await(errors, f -> true));
            JsonNode precheck = ok(get("/api/profiling/" + jvmId + "/precheck", TOKEN));

            assertThat(error.get("errorCode").asText()).isEqualTo("PROFILING_REACH_PER_USER_LIMIT");
            assertThat(precheck.get("data").asBoolean()).isFalse();
            assertThat(jvmRepository.findById(jvmId).get().getProfileState()).isEqualTo(ProfileState.RUNNING);
        } finally {
            jvmRepository.deleteAll(busy);
            // the closed session's clean-up runs before the next session starts profiling
            Thread.sleep(1000);
        }
    }

    @Test
    @Order(3)
    void startProfileStreamsRuntimeStateGcActivityAndSuggestions() throws Exception {
        Stomp stomp = profiling();
        String gc = stomp.subscribe("gcState");
        String suggestions = stomp.subscribe("suggestions");

        JsonNode state = JSON.readTree(stomp.await(profilingState, f -> f.contains("totalCpuUsage")));
        JsonNode collection = JSON.readTree(stomp.await(gc, f -> !f.contains("\"gcId\":-1")));
        JsonNode suggestion = JSON.readTree(stomp.await(suggestions, f -> true));

        assertThat(state.get("heaps").get(0).get("usedSize").asLong()).isPositive();
        assertThat(state.get("nonHeap").get("nonHeapUsedSize").asLong()).isPositive();
        assertThat(state.get("classCount").asLong()).isPositive();
        assertThat(find(state.get("threads"), t -> t.get("threadName").asText().equals("main"))).isNotNull();
        assertThat(collection.get("gcName").asText()).isNotEmpty();
        assertThat(collection.get("usedBeforeGc").asLong()).isGreaterThan(collection.get("usedAfterGc").asLong());
        assertThat(suggestion.get("title").asText()).isNotEmpty();
    }

    @Test
    @Order(4)
    void jdbcEventsCarryTheSqlAndTheCallerStack() throws Exception {
        JsonNode event = instrument("jdbc", 0, e -> e.get("className_").asText().equals("org.h2.jdbc.JdbcPreparedStatement"));

        assertThat(event.get("methodName_").asText()).isEqualTo("executeUpdate()");
        assertThat(event.get("attributes_").get("sql").asText()).isEqualTo("update t set v = ? where id = ?");
        assertThat(frames(event)).contains(ProfilingJobsTarget.class.getName() + ".main");
    }

    @Test
    @Order(5)
    void jdbcThresholdKeepsOnlySlowerStatements() throws Exception {
        // every event that arrives is at least as slow as the threshold; the slow statement is among them
        JsonNode event = instrument("jdbc", 20000, e -> {
            assertThat(e.get("duration_").asLong()).isGreaterThanOrEqualTo(20000);
            return e.get("attributes_").get("sql").asText().toLowerCase(Locale.ROOT).contains("pause(");
        });

        assertThat(event.get("attributes_").get("sql").asText()).containsIgnoringCase("pause(");
    }

    @Test
    @Order(6)
    void connectionPoolEventsAndPoolSuggestions() throws Exception {
        String suggest = profiling().subscribe("connect-pool-suggest");

        // the pool rules need 51 connections (idle timeout) and 100 pool events (minimum idle)
        JsonNode event = instrument("connect-pool", 0, e -> e.get("methodName_").asText().startsWith("getConnection")
            && !profiling.frames.get(suggest).isEmpty());
        JsonNode suggestion = JSON.readTree(profiling().await(suggest, f -> true));

        assertThat(event.get("className_").asText()).isEqualTo("com.alibaba.druid.pool.DruidDataSource");
        assertThat(event.get("druid_").get("maxActive").asText()).isEqualTo("4");
        assertThat(event.get("connect_").get("connectStatus").asText()).isEqualTo("connect");
        assertThat(event.get("allConnections_")).isNotEmpty();
        assertThat(suggestion.get("subLabel").asText()).isEqualTo("druid");
        assertThat(suggestion.get("suggestion").asText()).isNotEmpty();
    }

    @Test
    @Order(7)
    void fileEventsOfTheTargetsOwnFile() throws Exception {
        JsonNode event = instrument("file", 0, e -> e.get("attributes_").get("description").asText()
            .contains("profiling-jobs-target") && e.get("attributes_").get("type").asText().equals("write"));

        assertThat(event.get("className_").asText()).isEqualTo("java.io.FileOutputStream");
        assertThat(event.get("attributes_").get("throughPut").asText()).isEqualTo("4096");
        assertThat(frames(event)).contains(ProfilingJobsTarget.class.getName() + ".main");
    }

    @Test
    @Order(8)
    void socketEventsOfTheTargetsOwnSocket() throws Exception {
        JsonNode event = instrument("socket", 0, e -> frames(e).contains(ProfilingJobsTarget.class.getName() + ".main"));

        assertThat(event.get("attributes_").get("type").asText()).isIn("read", "write", "create");
        assertThat(event.get("attributes_").get("threadName").asText()).isEqualTo("main");
    }

    @Test
    @Order(9)
    void stackTracesStopAtTheConfiguredDepth() throws Exception {
        assertThat(send(HttpRequest.newBuilder(uri("/api/tools/settings/stackDepth/20"))
            .POST(HttpRequest.BodyPublishers.noBody()), ADMIN_TOKEN).statusCode()).isEqualTo(200);
        try {
            List<JsonNode> events = new ArrayList<>();
            // the servlet container's socket reads run more than 20 frames deep
            JsonNode served = instrument("socket", 0, e -> events.add(e)
                && e.get("attributes_").get("threadName").asText().startsWith("http-nio")
                && e.get("allStackTraces_").size() >= 20);

            assertThat(events).allSatisfy(e -> assertThat(e.get("allStackTraces_").size()).isLessThanOrEqualTo(20));
            assertThat(served.get("allStackTraces_").size()).isEqualTo(20);
        } finally {
            send(HttpRequest.newBuilder(uri("/api/tools/settings/stackDepth/16")).POST(HttpRequest.BodyPublishers.noBody()),
                ADMIN_TOKEN);
        }
    }

    @Test
    @Order(10)
    void httpEventsOfTheEmbeddedServlet() throws Exception {
        JsonNode event = instrument("http", 0, e -> true);

        assertThat(event.get("className_").asText()).isEqualTo("jakarta.servlet.http.HttpServlet");
        assertThat(event.get("attributes_").get("url").asText()).isEqualTo("/hello");
        assertThat(event.get("attributes_").get("method").asText()).isEqualTo("GET");
        assertThat(event.get("attributes_").get("status").asText()).isEqualTo("200");
    }

    @Test
    @Order(11)
    void hbaseTableCallsAreRecorded() throws Exception {
        JsonNode event = instrument("hbase", 0, e -> e.get("methodName_").asText().startsWith("get("));

        assertThat(event.get("className_").asText()).isEqualTo("org.apache.hadoop.hbase.client.HTable");
        assertThat(event.get("attributes_").get("table").asText()).isEqualTo("items");
        assertThat(event.get("attributes_").get("htabe").asText()).contains("\"row\":\"?\"");
    }

    @Test
    @Order(12)
    void mongodbCollectionCallsAreRecorded() throws Exception {
        JsonNode event = instrument("mongodb", 0, e -> e.get("methodName_").asText().startsWith("insertOne("));

        assertThat(event.get("className_").asText()).isEqualTo("com.mongodb.client.internal.MongoCollectionImpl");
        assertThat(event.get("attributes_").get("collection").asText()).isEqualTo("db.items");
        assertThat(event.get("attributes_").get("document").asText()).contains("name:a");
    }

    @Test
    @Order(13)
    void cassandraSessionCallsAreRecorded() throws Exception {
        JsonNode event = instrument("cassandra", 0, e -> true);

        assertThat(event.get("className_").asText()).isEqualTo("com.datastax.driver.core.AbstractSession");
        assertThat(event.get("attributes_").get("cql").asText()).contains("FROM ks.items").contains("id = ?");
    }

    @Test
    @Order(14)
    void stopProfileEndsTheStreamAndFreesTheJvm() throws Exception {
        Stomp stomp = profiling();
        String reply = stomp.subscribe("/user/queue/reply/cmd/stop-profile");
        stomp.send("/cmd/stop-profile", request(0));

        assertThat(JSON.readTree(stomp.await(reply, f -> true)).get("state").asText()).isEqualTo("SUCCESS");
        Thread.sleep(2500);
        stomp.frames.get(profilingState).clear();
        Thread.sleep(2500);
        assertThat(stomp.frames.get(profilingState)).isEmpty();
        assertThat(jvmRepository.findById(jvmId).get().getProfileState()).isEqualTo(ProfileState.RUNNING);
    }

    private String profilingState;

    /**
     * The profiling session of the target, opened once by start-profile and kept until
     * stop-profile.
     */
    private Stomp profiling() throws Exception {
        if (profiling == null) {
            profiling = new Stomp();
            profiling.subscribe("errors");
            profiling.subscribe("gcState");
            profiling.subscribe("suggestions");
            profilingState = profiling.subscribe("state");
            profiling.send("/cmd/start-profile", request(0));
            profiling.await(profilingState, f -> true);
        }
        return profiling;
    }

    /**
     * Starts one instrument job, returns the first event that matches and stops the job.
     */
    private JsonNode instrument(String job, int threshold, Predicate<JsonNode> match) throws Exception {
        Stomp stomp = profiling();
        String topic = stomp.subscribe(job);
        // events of the previous job may still be on their way: only those that start after this one count
        Thread.sleep(500);
        long since = System.currentTimeMillis();
        stomp.frames.get(topic).clear();
        stomp.send("/cmd/start-instrument-" + job, request(threshold));
        JsonNode[] found = new JsonNode[1];
        try {
            stomp.await(topic, frame -> {
                try {
                    for (JsonNode event : JSON.readTree(frame)) {
                        if (event.get("start_").asLong() >= since && match.test(event)) {
                            found[0] = event;
                            return true;
                        }
                    }
                    return false;
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
        } finally {
            // the next job starts only once this stop is handled
            String stopped = stomp.subscribe("/user/queue/reply/cmd/stop-instrument-" + job);
            stomp.send("/cmd/stop-instrument-" + job, request(0));
            stomp.await(stopped, f -> true);
        }
        return found[0];
    }

    private ObjectNode request(int threshold) {
        return JSON.createObjectNode().put("guardianId", GUARDIAN_ID).put("jvmId", jvmId).put("threshold", threshold);
    }

    private static List<String> frames(JsonNode event) {
        List<String> frames = new ArrayList<>();
        event.get("allStackTraces_").forEach(f -> frames.add(f.get("className_").asText() + "." + f.get("methodName_").asText()));
        return frames;
    }

    private Optional<String> targetJvmId() throws Exception {
        for (JsonNode member : ok(get("/api/guardians", TOKEN)).get("members")) {
            if (member.get("id").asText().equals(GUARDIAN_ID)) {
                for (JsonNode jvm : member.get("jvms")) {
                    if (jvm.get("lvmid").asText().equals(String.valueOf(target.pid()))) {
                        return Optional.of(jvm.get("id").asText());
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * The test class path: the client libraries come from the test dependencies; the agent's own
     * classes load apart from it.
     */
    private static String targetClassPath() throws Exception {
        List<String> entries = new ArrayList<>();
        if (ProfilingJobsIT.class.getClassLoader() instanceof URLClassLoader loader) {
            for (URL url : loader.getURLs()) {
                entries.add(Paths.get(url.toURI()).toString());
            }
        }
        entries.add(System.getProperty("java.class.path"));
        return String.join(File.pathSeparator, entries);
    }

    private Process start(ProcessBuilder builder, String log) throws IOException {
        Process process = builder.redirectErrorStream(true).redirectOutput(work.resolve(log).toFile()).start();
        processes.add(process);
        return process;
    }

    private static JsonNode find(JsonNode array, Predicate<JsonNode> predicate) {
        for (JsonNode node : array) {
            if (predicate.test(node)) {
                return node;
            }
        }
        return fail("not found in " + array);
    }

    private HttpResponse<String> get(String path, String token) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).GET(), token);
    }

    private HttpResponse<String> send(HttpRequest.Builder request, String token) throws Exception {
        return http.send(request.header("token", token).timeout(Duration.ofSeconds(30)).build(),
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

    /**
     * A STOMP session on /api/ws with the token and the JVM id in Sec-WebSocket-Protocol, as the
     * front end opens it; topics are the JVM's profiling queues.
     */
    private final class Stomp implements AutoCloseable {
        private final StompSession session;

        private final Map<String, BlockingQueue<String>> frames = new ConcurrentHashMap<>();

        Stomp() throws Exception {
            WebSocketContainer container = ContainerProvider.getWebSocketContainer();
            container.setDefaultMaxTextMessageBufferSize(16 << 20);
            WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient(container));
            client.setInboundMessageSizeLimit(16 << 20);
            client.setMessageConverter(new StringMessageConverter() {
                {
                    addSupportedMimeTypes(MimeTypeUtils.APPLICATION_JSON);
                }
            });
            WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
            headers.setSecWebSocketProtocol(List.of(TOKEN, jvmId));
            session = client.connectAsync("ws://127.0.0.1:" + serverPort + "/api/ws", headers, new StompHeaders(),
                new StompSessionHandlerAdapter() { }).get(20, TimeUnit.SECONDS);
        }

        /**
         * Subscribes to a queue of the JVM ("state") or to an absolute destination; returns the key.
         */
        String subscribe(String topic) {
            String destination = topic.startsWith("/") ? topic : "/user/queue/profile/jvms/" + jvmId + "/" + topic;
            if (frames.containsKey(destination)) {
                return destination;
            }
            BlockingQueue<String> queue = new LinkedBlockingQueue<>();
            frames.put(destination, queue);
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
            return destination;
        }

        void send(String destination, JsonNode payload) {
            StompHeaders headers = new StompHeaders();
            headers.setDestination(destination);
            headers.setContentType(MimeTypeUtils.APPLICATION_JSON);
            session.send(headers, payload.toString());
        }

        String await(String destination, Predicate<String> match) throws InterruptedException {
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            BlockingQueue<String> queue = frames.get(destination);
            while (System.nanoTime() < end) {
                String frame = queue.poll(500, TimeUnit.MILLISECONDS);
                if (frame != null && match.test(frame)) {
                    return frame;
                }
                String errors = "/user/queue/profile/jvms/" + jvmId + "/errors";
                String error = destination.equals(errors) ? null
                    : Optional.ofNullable(frames.get(errors)).map(BlockingQueue::peek).orElse(null);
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
