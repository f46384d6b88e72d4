/*
 * Runs a real guardian for end-to-end tests on top of ServerHarness. prepare makes the temp work
 * folder, the server home and the user-manager stub, then registers the Spring properties.
 * deployLocallyFor sends the mocked deploy service to deployLocally, which copies the package and
 * the daemon's root certificate and runs the guardian scripts through bash, keeping the guardian
 * home and pid. start and startJvm launch more processes and track them. stop closes sessions and
 * ends the guardian, the tracked processes and the stub, in that order. member and jvmOf pick
 * entries out of the server's JSON answers.
 */
package com.huawei.r2d2.be.testsupport;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.r2d2.be.common.ssh.GuardianDeployService;
import com.huawei.r2d2.be.guardian.GuardianEnvInfo;
import com.huawei.thor.pki.SelfSignedCertGenerator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.util.FileSystemUtils;

/**
 * A server on a fixed port with guardians and target JVMs on this machine: a work folder (the server
 * home in home/, the stand-in's users and logs, the processes' output), the guardian deploy done
 * locally in place of SSH, and the processes it started, all ended by {@link #stop()}.
 */
public final class GuardianHarness {
    private final Path work;

    private final ServerHarness server;

    private final int serverPort;

    /**
     * Copy-on-write because processes may be added from any thread while stop iterates over them.
     */
    private final List<Process> processes = new CopyOnWriteArrayList<>();

    /**
     * Volatile because deployLocally runs on a pool thread of the deploy future while the test
     * reads the value on its own thread.
     */
    private volatile Path guardianHome;

    /**
     * Stays empty until a deploy reports a pid of a live process.
     */
    private volatile Optional<ProcessHandle> guardianProcess = Optional.empty();

    private GuardianHarness(Path work, ServerHarness server, int serverPort) {
        this.work = work;
        this.server = server;
        this.serverPort = serverPort;
    }

    /**
     * Makes the work folder (system temp), lays out the server home with its data folder, starts the
     * stand-in with the given users and registers the server's properties: home, a free server port, the
     * daemon port (also handed to guardians).
     */
    public static GuardianHarness prepare(String prefix, String userLines, DynamicPropertyRegistry registry)
        throws Exception {
        Path work = Files.createTempDirectory(prefix);
        ServerHarness server = ServerHarness.prepare(work.resolve("home"), work.resolve("users.properties"),
            userLines, "data").startUserManager(work.resolve("user-manager.out"));
        // The server port is chosen now, before Spring starts, so the supplier registered below
        // has a fixed value.
        GuardianHarness harness = new GuardianHarness(work, server, ServerHarness.freePort());
        server.registerProperties(registry);
        // A supplier, read when Spring resolves its properties.
        registry.add("server.port", () -> harness.serverPort);
        server.registerExternalPort(registry);
        return harness;
    }

    public Path work() {
        return work;
    }

    public Path serverHome() {
        return server.home();
    }

    public int serverPort() {
        return serverPort;
    }

    public int daemonPort() {
        return server.daemonPort();
    }

    /**
     * The root certificate the daemon makes in the server home (on its own thread after start-up).
     */
    public Path rootCertificate() {
        // Only the path: the file may not exist yet, which is why deployLocally waits for it.
        return server.home().resolve("pki").resolve(SelfSignedCertGenerator.ROOT_CERT_FILE_NAME);
    }

    /**
     * The guardian package the build makes (system property thor.guardian.tar, default
     * target/thor-guardian.tar).
     */
    public static Path guardianPackage() {
        // Relative to Maven's basedir when that property is set, otherwise to the working folder.
        return Path.of(System.getProperty("thor.guardian.tar",
            ServerHarness.BASEDIR.resolve("target/thor-guardian.tar").toString()));
    }

    /**
     * Has the (mocked) deploy service deploy on this machine: see {@link #deployLocally}.
     */
    public void deployLocallyFor(GuardianDeployService deployService) {
        // Each deploy runs on the common pool, and its future completes with deployLocally's
        // result; an exception there completes it exceptionally.
        when(deployService.deploy(any())).thenAnswer(invocation ->
            CompletableFuture.supplyAsync(() -> deployLocally(invocation.getArgument(0))));
    }

    /**
     * What the deploy does over SSH, on this machine: the package and the root certificate go into
     * the guardian home, then util.sh and deploy.sh run with the deploy's variables.
     */
    public boolean deployLocally(GuardianEnvInfo env) {
        try {
            Path base = Files.createDirectories(work.resolve("deploy"));
            // Folder named from the loopback address, the daemon port and the guardian id; port
            // 40000 and id g1 give ".thor_guardian_127_0_0_1_40000_g1".
            String dir = ".thor_guardian_127_0_0_1_" + daemonPort() + "_" + env.getId();
            Path home = Files.createDirectories(base.resolve(dir));
            // Set before the copies, so a deploy that fails later still leaves its home to look
            // at.
            guardianHome = home;
            // Files.copy without options throws if the tar is already there, so deploying the same
            // id twice in one work folder fails.
            Files.copy(guardianPackage(), home.resolve("thor-guardian.tar"));
            // The daemon writes its root certificate on its own thread after start-up; copying it
            // before it exists would fail, so this waits up to 30 s.
            ServerHarness.waitFor(() -> Files.exists(rootCertificate()), Duration.ofSeconds(30),
                "the daemon's root certificate");
            Files.copy(rootCertificate(), Files.createDirectories(home.resolve("pki"))
                .resolve(SelfSignedCertGenerator.ROOT_CERT_FILE_NAME));
            // The scripts' variables; the PKI folder is given relative to the deploy base, like
            // the guardian folder.
            Map<String, String> vars = Map.of("THOR_GUARDIAN_DEPLOY_BASE_DIR", base.toString(),
                "THOR_GUARDIAN_DIR", dir, "THOR_GUARDIAN_PKI_DIR", dir + "/pki",
                "THOR_GUARDIAN_ID", env.getId(), "THOR_SERVER_IP", "127.0.0.1",
                "THOR_SERVER_PORT", String.valueOf(daemonPort()),
                // no Kubernetes here: let the guardian's cluster check fail at once
                "KUBERNETES_REQUEST_RETRY_BACKOFFLIMIT", "0");
            // util.sh runs before deploy.sh, with the same variables; either one failing throws
            // before the next step.
            runScript("util.sh", vars);
            // The first "pid N" in deploy.sh's output gives the guardian's pid; output with "pid
            // 1234" gives 1234, and with no match guardianProcess keeps its former value.
            Matcher pid = Pattern.compile("pid (\\d+)").matcher(runScript("deploy.sh", vars));
            if (pid.find()) {
                // ProcessHandle.of is empty when no such process is alive.
                guardianProcess = ProcessHandle.of(Long.parseLong(pid.group(1)));
            }
            // Always true on return; a failure throws instead, which fails the deploy future.
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the wrap, so callers can still see it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /**
     * The home of the guardian deployed last.
     */
    public Path guardianHome() {
        return guardianHome;
    }

    /**
     * The process of the guardian deployed last, as deploy.sh reported it.
     */
    public Optional<ProcessHandle> guardianProcess() {
        return guardianProcess;
    }

    private static String runScript(String name, Map<String, String> vars) throws IOException, InterruptedException {
        // bash -s reads the script from standard input, which is redirected to the file below;
        // vars are added to the inherited environment.
        ProcessBuilder builder = new ProcessBuilder("bash", "-s");
        builder.environment().putAll(vars);
        Process bash = builder.redirectInput(ServerHarness.BASEDIR.resolve("src/main/resources/scripts/guardian")
            .resolve(name).toFile()).start();
        // Both streams are read to their end before the wait, so the wait starts once bash has
        // closed them.
        String out = new String(bash.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(bash.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        // Fails after 60 s, on a non-zero exit, or on any output to stderr even with exit 0; the
        // message carries both outputs.
        if (!bash.waitFor(60, TimeUnit.SECONDS) || bash.exitValue() != 0 || !err.isEmpty()) {
            throw new IllegalStateException(name + " failed: " + out + err);
        }
        return out;
    }

    /**
     * Starts a process with its output (and errors) sent to the given place; {@link #stop()} ends it.
     */
    public Process start(ProcessBuilder builder, ProcessBuilder.Redirect output) throws IOException {
        // stderr is merged into stdout, so the one redirect receives both.
        Process process = builder.redirectErrorStream(true).redirectOutput(output).start();
        processes.add(process);
        return process;
    }

    /**
     * Starts a JVM of the JDK running the tests with the given arguments (options, class path, main
     * class and its arguments).
     */
    public Process startJvm(ProcessBuilder.Redirect output, String... arguments) throws IOException {
        // The running JDK's launcher comes first, followed by the arguments as given.
        List<String> command = new ArrayList<>(List.of(ServerHarness.JAVA));
        command.addAll(List.of(arguments));
        return start(new ProcessBuilder(command), output);
    }

    /**
     * Closes the given websocket sessions (those not null), then ends the deployed guardian, the started
     * processes and the stand-in; the work folder goes when this JVM ends (the server still runs until then).
     */
    public void stop(ServerHarness.Stomp... sessions) throws InterruptedException {
        for (ServerHarness.Stomp session : sessions) {
            if (session != null) {
                session.close();
            }
        }
        // destroy asks for normal termination; nothing here waits for the guardian or the started
        // processes to end.
        guardianProcess.ifPresent(ProcessHandle::destroy);
        processes.forEach(Process::destroy);
        server.stopUserManager();
        // Deletion is put off to JVM exit because the server, which may still use its home under
        // work, keeps running until then.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> FileSystemUtils.deleteRecursively(work.toFile())));
    }

    /**
     * The guardian of the given id in an answer of GET /api/guardians.
     */
    public static Optional<JsonNode> member(JsonNode guardians, String id) {
        // Expects a "members" array whose entries have an "id"; returns the first match.
        for (JsonNode member : guardians.get("members")) {
            if (member.get("id").asText().equals(id)) {
                return Optional.of(member);
            }
        }
        return Optional.empty();
    }

    /**
     * The JVM of the given process among a guardian's JVMs.
     */
    public static Optional<JsonNode> jvmOf(JsonNode guardian, long pid) {
        for (JsonNode jvm : guardian.get("jvms")) {
            // lvmid is compared as text with the decimal pid.
            if (jvm.get("lvmid").asText().equals(String.valueOf(pid))) {
                return Optional.of(jvm);
            }
        }
        return Optional.empty();
    }
}
