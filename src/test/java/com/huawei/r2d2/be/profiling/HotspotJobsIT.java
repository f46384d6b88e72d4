/*
 * Runs hotspot analysis, method tracing and disassembly end to end against one Spring Boot server
 * in this JVM. The static harness is prepared before the context starts. A one-time setup then
 * deploys a guardian locally, launches the target JVM, registers the guardian over REST and opens
 * a STOMP profiling session. The numbered tests share one instance and run in order, and later
 * tests rely on state left by earlier ones: the flame graph stored by test 1 feeds tests 2, 3 and
 * the node lookups, and the analysis left running by test 5 is the one test 6 cancels. Tree nodes
 * are always matched by resolving their name through the data map of the stored flame graph's
 * root.
 */
package com.huawei.r2d2.be.profiling;

import static com.huawei.r2d2.be.testsupport.ServerHarness.await;
import static com.huawei.r2d2.be.testsupport.ServerHarness.find;
import static com.huawei.r2d2.be.testsupport.ServerHarness.ok;
import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.protobuf.ByteString;
import com.huawei.r2d2.be.common.ssh.GuardianDeployService;
import com.huawei.r2d2.be.server.PortalServer;
import com.huawei.r2d2.be.testsupport.GuardianHarness;
import com.huawei.r2d2.be.testsupport.ServerHarness;
import com.huawei.r2d2.be.testsupport.ServerHarness.Http;
import com.huawei.r2d2.be.testsupport.ServerHarness.Stomp;
import com.huawei.thor.guardian.message.EnablerCommand;
import com.huawei.thor.guardian.message.EnablerCommandType;
import com.huawei.thor.guardian.message.EnablerResponse;
import com.huawei.thor.guardian.message.EnablerResponseCode;
import com.huawei.thor.guardian.message.KernelMethodOrigins;
import com.huawei.thor.profiler.message.DisMethodInfo;
import com.huawei.thor.profiler.message.InstructionInfo;
import com.huawei.thor.profiler.message.KernelMethodOrigin;
import com.huawei.thor.profiler.server.ProfilerDaemon;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.spi.ToolProvider;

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
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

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
    /**
     * Registered with the harness's user list in serverProperties, then sent on every REST call
     * and on the STOMP connection.
     */
    private static final String TOKEN = "hotspot-jobs-it-token-0001";

    private static final String TARGET = HotspotJobsTarget.class.getName();

    private static final ObjectMapper JSON = ServerHarness.JSON;

    /**
     * Static because serverProperties runs on the class before any test instance exists; instance
     * methods reach the same harness through this field.
     */
    private static GuardianHarness harness;

    /**
     * The supplier defers reading harness.serverPort() until a request is made, instead of reading
     * it when the field is initialised.
     */
    private final Http http = new Http(() -> harness.serverPort(), "token", Duration.ofSeconds(60));

    /**
     * Its pid is what targetJvmId uses to pick the target out of the guardian's JVM list.
     */
    private Process target;

    /**
     * guardianId, physicalId and jvmId are filled once in profileTheTarget and reused by every
     * test; physicalId is only used to reach the guardian session directly in the kernel test.
     */
    private String guardianId;

    private String physicalId;

    private String jvmId;

    private Stomp stomp;

    /**
     * Written by the first test and read by node, child and hottest, so the later tests that use
     * it throw a NullPointerException if test 1 has not run first.
     */
    private JsonNode flameGraph;

    /**
     * A Mockito mock that setup hands to harness.deployLocallyFor, so adding a guardian goes
     * through what the harness wires into it rather than the real deploy service.
     */
    @MockitoBean
    private GuardianDeployService deployService;

    /**
     * Used only by the kernel test, to send a guardian command directly without going through the
     * websocket or REST layers.
     */
    @Autowired
    private ProfilerDaemon profilerDaemon;

    @DynamicPropertySource
    static void serverProperties(DynamicPropertyRegistry registry) throws Exception {
        // Runs before the Spring context is built, so the properties the harness registers,
        // including the user line granting the token ROLE_USER, are in place when the server
        // starts.
        harness = GuardianHarness.prepare("hotspot-jobs-it", TOKEN + "=8,tester,ROLE_USER\n", registry);
    }

    /**
     * Adds the guardian, waits for the target in its JVM list and opens the profiling session.
     */
    @BeforeAll
    void profileTheTarget() throws Exception {
        // Must come before the POST to /api/guardians, which goes through the mocked deploy
        // service.
        harness.deployLocallyFor(deployService);
        // The target's output is discarded, its heap is capped, and its classpath is the directory
        // holding HotspotJobsTarget.
        target = harness.startJvm(ProcessBuilder.Redirect.DISCARD, "-Xmx64m",
                "-cp", ServerHarness.classesOf(HotspotJobsTarget.class), TARGET);
        ObjectNode params = JSON.createObjectNode().put("host", "127.0.0.1").put("sshPort", 22)
                .put("sshUsername", "tester").put("sshPassword", "secret");
        // The created guardian's body carries both ids used by the rest of the class.
        JsonNode daemon = ok(http.send("POST", "/api/guardians", TOKEN, params.toString()));
        guardianId = daemon.get("id").asText();
        physicalId = daemon.get("physicalId").asText();
        // Polls targetJvmId for up to 40 seconds until the guardian is connected and lists a JVM
        // with the target's pid.
        jvmId = await(this::targetJvmId, Duration.ofSeconds(40), "guardian connected with the target");

        stomp = new Stomp(harness.serverPort(), TOKEN, jvmId);
        String state = jvms("/state");
        // All topics are subscribed before any command is sent, so replies and pushed frames
        // published after a command are not missed.
        for (String topic : List.of(state, jvms("/errors"), jvms("/hotspot-analysis"), jvms("/method-tracing"),
                jvms("/method-tracing/nameMap"), "/user/queue/reply/cmd/start-hotspot-analysis",
                "/user/queue/reply/cmd/stop-hotspot-analysis", "/user/queue/reply/cmd/cancel-hotspot-analysis",
                "/user/queue/reply/cmd/start-method-tracing")) {
            stomp.subscribe(topic);
        }
        // Any frame on the state topic counts as the session having started; its content is not
        // checked.
        stomp.send("/cmd/start-profile", request());
        stomp.await(state, frame -> true, Duration.ofSeconds(30));
    }

    @AfterAll
    void stopAll() throws InterruptedException {
        // Runs once after all tests, handing the shared STOMP session to the harness for teardown.
        harness.stop(stomp);
    }

    @Test
    @Order(1)
    void analysisStopGivesTheFlameGraphOfTheTargetStacks() throws Exception {
        assertThat(startAnalysis().get("state").asText()).isEqualTo("SUCCESS");
        // Gives the sampler three seconds of the target's work before the stop, so the call tree
        // has samples.
        Thread.sleep(3000);

        stomp.send("/cmd/stop-hotspot-analysis", request());

        // The flame graph is pushed on the JVM's hotspot-analysis topic, separately from the stop
        // reply, and is stored for the tests that follow.
        flameGraph = JSON.readTree(stomp.await(jvms("/hotspot-analysis"), frame -> true, Duration.ofSeconds(60)));
        assertThat(reply("stop-hotspot-analysis").get("state").asText()).isEqualTo("SUCCESS");
        assertThat(flameGraph.get("status").asInt()).isEqualTo(2);
        JsonNode root = flameGraph.get("callTree");
        assertThat(root.get("value").asLong()).isPositive();
        // the target's chain, caller above callee, with the samples of the callee within the caller's
        JsonNode outer = node(root, TARGET.replace('.', '/') + ".outer");
        JsonNode inner = child(outer, TARGET.replace('.', '/') + ".inner");
        // A caller's value includes its callees' samples, so inner's value can never exceed
        // outer's.
        assertThat(inner.get("value").asLong()).isPositive().isLessThanOrEqualTo(outer.get("value").asLong());
        assertThat(inner.get("libType").asInt()).isBetween(1, 2);
        // reCallTree holds the same samples arranged the other way round, so its root total must
        // equal callTree's.
        assertThat(flameGraph.get("reCallTree").get("value").asLong()).isEqualTo(root.get("value").asLong());
    }

    @Test
    @Order(2)
    void bytecodeViewOfASampledMethod() throws Exception {
        // Searches from the root, so if inner appears under several callers, the first one found
        // depth first is used.
        JsonNode inner = node(flameGraph.get("callTree"), TARGET.replace('.', '/') + ".inner");
        String path = "/api/hotspot/jvms/" + jvmId + "/methods/" + inner.get("methodId").asText()
                + "/disassemble?methodType=" + inner.get("libType").asInt();

        // Retries for up to 30 seconds while the response's javaByteCodes is not yet an array.
        JsonNode view = await(() -> Optional.of(ok(http.get(path, TOKEN)).get("data"))
                .filter(data -> data.get("javaByteCodes").isArray()), Duration.ofSeconds(30), "bytecode of inner");

        List<String> mnemonics = view.get("javaByteCodes").findValuesAsText("mnemonic");
        assertThat(mnemonics).contains("dconst_0", "invokestatic").endsWith("dreturn");
    }

    @Test
    @Order(3)
    void disassemblyOfTheHotMethodListsItsInstructionsWithBytecodeIndexesAndSamples() throws Exception {
        Assumptions.assumeTrue(new File("/usr/bin/objdump").canExecute(), "objdump is not installed");
        // hottest is used instead of node because mix can appear at several places in the tree,
        // and the one with the most sampled instructions gives the most addresses to match.
        JsonNode mix = hottest(flameGraph.get("callTree"), TARGET.replace('.', '/') + ".mix", null);
        // instructionMap is keyed by instruction address strings, which is what lets the address
        // filter below test membership with containsKey.
        Map<String, Integer> hot = JSON.convertValue(mix.get("instructionMap"), new TypeReference<>() { });
        assertThat(hot).isNotEmpty();
        String path = "/api/hotspot/jvms/" + jvmId + "/methods/" + mix.get("methodId").asText() + "/disassemble";
        String query = "?methodType=" + mix.get("libType").asInt() + "&version=";
        // Version 0 is requested first only to learn versionList, the compiled versions that can
        // be requested one by one.
        JsonNode latest = await(() -> Optional.of(ok(http.get(path + query + 0, TOKEN)).get("data"))
                .filter(data -> data.get("instructionList").isArray()), Duration.ofSeconds(30), "disassembly of mix");

        // the compiled version most of the sampled instructions are in
        JsonNode view = null;
        // Because of the strict comparison, the first version with the highest count wins, and
        // view stays null when no version shares an address with the samples.
        int version = 0;
        long most = 0;
        for (JsonNode v : latest.get("versionList")) {
            JsonNode candidate = ok(http.get(path + query + v.asInt(), TOKEN)).get("data");
            // Counts the instructions of this version whose address is one of the sampled ones.
            long sampled = candidate.get("instructionList").findValuesAsText("address").stream()
                    .filter(hot::containsKey).count();
            if (sampled > most) {
                view = candidate;
                version = v.asInt();
                most = sampled;
            }
        }
        assertThat(view).as("a version holding the sampled addresses").isNotNull();
        assertThat(view.get("instructionList").findValuesAsText("mnemonic")).allMatch(m -> !m.isEmpty());
        // Only numeric indexes are kept, so instructions without a bytecode mapping are left out.
        List<Integer> indexes = view.get("instructionList").findValues("javaByteCodesIndex").stream()
                .filter(JsonNode::isNumber).map(JsonNode::asInt).toList();
        assertThat(indexes).isNotEmpty();
        // Every mapped index must be a real bytecode offset of mix as javap prints it.
        assertThat(javapOffsets("mix")).containsAll(indexes);

        // v2: pages, and next/prev between the sampled instructions
        ObjectNode page = JSON.createObjectNode().put("page", 2).put("size", 10);
        // The sampled addresses go with each page request so the server can step between them.
        page.set("addressMap", JSON.valueToTree(hot));
        String v2 = path + "/v2" + query + version;
        JsonNode second = http.ok("POST", v2, TOKEN, page.toString()).get("data");
        // With page 2 and size 10, the first member must be instructionList[10], the eleventh
        // instruction, which shows that pages are numbered from 1.
        assertThat(second.get("totalElements").asInt()).isEqualTo(view.get("instructionList").size());
        assertThat(second.get("members").get(0).get("address").asText())
                .isEqualTo(view.get("instructionList").get(10).get("address").asText());
        // Stepping next from address 0x0 selects the first sampled instruction; selected returns
        // the address of the member flagged select.
        page.put("next", true).put("currentInsn", "0x0");
        String first = selected(http.ok("POST", v2, TOKEN, page.toString()).get("data"));
        // Stepping next again from first gives the following sampled address.
        String following = selected(http.ok("POST", v2, TOKEN, page.put("currentInsn", first).toString()).get("data"));
        // With sort set to asc, the step from following must land back on first.
        String back = selected(http.ok("POST", v2, TOKEN, page.put("currentInsn", following).put("sort", "asc")
                .toString()).get("data"));
        assertThat(hot).containsKeys(first, following);
        assertThat(back).isEqualTo(first);
    }

    @Test
    @Order(4)
    void interpreterViewListsTheTemplateCodeOfABytecode() throws Exception {
        Assumptions.assumeTrue(new File("/usr/bin/objdump").canExecute(), "objdump is not installed");
        String base = "/api/hotspot/jvms/" + jvmId + "/byteCodes/";
        String page = JSON.createObjectNode().put("page", 1).put("size", 20).toString();

        // Polls for up to 30 seconds until the interpreter code of lmul is reported with at least
        // one element.
        JsonNode lmul = await(() -> Optional.of(http.ok("POST", base + "lmul/interpreter", TOKEN, page).get("data"))
                .filter(data -> data.get("totalElements").asInt() > 0), Duration.ofSeconds(30), "interpreter code of lmul");
        JsonNode iadd = http.ok("POST", base + "iadd/interpreter", TOKEN, page).get("data");
        // send returns the raw response instead of unwrapping it, so the 400 status and the error
        // body can be checked.
        HttpResponse<String> unknown = http.send("POST", base + "nosuch/interpreter", TOKEN, page);

        assertThat(lmul.get("code").asInt()).isEqualTo(0x69);
        assertThat(lmul.get("members").findValuesAsText("mnemonic")).anyMatch(m -> m.contains("mul"));
        assertThat(iadd.get("members").findValuesAsText("mnemonic")).anyMatch(m -> m.contains("add"));
        assertThat(unknown.statusCode()).isEqualTo(400);
        assertThat(unknown.body()).contains("ResourceNotFound");
    }

    @Test
    @Order(5)
    void secondStartWhileOneRunsIsRefused() throws Exception {
        // Leaves this run active; the next start below and test 6 both depend on it still running.
        assertThat(startAnalysis().get("state").asText()).isEqualTo("SUCCESS");

        JsonNode refused = startAnalysis();

        assertThat(refused.get("state").asText()).isEqualTo("ERROR");
        assertThat(refused.get("message").asText()).isEqualTo("The previous hotspot analysis failed.");
    }

    @Test
    @Order(6)
    void cancelEndsTheRunningAnalysis() throws Exception {
        stomp.send("/cmd/cancel-hotspot-analysis", request());

        assertThat(reply("cancel-hotspot-analysis").get("state").asText()).isEqualTo("SUCCESS");
        // a cancelled run leaves no lock: the next start is taken
        JsonNode next = await(() -> Optional.of(startAnalysis()).filter(r -> "SUCCESS".equals(r.get("state").asText())),
                Duration.ofSeconds(20), "a start after the cancel");
        assertThat(next.get("state").asText()).isEqualTo("SUCCESS");
        // The run started by the await above is cancelled too and its reply is consumed, so later
        // tests find no analysis running and no stale reply queued.
        stomp.send("/cmd/cancel-hotspot-analysis", request());
        reply("cancel-hotspot-analysis");
    }

    @Test
    @Order(7)
    void methodAndLoadedClassListsOfTheTarget() throws Exception {
        String base = "/api/hotspot/jvms/" + jvmId + "/guardian/" + guardianId;

        JsonNode methods = ok(http.get(base + "/queryMethods?className=" + TARGET, TOKEN));
        JsonNode classes = ok(http.get(base + "/queryClassName", TOKEN));

        // Only plain method names are compared, so overloads are not told apart here.
        assertThat(JSON.convertValue(methods.get("data"), List.class)).contains("outer", "inner", "leaf", "main");
        assertThat(JSON.convertValue(classes.get("data"), List.class)).contains(TARGET, "java.lang.String");
    }

    @Test
    @Order(8)
    void methodTracingOfThePackageGivesTheCallTreeWithCounts() throws Exception {
        ObjectNode detail = JSON.createObjectNode().put("className", TARGET).put("methodNames", "outer");
        // the JDK methods the chain calls stay untraced: the target's own package only
        ObjectNode tracing = request().put("includePackages", HotspotJobsTarget.class.getPackageName())
                .put("excludePackages", "java").put("stackDepth", 5);
        tracing.putArray("details").add(detail);

        stomp.send("/cmd/start-method-tracing", tracing);

        assertThat(reply("start-method-tracing").get("state").asText()).isEqualTo("SUCCESS");
        // Only a frame whose c array starts with an object is accepted, so frames without callees
        // are waited past.
        JsonNode tree = JSON.readTree(stomp.await(jvms("/method-tracing"),
                frame -> frame.contains("\"c\":[{"), Duration.ofSeconds(30)));
        // The tree carries ids rather than names; this map, pushed on its own topic, resolves the
        // cni and mni ids to class names and method names with descriptors.
        Map<?, ?> names = JSON.readValue(stomp.await(jvms("/method-tracing/nameMap"), frame -> true,
                Duration.ofSeconds(5)), Map.class);
        assertThat(names.get(tree.get("cni").asText())).isEqualTo(TARGET);
        assertThat(names.get(tree.get("mni").asText())).isEqualTo("outer(I)D");
        assertThat(tree.get("tc").asInt()).isPositive();
        List<Object> callees = tree.get("c").findValuesAsText("mni").stream().map(names::get).map(Object.class::cast)
                .toList();
        assertThat(callees).contains("inner(I)D", "leaf(I)D");
        // Matched by resolved name among the top-level callee list, because the tree itself holds
        // only ids.
        JsonNode inner = find(tree.get("c"), node -> "inner(I)D".equals(names.get(node.get("mni").asText())));
        // one inner call per traced outer call, with its own time
        assertThat(inner.get("tc").asInt()).isPositive().isLessThanOrEqualTo(tree.get("tc").asInt());
        assertThat(inner.get("tct").asLong()).isPositive();

        // Tracing is stopped over REST with a DELETE; the path is used exactly as the server
        // exposes it.
        HttpResponse<String> stop = http.send("DELETE", "/api/hotspot/" + jvmId + "/guardian/"
                + guardianId + "/methodTracig", TOKEN, null);
        assertThat(ok(stop).get("data").asBoolean()).isTrue();
    }

    @Test
    @Order(9)
    void kernelMethodDisassemblyIsAnswered() throws Exception {
        Assumptions.assumeTrue(new File("/usr/bin/objdump").canExecute(), "objdump is not installed");
        // push %rbp; mov %rsp,%rbp; pop %rbp; ret
        KernelMethodOrigin origin = KernelMethodOrigin.newBuilder().setMethodId("k1").setAddress("0xffff1000")
                .setCode(ByteString.copyFrom(new byte[] {0x55, 0x48, (byte) 0x89, (byte) 0xe5, 0x5d, (byte) 0xc3}))
                .build();
        // Completed by whichever callback runs, so get below returns the response or throws the
        // failure.
        CompletableFuture<EnablerResponse> answer = new CompletableFuture<>();

        // The session is looked up by physicalId, not guardianId.
        profilerDaemon.getGuardianSession(physicalId).execute(EnablerCommand.newBuilder()
                        .setType(EnablerCommandType.KERNEL_METHOD_DISASSEMBLE)
                        .setOrigins(KernelMethodOrigins.newBuilder().addOriginList(origin)).build(),
                answer::complete, answer::completeExceptionally);

        EnablerResponse response = answer.get(20, TimeUnit.SECONDS);
        assertThat(response.getCode()).isEqualTo(EnablerResponseCode.SUCCESS);
        DisMethodInfo method = response.getDisMethodInfos().getDisMethodList(0);
        assertThat(method.getMethodId()).isEqualTo("k1");
        // The differences between the expected addresses give the instruction lengths 1, 3, 1 and
        // 1 bytes, so the four instructions start at 0xffff1000, 0xffff1001, 0xffff1004 and
        // 0xffff1005.
        assertThat(method.getInsnListList()).extracting(InstructionInfo::getAddress)
                .containsExactly(0xffff1000L, 0xffff1001L, 0xffff1004L, 0xffff1005L);
        assertThat(method.getInsnList(0).getMnemonic()).isEqualTo("push");
        assertThat(method.getInsnList(1).getOpStr()).isEqualTo("%rsp,%rbp");
    }

    private JsonNode startAnalysis() throws Exception {
        // Every start sends the same sampling parameters along with the shared guardian and JVM
        // ids.
        stomp.send("/cmd/start-hotspot-analysis", request().put("frequency", 5).put("event", "CPU")
                .put("stackDepth", 64).put("disassemble", true));
        return reply("start-hotspot-analysis");
    }

    private JsonNode reply(String command) throws Exception {
        // Waits up to 60 seconds for the next frame on that command's reply queue and accepts any
        // frame.
        return JSON.readTree(stomp.await("/user/queue/reply/cmd/" + command, frame -> true, Duration.ofSeconds(60)));
    }

    private ObjectNode request() {
        // Builds a fresh node on each call, so callers can add fields without affecting other
        // requests.
        return JSON.createObjectNode().put("guardianId", guardianId).put("jvmId", jvmId);
    }

    private String jvms(String topic) {
        return "/user/queue/profile/jvms/" + jvmId + topic;
    }

    /**
     * The first node, depth first, whose display name (the root's data map) is the given one.
     */
    private JsonNode node(JsonNode tree, String name) {
        // Names are always resolved through the root of the stored flame graph, whatever subtree
        // is searched; fail throws, so the orElseGet never returns normally.
        Optional<JsonNode> found = search(tree, name, flameGraph.get("callTree").get("data"));
        return found.orElseGet(() -> fail("no node " + name));
    }

    /**
     * Of the nodes with the given display name, the one with the most sampled instructions.
     */
    private JsonNode hottest(JsonNode tree, String name, JsonNode best) {
        // path gives a missing node for an unmapped name, and its text never equals a non-empty
        // name; ties keep the node found earlier.
        if (name.equals(flameGraph.get("callTree").get("data").path(tree.get("name").asText()).asText())
                && (best == null || tree.get("instructionMap").size() > best.get("instructionMap").size())) {
            best = tree;
        }
        // Recurses into every callee, carrying the best node so far through the whole tree.
        for (JsonNode callee : tree.get("innerCallMethodLists")) {
            best = hottest(callee, name, best);
        }
        return best;
    }

    private static String selected(JsonNode page) {
        // The member flagged select is the one the server stepped to.
        return find(page.get("members"), member -> member.get("select").asBoolean()).get("address").asText();
    }

    /**
     * The bytecode offsets javap -c prints for a method of the target.
     */
    private static List<Integer> javapOffsets(String method) {
        StringWriter out = new StringWriter();
        // Runs javap in-process through ToolProvider, writing its output and errors into the same
        // buffer.
        ToolProvider.findFirst("javap").orElseThrow().run(new PrintWriter(out), new PrintWriter(out), "-c", "-cp",
                ServerHarness.classesOf(HotspotJobsTarget.class), TARGET);
        // Keeps the text after " mix(" up to the first blank line, which is that method's code
        // listing; if the method is absent, index 1 throws.
        String code = out.toString().split(" " + method + "\\(")[1].split("\\R\\R")[0];
        // Each instruction line starts with indentation, an offset and a colon, so a line such as
        // "   3: invokestatic" yields 3.
        return Pattern.compile("^\\s+(\\d+): ", Pattern.MULTILINE).matcher(code).results()
                .map(match -> Integer.parseInt(match.group(1))).toList();
    }

    private JsonNode child(JsonNode parent, String name) {
        // Only the direct callees of parent are searched, not deeper levels.
        return find(parent.get("innerCallMethodLists"),
                node -> name.equals(flameGraph.get("callTree").get("data").path(node.get("name").asText()).asText()));
    }

    private static Optional<JsonNode> search(JsonNode tree, String name, JsonNode names) {
        if (name.equals(names.path(tree.get("name").asText()).asText())) {
            return Optional.of(tree);
        }
        // Depth first, returning the first match, so nodes in earlier callee lists win.
        for (Iterator<JsonNode> it = tree.get("innerCallMethodLists").elements(); it.hasNext(); ) {
            Optional<JsonNode> found = search(it.next(), name, names);
            if (found.isPresent()) {
                return found;
            }
        }
        return Optional.empty();
    }

    private Optional<String> targetJvmId() throws Exception {
        // Stays empty until the guardian is CONNECTED and lists a JVM with the target's pid, which
        // keeps the await in setup polling.
        return GuardianHarness.member(ok(http.get("/api/guardians", TOKEN)), guardianId)
                .filter(member -> "CONNECTED".equals(member.get("state").asText()))
                .flatMap(member -> GuardianHarness.jvmOf(member, target.pid()))
                .map(jvm -> jvm.get("id").asText());
    }
}
