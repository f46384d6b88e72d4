/*
 * Runs a jcmd-style diagnostic command against the JVM named by vmId and returns its text output.
 * The public overloads fill in defaults, which are empty options and a 15-second attach timeout.
 * Each call either opens a VirtualMachineFacade and closes it afterwards, or reuses one the caller
 * passes in. Both paths meet in executeCmd, which builds the command text, reads the output as
 * UTF-8, caches it through PermissionUtil and turns IOExceptions into GuardianException.
 */
package com.huawei.thor.guardian.cmd;

import com.huawei.thor.guardian.exception.GuardianErrorCode;
import com.huawei.thor.guardian.exception.GuardianException;
import com.huawei.thor.guardian.util.ExceptionThrowUtils;
import com.huawei.thor.guardian.util.PermissionUtil;
import com.huawei.thor.guardian.virtualmachine.VirtualMachineFacade;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class HotSpotExecutor {
    public static String execute(String vmId, CmdType cmd) {
        return execute(vmId, cmd, "");
    }

    public static String execute(String vmId, CmdType cmd, int duration, TimeUnit timeUnit) {
        return execute(vmId, cmd, duration, timeUnit, "");
    }

    public static String execute(String vmId, CmdType cmd, String options) {
        return execute(vmId, cmd, 15, TimeUnit.SECONDS, options);
    }

    /**
     * The caller owns vm and must close it. A user-permission attach failure is rethrown
     * unchanged, and any other GuardianException is wrapped in a message that includes the vm id.
     */
    public static String execute(String vmId, CmdType cmd, String options, VirtualMachineFacade vm) {
        String result = "";
        try {
            result = executeCmd(vmId, cmd, options, vm);
        } catch (GuardianException e) {
            if (e.getCode() == GuardianErrorCode.GUARDIAN_ATTACH_VM_FAILED_BECAUSE_USER) {
                throw e;
            }

            throw new GuardianException("failed to attach vm:" + vmId + ", cause: " + e.getMessage());
        }

        return result;
    }

    private static String executeCmd(String vmId, CmdType cmd, String options, VirtualMachineFacade vm) {
        String subCmd = cmd.getSub();
        String newOptions = options;

        if (subCmd != null) {
            // For THREAD_DUMP with options "-l" this gives "Thread.print -l"; with empty options
            // it gives just "Thread.print".
            newOptions = options.isEmpty() ? subCmd : subCmd + ' ' + options;
        }

        String result;
        try (InputStream inputStream = vm.executeJCmd(newOptions)) {
            // Lines are joined back with "\n", and joining keeps encounter order even though the
            // stream runs in parallel.
            result = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))
                    .lines()
                    .parallel()
                    .collect(Collectors.joining("\n"));
        } catch (IOException e) {
            // A broken pipe goes to ExceptionThrowUtils.throwUserException, ahead of the generic
            // log-and-rethrow path.
            if ("Broken pipe".equals(e.getMessage())) {
                ExceptionThrowUtils.throwUserException(vmId);
            }

            log.error("failed to execute command: {} on vm: {}, error message: {}",
                    cmd, vmId, e.getMessage());
            throw new GuardianException(e.getMessage());
        }

        // The cache is only reached after output was read without error, and it is keyed by vm id
        // and command.
        PermissionUtil.addCacheData(vmId, cmd, result);
        return result;
    }

    private static String execute(String vmId, CmdType cmd, int duration, TimeUnit timeUnit, String options) {
        String result = "";
        // try-with-resources closes the facade even when the command fails.
        try (VirtualMachineFacade vm = new VirtualMachineFacade(vmId, duration, timeUnit)) {
            result = executeCmd(vmId, cmd, options, vm);
        } catch (GuardianException e) {
            // Unlike the overload that takes a facade, this one keeps the original cause and error
            // code.
            throw new GuardianException("failed to attach vm: " + vmId + "cause: " + e.getDetails(),
                    e.getCause(), e.getCode());
        }

        return result;
    }
}
