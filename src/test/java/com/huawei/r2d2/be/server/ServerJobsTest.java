/*
 * Runs the portal server on a random port against a home directory prepared in the static block,
 * then drives its general jobs over HTTP and the guardian daemon's TLS port, and calls a few of
 * the utilities those jobs use directly. The static block writes the users, stored log level,
 * general log configuration and addon package, then starts the user manager, all before Spring
 * builds the context, so the server finds them when it starts. Every test shares this one server,
 * its files and the user manager's audit log. Writes made by one test stay visible to the others,
 * and some assertions allow for that.
 */
package com.huawei.r2d2.be.server;

import static org.assertj.core.api.Assertions.assertThat;

import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.r2d2.be.server.dto.LimitationParam;
import com.huawei.r2d2.be.server.dto.hprof.LimitationDto;
import com.huawei.r2d2.be.server.util.LimitationValidUtil;
import com.huawei.r2d2.be.testsupport.ServerHarness;
import com.huawei.thor.crypto.LayeredEncryptors;
import com.huawei.thor.crypto.SymmetricEncryptors;
import com.huawei.thor.crypto.km.RootKeyManager;
import com.huawei.thor.crypto.km.WorkingKeyManager;
import com.huawei.thor.pki.SelfSignedCertGenerator;
import com.huawei.thor.profiler.tls.SslEngineFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The server's generic jobs (limitations, audit log, log levels, settings, certificates, working key, disc
 * usage, users) through HTTP with tokens signed in by the user-manager stand-in, the guardian socket
 * daemon's TLS, and the rules these jobs rest on.
 */
@SpringBootTest(classes = PortalServer.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ServerJobsTest {
    /**
     * Maps to user id 1, name admin, role ROLE_ADMIN through the users file written below; get()
     * sends every request with this token.
     */
    private static final String ADMIN_TOKEN = "admin-token-0123456789abcdef";

    /**
     * Maps to user id 2, name user1, role ROLE_USER; used to check per-user visibility and the 403
     * answers of admin-only jobs.
     */
    private static final String USER_TOKEN = "user-token-0123456789abcdef";

    private static final ObjectMapper JSON = ServerHarness.JSON;

    /**
     * Resolved once for the class; files written under it before the context starts are what the
     * server reads at start.
     */
    private static final Path HOME;

    private static final ServerHarness SERVER;

    static {
        // Static initializers cannot throw checked exceptions, so an IOException is rethrown as
        // UncheckedIOException and class loading fails.
        try {
            HOME = ServerHarness.buildDir("server-jobs-test");
            // Each line of the users file reads token=id,name,role; the tests later read these ids
            // back as the audit userId values.
            SERVER = ServerHarness.prepare(HOME, HOME.resolve("um/users.properties"),
                ADMIN_TOKEN + "=1,admin,ROLE_ADMIN\n" + USER_TOKEN + "=2,user1,ROLE_USER\n", "addon");
            // the log level an admin stored before this start
            Files.writeString(HOME.resolve("settings.properties"), "THOR_SERVER_LOG_LEVEL=WARN\n");
            // the general log configuration the server may follow
            Files.writeString(HOME.resolve("config/common_cfg.json"), "{\"logLevel\":\"CRITICAL\",\"logPath\":\"\"}");
            // the package whose checksum is the second key the layered encryption keeps
            Files.writeString(HOME.resolve("addon/thor-guardian.tar"), "guardian package");
            // Started here, not in a @BeforeAll method, so the user manager is already up when the
            // context starts and when the first request is checked; stopUserManager stops it.
            SERVER.startUserManager(null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Must stay after the static block: static fields are set in textual order, so if this came
     * earlier SERVER would still be null and the call would throw.
     */
    private static final int DAEMON_PORT = SERVER.daemonPort();

    /**
     * Spring injects this after the instance is built, so the Http client below reads it through a
     * supplier instead of copying it.
     */
    @LocalServerPort
    private int port;

    @Autowired
    private ThorServerProperties thorServerProperties;

    /**
     * The supplier reads port at each request, since the field is still 0 when this initializer
     * runs; each call waits at most 20 seconds.
     */
    private final ServerHarness.Http http = new ServerHarness.Http(() -> port, "Authorization", Duration.ofSeconds(20));

    /**
     * Called while the context is being built, after the static block has run, so the harness can
     * hand the server its paths and ports.
     */
    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        SERVER.registerProperties(registry);
    }

    @AfterAll
    static void stopStub() throws InterruptedException {
        SERVER.stopUserManager();
    }

    /**
     * Returns the raw response, for tests that check status codes or error bodies.
     */
    private HttpResponse<String> send(String method, String path, String token, String body) throws Exception {
        return http.send(method, path, token, body);
    }

    /**
     * Returns the parsed JSON body; refusals such as code -1 still come back through it, so
     * callers check code and message themselves.
     */
    private JsonNode ok(String method, String path, String token, String body) throws Exception {
        return http.ok(method, path, token, body);
    }

    /**
     * Admin GET returning the parsed body.
     */
    private JsonNode get(String path) throws Exception {
        return ok("GET", path, ADMIN_TOKEN, null);
    }

    // ---- the jobs ----

    @Test
    void limitationsAreListedCreatedAndUpdatedPerUser() throws Exception {
        // One entry per limitation type, 14 in all, with defaults filling the types that have no
        // stored row.
        JsonNode all = get("/api/limitation");
        assertThat(all.get("code").asInt()).isZero();
        assertThat(all.get("data")).hasSize(14);

        // An id of -1 marks an unstored default; for boot_traces that is 5 times and 3000 records.
        JsonNode defaults = get("/api/limitation/boot_traces").get("data").get(0);
        assertThat(defaults.get("id").asLong()).isEqualTo(-1);
        assertThat(defaults.get("limitationTimes").asInt()).isEqualTo(5);
        assertThat(defaults.get("limitationRecords").asInt()).isEqualTo(3000);

        JsonNode created = ok("POST", "/api/limitation", ADMIN_TOKEN,
            "{\"limitationType\":\"boot_traces\",\"limitationTimes\":7}");
        assertThat(created.get("code").asInt()).isZero();
        JsonNode stored = get("/api/limitation/boot_traces").get("data").get(0);
        assertThat(stored.get("limitationTimes").asInt()).isEqualTo(7);
        // the missing record count was stored as the type's default
        assertThat(stored.get("limitationRecords").asInt()).isEqualTo(3000);
        long id = stored.get("id").asLong();

        // A second create of the same type by the same user is refused by message rather than
        // added as a second row.
        JsonNode again = ok("POST", "/api/limitation", ADMIN_TOKEN,
            "{\"limitationType\":\"boot_traces\",\"limitationTimes\":8}");
        assertThat(again.get("message").asText()).isEqualTo("The limitation already exists.");

        // An update by id changes only the field it is given, so times stays 7 while records
        // becomes 4000.
        JsonNode updated = ok("POST", "/api/limitation/" + id, ADMIN_TOKEN,
            "{\"limitationType\":\"boot_traces\",\"limitationRecords\":4000}");
        assertThat(updated.get("code").asInt()).isZero();
        JsonNode afterUpdate = get("/api/limitation/boot_traces").get("data").get(0);
        assertThat(afterUpdate.get("limitationTimes").asInt()).isEqualTo(7);
        assertThat(afterUpdate.get("limitationRecords").asInt()).isEqualTo(4000);

        // 5001 records fails the range check for boot_traces, giving code -1, while 4000 passed
        // above.
        JsonNode outOfRange = ok("POST", "/api/limitation/" + id, ADMIN_TOKEN,
            "{\"limitationType\":\"boot_traces\",\"limitationRecords\":5001}");
        assertThat(outOfRange.get("code").asInt()).isEqualTo(-1);
        assertThat(outOfRange.get("message").asText()).isEqualTo("The limitation value is out of range.");

        // another user neither sees nor may change it
        assertThat(ok("GET", "/api/limitation/boot_traces", USER_TOKEN, null).get("data").get(0).get("id").asLong())
            .isEqualTo(-1);
        // user1 still sees only the -1 default, and updating admin's row by its id is refused
        // because of ownership.
        JsonNode foreign = ok("POST", "/api/limitation/" + id, USER_TOKEN,
            "{\"limitationType\":\"boot_traces\",\"limitationTimes\":6}");
        assertThat(foreign.get("message").asText()).isEqualTo("The limitation does not belong to the current user.");
    }

    @Test
    void auditEntriesAreListedAndAddedThroughTheUserManager() throws Exception {
        // Paging echoes page and size back; members is an array even when empty.
        JsonNode page = get("/api/audits?page=0&size=10");
        assertThat(page.get("page").asInt()).isZero();
        assertThat(page.get("size").asInt()).isEqualTo(10);
        assertThat(page.get("members").isArray()).isTrue();

        // Saved through the user manager, which appends a JSON line to um/operation_logs.jsonl;
        // the last line is the one just written.
        JsonNode saved = ok("POST", "/api/audits/saveAuditLog", ADMIN_TOKEN,
            "{\"auditOperations\":\"DOWNLOAD_FLAME_GRAPH\",\"resource\":\"jvm-7\"}");
        assertThat(saved.get("data").asBoolean()).isTrue();
        List<String> logs = Files.readAllLines(HOME.resolve("um/operation_logs.jsonl"));
        String last = logs.get(logs.size() - 1);
        assertThat(last).contains("\"user\":\"admin\"").contains("\"accepted\":true")
            .contains("\"randomFound\":true").contains("\"jvm-7\"");

        // An empty body fails validation, and the message begins with the missing field's name.
        JsonNode missingEvent = ok("POST", "/api/audits/addAuditLog", ADMIN_TOKEN, "{}");
        assertThat(missingEvent.get("code").asInt()).isEqualTo(-1);
        assertThat(missingEvent.get("message").asText()).startsWith("logEvent");

        // the audited operations are listed newest first: the admin sees every user's, a plain user only their own
        ok("POST", "/api/audits/saveAuditLog", USER_TOKEN, "{\"auditOperations\":\"DOWNLOAD_FLAME_GRAPH\",\"resource\":\"jvm-8\"}");
        // A refused setting is still audited, as a failed UPDATE_REPORT_SETTING whose resource is
        // "5,6".
        assertThat(send("POST", "/api/tools/settings/report", ADMIN_TOKEN, "{\"maxJFRCount\":5,\"alarmJFRCount\":6}")
            .statusCode()).isEqualTo(400);
        // Each row is joined as "userId operation resource succeeded"; for example the refused
        // update gives "1 UPDATE_REPORT_SETTING 5,6 false". Newest first means: admin's refused
        // update, then user1's download, then admin's download.
        JsonNode newest = get("/api/audits?page=0&size=3").get("members");
        assertThat(newest).extracting(audit -> audit.get("userId").asText() + " " + audit.get("operation").asText() + " "
            + audit.get("resource").asText() + " " + audit.get("succeeded").asBoolean()).containsExactly(
            "1 UPDATE_REPORT_SETTING 5,6 false", "2 DOWNLOAD_FLAME_GRAPH jvm-8 true", "1 DOWNLOAD_FLAME_GRAPH  true");
        // Page 1 of size 1 skips one row, so it must be the second newest, the same row as
        // newest[1].
        assertThat(get("/api/audits?page=1&size=1").get("members").get(0).get("id")).isEqualTo(newest.get(1).get("id"));
        // A plain user's listing holds only rows with userId 2, even though admin rows exist.
        JsonNode own = ok("GET", "/api/audits?page=0&size=100", USER_TOKEN, null).get("members");
        assertThat(own).extracting(audit -> audit.get("userId").asText()).isNotEmpty().containsOnly("2");
    }

    @Test
    void rootLogLevelIsReadAndChanged() throws Exception {
        // The choices use WARNING rather than logback's WARN and add FOLLOW_GENERAL_CONFIGURATION.
        assertThat(get("/api/logging/levels").get("members").toString())
            .isEqualTo("[\"DEBUG\",\"INFO\",\"WARNING\",\"ERROR\",\"FOLLOW_GENERAL_CONFIGURATION\"]");
        // Logback is read directly to check the level that is really in force, not only the one
        // the endpoint reports.
        LoggerContext logback = (LoggerContext) LoggerFactory.getILoggerFactory();
        // the server started with the stored level (no other job here changes it)
        assertThat(get("/api/logging/levels/root").get("serverLogLevel").asText()).isEqualTo("WARNING");
        // The stored WARN from settings.properties is reported as WARNING and applied to logback
        // as WARN.
        assertThat(logback.getLogger("root").getLevel()).isEqualTo(Level.WARN);
        // The finally block resets the level even when an assertion fails, so DEBUG or ERROR does
        // not leak into later tests.
        try {
            ok("PUT", "/api/logging/levels/root", ADMIN_TOKEN, "{\"validLogLevel\":\"DEBUG\"}");
            assertThat(get("/api/logging/levels/root").get("serverLogLevel").asText()).isEqualTo("DEBUG");
            assertThat(logback.getLogger("root").getLevel()).isEqualTo(Level.DEBUG);

            // following the general configuration takes its level, CRITICAL read as ERROR
            ok("PUT", "/api/logging/levels/root", ADMIN_TOKEN, "{\"validLogLevel\":\"FOLLOW_GENERAL_CONFIGURATION\"}");
            assertThat(get("/api/logging/levels/root").get("serverLogLevel").asText())
                .isEqualTo("FOLLOW_GENERAL_CONFIGURATION");
            // The endpoint keeps reporting the chosen option, while logback gets the level that
            // option resolves to.
            assertThat(logback.getLogger("root").getLevel()).isEqualTo(Level.ERROR);
        } finally {
            // Ends at INFO, not the WARN the server started with.
            ok("PUT", "/api/logging/levels/root", ADMIN_TOKEN, "{\"validLogLevel\":\"INFO\"}");
        }
        assertThat(get("/api/logging/levels/root").get("serverLogLevel").asText()).isEqualTo("INFO");

        // LOUD is not one of the listed choices, so the body cannot be bound and the server
        // answers 400 with its HttpMessageNotReadable code.
        HttpResponse<String> unknown = send("PUT", "/api/logging/levels/root", ADMIN_TOKEN,
            "{\"validLogLevel\":\"LOUD\"}");
        assertThat(unknown.statusCode()).isEqualTo(400);
        assertThat(unknown.body()).contains("JavaPerf.Restful.Request.HttpMessageNotReadable");
    }

    @Test
    void settingsAreStoredAndReadBackWithTheirDefaults() throws Exception {
        // An alarm count equal to the max count is accepted.
        ok("POST", "/api/tools/settings/report", ADMIN_TOKEN, "{\"maxJFRCount\":12,\"alarmJFRCount\":12}");
        ok("POST", "/api/tools/settings/heap", ADMIN_TOKEN, "{\"maxHeapCount\":6,\"alarmHeapCount\":5}");
        ok("POST", "/api/tools/settings/stackDepth/24", ADMIN_TOKEN, null);
        ok("POST", "/api/tools/settings/gcLog", ADMIN_TOKEN, "{\"maxGcLogCount\":9,\"alarmGcLogCount\":7}");
        ok("POST", "/api/tools/settings/threadDump", ADMIN_TOKEN,
            "{\"maxThreadDumpCount\":9,\"alarmThreadDumpCount\":4}");

        // A plain user may read settings, though posting gcLog settings is admin-only.
        JsonNode report = ok("GET", "/api/tools/settings/report", USER_TOKEN, null);
        assertThat(report.get("maxJFRCount").asInt()).isEqualTo(12);
        assertThat(report.get("alarmJFRCount").asInt()).isEqualTo(12);
        // The answer also carries the default, here 15.
        assertThat(report.get("defaultMaxJFRCount").asInt()).isEqualTo(15);
        JsonNode heap = get("/api/tools/settings/heap");
        assertThat(heap.get("maxHeapCount").asInt()).isEqualTo(6);
        assertThat(heap.get("alarmHeapCount").asInt()).isEqualTo(5);
        // left out of the request: stored as the default
        assertThat(heap.get("maxHeapSize").asInt()).isEqualTo(heap.get("defaultMaxHeapSize").asInt());
        // The stack depth is posted as a path variable, not in a body.
        assertThat(get("/api/tools/settings/stackDepth").get("stackDepth").asInt()).isEqualTo(24);
        JsonNode gcLog = get("/api/tools/settings/gcLog");
        assertThat(gcLog.get("maxGcLogCount").asInt()).isEqualTo(9);
        assertThat(gcLog.get("alarmGcLogCount").asInt()).isEqualTo(7);
        JsonNode threadDump = get("/api/tools/settings/threadDump");
        assertThat(threadDump.get("maxThreadDumpCount").asInt()).isEqualTo(9);
        assertThat(threadDump.get("alarmThreadDumpCount").asInt()).isEqualTo(4);
    }

    @Test
    void settingChecksAnswerWithTheirOwnMessage() throws Exception {
        // An alarm count of 6 above a max of 5 fails the server's own check, which answers 400
        // with ArgumentCheckFailed.
        HttpResponse<String> alarmAboveMax = send("POST", "/api/tools/settings/report", ADMIN_TOKEN,
            "{\"maxJFRCount\":5,\"alarmJFRCount\":6}");
        assertThat(alarmAboveMax.statusCode()).isEqualTo(400);
        JsonNode body = JSON.readTree(alarmAboveMax.body());
        assertThat(body.get("code").asText()).isEqualTo("JavaPerf.Common.ArgumentCheck.ArgumentCheckFailed");
        // The readable text sits in messageArgs[0] with surrounding whitespace, so it is trimmed
        // before comparing.
        assertThat(body.get("messageArgs").get(0).asText().trim())
            .isEqualTo("The maximum number of recordings is invalid.");

        // A depth of 100000 is refused by the same kind of check, with its own text.
        HttpResponse<String> depth = send("POST", "/api/tools/settings/stackDepth/100000", ADMIN_TOKEN, null);
        assertThat(depth.statusCode()).isEqualTo(400);
        assertThat(JSON.readTree(depth.body()).get("messageArgs").get(0).asText().trim())
            .isEqualTo("The stack depth is invalid.");

        // bean validation answers with the constraint's text; out-of-range heap settings are not stored
        HttpResponse<String> gcLogCount = send("POST", "/api/tools/settings/gcLog", ADMIN_TOKEN,
            "{\"maxGcLogCount\":11,\"alarmGcLogCount\":7}");
        // The constraint text comes back as "field:message", for example maxGcLogCount:must be at
        // most 10.
        assertThat(gcLogCount.statusCode()).isEqualTo(400);
        assertThat(gcLogCount.body()).contains("maxGcLogCount:must be at most 10");
        // A negative max count, an alarm count of 11 and a negative max size are each refused with
        // 400.
        for (String heap : List.of("{\"maxHeapCount\":-7}", "{\"alarmHeapCount\":11}", "{\"maxHeapSize\":-5}")) {
            assertThat(send("POST", "/api/tools/settings/heap", ADMIN_TOKEN, heap).statusCode()).as(heap).isEqualTo(400);
        }
        // The refused -5 did not replace maxHeapSize, and the refused max of 5 did not replace
        // maxJFRCount, whichever order the tests run in.
        assertThat(get("/api/tools/settings/heap").get("maxHeapSize").asInt()).isPositive();
        assertThat(get("/api/tools/settings/report").get("maxJFRCount").asInt()).isNotEqualTo(5);
    }

    @Test
    void certificateIsListedAndItsWarningDaysChanged() throws Exception {
        // The only listed certificate is the root file the server generated; it checks as VALID,
        // and the default warning period is 90 days.
        JsonNode certificate = get("/api/tools/certificates").get("members").get(0);
        assertThat(certificate.get("certificateName").asText()).isEqualTo(SelfSignedCertGenerator.ROOT_CERT_FILE_NAME);
        assertThat(certificate.get("verify").asText()).isEqualTo("VALID");
        assertThat(certificate.get("defaultEarlyWarningDays").asInt()).isEqualTo(90);

        // The server answers with result "success", and the new value of 30 is read back below.
        assertThat(ok("POST", "/api/tools/certificates/warningDays", ADMIN_TOKEN, "{\"earlyWarningDays\":30}")
            .get("result").asText()).isEqualTo("success");
        assertThat(get("/api/tools/certificates").get("members").get(0).get("earlyWarningDays").asInt())
            .isEqualTo(30);

        // Six days lies below the allowed range and is refused with the certificate-specific text.
        HttpResponse<String> tooFew = send("POST", "/api/tools/certificates/warningDays", ADMIN_TOKEN,
            "{\"earlyWarningDays\":6}");
        assertThat(tooFew.statusCode()).isEqualTo(400);
        assertThat(tooFew.body()).contains("The certificate early warning days value is incorrect.");
    }

    @Test
    void workingKeyRotationReEncryptsTheStoredKeysOncePerDay() throws Exception {
        // the key directory is process-wide; point it at this server's, as the server does at start
        LayeredEncryptors.initPki(thorServerProperties.getProfiler().getPki());
        // Each entry names a key by kid and wid; the plain working keys are read before rotation
        // so they can be compared after it.
        List<Map<String, String>> keys = thorServerProperties.getWorkingkeyMapList();
        List<String> before = new ArrayList<>();
        for (Map<String, String> key : keys) {
            before.add(LayeredEncryptors.getKey(key.get("kid"), key.get("wid")).orElseThrow());
        }
        // The stored file holds one id=cipher line per key, which cipherOf picks out.
        String storedBefore = Files.readString(Path.of(WorkingKeyManager.getFilePath()));
        String rootBefore = new RootKeyManager().getRootKey();

        JsonNode rotated = ok("POST", "/api/tools/workingKey", ADMIN_TOKEN, null);
        assertThat(rotated.get("code").asInt()).isZero();

        // Rotation replaces the root key.
        assertThat(new RootKeyManager().getRootKey()).isNotEqualTo(rootBefore);
        String storedAfter = Files.readString(Path.of(WorkingKeyManager.getFilePath()));
        // After rotation each key decrypts to the same plain value, while its stored line differs,
        // so the keys were re-encrypted under the new root.
        for (int i = 0; i < keys.size(); i++) {
            String kid = keys.get(i).get("kid");
            assertThat(LayeredEncryptors.getKey(kid, keys.get(i).get("wid"))).contains(before.get(i));
            assertThat(cipherOf(storedAfter, kid)).isNotEqualTo(cipherOf(storedBefore, kid));
        }

        // A second rotation on the same day is refused with 400.
        HttpResponse<String> second = send("POST", "/api/tools/workingKey", ADMIN_TOKEN, null);
        assertThat(second.statusCode()).isEqualTo(400);
        assertThat(second.body()).contains("The working key has already been updated today.");
    }

    /**
     * Returns the whole stored line for the key id; matching on id plus "=" keeps an id that is a
     * prefix of another from matching it; orElseThrow fails when the id is absent.
     */
    private static String cipherOf(String properties, String id) {
        return properties.lines().filter(line -> line.startsWith(id + "=")).findFirst().orElseThrow();
    }

    @Test
    void discUsageReportsTheConfiguredThresholds() throws Exception {
        // The partition size comes from the machine, so only its sign is checked; 20 * 1024 is
        // 20480 MB of soft space, with the alarm raised at 80 and cleared at 70.
        JsonNode usage = get("/api/usage/disc");
        assertThat(usage.get("partitionTotalInMegabyte").asLong()).isPositive();
        assertThat(usage.get("softNeededInMegabyte").asLong()).isEqualTo(20 * 1024);
        assertThat(usage.get("startAlarmThreshold").asInt()).isEqualTo(80);
        assertThat(usage.get("cancelAlarmThreshold").asInt()).isEqualTo(70);
    }

    @Test
    void usersComeFromTheUserManager() throws Exception {
        // The list has exactly the two users from the users file, with their roles.
        JsonNode users = get("/api/user/actions/list").get("data");
        assertThat(users.findValuesAsText("username")).containsExactlyInAnyOrder("admin", "user1");
        assertThat(users.findValuesAsText("role")).containsExactlyInAnyOrder("ROLE_ADMIN", "ROLE_USER");
    }

    // ---- access ----

    @Test
    void requestsWithoutAKnownTokenAreRefused() throws Exception {
        // With no token, each listed endpoint answers 401.
        for (String path : List.of("/api/limitation", "/api/audits", "/api/logging/levels/root",
            "/api/tools/settings/report", "/api/tools/certificates", "/api/usage/disc", "/api/user/actions/list")) {
            assertThat(send("GET", path, null, null).statusCode()).as(path).isEqualTo(401);
        }
        // An unknown token also gets 401, and the body carries a TokenCheck error code.
        HttpResponse<String> unknown = send("POST", "/api/tools/workingKey", "no-such-token", null);
        assertThat(unknown.statusCode()).isEqualTo(401);
        assertThat(unknown.body()).contains("JavaPerf.Common.TokenCheck.");
    }

    @Test
    void plainUsersAreRefusedAdminOnlyJobs() throws Exception {
        // Each row holds method, path and body, with a null body for GETs; every one of them is
        // admin-only.
        for (String[] call : new String[][] {{"GET", "/api/user/actions/list", null},
            {"GET", "/api/logging/levels", null},
            {"PUT", "/api/logging/levels/root", "{\"validLogLevel\":\"DEBUG\"}"},
            {"POST", "/api/tools/settings/gcLog", "{\"maxGcLogCount\":9,\"alarmGcLogCount\":7}"},
            {"POST", "/api/tools/certificates/warningDays", "{\"earlyWarningDays\":30}"}}) {
            HttpResponse<String> response = send(call[0], call[1], USER_TOKEN, call[2]);
            assertThat(response.statusCode()).as(call[1]).isEqualTo(403);
            assertThat(response.body()).contains("JavaPerf.Common.ProfileCmd.Forbidden");
        }
        // The refused PUT left the level as it was.
        assertThat(get("/api/logging/levels/root").get("serverLogLevel").asText()).isNotEqualTo("DEBUG");
    }

    @Test
    void guardianDaemonHandshakesWithItsSelfMadeCertificate() throws Exception {
        // The root certificate the server generated under its pki folder is what the client
        // trusts.
        Path rootCertificate = HOME.resolve("pki").resolve(SelfSignedCertGenerator.ROOT_CERT_FILE_NAME);
        SSLSocketFactory factory = SslEngineFactory.getInstance()
            .getSslSocketFactory(rootCertificate.toString()).orElseThrow();
        // The daemon may not accept connections yet, so connecting is retried for up to 30
        // seconds.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        // Only ConnectException is retried; any other failure, or an assertion, ends the test at
        // once.
        while (true) {
            try (SSLSocket socket = (SSLSocket) factory.createSocket("127.0.0.1", DAEMON_PORT)) {
                // The read timeout keeps a stalled handshake from blocking the test forever.
                socket.setSoTimeout(10_000);
                socket.startHandshake();
                // The first peer certificate is the daemon's own, not its issuer.
                X509Certificate server = (X509Certificate) socket.getSession().getPeerCertificates()[0];
                assertThat(server.getSubjectX500Principal().getName()).contains("CN=Profiler Server Certificate");
                // The session was negotiated as TLSv1.2.
                assertThat(socket.getSession().getProtocol()).isEqualTo("TLSv1.2");
                return;
            } catch (ConnectException e) {
                // the daemon makes its certificate in its own thread after start
                if (System.nanoTime() > deadline) {
                    throw e;
                }
                // Waits 200 ms between connection attempts.
                Thread.sleep(200);
            }
        }
    }

    // ---- rules the jobs rest on ----

    @Test
    void auditListingIsCappedAtTwoThousandRecords() throws Exception {
        // Page 200 of size 10 starts at record 2000, past the cap, so members is null.
        // totalElements reads 2000, and 2000 / 10 gives 200 totalPages.
        JsonNode beyond = get("/api/audits?page=200&size=10");
        assertThat(beyond.get("totalElements").asInt()).isEqualTo(2000);
        assertThat(beyond.get("totalPages").asInt()).isEqualTo(200);
        assertThat(beyond.get("members").isNull()).isTrue();
        // A size of 0 is refused with 400.
        assertThat(send("GET", "/api/audits?size=0", ADMIN_TOKEN, null).statusCode()).isEqualTo(400);
    }

    @Test
    void limitationValuesMustLieWithinTheRangeOfTheirType() {
        // jdbc times are accepted at 3 and 10 and refused at 2 and 11, so both ends of its range
        // are inclusive.
        assertThat(LimitationValidUtil.validLimitationValue(limitation("jdbc", 3, null))).isTrue();
        assertThat(LimitationValidUtil.validLimitationValue(limitation("jdbc", 10, null))).isTrue();
        assertThat(LimitationValidUtil.validLimitationValue(limitation("jdbc", 2, null))).isFalse();
        assertThat(LimitationValidUtil.validLimitationValue(limitation("jdbc", 11, null))).isFalse();
        // a type without records refuses any record count
        assertThat(LimitationValidUtil.validLimitationValue(limitation("jdbc", 3, 50))).isFalse();
        // both ranges are checked where the type has both
        assertThat(LimitationValidUtil.validLimitationValue(limitation("file_io", 5, 10001))).isFalse();
        // 10000 records is accepted for file_io, and 10001 above is refused.
        assertThat(LimitationValidUtil.validLimitationValue(limitation("file_io", 5, 10000))).isTrue();

        // Both values null: the check passes and writes gc's defaults into the param, 3 times and
        // 300 records.
        LimitationParam missing = limitation("gc", null, null);
        assertThat(LimitationValidUtil.validLimitationValue(missing)).isTrue();
        assertThat(missing.getLimitationTimes()).isEqualTo(3);
        assertThat(missing.getLimitationRecords()).isEqualTo(300);

        // cpu is not a limitation type, so both the type check and the value check reject it.
        assertThat(LimitationValidUtil.validLimitationType(limitation("gc", 3, null))).isTrue();
        assertThat(LimitationValidUtil.validLimitationType(limitation("cpu", 3, null))).isFalse();
        assertThat(LimitationValidUtil.validLimitationValue(limitation("cpu", 3, null))).isFalse();
    }

    @Test
    void defaultLimitationsFillTheMissingTypesAndAnnotateTheStoredOnes() {
        // One stored thread row, with only a record count, stands in the list before the defaults
        // are merged.
        List<LimitationDto> list = new ArrayList<>();
        list.add(LimitationDto.builder().id(9L).limitationType("thread").limitationRecords(80).build());
        // With no type given, every missing type is added, 14 in all, and stored rows keep their
        // own values beside the defaults.
        LimitationValidUtil.processDefaultLimitationValue(list, null);
        assertThat(list).hasSize(14);
        LimitationDto thread = list.stream().filter(dto -> "thread".equals(dto.getLimitationType())).findFirst()
            .orElseThrow();
        assertThat(thread.getId()).isEqualTo(9L);
        assertThat(thread.getLimitationRecords()).isEqualTo(80);
        assertThat(thread.getDefaultLimitationRecords()).isEqualTo(50);
        // thread has a default record count of 50 but no default times.
        assertThat(thread.getDefaultLimitationTimes()).isNull();

        List<LimitationDto> one = new ArrayList<>();
        // A named type adds only that type's default: one entry with 1 time.
        LimitationValidUtil.processDefaultLimitationValue(one, "pool_view");
        assertThat(one).hasSize(1);
        assertThat(one.get(0).getLimitationTimes()).isEqualTo(1);
        List<LimitationDto> none = new ArrayList<>();
        // An unknown type adds nothing.
        LimitationValidUtil.processDefaultLimitationValue(none, "cpu");
        assertThat(none).isEmpty();
    }

    @Test
    void symmetricEncryptionRoundTripsOnlyWithTheSameKey() {
        SymmetricEncryptors crypto = SymmetricEncryptors.getInstance();
        // Encrypting the same text with the same key twice gives different cipher texts.
        String cipher = crypto.encrypt("secret text", "key-one");
        assertThat(crypto.encrypt("secret text", "key-one")).isNotEqualTo(cipher);
        assertThat(crypto.decrypt(cipher, "key-one")).isEqualTo("secret text");
        // A wrong key makes decrypt return null instead of throwing.
        assertThat(crypto.decrypt(cipher, "key-two")).isNull();
        assertThat(crypto.encrypt("secret text", "")).isNull();
    }

    /**
     * Builds a LimitationParam; a null argument leaves that value unset, which the defaults test
     * relies on.
     */
    private static LimitationParam limitation(String type, Integer times, Integer records) {
        LimitationParam param = new LimitationParam();
        param.setLimitationType(type);
        param.setLimitationTimes(times);
        param.setLimitationRecords(records);
        return param;
    }
}
