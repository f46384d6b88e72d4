/*
 * Drives the portal's guardian REST API end to end against a real SSH server. A static block
 * starts a user manager with one admin token before Spring reads its properties. @BeforeAll starts
 * the SSH server when needed and launches a long-sleeping Java program as the target JVM. The
 * ordered tests then add, inspect and remove guardians over HTTP and check the host through the
 * test's own SSH client. All tests share one server and host, so each relies on the earlier ones
 * leaving the guardian list empty.
 */
package com.huawei.r2d2.be.common.ssh;

import static org.assertj.core.api.Assertions.assertThat;

import com.huawei.r2d2.be.server.PortalServer;
import com.huawei.r2d2.be.testsupport.GuardianHarness;
import com.huawei.r2d2.be.testsupport.ServerHarness;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Guardian deployment over SSH against a local OpenSSH server (stubs/ssh-target/start-sshd.sh, run as root; the
 * test runs it itself when nothing listens on the port): fingerprint, add, connected with the target's JVM,
 * rename, removal, the answers to a wrong password and an unreachable port, and the refusal of a host whose platform
 * is not supported.
 * The SSH target comes from -Dthor.it.ssh.port/user/password (defaults: the script's).
 */
@SpringBootTest(classes = PortalServer.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GuardianSshDeployIT {
    /**
     * Written into the user manager's properties as an admin entry and sent with every request by
     * send and ok.
     */
    private static final String TOKEN = "ssh-it-admin-token-0123456789";

    private static final String SSH_HOST = "127.0.0.1";

    /**
     * The port, user and password are also passed to the start script, so a server started by this
     * test uses the same values.
     */
    private static final int SSH_PORT = Integer.getInteger("thor.it.ssh.port", 2222);

    private static final String SSH_USER = System.getProperty("thor.it.ssh.user", "thorguard");

    private static final String SSH_PASSWORD = System.getProperty("thor.it.ssh.password", "Gu4rd!an-Pw");

    /**
     * A user of the same sshd without the stand-in's platform answers: its checks see this x86 machine.
     */
    private static final String PLAIN_USER = "thorplain";

    private static final ObjectMapper JSON = ServerHarness.JSON;

    private static final Path BASEDIR = ServerHarness.BASEDIR;

    private static final ServerHarness SERVER;

    /**
     * Set only when this test started the SSH server, so stopAll stops only a server it started
     * itself.
     */
    private static Path sshdDir;

    private static SshClient sshClient;

    /**
     * Process id of the sleeping Java program as printed by the remote shell; hasJvm looks for it
     * and stopAll kills it.
     */
    private static String targetPid;

    static {
        // Runs when the class is initialised, before Spring builds the context and calls
        // properties; the IOException is rethrown unchecked because a static initializer cannot
        // throw it.
        try {
            Path home = ServerHarness.buildDir("guardian-ssh-it");
            SERVER = ServerHarness.prepare(home, home.resolve("um/users.properties"), TOKEN + "=1,admin,ROLE_ADMIN\n")
                .startUserManager(null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Static initialisers run top to bottom, so SERVER is already set when this is evaluated; this
     * port is part of every guardian home name the test looks for.
     */
    private static final int DAEMON_PORT = SERVER.daemonPort();

    @LocalServerPort
    private int port;

    private final ServerHarness.Http http = new ServerHarness.Http(() -> port, "Authorization", Duration.ofSeconds(90));

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        SERVER.registerProperties(registry);
        // the package the build makes (package phase, before the integration tests)
        registry.add("thor.guardian-pkg-path", () -> GuardianHarness.guardianPackage().toAbsolutePath().toString());
        SERVER.registerExternalPort(registry);
    }

    @BeforeAll
    static void startSshTarget() throws Exception {
        // A server already listening on the port is used as is; otherwise the script is run and
        // must exit with status zero.
        if (!listening(SSH_PORT)) {
            sshdDir = Files.createTempDirectory("thor-it-sshd");
            Process script = new ProcessBuilder("bash", BASEDIR.resolve("stubs/ssh-target/start-sshd.sh").toString(),
                String.valueOf(SSH_PORT), SSH_USER, SSH_PASSWORD, sshdDir.toString())
                .redirectErrorStream(true).start();
            // The merged output is read to the end before waitFor, so the script cannot block on a
            // full pipe, and it becomes the assertion's description.
            String out = new String(script.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertThat(script.waitFor()).as("stubs/ssh-target/start-sshd.sh (needs root): " + out).isZero();
        }
        sshClient = SshClient.setUpDefaultClient();
        // The client must be started before remote is used; the remote command then writes a class
        // that sleeps 300000 ms, five minutes, and runs it in the background with single-file
        // source launch, echo $! prints its pid, and trim drops the newline.
        sshClient.start();
        // a JVM of the SSH user for the guardian to find
        targetPid = remote("mkdir -p ~/it && printf '%s' 'public class ItTarget { public static void main(String[] a)"
            + " throws Exception { Thread.sleep(300000L); } }' > ~/it/ItTarget.java && (nohup java ~/it/ItTarget.java"
            + " > /dev/null 2>&1 < /dev/null & echo $!)").trim();
    }

    @AfterAll
    static void stopAll() throws Exception {
        // whatever a failed run left behind: the guardians of this run (their homes name the daemon port), the target
        String homes = "/tmp/.thor_guardian_127_0_0_1_" + DAEMON_PORT + "_";
        // grep -F treats the pattern as fixed text, and -- keeps the pattern, which starts with a
        // dash, from being read as an option; grep -v grep drops the grep process itself, and the
        // trailing true keeps the exit status zero when nothing matches.
        remote("for p in $(ps -eo pid=,args= | grep -F -- '-DTHOR_GUARDIAN_DIR=" + homes + "' | grep -v grep"
            + " | awk '{print $1}') " + targetPid + "; do kill $p; done; rm -rf " + homes + "*; true");
        // The client is stopped only after that cleanup, which needs it; the SSH server is stopped
        // last, through the pid file the script left in sshdDir.
        sshClient.stop();
        if (sshdDir != null) {
            new ProcessBuilder("bash", "-c", "kill $(cat " + sshdDir.resolve("sshd.pid") + ")").start().waitFor();
        }
        SERVER.stopUserManager();
    }

    @Test
    @Order(1)
    void wrongPasswordAndUnreachablePortGetTheirAnswersAndLeaveNothing() throws Exception {
        String fingerprint = fingerprint(SSH_PORT);

        HttpResponse<String> wrong = send("POST", "/api/guardians", createBody(SSH_PORT, "not-the-password",
            fingerprint));
        assertThat(wrong.statusCode()).as(wrong.body()).isEqualTo(400);
        assertThat(JSON.readTree(wrong.body()).get("code").asText())
            .isEqualTo("JavaPerf.Guardian.Install.InstallGuardianFailure");

        // The free port is expected to have no listener, so fetching a fingerprint there must fail
        // with 400.
        int closedPort = ServerHarness.freePort();
        HttpResponse<String> noFingerprint = send("POST", "/api/tools/fetch-fingerprint",
            "{\"host\":\"" + SSH_HOST + "\",\"port\":" + closedPort + ",\"username\":\"" + SSH_USER + "\"}");
        assertThat(noFingerprint.statusCode()).as(noFingerprint.body()).isEqualTo(400);
        assertThat(JSON.readTree(noFingerprint.body()).get("code").asText())
            .isEqualTo("JavaPerf.Guardian.Deploy.DeployTransferChannelCannotGetFingerprint");

        // The closed port is sent with the valid fingerprint of the reachable one, so this
        // addition differs from a good one only in the port.
        HttpResponse<String> unreachable = send("POST", "/api/guardians", createBody(closedPort, SSH_PASSWORD,
            fingerprint));
        assertThat(unreachable.statusCode()).as(unreachable.body()).isEqualTo(400);
        assertThat(JSON.readTree(unreachable.body()).get("code").asText())
            .isEqualTo("JavaPerf.Guardian.Install.InstallGuardianFailure");

        // the failed additions are rolled back: no guardian is listed, nothing was unpacked on the host
        assertThat(ok("GET", "/api/guardians", null).get("members")).isEmpty();
        // ls fails when no directory matches the home prefix; stderr is discarded and true sets
        // the status to zero, so blank output is the expected result.
        assertThat(remote("ls -d /tmp/.thor_guardian_127_0_0_1_" + DAEMON_PORT + "_* 2> /dev/null; true")).isBlank();
    }

    @Test
    @Order(2)
    void guardianIsDeployedConnectsRenamedAndRemoved() throws Exception {
        JsonNode added = ok("POST", "/api/guardians", createBody(SSH_PORT, SSH_PASSWORD, fingerprint(SSH_PORT)));
        String id = added.get("id").asText();
        // The home name joins the daemon port and the physicalId from the response, the same
        // scheme guardianProcesses and stopAll rely on.
        String home = "/tmp/.thor_guardian_127_0_0_1_" + DAEMON_PORT + "_" + added.get("physicalId").asText();
        // The name defaults to user@host; below, ls lists the home and its lib directory, and each
        // of the three anchored patterns matches one exact entry name, so the count reaches 3 only
        // when all three entries exist.
        assertThat(added.get("name").asText()).isEqualTo(SSH_USER + "@" + SSH_HOST);
        // the package landed and was unpacked in the guardian's home, and the guardian runs from it
        assertThat(remote("ls " + home + " " + home + "/lib | grep -c -e '^thor-guardian.tar$' -e '^thor-guardian.jar$'"
            + " -e '^pki$'").trim()).isEqualTo("3");
        assertThat(guardianProcesses(home)).isEqualTo("1");

        JsonNode connected = null;
        // Polls for up to 75 s, every 2 s, until the guardian is CONNECTED and lists the target
        // JVM; the assertions after the loop show the last response if time runs out.
        long deadline = System.currentTimeMillis() + 75_000L;
        while (System.currentTimeMillis() < deadline) {
            connected = ok("GET", "/api/guardians/" + id, null);
            if ("CONNECTED".equals(connected.get("state").asText()) && hasJvm(connected, targetPid)) {
                break;
            }
            Thread.sleep(2000L);
        }
        assertThat(connected.get("state").asText()).as(connected.toString()).isEqualTo("CONNECTED");
        assertThat(hasJvm(connected, targetPid)).as(connected.toString()).isTrue();

        // The PATCH carries the SSH credentials along with the new name, and the GET that follows
        // checks that the name was stored, not just echoed.
        JsonNode renamed = ok("PATCH", "/api/guardians/" + id,
            "{\"name\":\"ssh_box_1\",\"sshUsername\":\"" + SSH_USER + "\",\"sshPassword\":\"" + SSH_PASSWORD + "\"}");
        assertThat(renamed.get("name").asText()).isEqualTo("ssh_box_1");
        assertThat(ok("GET", "/api/guardians/" + id, null).get("name").asText()).isEqualTo("ssh_box_1");

        ok("DELETE", "/api/guardians/" + id, "{\"username\":\"" + SSH_USER + "\",\"password\":\"" + SSH_PASSWORD
            + "\"}");
        assertThat(ok("GET", "/api/guardians", null).get("members")).isEmpty();
        // The process count is polled for up to 15 s, every 500 ms, so the guardian may exit after
        // the DELETE has answered.
        deadline = System.currentTimeMillis() + 15_000L;
        while (System.currentTimeMillis() < deadline && !"0".equals(guardianProcesses(home))) {
            Thread.sleep(500L);
        }
        assertThat(guardianProcesses(home)).isEqualTo("0");
        assertThat(remote("test -e " + home + " && echo present || echo gone").trim()).isEqualTo("gone");
    }

    @Test
    @Order(3)
    void guardianNotYetConnectedIsRemovedOverSsh() throws Exception {
        JsonNode added = ok("POST", "/api/guardians", createBody(SSH_PORT, SSH_PASSWORD, fingerprint(SSH_PORT)));
        String id = added.get("id").asText();
        String home = "/tmp/.thor_guardian_127_0_0_1_" + DAEMON_PORT + "_" + added.get("physicalId").asText();
        // The guardian is removed right after it is added, without waiting for it to connect.
        assertThat(guardianProcesses(home)).isEqualTo("1");

        // no guardian session to ask, so the removal signs in over SSH and runs undeploy.sh there
        HttpResponse<String> wrong = send("DELETE", "/api/guardians/" + id,
            "{\"username\":\"" + SSH_USER + "\",\"password\":\"not-the-password\"}");
        assertThat(wrong.statusCode()).as(wrong.body()).isEqualTo(400);
        assertThat(JSON.readTree(wrong.body()).get("code").asText())
            .isEqualTo("JavaPerf.Common.ProfileCmd.UninstallGuardianFailureWithErrorPassword");
        assertThat(ok("GET", "/api/guardians", null).get("members")).hasSize(1);

        ok("DELETE", "/api/guardians/" + id, "{\"username\":\"" + SSH_USER + "\",\"password\":\"" + SSH_PASSWORD
            + "\"}");
        assertThat(ok("GET", "/api/guardians", null).get("members")).isEmpty();
        assertThat(guardianProcesses(home)).isEqualTo("0");
        assertThat(remote("test -e " + home + " && echo present || echo gone").trim()).isEqualTo("gone");
    }

    @Test
    @Order(4)
    void hostOfAnUnsupportedPlatformIsRefusedAndLeftUntouched() throws Exception {
        // The script's --plain-user form prepares PLAIN_USER on the same SSH server; it needs root
        // and must exit with status zero.
        Process script = new ProcessBuilder("bash", BASEDIR.resolve("stubs/ssh-target/start-sshd.sh").toString(),
            "--plain-user", PLAIN_USER, SSH_PASSWORD).redirectErrorStream(true).start();
        String out = new String(script.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertThat(script.waitFor()).as("stubs/ssh-target/start-sshd.sh --plain-user (needs root): " + out).isZero();

        HttpResponse<String> refused = send("POST", "/api/guardians", createBody(PLAIN_USER, SSH_PORT, SSH_PASSWORD,
            fingerprint(SSH_PORT)));
        assertThat(refused.statusCode()).as(refused.body()).isEqualTo(400);
        JsonNode body = JSON.readTree(refused.body());
        assertThat(body.get("code").asText()).isEqualTo("JavaPerf.Guardian.Install.InstallGuardianFailure");
        // Only the end of the message is compared, so any prefix the server puts in front does not
        // matter.
        assertThat(body.get("message").asText()).endsWith("Deployment failed: the target server is not supported.");

        assertThat(ok("GET", "/api/guardians", null).get("members")).isEmpty();
        assertThat(remote("ls -d /tmp/.thor_guardian_127_0_0_1_" + DAEMON_PORT + "_* 2> /dev/null; true")).isBlank();
    }

    private static boolean hasJvm(JsonNode guardian, String pid) {
        // The pid text must be a plain number, or Long.parseLong throws.
        return GuardianHarness.jvmOf(guardian, Long.parseLong(pid)).isPresent();
    }

    private static String guardianProcesses(String home) throws IOException {
        // The space after the home path makes the pattern match that exact -D value, not a longer
        // home that shares the prefix; grep -vc grep counts matches other than the grep process,
        // and true keeps the status zero when the count is 0.
        return remote("ps -eo args= | grep -F -- '-DTHOR_GUARDIAN_DIR=" + home + " ' | grep -vc grep; true").trim();
    }

    private String fingerprint(int sshPort) throws Exception {
        JsonNode body = ok("POST", "/api/tools/fetch-fingerprint",
            "{\"host\":\"" + SSH_HOST + "\",\"port\":" + sshPort + ",\"username\":\"" + SSH_USER + "\"}");
        String fingerprint = body.get("fingerprint").asText();
        // The regex requires sixteen two-digit lowercase hex groups separated by colons.
        assertThat(fingerprint).matches("([0-9a-f]{2}:){15}[0-9a-f]{2}");
        return fingerprint;
    }

    private static String createBody(int sshPort, String password, String fingerprint) {
        return createBody(SSH_USER, sshPort, password, fingerprint);
    }

    /**
     * Values go into the JSON without escaping, so they must not contain a double quote or a
     * backslash.
     */
    private static String createBody(String user, int sshPort, String password, String fingerprint) {
        return "{\"host\":\"" + SSH_HOST + "\",\"sshPort\":" + sshPort + ",\"sshUsername\":\"" + user
            + "\",\"sshPassword\":\"" + password + "\",\"fingerprint\":\"" + fingerprint + "\"}";
    }

    /**
     * Runs a command on the SSH target as the test user, with the test's own client.
     */
    private static String remote(String command) throws IOException {
        // Opens a fresh session for each command and allows 10 s each for connecting and for
        // password authentication; the session is closed once the command has run.
        try (ClientSession session = sshClient.connect(SSH_USER, SSH_HOST, SSH_PORT).verify(10_000L).getSession()) {
            session.addPasswordIdentity(SSH_PASSWORD);
            session.auth().verify(10_000L);
            return session.executeRemoteCommand(command);
        }
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            // A connection within 1000 ms means something listens on the port; any IOException, a
            // timeout included, counts as not listening.
            socket.connect(new InetSocketAddress(SSH_HOST, port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private HttpResponse<String> send(String method, String path, String body) throws Exception {
        return http.send(method, path, TOKEN, body);
    }

    private JsonNode ok(String method, String path, String body) throws Exception {
        return http.ok(method, path, TOKEN, body);
    }
}
