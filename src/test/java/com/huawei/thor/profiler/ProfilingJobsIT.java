/*
 * Tests run in @Order on one shared instance, so state carries over. startGuardianAndTarget()
 * seeds the database, starts both processes and waits until the target's jvm id is known, which
 * every later request carries. profiling() opens a single STOMP session with start-profile the
 * first time a test needs it; tests 3 to 13 reuse it and test 14 stops it. Test 2 runs before that
 * session exists and uses its own short session. instrument() waits for each job's stop reply
 * before returning, so the next job starts only after the previous one is stopped. The class-level
 * @Timeout gives each test 60 seconds.
 */
package com.huawei.thor.profiler;

import static com.huawei.r2d2.be.testsupport.ServerHarness.await;
import static com.huawei.r2d2.be.testsupport.ServerHarness.find;
import static com.huawei.r2d2.be.testsupport.ServerHarness.ok;
import static org.assertj.core.api.Assertions.assertThat;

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
import com.huawei.r2d2.be.testsupport.GuardianHarness;
import com.huawei.r2d2.be.testsupport.ServerHarness;
import com.huawei.r2d2.be.testsupport.ServerHarness.Http;
import com.huawei.r2d2.be.testsupport.ServerHarness.Stomp;
import com.huawei.thor.guardian.enums.GuardianState;
import com.huawei.thor.profiler.message.ProfileCommand;
import com.huawei.thor.profiler.message.ProfileResponse;
import com.huawei.thor.profiler.message.ProfileType;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.newsclub.net.unix.AFUNIXServerSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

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
    /**
     * Matches the token line in serverProperties: TOKEN signs in as user 17 with ROLE_USER, and
     * ADMIN_TOKEN as user 18 with ROLE_ADMIN.
     */
    private static final String USER_ID = "17";

    private static final String TOKEN = "profiling-jobs-it-user-token";

    private static final String ADMIN_TOKEN = "profiling-jobs-it-admin-token";

    /**
     * The id of the Daemon row saved for the user, sent as guardianId in every request.
     */
    private static final String GUARDIAN_ID = "dm-profiling-it";

    /**
     * Used for the physical guardian row, the state listener and the guardian's pki/guardian_id
     * file, so all three refer to one guardian.
     */
    private static final String PHYSICAL_ID = "pg-profiling-it";

    private static final ObjectMapper JSON = ServerHarness.JSON;

    /**
     * Lets code on the guardian's class path use the JDK's attach and jvmstat internals without
     * access errors.
     */
    private static final List<String> EXPORTS = List.of(
        "--add-exports", "jdk.attach/sun.tools.attach=ALL-UNNAMED",
        "--add-exports", "jdk.internal.jvmstat/sun.jvmstat.monitor=ALL-UNNAMED",
        "--add-exports", "jdk.internal.jvmstat/sun.jvmstat.monitor.event=ALL-UNNAMED");

    /**
     * Static because serverProperties() creates it before the test instance exists.
     */
    private static GuardianHarness harness;

    /**
     * The port is read through a supplier, so it is looked up only when a request is sent, after
     * the harness exists.
     */
    private final Http http = new Http(() -> harness.serverPort(), "token", Duration.ofSeconds(30));

    /**
     * Its pid is what targetJvmId() matches against the guardian's JVM list.
     */
    private Process target;

    private String jvmId;

    /**
     * Null until profiling() first opens it; stopAll() hands it to the harness to close.
     */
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

    /**
     * Runs before the Spring context starts, so the harness can register the server's properties
     * and the token lines mapping each token to a user and role.
     */
    @DynamicPropertySource
    static void serverProperties(DynamicPropertyRegistry registry) throws Exception {
        harness = GuardianHarness.prepare("profiling-jobs-it",
            TOKEN + "=" + USER_ID + ",profiler,ROLE_USER\n" + ADMIN_TOKEN + "=18,boss,ROLE_ADMIN\n", registry);
    }

    /**
     * A guardian already added by the user (what a deploy leaves in the database), its process
     * started from the guardian package, and the target JVM it lists.
     */
    @BeforeAll
    void startGuardianAndTarget() throws Exception {
        // Saved as CONNECTED with an empty JVM set; the guardian process fills in its JVMs once it
        // connects.
        PhysicalGuardian physical = physicalGuardianRepository.save(PhysicalGuardian.builder().physicalId(PHYSICAL_ID)
            .ip("127.0.0.1").sshPort(22).sshUser("tester").state(GuardianRunningState.CONNECTED)
            .isRunningInContainer(false).containerId("").fingerprint("").jvms(new HashSet<>()).build());
        // Owned by USER_ID, so the user's token sees this guardian and its JVMs.
        guardianRepository.save(Daemon.builder().id(GUARDIAN_ID).name("local").ownerId(USER_ID)
            .physicalGuardian(physical).build());
        // what the server does at start for the guardians it knows: their sessions keep the state
        guardianService.registerListener(PHYSICAL_ID, (state, message) -> guardianManagementService
            .updatePhysicalGuardianState(null, PHYSICAL_ID, state == GuardianState.CONNECTED
                ? GuardianRunningState.CONNECTED : GuardianRunningState.DISCONNECTED, message));
        // Retries until a TCP connect succeeds; an empty result means not listening yet.
        await(() -> {
            try (Socket socket = new Socket("127.0.0.1", harness.daemonPort())) {
                return Optional.of(true);
            } catch (IOException e) {
                return Optional.empty();
            }
        }, Duration.ofSeconds(30), "profiler daemon listening");
        Path guardianHome = Files.createDirectories(harness.work().resolve("guardian"));
        Path pkg = GuardianHarness.guardianPackage();
        // A non-zero tar exit fails setup before any process is started.
        assertThat(new ProcessBuilder("tar", "-xf", pkg.toAbsolutePath().toString(), "-C", guardianHome.toString())
            .inheritIO().start().waitFor()).isZero();
        Path pki = Files.createDirectories(guardianHome.resolve("pki"));
        Files.createDirectories(guardianHome.resolve("data"));
        Files.createDirectories(guardianHome.resolve("log"));
        // The root certificate goes into pki under its own file name.
        Files.copy(harness.rootCertificate(), pki.resolve(harness.rootCertificate().getFileName()));
        Files.writeString(pki.resolve("guardian_id"), PHYSICAL_ID + "\n");
        // The guardian home is passed as a system property and also used as the working directory
        // below.
        List<String> guardian = new ArrayList<>(List.of(ServerHarness.JAVA, "-DTHOR_GUARDIAN_DIR=" + guardianHome,
            "-Xmx256m"));
        guardian.addAll(EXPORTS);
        guardian.addAll(List.of("-cp", guardianHome.resolve("lib") + "/*", "com.huawei.thor.guardian.ThorGuardianApp",
            "-h", "127.0.0.1", "-p", String.valueOf(harness.daemonPort()), "-n", "profiling-it"));
        harness.start(new ProcessBuilder(guardian).directory(guardianHome.toFile()), output("guardian.out"));
        // The last argument gives the target its own work directory, under the harness's work
        // folder.
        target = harness.startJvm(output("target.out"), "-Xmx96m", "-cp", targetClassPath(),
            ProfilingJobsTarget.class.getName(), harness.work().resolve("tomcat").toString());
        // Up to 50 seconds for the guardian to report the target JVM to the server.
        jvmId = await(this::targetJvmId, Duration.ofSeconds(50), "target JVM listed by the guardian");
    }

    @AfterAll
    void stopAll() throws InterruptedException {
        harness.stop(profiling);
    }

    @Test
    @Order(1)
    void precheckAcceptsARunningJvm() throws Exception {
        // The returned JSON carries a boolean data field.
        JsonNode result = ok(http.get("/api/profiling/" + jvmId + "/precheck", TOKEN));

        assertThat(result.get("data").asBoolean()).isTrue();
    }

    @Test
    @Order(2)
    void moreProfiledJvmsThanAllowedAreRefused() throws Exception {
        // Ten JVM rows in PROFILING state occupied by USER_ID, with lvmids 900000 to 900009 that
        // match no real process.
        List<Jvm> busy = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            busy.add(Jvm.builder().id(UUID.randomUUID().toString()).lvmid(String.valueOf(900000 + i)).name("busy")
                .occupiedBy(USER_ID).profileState(ProfileState.PROFILING).isRunningInContainer(false)
                .isActuallyRunningInContainer(false).isRunningInK8S(false).build());
        }
        jvmRepository.saveAll(busy);
        // A separate session, not profiling(), so closing it leaves no profiling open for the
        // later tests.
        try (Stomp stomp = new Stomp(harness.serverPort(), TOKEN, jvmId)) {
            String errors = stomp.subscribe("errors");
            stomp.send("/cmd/start-profile", request(0));

            // The first error frame; the guardian is never asked to profile.
            JsonNode error = JSON.readTree(stomp.await(errors, f -> true));
            JsonNode precheck = ok(http.get("/api/profiling/" + jvmId + "/precheck", TOKEN));

            assertThat(error.get("errorCode").asText()).isEqualTo("PROFILING_REACH_PER_USER_LIMIT");
            assertThat(precheck.get("data").asBoolean()).isFalse();
            // The refused JVM keeps RUNNING and is not marked as profiled.
            assertThat(jvmRepository.findById(jvmId).get().getProfileState()).isEqualTo(ProfileState.RUNNING);
        } finally {
            // Runs even when an assertion fails, so later tests do not meet the per-user limit.
            jvmRepository.deleteAll(busy);
            // the closed session's clean-up runs before the next session starts profiling
            Thread.sleep(1000);
        }
    }

    @Test
    @Order(3)
    void startProfileStreamsRuntimeStateGcActivityAndSuggestions() throws Exception {
        // The first call here opens the session and sends start-profile.
        Stomp stomp = profiling();
        String gc = stomp.subscribe("gcState");
        String suggestions = stomp.subscribe("suggestions");

        // Only a state frame that contains totalCpuUsage counts; earlier state frames are skipped.
        JsonNode state = JSON.readTree(stomp.await(profilingState, f -> f.contains("totalCpuUsage")));
        // Frames with gcId -1 carry no collection and are skipped.
        JsonNode collection = JSON.readTree(stomp.await(gc, f -> !f.contains("\"gcId\":-1")));
        JsonNode suggestion = JSON.readTree(stomp.await(suggestions, f -> true));

        assertThat(state.get("heaps").get(0).get("usedSize").asLong()).isPositive();
        assertThat(state.get("nonHeap").get("nonHeapUsedSize").asLong()).isPositive();
        assertThat(state.get("classCount").asLong()).isPositive();
        assertThat(find(state.get("threads"), t -> t.get("threadName").asText().equals("main"))).isNotNull();
        assertThat(collection.get("gcName").asText()).isNotEmpty();
        // Used before must exceed used after, so this is a collection that freed memory.
        assertThat(collection.get("usedBeforeGc").asLong()).isGreaterThan(collection.get("usedAfterGc").asLong());
        assertThat(suggestion.get("title").asText()).isNotEmpty();
    }

    @Test
    @Order(4)
    void jdbcEventsCarryTheSqlAndTheCallerStack() throws Exception {
        // Other JDBC classes may report first; the predicate waits for the prepared statement's
        // event.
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
        // Subscribed before the job starts, so a suggestion sent early is not missed.
        String suggest = profiling().subscribe("connect-pool-suggest");

        // the pool rules need 51 connections (idle timeout) and 100 pool events (minimum idle)
        JsonNode event = instrument("connect-pool", 0, e -> e.get("methodName_").asText().startsWith("getConnection")
            && !profiling.frames(suggest).isEmpty());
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
        // Keeps only writes whose description names the target's own file, not other file activity
        // in that JVM.
        JsonNode event = instrument("file", 0, e -> e.get("attributes_").get("description").asText()
            .contains("profiling-jobs-target") && e.get("attributes_").get("type").asText().equals("write"));

        assertThat(event.get("className_").asText()).isEqualTo("java.io.FileOutputStream");
        assertThat(event.get("attributes_").get("throughPut").asText()).isEqualTo("4096");
        assertThat(frames(event)).contains(ProfilingJobsTarget.class.getName() + ".main");
    }

    @Test
    @Order(8)
    void socketEventsOfTheTargetsOwnSocket() throws Exception {
        // Any socket event whose stack passes through the target's main method.
        JsonNode event = instrument("socket", 0, e -> frames(e).contains(ProfilingJobsTarget.class.getName() + ".main"));

        assertThat(event.get("attributes_").get("type").asText()).isIn("read", "write", "create");
        assertThat(event.get("attributes_").get("threadName").asText()).isEqualTo("main");
    }

    @Test
    @Order(9)
    void stackTracesStopAtTheConfiguredDepth() throws Exception {
        // Needs the admin token; the finally block sets the depth back to 16 even when an
        // assertion fails.
        assertThat(http.send("POST", "/api/tools/settings/stackDepth/20", ADMIN_TOKEN, null).statusCode())
            .isEqualTo(200);
        try {
            // Collects every event the predicate sees; add() returns true, so the rest of the
            // condition still decides the match.
            List<JsonNode> events = new ArrayList<>();
            // the servlet container's socket reads run more than 20 frames deep
            JsonNode served = instrument("socket", 0, e -> events.add(e)
                && e.get("attributes_").get("threadName").asText().startsWith("http-nio")
                && e.get("allStackTraces_").size() >= 20);

            // No event may exceed the configured depth of 20.
            assertThat(events).allSatisfy(e -> assertThat(e.get("allStackTraces_").size()).isLessThanOrEqualTo(20));
            // The matched event is at least 20 deep by the predicate and at most 20 by the
            // setting, so exactly 20.
            assertThat(served.get("allStackTraces_").size()).isEqualTo(20);
        } finally {
            http.send("POST", "/api/tools/settings/stackDepth/16", ADMIN_TOKEN, null);
        }
    }

    @Test
    @Order(10)
    void httpEventsOfTheEmbeddedServlet() throws Exception {
        // The first HTTP event after the job starts is taken.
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
        // The field name htabe is used as the events spell it.
        assertThat(event.get("attributes_").get("htabe").asText()).contains("\"row\":\"?\"");
    }

    @Test
    @Order(12)
    void mongodbCollectionCallsAreRecorded() throws Exception {
        JsonNode event = instrument("mongodb", 0, e -> e.get("methodName_").asText().startsWith("insertOne("));

        assertThat(event.get("className_").asText()).isEqualTo("com.mongodb.client.internal.MongoCollectionImpl");
        assertThat(event.get("attributes_").get("collection").asText()).isEqualTo("db.items");
        // The inserted document's text must contain name:a.
        assertThat(event.get("attributes_").get("document").asText()).contains("name:a");
    }

    @Test
    @Order(13)
    void cassandraSessionCallsAreRecorded() throws Exception {
        JsonNode event = instrument("cassandra", 0, e -> true);

        assertThat(event.get("className_").asText()).isEqualTo("com.datastax.driver.core.AbstractSession");
        // The CQL is checked in parts: the table and the bound id parameter.
        assertThat(event.get("attributes_").get("cql").asText()).contains("FROM ks.items").contains("id = ?");
    }

    @Test
    @Order(14)
    void stopProfileEndsTheStreamAndFreesTheJvm() throws Exception {
        // The session opened by start-profile, the one this test ends.
        Stomp stomp = profiling();
        // Subscribed before sending, so the reply cannot arrive unseen.
        String reply = stomp.subscribe("/user/queue/reply/cmd/stop-profile");
        stomp.send("/cmd/stop-profile", request(0));

        assertThat(JSON.readTree(stomp.await(reply, f -> true)).get("state").asText()).isEqualTo("SUCCESS");
        // The first wait lets frames already on the way arrive before the clear; after the second
        // wait no new state frame may have come.
        Thread.sleep(2500);
        stomp.frames(profilingState).clear();
        Thread.sleep(2500);
        assertThat(stomp.frames(profilingState)).isEmpty();
        // After the stop the JVM goes back to RUNNING, the state the limit test also expects.
        assertThat(jvmRepository.findById(jvmId).get().getProfileState()).isEqualTo(ProfileState.RUNNING);
    }

    /**
     * With CLI in place of the certificate path the agent serves a command-line client on the Unix
     * socket /tmp/<process id>.sock instead of the server, and answers each command there.
     */
    @Test
    @Order(15)
    void agentInCliModeAnswersOverTheUnixSocket() throws Exception {
        // A unique id, so the socket file never clashes with a leftover from another run.
        String vid = "profiling-it-cli-" + UUID.randomUUID();
        File socketFile = new File("/tmp/" + vid + ".sock");
        String agent = harness.work().resolve("guardian").resolve("lib").resolve("thor-agent.jar").toString();
        // Bound before the JVM starts, so the agent finds the socket waiting when it connects.
        try (AFUNIXServerSocket server = AFUNIXServerSocket.newInstance()) {
            server.bind(AFUNIXSocketAddress.of(socketFile));
            // The agent gets its options as one comma-separated string, with CLI in the
            // certificate-path position.
            Process cliTarget = harness.startJvm(output("cli-target.out"), "-Xmx96m",
                "-javaagent:" + agent + "=0,127.0.0.1," + GUARDIAN_ID + "," + vid + ",CLI,false," + agent,
                "-cp", targetClassPath(), ProfilingJobsTarget.class.getName(),
                harness.work().resolve("tomcat-cli").toString());
            try (Socket socket = server.accept()) {
                // Length-prefixed protobuf, the framing parseDelimitedFrom reads back below.
                ProfileCommand.newBuilder().setType(ProfileType.GC_LOG_CHECK_INFO).build()
                    .writeDelimitedTo(socket.getOutputStream());
                // The read fails after 20 seconds instead of blocking until the test timeout.
                socket.setSoTimeout(20_000);
                ProfileResponse response = ProfileResponse.parseDelimitedFrom(socket.getInputStream());

                assertThat(response.getType()).isEqualTo(ProfileType.GC_LOG_CHECK_INFO);
                // The pid in the answer must be that of the JVM started here.
                assertThat(response.getGcLogCheckInfo().getPid()).isEqualTo(String.valueOf(cliTarget.pid()));
            } finally {
                cliTarget.destroy();
            }
        } finally {
            // The socket file is removed even when the test fails.
            Files.deleteIfExists(socketFile.toPath());
        }
    }

    /**
     * Topic of the state subscription; set only by profiling().
     */
    private String profilingState;

    /**
     * The profiling session of the target, opened once by start-profile and kept until
     * stop-profile.
     */
    private Stomp profiling() throws Exception {
        // Opened once; later calls return the same session.
        if (profiling == null) {
            profiling = new Stomp(harness.serverPort(), TOKEN, jvmId);
            // All subscriptions are made before start-profile is sent, so no early frame is lost.
            profiling.subscribe("errors");
            profiling.subscribe("gcState");
            profiling.subscribe("suggestions");
            profilingState = profiling.subscribe("state");
            profiling.send("/cmd/start-profile", request(0));
            // Returns only after the first state frame, proving profiling has started.
            profiling.await(profilingState, f -> true);
        }
        return profiling;
    }

    /**
     * Starts one instrument job, returns the first event that matches and stops the job.
     */
    private JsonNode instrument(String job, int threshold, Predicate<JsonNode> match) throws Exception {
        Stomp stomp = profiling();
        // The subscription may already exist from an earlier job; its old frames are cleared
        // below.
        String topic = stomp.subscribe(job);
        // events of the previous job may still be on their way: only those that start after this one count
        Thread.sleep(500);
        // Taken after the pause, so events of an earlier job, which started before this time, are
        // filtered out by start_.
        long since = System.currentTimeMillis();
        stomp.frames(topic).clear();
        // The threshold goes in the request; 0 is passed when no threshold is wanted.
        stomp.send("/cmd/start-instrument-" + job, request(threshold));
        // A one-element array, because the lambda below cannot assign a local variable.
        JsonNode[] found = new JsonNode[1];
        try {
            stomp.await(topic, frame -> {
                try {
                    // Each frame is a JSON array of events; the first event that qualifies ends
                    // the wait.
                    for (JsonNode event : JSON.readTree(frame)) {
                        if (event.get("start_").asLong() >= since && match.test(event)) {
                            found[0] = event;
                            return true;
                        }
                    }
                    return false;
                } catch (IOException e) {
                    // The lambda cannot throw a checked exception, so a frame that is not JSON is
                    // wrapped.
                    throw new IllegalStateException(e);
                }
            });
        } finally {
            // the next job starts only once this stop is handled
            String stopped = stomp.subscribe("/user/queue/reply/cmd/stop-instrument-" + job);
            stomp.send("/cmd/stop-instrument-" + job, request(0));
            stomp.await(stopped, f -> true);
        }
        // Set whenever await returned normally; a failed await throws instead.
        return found[0];
    }

    private ObjectNode request(int threshold) {
        // The same request body for every command; the threshold is read only by instrument jobs.
        return JSON.createObjectNode().put("guardianId", GUARDIAN_ID).put("jvmId", jvmId).put("threshold", threshold);
    }

    private static List<String> frames(JsonNode event) {
        List<String> frames = new ArrayList<>();
        // Entries look like "ClassName.methodName", the form the tests search for.
        event.get("allStackTraces_").forEach(f -> frames.add(f.get("className_").asText() + "." + f.get("methodName_").asText()));
        return frames;
    }

    private Optional<String> targetJvmId() throws Exception {
        // Empty until the guardian lists a JVM with the target's pid, so await keeps retrying.
        return GuardianHarness.member(ok(http.get("/api/guardians", TOKEN)), GUARDIAN_ID)
            .flatMap(member -> GuardianHarness.jvmOf(member, target.pid()))
            .map(jvm -> jvm.get("id").asText());
    }

    /**
     * The test class path: the client libraries come from the test dependencies; the agent's own
     * classes load apart from it.
     */
    private static String targetClassPath() throws Exception {
        List<String> entries = new ArrayList<>();
        // Only a URLClassLoader exposes its URLs; on a JDK where the application loader is not
        // one, java.class.path alone is used.
        if (ProfilingJobsIT.class.getClassLoader() instanceof URLClassLoader loader) {
            for (URL url : loader.getURLs()) {
                entries.add(Paths.get(url.toURI()).toString());
            }
        }
        // java.class.path is added whatever the loader was; the joined list uses the platform
        // separator.
        entries.add(System.getProperty("java.class.path"));
        return String.join(File.pathSeparator, entries);
    }

    private static ProcessBuilder.Redirect output(String log) {
        // Each process's output goes to its own file in the harness's work directory.
        return ProcessBuilder.Redirect.to(harness.work().resolve(log).toFile());
    }
}
