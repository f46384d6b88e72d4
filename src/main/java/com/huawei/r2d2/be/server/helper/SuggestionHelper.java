/*
 * Gathers a target JVM's startup details for GC suggestions. Launch arguments, VM flags and the
 * JDK version are fetched in that order through GuardianService. Each fetch has its own retry loop
 * and 5-second wait, and each runs only if the one before it succeeded. When all three succeed,
 * the collector is taken from the arguments first and the flags second. When any fails, both
 * property sets are replaced with one shared empty Properties. Each fetch addresses the process by
 * the part of its lvmid before the first "!".
 */
package com.huawei.r2d2.be.server.helper;

import com.huawei.r2d2.be.guardian.GuardianService;
import com.huawei.r2d2.be.profiling.interceptor.GcCollectorEnum;
import com.huawei.r2d2.be.profiling.interceptor.gc.AbstractGcSuggestInterceptor.JvmStartInfo;
import com.huawei.r2d2.be.server.util.SpringUtils;
import com.huawei.r2d2.be.server.websocket.event.ProfileRequest;
import com.huawei.thor.guardian.cmd.CmdResultHelper;
import com.huawei.thor.guardian.message.VmCmdType;
import com.huawei.thor.profiler.util.Strings;

import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SuggestionHelper {
    /**
     * Shared by every JvmStartInfo given an empty result, so any change to it would show in all of
     * them.
     */
    private static final Properties EMPTY_PROPERTIES = new Properties();

    public static SuggestionHelper getInstance() {
        return Holder.instance;
    }

    public JvmStartInfo getBaseInfo(ProfileRequest request, int retry) {
        JvmStartInfo jvmStartInfo = new JvmStartInfo();
        GuardianService guardianService = SpringUtils.getBean(GuardianService.class);

        // With a retry of 0 or less no fetch is tried, isExecFlag stays false and the
        // empty-properties branch runs.
        boolean isExecFlag = initJvmArgsRetry(guardianService, request, jvmStartInfo, retry);

        if (isExecFlag) {
            isExecFlag = initVmFlagsRetry(guardianService, request, jvmStartInfo, retry);
        }

        if (isExecFlag) {
            isExecFlag = initJDKVersionRetry(guardianService, request, jvmStartInfo, retry);
        }

        if (isExecFlag) {
            // orElse(null) leaves the collector null when neither property set enables a known
            // collector.
            GcCollectorEnum gcCollectorEnum = getGcCollector(jvmStartInfo.getJvmArgsProp(),
                jvmStartInfo.getVmFlagsProp()).orElse(null);
            jvmStartInfo.setGcCollectorEnum(gcCollectorEnum);
        } else {
            // These overwrite any properties that an earlier, successful step had already stored;
            // overJDK8 is set only if the version step ran.
            jvmStartInfo.setJvmArgsProp(EMPTY_PROPERTIES);
            jvmStartInfo.setVmFlagsProp(EMPTY_PROPERTIES);
        }
        return jvmStartInfo;
    }

    private boolean initJvmArgsRetry(GuardianService guardianService, ProfileRequest request,
                                     JvmStartInfo jvmStartInfo, int retry) {
        // Each attempt makes a fresh call. The first success returns true, and false follows only
        // after retry failed attempts; the two loops below follow the same pattern.
        for (int i = 0; i < retry; i++) {
            try {
                initJvmArgs(guardianService, request, jvmStartInfo);
                return true;
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                log.error("find jvm args , error: ", e);
            }
        }
        return false;
    }

    private boolean initVmFlagsRetry(GuardianService guardianService, ProfileRequest request,
                                     JvmStartInfo jvmStartInfo, int retry) {
        for (int i = 0; i < retry; i++) {
            try {
                initVmFlags(guardianService, request, jvmStartInfo);
                return true;
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                log.error("find jvm args , error: {}", e);
            }
        }
        return false;
    }

    private boolean initJDKVersionRetry(GuardianService guardianService, ProfileRequest request,
                                        JvmStartInfo jvmStartInfo, int retry) {
        for (int i = 0; i < retry; i++) {
            try {
                initJDKVersion(guardianService, request, jvmStartInfo);
                return true;
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                log.error("find jvm args , error: ", e);
            }
        }
        return false;
    }

    private void initJvmArgs(GuardianService guardianService, ProfileRequest request,
                             JvmStartInfo jvmStartInfo) throws InterruptedException,
        ExecutionException, TimeoutException {
        Future<Properties> vmArguments = guardianService.
            getVmArguments(request.getEscapedPhysicalGuardianId(), request.getLvmid().split("!")[0]);
        Properties vmArgumentsProp = vmArguments.get(5L, TimeUnit.SECONDS);
        // The raw argument string sits under the "jvm_args" key and is parsed with the VM_FLAGS
        // parser; a parse that yields nothing stores the shared empty Properties.
        String jvmArgs = vmArgumentsProp.getProperty("jvm_args");
        Properties jvmArgsProp = CmdResultHelper.parse(VmCmdType.VM_FLAGS, jvmArgs, Properties.class)
            .orElse(EMPTY_PROPERTIES);
        jvmStartInfo.setJvmArgsProp(jvmArgsProp);
    }

    private void initVmFlags(GuardianService guardianService, ProfileRequest request,
                             JvmStartInfo jvmStartInfo) throws InterruptedException,
        ExecutionException, TimeoutException {
        Future<Properties> vmFlags = guardianService.
            getVmFlags(request.getEscapedPhysicalGuardianId(), request.getLvmid().split("!")[0]);

        Properties vmFlagsProp = vmFlags.get(5L, TimeUnit.SECONDS);
        // A null result from the future is replaced with the shared empty Properties.
        jvmStartInfo.setVmFlagsProp(Optional.ofNullable(vmFlagsProp).orElse(EMPTY_PROPERTIES));
    }

    private void initJDKVersion(GuardianService guardianService, ProfileRequest request,
                                JvmStartInfo jvmStartInfo) throws InterruptedException, ExecutionException, TimeoutException {
        Future<String> jdkVersionFuture = guardianService.getJDkVersion(request.getEscapedPhysicalGuardianId(),
            request.getLvmid().split("!")[0]);
        String rawJdkVersion = jdkVersionFuture.get(5, TimeUnit.SECONDS);
        String jdkVersion = Strings.replaceWhitespace(rawJdkVersion);
        // Only version text containing "JDK8." or "JDK7." marks the JVM as not above 8; any other
        // text, including an unrecognized format, sets overJDK8 to true.
        if (jdkVersion.contains("JDK8.") || jdkVersion.contains("JDK7.")) {
            jvmStartInfo.setOverJDK8(false);
        } else {
            jvmStartInfo.setOverJDK8(true);
        }
    }

    /**
     * Launch arguments take precedence, and the flags are checked only when the arguments enable
     * no collector.
     */
    private Optional<GcCollectorEnum> getGcCollector(Properties jvmArgsProp, Properties vmFlagsProp) {
        Optional<GcCollectorEnum> result = getGcCollectorEnum(jvmArgsProp);
        if (result.isPresent()) {
            return result;
        }

        return getGcCollectorEnum(vmFlagsProp);
    }

    private Optional<GcCollectorEnum> getGcCollectorEnum(Properties properties) {
        // Collectors are checked in enum declaration order, and the first with any command key set
        // to exactly "true" wins, so when two are enabled the earlier constant is chosen.
        for (GcCollectorEnum value : GcCollectorEnum.values()) {
            for (String command : value.getCommandKeySet()) {
                if ("true".equals(properties.getProperty(command))) {
                    return Optional.of(value);
                }
            }
        }
        return Optional.empty();
    }

    private static class Holder {
        private static SuggestionHelper instance = new SuggestionHelper();
    }
}
