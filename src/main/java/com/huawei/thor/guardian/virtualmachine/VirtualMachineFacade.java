/*
 * Wraps one attach-API connection to a running JVM, opened in the constructor and released by
 * close, so instances belong in try-with-resources. The attach runs on the shared guardian pool so
 * that the caller can bound the wait. Timeouts, interruption and attach errors all become a
 * GuardianException with GUARDIAN_ATTACH_VM_FAILED, except a broken pipe on another user's
 * process, which ExceptionThrowUtils turns into a user error. The other methods forward to the
 * attached vm: reading its Java version, loading Java or native agents, and running jcmd commands
 * through HotSpotVirtualMachine.
 */
package com.huawei.thor.guardian.virtualmachine;

import com.huawei.thor.guardian.exception.GuardianErrorCode;
import com.huawei.thor.guardian.exception.GuardianException;
import com.huawei.thor.guardian.util.ExceptionThrowUtils;
import com.huawei.thor.guardian.util.GuardianThreadPoolUtils;
import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.AgentLoadException;
import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;
import sun.tools.attach.HotSpotVirtualMachine;

/**
 * An attached HotSpot virtual machine: its java version, agent loading and jcmd commands. It is
 * attached on construction and detached on close.
 */
@Slf4j
public class VirtualMachineFacade implements AutoCloseable {
    private static final int DEFAULT_ATTACH_TIMEOUT_SECONDS = 15;

    /**
     * Compared with the attach failure's message as an exact string, so any other message skips
     * the user check.
     */
    private static final String BROKEN_PIPE = "Broken pipe";

    private final String pid;

    /**
     * Never null after construction, since every failure path throws.
     */
    private final VirtualMachine vm;

    public VirtualMachineFacade(String pid) {
        this(pid, DEFAULT_ATTACH_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Attaches within the given time. A failed or timed out attach throws GuardianException; a
     * "Broken pipe" first goes to the user check, which throws when the vm belongs to another user.
     */
    public VirtualMachineFacade(String pid, int duration, TimeUnit timeUnit) {
        this.pid = pid;
        // The checked attach exceptions are wrapped in CompletionException so the lambda can throw
        // them; get then reports them as an ExecutionException with the original exception as its
        // cause.
        CompletableFuture<VirtualMachine> attaching = CompletableFuture.supplyAsync(() -> {
            try {
                return VirtualMachine.attach(pid);
            } catch (AttachNotSupportedException | IOException e) {
                throw new CompletionException(e);
            }
        }, GuardianThreadPoolUtils.getInstance().getThreadPool());
        try {
            // Waits at most the given duration, 15 seconds by default; the attach task keeps
            // running on its pool thread after the wait ends.
            this.vm = attaching.get(duration, timeUnit);
        } catch (TimeoutException e) {
            // a late attach is detached again so the target keeps no idle attach connection
            attaching.thenAccept(VirtualMachineFacade::detachQuietly);
            throw GuardianException.create(GuardianErrorCode.GUARDIAN_ATTACH_VM_FAILED,
                    "attaching vm " + pid + " timed out");
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get cleared, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw GuardianException.create(GuardianErrorCode.GUARDIAN_ATTACH_VM_FAILED, e.getMessage());
        } catch (ExecutionException e) {
            // The cause is the IOException or AttachNotSupportedException thrown by attach; e
            // itself is used only when no cause is set.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            if (BROKEN_PIPE.equals(cause.getMessage())) {
                // Throws the user error when the owner differs; otherwise it returns and the
                // generic attach error below is thrown.
                ExceptionThrowUtils.throwUserException(pid);
            }
            log.error("failed to attach vm {}. e.getMessage() : {}", pid, cause.getMessage());
            throw GuardianException.create(GuardianErrorCode.GUARDIAN_ATTACH_VM_FAILED, cause.getMessage());
        }
    }

    /**
     * The java specification version as a number, e.g. 1.8 for java 8 and 17 for java 17.
     */
    public float getJvmVersion() throws IOException {
        // Reads the target's own system properties over the attach connection; a missing property
        // gives "0", which parses to 0.
        String version = vm.getSystemProperties().getProperty("java.specification.version", "0");
        try {
            // For example, "1.8" gives 1.8 and "17" gives 17.0, so versions compare as numbers; a
            // value such as "1.8.0" does not parse and gives 0.
            return Float.parseFloat(version);
        } catch (NumberFormatException e) {
            log.warn("unknown java specification version {} of vm {}", version, pid);
            return 0f;
        }
    }

    public void loadAgent(String agentJarPath, String options)
            throws AgentLoadException, AgentInitializationException, IOException {
        vm.loadAgent(agentJarPath, options);
    }

    /**
     * Loads a native agent from a library path, whereas loadAgent above takes a Java agent jar.
     */
    public void loadAgentPath(String agentPath, String options)
            throws AgentLoadException, AgentInitializationException, IOException {
        vm.loadAgentPath(agentPath, options);
    }

    /**
     * Runs a jcmd command line such as "JFR.check name=1" and returns its output stream.
     */
    public InputStream executeJCmd(String command) throws IOException {
        // executeJCmd exists only on the HotSpot implementation class, so other attach providers
        // are refused with an IOException.
        if (!(vm instanceof HotSpotVirtualMachine)) {
            throw new IOException("jcmd is not supported by vm " + pid);
        }
        // The command's output arrives through the returned stream, which the caller reads and
        // closes.
        return ((HotSpotVirtualMachine) vm).executeJCmd(command);
    }

    @Override
    public void close() {
        // Detach failures are only logged, so close never throws and cannot mask another exception
        // in try-with-resources.
        detachQuietly(vm);
    }

    private static void detachQuietly(VirtualMachine machine) {
        // Also reached from the timeout path through thenAccept, with the machine from the
        // late-completing future.
        if (machine == null) {
            return;
        }
        try {
            machine.detach();
        } catch (IOException e) {
            log.warn("failed to detach vm {}. e.getMessage() : {}", machine.id(), e.getMessage());
        }
    }
}
