package com.huawei.r2d2.be.guardian;

import com.huawei.r2d2.be.profiling.ProfilingAgentLoadCallback;
import com.huawei.r2d2.be.profiling.network.ProfilingAgentNetworkErrorListener;
import com.huawei.r2d2.be.profiling.suggest.SuggestionDetail;
import com.huawei.r2d2.be.sampling.Sampling;
import com.huawei.r2d2.be.sampling.SamplingSessionListener;
import com.huawei.r2d2.be.sampling.SamplingSetting;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.entity.Jvm;
import com.huawei.thor.guardian.cmd.ClassHistogram;
import com.huawei.thor.guardian.cmd.Recording;
import com.huawei.thor.guardian.entity.VmBasicInfo;
import com.huawei.thor.guardian.message.VmCounter;
import com.huawei.thor.guardian.monitor.VmMonitorParameter;

import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/**
 * Operations on remote guardians, addressed by a session gid and, for a Java process, a vid. In
 * listVms, GuardianMsgManager passes 1 for a heartbeat call and 0 for a plain listing. It passes
 * the physical id as the gid for plain listings, and a session gid starting with that id for
 * heartbeats.
 */
public interface GuardianService {

    /**
     * read guardian fingerprint from remote host
     *
     * @param envInfo remote host environment info
     * @return fingerprint
     */
    String readFingerprint(GuardianEnvInfo envInfo);

    /**
     * register a listener to guardian session which identified by <code>gid</code>
     *
     * @param gid      guardian session identifier
     * @param listener listener which will be subscribers to guardian's lifecycle
     */
    void registerListener(String gid, GuardianListener listener);

    /**
     * deploy a local guardian to remote host
     * will listening the connection state
     *
     * @param envInfo  remote host environment info
     * @param listener listener which will be subscribers to guardian's lifecycle
     * @return whether the deployment succeeded
     */
    Future<Boolean> deploy(GuardianEnvInfo envInfo, GuardianListener listener);

    /**
     * get a list of local running java process
     *
     * @param gid guardian session identifier
     * @return a list of java process
     */
    List<VmBasicInfo> listVms(String gid, int heartbeat);

    /**
     * get system properties of java process
     *
     * @param gid guardian session identifier
     * @param vid process identifier
     * @return system properties
     */
    Future<Properties> getVmSystemProperties(String gid, String vid);

    /**
     * get arguments of java process
     *
     * @param gid guardian session identifier
     * @param vid process identifier
     * @return vm arguments
     */
    Future<Properties> getVmArguments(String gid, String vid);

    /**
     * get os release information
     *
     * @param gid guardian session identifier
     * @param vid process identifier
     * @return os release properties
     */
    Future<Properties> getOsRelease(String gid, String vid);

    /**
     * load up profiling agent to target java process
     *
     * @param guardianGid    guardian session gid
     * @param vid            java application id
     * @param jvm            java application jvm information
     * @param loadupCallback once load agent request response to be callback
     */
    void loadProfilingAgent(String guardianGid, String vid, Jvm jvm, ProfilingAgentLoadCallback loadupCallback);

    /**
     * unload profiling agent to target java process specified by <code>vid</code>
     *
     * @param vid java application id
     * @return whether unload exited, specified by <code>true</code> and <code>false</code>
     */
    Future<Boolean> unloadProfilingAgent(String gid, String vid);

    /**
     * register and start a sampling service to target java process specified by <code>vid</code>
     *
     * @param samplingSetting {@link SamplingSetting} sampling parameter
     */
    CompletableFuture<Recording> startSampling(SamplingSetting samplingSetting, SamplingSessionListener listener);

    /**
     * cancel an exist sampling request
     * @param samplingSetting sampling parameter
     */
    Future<Void> cancelSampling(SamplingSetting samplingSetting);

    /**
     * stop an exist sampling request
     * @param samplingSetting sampling parameter
     */
    Future<Sampling> stopSampling(SamplingSetting samplingSetting);

    /**
     * dump thread and translate to string
     * @param gid guardian session identifier
     * @param vid target process platform id
     * @return thread dump raw String
     */
    Future<String> dumpThread(String gid, String vid);

    /**
     * dump class histogram
     * @param gid guardian id
     * @param vid vmId
     */
    Future<ClassHistogram> dumpClassHistogram(String gid,String vid);

    /**
     * get Jdk Version
     * @param vid java application id
     */
    Future<String> getJDkVersion(String gid, String vid);

    /**
     * get Jvm parameter
     * @param vid java application id
     */
    Future<Properties> getVmFlags(String gid, String vid);

    /**
     * before delete with guardian
     * @param envInfo remote host environment info
     */
    Future<Boolean> unDeploy(GuardianEnvInfo envInfo);

    /**
     * start a monitoring to guardian
     * @param vmMonitorParameter {@link VmMonitorParameter}
     * @param consumer consume JVM status
     */
    String startMonitor(VmMonitorParameter vmMonitorParameter, Consumer<List<VmCounter>> consumer);

    /**
     * stop a monitoring to guardian
     * @param vmMonitorParameter {@link VmMonitorParameter}
     */
    void stopMonitor(VmMonitorParameter vmMonitorParameter);

    Result<?> updatePki();

    /**
     * numa check for all connected jvm
     */
    void numaCheck(String gid, String vid, String jvmId, Consumer<SuggestionDetail> consumer);

    /**
     * jdk version check for all connected jvm
     */
    void jdkVersionCheck(String gid, String vid, String jvmId, Consumer<SuggestionDetail> consumer);

    /**
     * Checks whether hotspot analysis can run for JVM jvmId on guardian guardianId. The outcome is
     * reported through the Result rather than a value.
     */
    Result<Void> validateHotspotAnalysis(String guardianId, String jvmId);

    /**
     * Returns the local address as a string.
     */
    String findLocalIpAddress();

    /**
     * Hook run after a guardian identified by gid is undeployed.
     */
    public void postUnDeployGuardian(String gid);

    /**
     * Registers a listener for profiling-agent connection failures of process vid (JVM jvmId) under
     * guardian gid.
     */
    public void subscribeProfilingAgentConnectFailedListener(String gid, String vid, String jvmId,
                                                             ProfilingAgentNetworkErrorListener listener);

    /**
     * Removes a listener by gid and jvmId only; vid is not needed.
     */
    public void unSubscribeProfilingAgentConnectFailedListener(String gid, String jvmId);

    /**
     * get all Guardian session
     */
    Set<String> getGuardianSessionGids();
}
