/*
 * Round-trips the agent's start arguments through ThorAgentConfig.generateArgs and parse, with the
 * jar path appended after a comma the way the agent receives it. It also checks the H2 entries of
 * the vendors.json catalogue against the real H2 driver classes. The instrument helper builds a
 * ProfilingPoint for one method that carries the catalogue's sql expression. It then runs
 * ProfilingPointTransform over that class's bytes from the test class path and looks for the
 * start-time call in the result.
 */
package com.huawei.thor.profiler.agent;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.thor.profiler.ProfilerSocketInfo;
import com.huawei.thor.profiler.message.Attribute;
import com.huawei.thor.profiler.message.ProfileType;
import com.huawei.thor.profiler.message.ProfiledMethod;
import com.huawei.thor.profiler.message.ProfilingPoint;
import com.huawei.thor.profiler.message.SupportedVendor;
import com.huawei.thor.profiler.profiling.jdbc.SupportedJdbcInterface;
import com.huawei.thor.profiler.profiling.strategy.helper.JdbcConfig;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The agent's start arguments as the guardian writes them and the agent reads them back, and the
 * JDBC probe catalogue (config/vendors.json) against a real driver's classes.
 */
class AgentArgsAndProbeCatalogueTest {
    @Test
    void argsWithoutPkiKeepTheLaterFieldsInPlace() {
        // Host and port go into the socket info; no pki is set.
        ThorAgentConfig config = ThorAgentConfig.build("g1", "4711", "10.0.0.5", 9191);
        config.setIsRunningInContainer("1");

        // With no pki, the fields after it must not shift: the container flag and the appended jar
        // path still reach their own getters.
        ThorAgentConfig parsed = ThorAgentConfig.parse(ThorAgentConfig.generateArgs(config) + ",/opt/g/lib/thor-agent.jar");

        assertThat(parsed.getProfilerSocketInfo().getPort()).isEqualTo(9191);
        assertThat(parsed.getProfilerSocketInfo().getHost()).isEqualTo("10.0.0.5");
        assertThat(parsed.getProfilerSocketInfo().getPki()).isNull();
        assertThat(parsed.getGid()).isEqualTo("g1");
        assertThat(parsed.getVid()).isEqualTo("4711");
        assertThat(parsed.getIsRunningInContainer()).isEqualTo("1");
        assertThat(parsed.getAgentPath()).isEqualTo("/opt/g/lib/thor-agent.jar");
    }

    @Test
    void argsWithThePkiAndEmptyArgs() {
        ThorAgentConfig config = ThorAgentConfig.builder().gid("g1").vid("4711").isRunningInContainer("0")
            .profilerSocketInfo(ProfilerSocketInfo.builder().host("h").port(9090).pki("CLI").build()).build();

        ThorAgentConfig parsed = ThorAgentConfig.parse(ThorAgentConfig.generateArgs(config) + ",/a.jar");

        assertThat(parsed.getProfilerSocketInfo().getPki()).isEqualTo("CLI");
        assertThat(parsed.getIsRunningInContainer()).isEqualTo("0");
        assertThat(parsed.getAgentPath()).isEqualTo("/a.jar");
        // An empty string still yields a config, with a null gid; null yields a config without
        // socket info.
        assertThat(ThorAgentConfig.parse("").getGid()).isNull();
        assertThat(ThorAgentConfig.parse(null).getProfilerSocketInfo()).isNull();
    }

    /**
     * Each H2 statement class of the catalogue is instrumented with its sql expression, as the
     * agent does on retransform; an expression that does not compile against the driver leaves the
     * method without the event's start code.
     */
    @Test
    void catalogueProbesCompileAgainstTheH2Driver() throws Exception {
        // The path is relative to the working directory, so the test must run from the module
        // root.
        JdbcConfig catalogue = new ObjectMapper().readValue(new File("src/main/resources/config/vendors.json"),
            JdbcConfig.class);
        Map<SupportedJdbcInterface, JdbcConfig.InterfaceConfig> h2 =
            catalogue.getVendorConfigs().get(SupportedVendor.H_TWO).getInterfaceConfigs();

        // The catalogue must hold exactly these three vendors.
        assertThat(catalogue.getVendorConfigs()).containsOnlyKeys(SupportedVendor.MYSQL, SupportedVendor.POSTGRESQL, SupportedVendor.H_TWO);
        assertThat(h2.get(SupportedJdbcInterface.STATEMENT).getImplementation()).isEqualTo("org.h2.jdbc.JdbcStatement");
        assertThat(instrument(h2.get(SupportedJdbcInterface.STATEMENT), "executeQuery",
            "(Ljava/lang/String;)Ljava/sql/ResultSet;")).isTrue();
        assertThat(instrument(h2.get(SupportedJdbcInterface.PREPARED_STATEMENT), "executeUpdate", "()I")).isTrue();
    }

    private static boolean instrument(JdbcConfig.InterfaceConfig probe, String method, String signature) throws Exception {
        String className = probe.getImplementation();
        ProfilingPoint point = ProfilingPoint.newBuilder().setClassName(className).setStackTraceSwitch(true)
            .addProfiledMethods(ProfiledMethod.newBuilder().setMethodName(method).setSignature(signature)
                .addAttributes(Attribute.newBuilder().setName("sql").setValue(probe.getSql())))
            .build();
        ClassLoader loader = AgentArgsAndProbeCatalogueTest.class.getClassLoader();
        byte[] original;
        // The class file is found through its slash-separated resource name on the same loader the
        // transform is given.
        try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
            original = in.readAllBytes();
        }
        ProfilingPointTransform transform = new ProfilingPointTransform(point,
            EventTypeConverter.toEventType(ProfileType.CPU_JDBC_METHOD), loader, 0, ProfileType.CPU_JDBC_METHOD, 16);
        // Called as a ClassFileTransformer would be: internal class name, no class being
        // redefined, no protection domain, and the unmodified bytes.
        byte[] instrumented = transform.transform(loader, className.replace('.', '/'), null, null, original);
        // ISO-8859-1 maps every byte to one char, so the method name is found as it appears in the
        // transformed class's constant pool; its absence means the sql expression did not compile
        // and the start code was left out.
        return new String(instrumented, StandardCharsets.ISO_8859_1).contains("setProfilingStartTime");
    }
}
