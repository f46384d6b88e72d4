package com.huawei.r2d2.be.profiling;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.protobuf.ByteString;
import com.huawei.r2d2.be.common.ssh.GuardianDeployService;
import com.huawei.r2d2.be.guardian.GuardianEnvInfo;
import com.huawei.r2d2.be.server.PortalServer;
import com.huawei.thor.guardian.message.EnablerCommand;
import com.huawei.thor.guardian.message.EnablerCommandType;
import com.huawei.thor.guardian.message.EnablerResponse;
import com.huawei.thor.guardian.message.EnablerResponseCode;
import com.huawei.thor.guardian.message.KernelMethodOrigins;
import com.huawei.thor.profiler.message.DisMethodInfo;
import com.huawei.thor.profiler.message.InstructionInfo;
import com.huawei.thor.profiler.message.KernelMethodOrigin;
import com.huawei.thor.profiler.server.ProfilerDaemon;

import jakarta.websocket.ContainerProvider;
import jakarta.websocket.WebSocketContainer;

import java.io.File;
import java.io.IOException;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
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
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * Hotspot analysis, method tracing and disassembly end to end: the web server (this JVM), the
 * sign-in stand-in, a guardian from the packaged home (target/thor-guardian.tar, with the agent
 * and its native library) deployed on this machine, and a target JVM with a known call chain,
 * driven through the STOMP websocket and the REST API as the front end does.
 */
@SpringBootTest(classes = PortalServer.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(value = 90, unit = TimeUnit.SECONDS)
class HotspotJobsIT {
    private static final String TOKEN = "hotspot-jobs-it-token-0001";

    private static final String ROOT_CERT = "7d9532e2-2201-40e3-b2a3-99ee820d81fc";

    private static final String TARGET = HotspotJobsTarget.class.getName();

    private static final ObjectMapper JSON = new ObjectMapper();

    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

    private static Path work;

    private static int serverPort;

    private static int daemonPort;

    private static Process userManager;

    private final HttpClient http = HttpClient.newHttpClient();

    private Process target;

    private String guardianId;

    private String physicalId;

    private String jvmId;

    private Optional<ProcessHandle> guardianProcess = Optional.empty();

    private Stomp stomp;

    private JsonNode flameGraph;

    @MockitoBean
    private GuardianDeployService deployService;

    @Autowired
    private ProfilerDaemon profilerDaemon;

    @DynamicPropertySource
    static void serverProperties(DynamicPropertyRegistry registry) throws Exception {
        work = Files.createTempDirectory("hotspot-jobs-it");
        Path home = Files.createDirectories(work.resolve("home"));
        Files.createDirectories(home.resolve("config"));
        Files.createDirectories(home.resolve("secure"));
        Files.createDirectories(home.resolve("data"));
        Path settings = Files.createFile(home.resolve("settings.properties"));
        Path users = work.resolve("users.properties");
        Files.writeString(users, TOKEN + "=8,tester,ROLE_USER\n");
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

    /**
     * Adds the guardian, waits for the target in its JVM list and opens the profiling session.
     */
    @BeforeAll
    void profileTheTarget() throws Exception {
        when(deployService.deploy(any())).thenAnswer(invocation ->
                CompletableFuture.supplyAsync(() -> deployLocally(invocation.getArgument(0))));
        String classes = Paths.get(HotspotJobsTarget.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .toString();
        target = new ProcessBuilder(JAVA, "-Xmx64m", "-cp", classes, TARGET)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        ObjectNode params = JSON.createObjectNode().put("host", "127.0.0.1").put("sshPort", 22)
                .put("sshUsername", "tester").put("sshPassword", "secret");
        JsonNode daemon = ok(send(HttpRequest.newBuilder(uri("/api/guardians")).header("Content-Type",
                "application/json").POST(HttpRequest.BodyPublishers.ofString(params.toString()))));
        guardianId = daemon.get("id").asText();
        physicalId = daemon.get("physicalId").asText();
        jvmId = await(this::targetJvmId, Duration.ofSeconds(40), "guardian connected with the target");

        stomp = new Stomp();
        String state = jvms("/state");
        for (String topic : List.of(state, jvms("/errors"), jvms("/hotspot-analysis"), jvms("/method-tracing"),
                jvms("/method-tracing/nameMap"), "/user/queue/reply/cmd/start-hotspot-analysis",
                "/user/queue/reply/cmd/stop-hotspot-analysis", "/user/queue/reply/cmd/cancel-hotspot-analysis",
                "/user/queue/reply/cmd/start-method-tracing")) {
            stomp.subscribe(topic);
        }
        stomp.send("/cmd/start-profile", request());
        stomp.await(state, frame -> true, Duration.ofSeconds(30));
    }

    @AfterAll
    void stopAll() {
        if (stomp != null) {
            stomp.close();
        }
        guardianProcess.ifPresent(ProcessHandle::destroy);
        if (target != null) {
            target.destroy();
        }
        if (userManager != null) {
            userManager.destroy();
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> FileSystemUtils.deleteRecursively(work.toFile())));
    }

    @Test
    @Order(1)
    void analysisStopGivesTheFlameGraphOfTheTargetStacks() throws Exception {
        assertThat(startAnalysis().get("state").asText()).isEqualTo("SUCCESS");
        Thread.sleep(3000);

        stomp.send("/cmd/stop-hotspot-analysis", request());

        flameGraph = JSON.readTree(stomp.await(jvms("/hotspot-analysis"), frame -> true, Duration.ofSeconds(60)));
        assertThat(reply("stop-hotspot-analysis").get("state").asText()).isEqualTo("SUCCESS");
        assertThat(flameGraph.get("status").asInt()).isEqualTo(2);
        JsonNode root = flameGraph.get("callTree");
        assertThat(root.get("value").asLong()).isPositive();
        // the target's chain, caller above callee, with the samples of the callee within the caller's
        JsonNode outer = node(root, TARGET.replace('.', '/') + ".outer");
        JsonNode inner = child(outer, TARGET.replace('.', '/') + ".inner");
        assertThat(inner.get("value").asLong()).isPositive().isLessThanOrEqualTo(outer.get("value").asLong());
        assertThat(inner.get("libType").asInt()).isBetween(1, 2);
        assertThat(flameGraph.get("reCallTree").get("value").asLong()).isEqualTo(root.get("value").asLong());
    }

    @Test
    @Order(2)
    void bytecodeViewOfASampledMethod() throws Exception {
        JsonNode inner = node(flameGraph.get("callTree"), TARGET.replace('.', '/') + ".inner");
        String path = "/api/hotspot/jvms/" + jvmId + "/methods/" + inner.get("methodId").asText()
                + "/disassemble?methodType=" + inner.get("libType").asInt();

        JsonNode view = await(() -> Optional.of(ok(send(HttpRequest.newBuilder(uri(path)).GET())).get("data"))
                .filter(data -> data.get("javaByteCodes").isArray()), Duration.ofSeconds(30), "bytecode of inner");

        List<String> mnemonics = view.get("javaByteCodes").findValuesAsText("mnemonic");
        assertThat(mnemonics).contains("dconst_0", "invokestatic").endsWith("dreturn");
    }

    @Test
    @Order(3)
    void secondStartWhileOneRunsIsRefused() throws Exception {
        assertThat(startAnalysis().get("state").asText()).isEqualTo("SUCCESS");

        JsonNode refused = startAnalysis();

        assertThat(refused.get("state").asText()).isEqualTo("ERROR");
        assertThat(refused.get("message").asText()).isEqualTo("The previous hotspot analysis failed.");
    }

    @Test
    @Order(4)
    void cancelEndsTheRunningAnalysis() throws Exception {
        stomp.send("/cmd/cancel-hotspot-analysis", request());

        assertThat(reply("cancel-hotspot-analysis").get("state").asText()).isEqualTo("SUCCESS");
        // a cancelled run leaves no lock: the next start is taken
        JsonNode next = await(() -> Optional.of(startAnalysis()).filter(r -> "SUCCESS".equals(r.get("state").asText())),
                Duration.ofSeconds(20), "a start after the cancel");
        assertThat(next.get("state").asText()).isEqualTo("SUCCESS");
        stomp.send("/cmd/cancel-hotspot-analysis", request());
        reply("cancel-hotspot-analysis");
    }

    @Test
    @Order(5)
    void methodAndLoadedClassListsOfTheTarget() throws Exception {
        String base = "/api/hotspot/jvms/" + jvmId + "/guardian/" + guardianId;

        JsonNode methods = ok(send(HttpRequest.newBuilder(uri(base + "/queryMethods?className=" + TARGET)).GET()));
        JsonNode classes = ok(send(HttpRequest.newBuilder(uri(base + "/queryClassName")).GET()));

        assertThat(JSON.convertValue(methods.get("data"), List.class)).contains("outer", "inner", "leaf", "main");
        assertThat(JSON.convertValue(classes.get("data"), List.class)).contains(TARGET, "java.lang.String");
    }

    @Test
    @Order(6)
    void methodTracingOfThePackageGivesTheCallTreeWithCounts() throws Exception {
        ObjectNode detail = JSON.createObjectNode().put("className", TARGET).put("methodNames", "outer");
        // the JDK methods the chain calls stay untraced: the target's own package only
        ObjectNode tracing = request().put("includePackages", HotspotJobsTarget.class.getPackageName())
                .put("excludePackages", "java").put("stackDepth", 5);
        tracing.putArray("details").add(detail);

        stomp.send("/cmd/start-method-tracing", tracing);

        assertThat(reply("start-method-tracing").get("state").asText()).isEqualTo("SUCCESS");
        JsonNode tree = JSON.readTree(stomp.await(jvms("/method-tracing"),
                frame -> frame.contains("\"c\":[{"), Duration.ofSeconds(30)));
        Map<?, ?> names = JSON.readValue(stomp.await(jvms("/method-tracing/nameMap"), frame -> true,
                Duration.ofSeconds(5)), Map.class);
        assertThat(names.get(tree.get("cni").asText())).isEqualTo(TARGET);
        assertThat(names.get(tree.get("mni").asText())).isEqualTo("outer(I)D");
        assertThat(tree.get("tc").asInt()).isPositive();
        List<Object> callees = tree.get("c").findValuesAsText("mni").stream().map(names::get).map(Object.class::cast)
                .toList();
        assertThat(callees).contains("inner(I)D", "leaf(I)D");
        JsonNode inner = find(tree.get("c"), node -> "inner(I)D".equals(names.get(node.get("mni").asText())));
        // one inner call per traced outer call, with its own time
        assertThat(inner.get("tc").asInt()).isPositive().isLessThanOrEqualTo(tree.get("tc").asInt());
        assertThat(inner.get("tct").asLong()).isPositive();

        HttpResponse<String> stop = send(HttpRequest.newBuilder(uri("/api/hotspot/" + jvmId + "/guardian/"
                + guardianId + "/methodTracig")).DELETE());
        assertThat(ok(stop).get("data").asBoolean()).isTrue();
    }

    @Test
    @Order(7)
    void kernelMethodDisassemblyIsAnswered() throws Exception {
        Assumptions.assumeTrue(new File("/usr/bin/objdump").canExecute(), "objdump is not installed");
        // push %rbp; mov %rsp,%rbp; pop %rbp; ret
        KernelMethodOrigin origin = KernelMethodOrigin.newBuilder().setMethodId("k1").setAddress("0xffff1000")
                .setCode(ByteString.copyFrom(new byte[] {0x55, 0x48, (byte) 0x89, (byte) 0xe5, 0x5d, (byte) 0xc3}))
                .build();
        CompletableFuture<EnablerResponse> answer = new CompletableFuture<>();

        profilerDaemon.getGuardianSession(physicalId).execute(EnablerCommand.newBuilder()
                        .setType(EnablerCommandType.KERNEL_METHOD_DISASSEMBLE)
                        .setOrigins(KernelMethodOrigins.newBuilder().addOriginList(origin)).build(),
                answer::complete, answer::completeExceptionally);

        EnablerResponse response = answer.get(20, TimeUnit.SECONDS);
        assertThat(response.getCode()).isEqualTo(EnablerResponseCode.SUCCESS);
        DisMethodInfo method = response.getDisMethodInfos().getDisMethodList(0);
        assertThat(method.getMethodId()).isEqualTo("k1");
        assertThat(method.getInsnListList()).extracting(InstructionInfo::getAddress)
                .containsExactly(0xffff1000L, 0xffff1001L, 0xffff1004L, 0xffff1005L);
        assertThat(method.getInsnList(0).getMnemonic()).isEqualTo("push");
        assertThat(method.getInsnList(1).getOpStr()).isEqualTo("%rsp,%rbp");
    }

    private JsonNode startAnalysis() throws Exception {
        stomp.send("/cmd/start-hotspot-analysis", request().put("frequency", 5).put("event", "CPU")
                .put("stackDepth", 64).put("disassemble", true));
        return reply("start-hotspot-analysis");
    }

    private JsonNode reply(String command) throws Exception {
        return JSON.readTree(stomp.await("/user/queue/reply/cmd/" + command, frame -> true, Duration.ofSeconds(60)));
    }

    private ObjectNode request() {
        return JSON.createObjectNode().put("guardianId", guardianId).put("jvmId", jvmId);
    }

    private String jvms(String topic) {
        return "/user/queue/profile/jvms/" + jvmId + topic;
    }

    /**
     * The first node, depth first, whose display name (the root's data map) is the given one.
     */
    private JsonNode node(JsonNode tree, String name) {
        Optional<JsonNode> found = search(tree, name, flameGraph.get("callTree").get("data"));
        return found.orElseGet(() -> fail("no node " + name));
    }

    private JsonNode child(JsonNode parent, String name) {
        return find(parent.get("innerCallMethodLists"),
                node -> name.equals(flameGraph.get("callTree").get("data").path(node.get("name").asText()).asText()));
    }

    private static Optional<JsonNode> search(JsonNode tree, String name, JsonNode names) {
        if (name.equals(names.path(tree.get("name").asText()).asText())) {
            return Optional.of(tree);
        }
        for (Iterator<JsonNode> it = tree.get("innerCallMethodLists").elements(); it.hasNext(); ) {
            Optional<JsonNode> found = search(it.next(), name, names);
            if (found.isPresent()) {
                return found;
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
        return fail("not found in " + array);
    }

    private Optional<String> targetJvmId() throws Exception {
        for (JsonNode member : ok(send(HttpRequest.newBuilder(uri("/api/guardians")).GET())).get("members")) {
            if (member.get("id").asText().equals(guardianId) && "CONNECTED".equals(member.get("state").asText())) {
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
     * What the deploy does over SSH, on this machine: the package and the root certificate go into
     * the guardian home, then util.sh and deploy.sh run with the deploy's variables.
     */
    private boolean deployLocally(GuardianEnvInfo env) {
        try {
            Path base = Files.createDirectories(work.resolve("deploy"));
            String dir = ".thor_guardian_127_0_0_1_" + daemonPort + "_" + env.getId();
            Path home = Files.createDirectories(base.resolve(dir));
            Path pkg = Paths.get(System.getProperty("thor.guardian.tar", "target/thor-guardian.tar"));
            Files.copy(pkg, home.resolve("thor-guardian.tar"));
            // the daemon makes its PKI in its own thread at start-up
            waitFor(() -> Files.exists(work.resolve("home/pki").resolve(ROOT_CERT)), Duration.ofSeconds(30),
                    "the daemon's root certificate");
            Files.copy(work.resolve("home/pki").resolve(ROOT_CERT),
                    Files.createDirectories(home.resolve("pki")).resolve(ROOT_CERT));
            Map<String, String> vars = Map.of("THOR_GUARDIAN_DEPLOY_BASE_DIR", base.toString(),
                    "THOR_GUARDIAN_DIR", dir, "THOR_GUARDIAN_PKI_DIR", dir + "/pki",
                    "THOR_GUARDIAN_ID", env.getId(), "THOR_SERVER_IP", "127.0.0.1",
                    "THOR_SERVER_PORT", String.valueOf(daemonPort), "KUBERNETES_REQUEST_RETRY_BACKOFFLIMIT", "0");
            runScript("util.sh", vars);
            java.util.regex.Matcher pid = java.util.regex.Pattern.compile("pid (\\d+)")
                    .matcher(runScript("deploy.sh", vars));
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

    private static String runScript(String name, Map<String, String> vars) throws IOException, InterruptedException {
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
     * front end opens it; frames as large as a flame graph are taken.
     */
    private final class Stomp implements AutoCloseable {
        private final StompSession session;

        private final Map<String, BlockingQueue<String>> frames = new ConcurrentHashMap<>();

        Stomp() throws Exception {
            WebSocketContainer container = ContainerProvider.getWebSocketContainer();
            container.setDefaultMaxTextMessageBufferSize(16 << 20);
            WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient(container));
            client.setInboundMessageSizeLimit(16 << 20);
            StringMessageConverter converter = new StringMessageConverter() {
                {
                    addSupportedMimeTypes(MimeTypeUtils.APPLICATION_JSON);
                }
            };
            client.setMessageConverter(converter);
            WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
            headers.setSecWebSocketProtocol(List.of(TOKEN, jvmId));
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
                String error = Optional.ofNullable(frames.get(jvms("/errors"))).map(BlockingQueue::peek).orElse(null);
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
