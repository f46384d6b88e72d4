/*
 * Sets up what a server under test needs and talks to it. prepare lays out the home and users file
 * and picks the daemon port. startUserManager launches the user-manager stub and blocks until its
 * first output line confirms it is listening. registerProperties and registerExternalPort give
 * paths and ports to Spring. await polls the job under test and fails the test on timeout; waitFor
 * polls the surroundings and throws. expect and ok check HTTP answers. Http wraps java.net.http
 * with a token header and per-request timeout. Stomp keeps frames of subscribed destinations in
 * per-destination queues for its await.
 */
package com.huawei.r2d2.be.testsupport;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.websocket.ContainerProvider;
import jakarta.websocket.WebSocketContainer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Predicate;

import org.springframework.messaging.converter.StringMessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * The surroundings of a server under test: its home folder, the guardian daemon's port and the
 * user-manager stand-in (stubs/user-manager/UserManagerStub.java) that signs the test users in;
 * with an HTTP client and a STOMP websocket client that talk to the server as the front end does.
 */
public final class ServerHarness {
    /**
     * Shared mapper that expect uses to parse response bodies.
     */
    public static final ObjectMapper JSON = new ObjectMapper();

    /**
     * The project folder (Maven's basedir; the working folder elsewhere).
     */
    public static final Path BASEDIR = Path.of(System.getProperty("basedir", "."));

    /**
     * The java launcher of the JDK running the tests.
     */
    public static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

    private final Path home;

    private final Path users;

    private final int daemonPort;

    /**
     * Set only after the stub has answered; while it is null, stopUserManager does nothing.
     */
    private Process userManager;

    private ServerHarness(Path home, Path users, int daemonPort) {
        this.home = home;
        this.users = users;
        this.daemonPort = daemonPort;
    }

    /**
     * Lays out a server home: config/, secure/, the given folders and an empty settings.properties that
     * thor.config.settings names; writes the stand-in's users (token=id,name,role lines) to the users file
     * and picks a free port for the guardian daemon.
     */
    public static ServerHarness prepare(Path home, Path users, String userLines, String... folders)
        throws IOException {
        // createDirectories accepts folders that already exist, but createFile below throws if
        // settings.properties exists, so a home can be prepared only once.
        Files.createDirectories(home.resolve("config"));
        Files.createDirectories(home.resolve("secure"));
        for (String folder : folders) {
            Files.createDirectories(home.resolve(folder));
        }
        Files.createFile(home.resolve("settings.properties"));
        Files.createDirectories(users.getParent());
        Files.writeString(users, userLines);
        // A JVM-wide system property, so the home prepared last is the one every reader sees.
        System.setProperty("thor.config.settings", home.resolve("settings.properties").toString());
        // The daemon port is picked once and kept for the harness's whole life.
        return new ServerHarness(home, users, freePort());
    }

    /**
     * A new folder under target/ when run by Maven, elsewhere in the system temp folder.
     */
    public static Path buildDir(String prefix) throws IOException {
        String basedir = System.getProperty("basedir");
        // Maven sets basedir, which puts the folder in target/; without it the folder goes in the
        // system temp folder.
        Path parent = basedir == null ? Path.of(System.getProperty("java.io.tmpdir")) : Path.of(basedir, "target");
        // Creates target/ if it is missing; the new folder's name is the prefix plus random
        // characters.
        return Files.createTempDirectory(Files.createDirectories(parent), prefix);
    }

    public Path home() {
        return home;
    }

    public int daemonPort() {
        return daemonPort;
    }

    /**
     * Starts the stand-in with the JDK running the test and waits (30 s at most) until it listens, which
     * its first line out tells; its operation log lies beside the users file, it writes install.ini and its
     * keys into the home. Its output goes to the given file, or nowhere when that is null.
     */
    public ServerHarness startUserManager(Path output) throws IOException {
        // Runs the stub's .java file as a single-file source program, each time on a newly picked
        // free port.
        Process process = new ProcessBuilder(JAVA, BASEDIR.resolve("stubs/user-manager/UserManagerStub.java").toString(),
            "--port", String.valueOf(freePort()),
            "--users", users.toString(),
            "--log", users.resolveSibling("operation_logs.jsonl").toString(),
            "--ini", home.resolve("install.ini").toString(),
            "--secure-dir", home.resolve("secure").toString())
            .redirectErrorStream(true)
            .start();
        // The hook ends the stub even if the test never calls stopUserManager.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        CompletableFuture<String> firstLine = new CompletableFuture<>();
        // Hands the first line to firstLine, then copies every line, the first included, to the
        // output, flushing each one so the file stays current; reading all the output also keeps
        // the stub from blocking on a full pipe.
        Thread drain = new Thread(() -> {
            try (Writer copy = output == null ? Writer.nullWriter()
                : Files.newBufferedWriter(output, StandardCharsets.UTF_8)) {
                // null when the stub closes its output at once; that null completes firstLine, and
                // the check below then fails.
                String line = out.readLine();
                firstLine.complete(line);
                for (; line != null; line = out.readLine()) {
                    copy.write(line + System.lineSeparator());
                    copy.flush();
                }
            } catch (IOException e) {
                // An error before the first line fails the future; after the first line, complete
                // has already happened and this has no effect.
                firstLine.completeExceptionally(e);
            }
        }, "user-manager-stub-out");
        // A daemon thread, so it never keeps the JVM alive.
        drain.setDaemon(true);
        drain.start();
        String first;
        try {
            first = firstLine.get(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // On interrupt, the flag is restored and first is null, so the check below kills the
            // stub and throws.
            first = null;
        } catch (ExecutionException | TimeoutException e) {
            // On a timeout or read error, the exception's text becomes first, so it fails the
            // check and shows in the message.
            first = String.valueOf(e);
        }
        if (first == null || !first.startsWith("user manager stand-in on")) {
            // Forcibly, since a stub that did not announce itself is of no use.
            process.destroyForcibly();
            throw new IllegalStateException("user manager stand-in did not start: " + first);
        }
        userManager = process;
        return this;
    }

    public void stopUserManager() throws InterruptedException {
        if (userManager != null) {
            userManager.destroy();
            // Waits at most 5 s; a stub still alive after that is left to the shutdown hook.
            userManager.waitFor(5, TimeUnit.SECONDS);
        }
    }

    /**
     * The server's home folder and the guardian daemon's port.
     */
    public void registerProperties(DynamicPropertyRegistry registry) {
        registry.add("thor.home-dir", home::toString);
        registry.add("thor.profiler.port", () -> daemonPort);
    }

    /**
     * The daemon port the deploy hands to guardians: the daemon's own.
     */
    public void registerExternalPort(DynamicPropertyRegistry registry) {
        // Kept apart from registerProperties so a caller can leave it out; GuardianHarness.prepare
        // calls both.
        registry.add("thor.profiler.external-port", () -> daemonPort);
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system pick a free port; the socket closes on return, so the port is
        // only known to be free at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The class folder (or jar) the class was loaded from.
     */
    public static String classesOf(Class<?> type) {
        try {
            // Going through URI decodes escaped characters in the location; a malformed URI is
            // wrapped unchecked.
            return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A check that has a value once the awaited state is reached.
     */
    public interface Probe<T> {
        Optional<T> get() throws Exception;
    }

    /**
     * Asks the probe every half second until it has a value; fails the test after the timeout.
     */
    public static <T> T await(Probe<T> probe, Duration timeout, String what) throws Exception {
        // nanoTime is used so that changes to the wall clock do not move the deadline.
        long end = System.nanoTime() + timeout.toNanos();
        while (System.nanoTime() < end) {
            // An exception from the probe propagates and ends the wait at once.
            Optional<T> value = probe.get();
            if (value.isPresent()) {
                return value.get();
            }
            Thread.sleep(500);
        }
        // fail always throws; its generic return type lets it end the method.
        return fail("timed out waiting for " + what);
    }

    /**
     * Waits for a condition of the surroundings (not of the job under test).
     */
    public static void waitFor(BooleanSupplier condition, Duration timeout, String what) throws InterruptedException {
        long end = System.nanoTime() + timeout.toNanos();
        // The condition is tested before any sleep, so one already true returns at once; the
        // deadline is checked only after a false result.
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new IllegalStateException("timed out waiting for " + what);
            }
            Thread.sleep(200);
        }
    }

    /**
     * The first element of the JSON array that matches; fails the test when there is none.
     */
    public static JsonNode find(JsonNode array, Predicate<JsonNode> predicate) {
        for (JsonNode node : array) {
            if (predicate.test(node)) {
                return node;
            }
        }
        // fail always throws.
        return fail("not found in " + array);
    }

    public static JsonNode ok(HttpResponse<String> response) throws IOException {
        return expect(response, 200);
    }

    /**
     * Checks the status and reads the body (JSON null when empty).
     */
    public static JsonNode expect(HttpResponse<String> response, int status) throws IOException {
        // The description holds the method, the URI and the body, so a wrong status shows the
        // server's answer.
        assertThat(response.statusCode())
            .as(response.request().method() + " " + response.request().uri() + ": " + response.body())
            .isEqualTo(status);
        // An empty body gives a JSON null node rather than a parse error.
        return response.body().isEmpty() ? JSON.nullNode() : JSON.readTree(response.body());
    }

    /**
     * HTTP calls to the server on 127.0.0.1 with a token in the given header.
     */
    public static final class Http {
        private final HttpClient client = HttpClient.newHttpClient();

        /**
         * Read at each call, so the port may become known after the Http is made.
         */
        private final IntSupplier port;

        private final String tokenHeader;

        private final Duration timeout;

        /**
         * Flattened name and value pairs, passed to HttpRequest.Builder.headers, which needs an
         * even count.
         */
        private final String[] headers;

        /**
         * @param port the server's port, read at each call
         * @param tokenHeader the header that carries the token
         * @param timeout the timeout of each request
         * @param headers more headers for every request (name, value, ...)
         */
        public Http(IntSupplier port, String tokenHeader, Duration timeout, String... headers) {
            this.port = port;
            this.tokenHeader = tokenHeader;
            this.timeout = timeout;
            this.headers = headers;
        }

        public URI uri(String path) {
            // Always the loopback address over plain HTTP.
            return URI.create("http://127.0.0.1:" + port.getAsInt() + path);
        }

        /**
         * Sends the request with the token (none when null), the common headers and the timeout.
         */
        public <T> HttpResponse<T> send(HttpRequest.Builder request, String token, HttpResponse.BodyHandler<T> body)
            throws IOException, InterruptedException {
            if (token != null) {
                request.header(tokenHeader, token);
            }
            if (headers.length > 0) {
                request.headers(headers);
            }
            // The timeout applies to each request, and the call blocks until the response has
            // arrived.
            return client.send(request.timeout(timeout).build(), body);
        }

        /**
         * A call with a JSON body (merge patch for PATCH), or none when the body is null.
         */
        public <T> HttpResponse<T> send(String method, String path, String token, String body,
            HttpResponse.BodyHandler<T> handler) throws IOException, InterruptedException {
            // A null body sends no body at all.
            HttpRequest.Builder request = HttpRequest.newBuilder(uri(path)).method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
            if (body != null) {
                // PATCH bodies are sent as JSON merge patch and other bodies as plain JSON;
                // without a body there is no Content-Type.
                request.header("Content-Type", "PATCH".equals(method) ? "application/merge-patch+json"
                    : "application/json");
            }
            return send(request, token, handler);
        }

        public HttpResponse<String> send(String method, String path, String token, String body)
            throws IOException, InterruptedException {
            return send(method, path, token, body, HttpResponse.BodyHandlers.ofString());
        }

        public HttpResponse<String> get(String path, String token) throws IOException, InterruptedException {
            return send("GET", path, token, null);
        }

        /**
         * The call's JSON answer, checked to be 200.
         */
        public JsonNode ok(String method, String path, String token, String body)
            throws IOException, InterruptedException {
            // Throws an assertion error unless the status is 200, then parses the body.
            return ServerHarness.ok(send(method, path, token, body));
        }
    }

    /**
     * A STOMP session on /api/ws with the token and the JVM id in Sec-WebSocket-Protocol, as the front end
     * opens it; frames as large as a flame graph are taken. Frames are read as text.
     */
    public static final class Stomp implements AutoCloseable {
        private final StompSession session;

        private final String jvmQueue;

        /**
         * Filled by subscribe(topic) and drained by await and frames.
         */
        private final Map<String, BlockingQueue<String>> frames = new ConcurrentHashMap<>();

        public Stomp(int port, String token, String jvmId) throws Exception {
            this(port, token, jvmId, Duration.ofSeconds(20));
        }

        public Stomp(int port, String token, String jvmId, Duration connectTimeout) throws Exception {
            WebSocketContainer container = ContainerProvider.getWebSocketContainer();
            // 16 << 20 is 16 MiB, the largest text message the container buffers.
            container.setDefaultMaxTextMessageBufferSize(16 << 20);
            WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient(container));
            // 64 << 20 is 64 MiB, the largest assembled STOMP message the client accepts.
            client.setInboundMessageSizeLimit(64 << 20);
            // Also accepts application/json, so JSON frames reach handlers as text.
            client.setMessageConverter(new StringMessageConverter() {
                {
                    addSupportedMimeTypes(MimeTypeUtils.APPLICATION_JSON);
                }
            });
            WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
            // The token and the JVM id go as two subprotocol values, in that order.
            headers.setSecWebSocketProtocol(List.of(token, jvmId));
            // Blocks until connected; a failure or the timeout throws out of the constructor.
            session = client.connectAsync("ws://127.0.0.1:" + port + "/api/ws", headers, new StompHeaders(),
                new StompSessionHandlerAdapter() { }).get(connectTimeout.toMillis(), TimeUnit.MILLISECONDS);
            // The JVM's user-queue prefix; jvm-1 with topic "state" gives
            // "/user/queue/profile/jvms/jvm-1/state".
            jvmQueue = "/user/queue/profile/jvms/" + jvmId + "/";
        }

        /**
         * Hands each frame of the destination to the handler until the subscription is dropped.
         */
        public StompSession.Subscription subscribe(String destination, Consumer<String> handler) {
            return session.subscribe(destination, new StompFrameHandler() {
                @Override
                public Type getPayloadType(StompHeaders headers) {
                    return String.class;
                }

                @Override
                public void handleFrame(StompHeaders headers, Object payload) {
                    // Every payload is turned into text before the handler sees it.
                    handler.accept(String.valueOf(payload));
                }
            });
        }

        /**
         * Subscribes once to a queue of the JVM ("state") or to an absolute destination, keeping its frames
         * for {@link #await}; returns the destination.
         */
        public String subscribe(String topic) {
            // A topic starting with "/" is used as it is; any other goes under the JVM's queue.
            String destination = topic.startsWith("/") ? topic : jvmQueue + topic;
            // Asking again for the same destination reuses its queue without a second
            // subscription.
            if (!frames.containsKey(destination)) {
                BlockingQueue<String> queue = new LinkedBlockingQueue<>();
                frames.put(destination, queue);
                // queue::add runs on the websocket thread; LinkedBlockingQueue accepts adds from
                // any thread.
                subscribe(destination, queue::add);
            }
            return destination;
        }

        /**
         * The frames kept of a subscribed destination and not taken yet.
         */
        public BlockingQueue<String> frames(String destination) {
            // null for a destination never subscribed through subscribe(topic).
            return frames.get(destination);
        }

        public void send(String destination, String json) {
            StompHeaders headers = new StompHeaders();
            headers.setDestination(destination);
            // JSON content type, which the server's converter matches.
            headers.setContentType(MimeTypeUtils.APPLICATION_JSON);
            session.send(headers, json);
        }

        public void send(String destination, JsonNode payload) {
            send(destination, payload.toString());
        }

        public String await(String destination, Predicate<String> match) throws InterruptedException {
            return await(destination, match, Duration.ofSeconds(30));
        }

        /**
         * The first frame of the destination that matches; fails the test at the timeout, or at once when
         * the JVM's error queue (if subscribed) holds an error.
         */
        public String await(String destination, Predicate<String> match, Duration timeout)
            throws InterruptedException {
            long end = System.nanoTime() + timeout.toNanos();
            // The destination must first be subscribed through subscribe(topic); otherwise queue
            // is null.
            BlockingQueue<String> queue = frames.get(destination);
            String errors = jvmQueue + "errors";
            while (System.nanoTime() < end) {
                // Polls in half-second steps so the error check runs at least that often; frames
                // that do not match are taken and dropped.
                String frame = queue.poll(500, TimeUnit.MILLISECONDS);
                if (frame != null && match.test(frame)) {
                    return frame;
                }
                // The error queue is peeked, not taken, so once an error has arrived every later
                // await on another destination fails too; awaiting the error queue itself skips
                // the check.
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
            // Only disconnects; frames already kept stay in the map.
            session.disconnect();
        }
    }
}
