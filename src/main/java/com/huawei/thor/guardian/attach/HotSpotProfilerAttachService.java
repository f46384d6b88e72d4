/*
 * Attaches a Java agent jar, and two native libraries when both exist, to a running JVM named by
 * its process id. The jar path is worked out once, when the class loads, from where ProfilerAgent
 * was loaded. If that lookup fails, the path stays empty and attach does nothing. startAttach
 * opens a VirtualMachineFacade in try-with-resources, reads the JVM version, loads the jar and
 * then the libraries. Its catch blocks decide whether a failure is only logged, passed on as a
 * user error, or turned into a GUARDIAN_ATTACH_VM_FAILED GuardianException.
 */
package com.huawei.thor.guardian.attach;

import com.huawei.thor.guardian.exception.GuardianErrorCode;
import com.huawei.thor.guardian.exception.GuardianException;
import com.huawei.thor.guardian.recording.RecordingTransfer;
import com.huawei.thor.guardian.util.ExceptionThrowUtils;
import com.huawei.thor.guardian.virtualmachine.VirtualMachineFacade;
import com.huawei.thor.profiler.agent.ProfilerAgent;
import com.huawei.thor.profiler.agent.ThorAgentConfig;
import com.huawei.thor.profiler.util.FileUtils;
import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.AgentLoadException;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import lombok.extern.slf4j.Slf4j;

/**
 * java agent attach service.
 *
 */
@Slf4j
public final class HotSpotProfilerAttachService implements ProfilerAttachService {
    private static final String JAVA_AGENT_JAR_PATH;

    private static final String AGENT_SO_PATH;

    private static final String ASYNC_PROFILER_SO_PATH;

    static {
        // The path starts empty so that the final field is always assigned, even when locating the
        // jar throws.
        String path = "";
        try {
            path = new File(ProfilerAgent.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI()).getCanonicalPath();
        } catch (IOException | URISyntaxException e) {
            log.warn("failed to locate agent jar file path. e.getMessage() : {}", e.getMessage());
        }
        JAVA_AGENT_JAR_PATH = path;
        AGENT_SO_PATH = RecordingTransfer.GUARDIAN_DIR + "/lib/libagent.so";
        ASYNC_PROFILER_SO_PATH = RecordingTransfer.GUARDIAN_DIR + "/lib/libasyncProfiler.so";
    }

    @Override
    public void attach(ThorAgentConfig config) {
        // An empty path means the static block could not resolve the jar, so attaching is skipped
        // without an error.
        if (JAVA_AGENT_JAR_PATH.isEmpty()) {
            log.warn("no java agent file is found.");
            return;
        }

        startAttach(ThorAgentConfig.generateArgs(config), config.getVid());
    }

    private void startAttach(String args, String pid) {
        // jvmVersion stays 0 if getJvmVersion throws, and 0 counts as below 9 in the version
        // checks below.
        float jvmVersion = 0f;
        // The generated args are followed by the jar path, so args "k=v" give "k=v,<jar path>".
        String options = args + "," + JAVA_AGENT_JAR_PATH;
        try (VirtualMachineFacade facade = new VirtualMachineFacade(pid)) {
            jvmVersion = facade.getJvmVersion();
            facade.loadAgent(JAVA_AGENT_JAR_PATH, options);
            // The native libraries are loaded only after the jar loaded without throwing.
            attachSo(facade);
            log.info("success to load agent {} to jvm {}", JAVA_AGENT_JAR_PATH, pid);
        } catch (AgentLoadException e) {
            // An AgentLoadException whose message is exactly "0" from a JVM below 9 is treated as
            // a version mismatch and only logged, so attach returns normally.
            if ("0".equals(e.getMessage()) && jvmVersion < 9f) {
                log.warn("incompatible jre versions are used between current guardian and jvm {} (jre {}), "
                            + "agent path : {}, ignored. stack trace : ",
                        pid, jvmVersion, JAVA_AGENT_JAR_PATH, e);
            } else {
                failLoadingAgent(pid, options, e, e.getMessage());
            }
        } catch (IOException e) {
            // The same mismatch shows up as this IOException message on JVM 9 or later, and is
            // also only logged.
            if ("Non-numeric value found - int expected".equals(e.getMessage()) && jvmVersion >= 9f) {
                log.warn("incompatible jre versions are used between current guardian and jvm {} (jre {}), "
                                + "agent path : {}, ignored. stack trace : ",
                        pid, jvmVersion, JAVA_AGENT_JAR_PATH, e);
            } else if ("Broken pipe".equals(e.getMessage())) {
                ExceptionThrowUtils.throwUserException(pid);
            } else {
                failLoadingAgent(pid, options, e, e.getMessage());
            }
        } catch (AgentInitializationException e) {
            failLoadingAgent(pid, options, e, e.getMessage());
        } catch (GuardianException e) {
            // User-caused attach failures propagate unchanged, while other GuardianExceptions are
            // rewrapped with their details.
            if (e.getCode() == GuardianErrorCode.GUARDIAN_ATTACH_VM_FAILED_BECAUSE_USER) {
                throw e;
            } else {
                failLoadingAgent(pid, options, e, e.getDetails());
            }
        }
    }

    private void attachSo(VirtualMachineFacade facade) {
        // Both library files must exist; if either is missing, native loading is skipped with no
        // log.
        if (!FileUtils.exists(AGENT_SO_PATH) || !FileUtils.exists(ASYNC_PROFILER_SO_PATH)) {
            return;
        }

        try {
            // Failures here are only logged, so the jar stays loaded and startAttach still logs
            // success.
            facade.loadAgentPath(AGENT_SO_PATH, ASYNC_PROFILER_SO_PATH);
        } catch (AgentLoadException | IOException | AgentInitializationException e) {
            log.error("fail loading Agent so", e);
        }
    }

    /**
     * This method always throws after logging, so no caller continues past it.
     */
    private void failLoadingAgent(String pid, String options, Throwable e, String detail) {
        log.error("failed to load agent to process {}, options {}, stack trace : {}", pid, options, e);
        throw GuardianException.create(GuardianErrorCode.GUARDIAN_ATTACH_VM_FAILED, detail);
    }
}
