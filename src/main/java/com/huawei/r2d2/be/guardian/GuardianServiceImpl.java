/*
 * Sends commands to guardians through sessions from ProfilerDaemon and turns their asynchronous
 * responses into futures, callbacks and listener notifications. A gid of "_LOCAL_GUARDIAN_" skips
 * the sessions: VMs are listed with a Linux command and the profiling agent is attached directly.
 * Sampling runs in stages: startSampling sends a JFR start command and then waits for a transfer
 * session that saves the recording file, while stopSampling and cancelSampling send JFR stop
 * commands. The maps requestMap, recordingCompleted and samplingSessionListeners, all keyed by
 * sampling id, link these stages. Undeploy sends a DESTRUCT command first and falls back to the
 * deploy service when that fails.
 */
package com.huawei.r2d2.be.guardian;

import com.huawei.r2d2.be.common.ssh.GuardianDeployService;
import com.huawei.r2d2.be.profiling.ProfilingAgentInfo;
import com.huawei.r2d2.be.profiling.ProfilingAgentListener;
import com.huawei.r2d2.be.profiling.ProfilingAgentLoadCallback;
import com.huawei.r2d2.be.profiling.ProfilingAgentState;
import com.huawei.r2d2.be.profiling.ProfilingCommandHelper;
import com.huawei.r2d2.be.profiling.network.ProfilingAgentNetworkErrorListener;
import com.huawei.r2d2.be.profiling.network.ProfilingAgentNetworkMonitor;
import com.huawei.r2d2.be.profiling.session.ProfileSession;
import com.huawei.r2d2.be.profiling.suggest.NumaNodeAnalyze;
import com.huawei.r2d2.be.profiling.suggest.SuggestionDetail;
import com.huawei.r2d2.be.profiling.utils.JdkUtils;
import com.huawei.r2d2.be.sampling.Sampling;
import com.huawei.r2d2.be.sampling.SamplingCommandHelper;
import com.huawei.r2d2.be.sampling.SamplingSessionListener;
import com.huawei.r2d2.be.sampling.SamplingSetting;
import com.huawei.r2d2.be.sampling.SamplingState;
import com.huawei.r2d2.be.server.PortalServer;
import com.huawei.r2d2.be.server.config.BaseWebsocketConfig;
import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.r2d2.be.server.dto.ResourceType;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.entity.Daemon;
import com.huawei.r2d2.be.server.entity.Jvm;
import com.huawei.r2d2.be.server.entity.PhysicalGuardian;
import com.huawei.r2d2.be.server.exception.ResourceNotFoundException;
import com.huawei.r2d2.be.server.repository.GuardianRepository;
import com.huawei.r2d2.be.server.repository.JvmRepository;
import com.huawei.r2d2.be.server.repository.PhysicalGuardianRepository;
import com.huawei.r2d2.be.server.util.LocaleUtil;
import com.huawei.r2d2.be.server.util.OptimizationSuggestion;
import com.huawei.r2d2.be.server.util.Translator;
import com.huawei.thor.guardian.GuardianSession;
import com.huawei.thor.guardian.attach.HotSpotProfilerAttachService;
import com.huawei.thor.guardian.attach.ProfilerAttachService;
import com.huawei.thor.guardian.cmd.ClassHistogram;
import com.huawei.thor.guardian.cmd.CmdJfrStartParameter;
import com.huawei.thor.guardian.cmd.CmdJfrStopParameter;
import com.huawei.thor.guardian.cmd.CmdParameter;
import com.huawei.thor.guardian.cmd.CmdPropertiesResult;
import com.huawei.thor.guardian.cmd.CmdResultHelper;
import com.huawei.thor.guardian.cmd.CmdType;
import com.huawei.thor.guardian.cmd.Recording;
import com.huawei.thor.guardian.cmd.RecordingState;
import com.huawei.thor.guardian.entity.VmBasicInfo;
import com.huawei.thor.guardian.enums.GuardianState;
import com.huawei.thor.guardian.exception.GuardianErrorCode;
import com.huawei.thor.guardian.exception.GuardianException;
import com.huawei.thor.guardian.message.EnablerCommand;
import com.huawei.thor.guardian.message.EnablerCommandType;
import com.huawei.thor.guardian.message.EnablerError;
import com.huawei.thor.guardian.message.EnablerResponse;
import com.huawei.thor.guardian.message.EnablerResponseCode;
import com.huawei.thor.guardian.message.ListVmContent;
import com.huawei.thor.guardian.message.VmCmdResponse;
import com.huawei.thor.guardian.message.VmCounter;
import com.huawei.thor.guardian.message.VmCounters;
import com.huawei.thor.guardian.message.VmInfo;
import com.huawei.thor.guardian.monitor.VmMonitorParameter;
import com.huawei.thor.guardian.util.VmUtil;
import com.huawei.thor.profiler.ProfilerSocketInfo;
import com.huawei.thor.profiler.agent.ThorAgentConfig;
import com.huawei.thor.profiler.message.ProfileResponseCode;
import com.huawei.thor.profiler.server.ProfilerDaemon;
import com.huawei.thor.profiler.wire.WireIoException;
import com.huawei.thor.util.RestrictedFileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class GuardianServiceImpl implements GuardianService {
    
    private static final Logger log = LoggerFactory.getLogger(GuardianServiceImpl.class);
    
    /**
     * A heartbeat value of 0 marks a normal VM-list call. Only calls with this value count
     * failures, retry, or clear the failure count in listVms.
     */
    private static final int HEART_BEAT_DISABLED = 0;
    
    /**
     * Failure limit for VM listing. The first failure schedules one retry; when the stored count
     * reaches this value the guardian listener is told ERROR instead.
     */
    private static final int FAILED_COUNT_LIST_VM = 2;
    
    /**
     * Upper bound used in the modulo that derives a fixed JFR duration in startSampling.
     */
    private static final Long MAX_JFR_DURATION_IN_SECOND = 300L;
    
    /**
     * Shared by all instances and used only when an agent is loaded into a JVM on the local
     * guardian, where no guardian session carries the request.
     */
    private static ProfilerAttachService attachService = new HotSpotProfilerAttachService();
    
    @Autowired
    GuardianDeployService guardianDeployService;
    
    @Autowired
    ProfilerDaemon profilerDaemon;
    
    @Autowired
    ProfilingAgentNetworkMonitor profilingAgentNetworkMonitor;
    
    @Autowired
    ThorServerProperties properties;
    
    @Autowired
    PhysicalGuardianRepository physicalGuardianRepository;
    
    @Autowired
    JvmRepository jvmRepository;
    
    @Autowired
    GuardianRepository guardianRepository;
    
    @Autowired
    BaseWebsocketConfig websocketConfig;
    
    /**
     * Listeners for each sampling id. Copy-on-write lists let cleanSamplingSessionListeners remove
     * entries while notifySamplingSessionListeners iterates over them.
     */
    private final Map<String, List<SamplingSessionListener>> samplingSessionListeners = new ConcurrentHashMap<>();
    
    /**
     * One listener per guardian id; a later put for the same gid replaces the earlier one.
     */
    private final Map<String, GuardianListener> guardianListeners = new ConcurrentHashMap<>();
    
    /**
     * A key is present while the recording for that sampling id has not yet been transferred or
     * failed. Only the key's presence is read; the Boolean value is not used.
     */
    private final Map<String, Boolean> requestMap = new ConcurrentHashMap<>();
    
    /**
     * Holds the latch that stopSampling waits on, keyed by sampling id. notifyRecordingCompleted
     * counts it down once the transfer ends.
     */
    private final Map<String, CountDownLatch> recordingCompleted = new ConcurrentHashMap<>();
    
    /**
     * Counts consecutive failed non-heartbeat VM listings per guardian id; a successful listing
     * removes the entry.
     */
    private final Map<String, Integer> listVmFailedCount = new ConcurrentHashMap<>();
    
    /**
     * Last accepted VM list for each Kubernetes guardian. It is returned on timeout or when a new
     * list shrinks sharply.
     */
    private final Map<String, List<VmInfo>> lastVms = new ConcurrentHashMap<>();
    
    @Override
    public String readFingerprint(GuardianEnvInfo env) {
        // A null env, a null id and the local id all count as local (see isLocalGuardian). In that
        // case an empty string is returned and the deploy service is not called.
        if (isLocalGuardian(env)) {
            return "";
        }
        return guardianDeployService.readFingerprint(env);
    }
    
    @Override
    public void registerListener(String gid, GuardianListener listener) {
        guardianListeners.put(gid, listener);
        // Besides storing the listener, this forwards the daemon's session state changes to it. If
        // no session exists yet, it reports DISCONNECTED at once so the caller starts from a known
        // state.
        if (profilerDaemon != null) {
            profilerDaemon.addGuardianSessionListener(gid, (state, session) -> {
                notifyListener(gid, state);
            });
            GuardianSession session = profilerDaemon.getGuardianSession(gid);
            if (session == null) {
                notifyListener(gid, GuardianState.DISCONNECTED);
            }
        }
    }
    
    private void notifyListener(String gid, GuardianState state) {
        notifyListener(gid, state, null);
    }
    
    private void notifyListener(String gid, GuardianState state, String messages) {
        if (gid != null && state != null) {
            GuardianListener listener = guardianListeners.get(gid);
            if (listener != null) {
                listener.onStateChanged(state, messages);
            }
        }
    }
    
    @Override
    public Future<Boolean> deploy(GuardianEnvInfo env, GuardianListener listener) {
        String guardianId = env.getId();
        // The session listener is added before the deploy starts, so state changes made while the
        // guardian comes up still reach notifyListener.
        profilerDaemon.addGuardianSessionListener(guardianId, (state, session) -> {
            notifyListener(guardianId, state);
        });
        CompletableFuture<Boolean> future = guardianDeployService.deploy(env);
        // A null listener keeps any listener already stored for this guardian.
        if (listener != null) {
            guardianListeners.put(guardianId, listener);
        }
        // The callback only logs a failure or a false result. The caller gets the deploy service's
        // future unchanged and must check its outcome itself.
        future.whenCompleteAsync((completed, ex) -> {
            if (ex != null || !completed) {
                log.warn("failed to deploy guardian. guardianId : {}. ex.getMessage() : {}", env.getId(),
                        ex == null ? null : ex.getMessage());
            }
        });
        return future;
    }
    
    @Override
    public List<VmBasicInfo> listVms(String gid, int heartbeat) {
        List<VmBasicInfo> basicInfos = Collections.emptyList();
        boolean isSuccess = false;
        try {
            // listVmsInfo may block for up to 30 seconds waiting for the guardian. Entries whose
            // name contains the simple name of PortalServer are dropped, and each remaining entry
            // is copied property by property into a VmBasicInfo.
            List<VmInfo> infos = listVmsInfo(gid, heartbeat);
            if (infos != null) {
                basicInfos = infos.stream().filter(info -> !info.getName().contains(PortalServer.class.getSimpleName()))
                        .map(info -> {
                            VmBasicInfo basicInfo = new VmBasicInfo();
                            BeanUtils.copyProperties(info, basicInfo);
                            return basicInfo;
                        }).collect(Collectors.toList());
            }
            isSuccess = true;
        } catch (GuardianException ex) {
            // Heartbeat calls swallow the error and return the empty list. Only normal calls go
            // through the retry and error-reporting path.
            if (heartbeat == HEART_BEAT_DISABLED) {
                handleListVmsInfoError(gid, ex);
            }
        }
        // A success on a normal call resets the failure count, so a later failure again gets one
        // retry.
        if (isSuccess && heartbeat == HEART_BEAT_DISABLED) {
            listVmFailedCount.remove(gid);
        }
        return basicInfos;
    }
    
    private void handleListVmsInfoError(String gid, GuardianException ex) {
        log.error("failed to list vms. e.getMessage() : {}", ex.getMessage());
        // Trace with the limit of 2: first failure, count 0 becomes 1, which is below 2, so a
        // retry runs after 2 seconds and 1 is stored. If that retry fails too, 1 becomes 2, no
        // retry is scheduled, and the listener gets ERROR with the message.
        int count = listVmFailedCount.getOrDefault(gid, 0);
        if (++count < FAILED_COUNT_LIST_VM) {
            // The retry runs on the common pool after a 2-second sleep and calls listVms again as
            // a normal call. That call updates or clears the count on its own.
            CompletableFuture.runAsync(() -> {
                try {
                    TimeUnit.SECONDS.sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                log.warn("failed to list vms. try again");
                listVms(gid, HEART_BEAT_DISABLED);
            });
            listVmFailedCount.put(gid, count);
        } else {
            notifyListener(gid, GuardianState.ERROR, ex.getMessage());
        }
    }
    
    @Override
    public Future<Properties> getVmSystemProperties(String gid, String vid) {
        return getVmProperties(gid, vid, CmdType.VM_SYSTEM_PROPERTIES);
    }
    
    private CompletableFuture<Properties> getVmProperties(String gid, String vid, CmdType type) {
        // Throws GuardianException at once if the guardian has no session. The future is completed
        // later by the response handler or by the transport error callback.
        GuardianSession guardianSession = getGuardianSession(gid, vid);
        CompletableFuture<Properties> future = new CompletableFuture<>();
        guardianSession.execute(
                VmCommandHelper.getVmCommand(vid, type).orElse(null),
                enablerResponse -> handleVmCmdExecuteResponse(enablerResponse, future, Properties.class),
                future::completeExceptionally
        );
        return future;
    }
    
    private GuardianSession getGuardianSession(String gid, String vid) {
        Objects.requireNonNull(gid, "gid is required");
        Objects.requireNonNull(vid, "vid is required");
        // Both ids are only checked for null; vid is not used to look up the session.
        GuardianSession guardianSession = profilerDaemon.getGuardianSession(gid);
        Optional.ofNullable(guardianSession)
                .orElseThrow(() -> GuardianException.create(GuardianErrorCode.GUARDIAN_SESSION_NOT_FOUND));
        return guardianSession;
    }
    
    @Override
    public Future<Properties> getVmArguments(String gid, String vid) {
        return getVmProperties(gid, vid, CmdType.VM_ARGUMENTS);
    }
    
    @Override
    public Future<Properties> getOsRelease(String gid, String vid) {
        GuardianSession guardianSession = getGuardianSession(gid, vid);
        CompletableFuture<Properties> future = new CompletableFuture<>();
        // Transport errors are logged and complete this future exceptionally.
        guardianSession.execute(
                EnablerCommand.newBuilder().setVid(vid).setType(EnablerCommandType.OS_RELEASE)
                        .build(),
                enablerResponse -> handleCmdExecuteResponse(enablerResponse, future),
                ex -> {
                    log.error("failed to get Os release info. ex : {}", ex.getMessage());
                    future.completeExceptionally(ex);
                }
        );
        return future;
    }
    
    @Override
    public void subscribeProfilingAgentConnectFailedListener(String gid, String vid, String jvmId,
                                                             ProfilingAgentNetworkErrorListener listener) {
        profilingAgentNetworkMonitor.subscribeConnectFailedListener(gid, vid, jvmId, listener);
    }
    
    @Override
    public void unSubscribeProfilingAgentConnectFailedListener(String gid, String jvmId) {
        profilingAgentNetworkMonitor.unSubscribeConnectFailedListener(gid, jvmId);
    }
    
    @Override
    public Set<String> getGuardianSessionGids() {
        return profilerDaemon.getGuardianSessionGids();
    }
    
    
    private List<VmInfo> listVmsInfo(String gid,int heartbeat) {
                // Returns an empty list, not an error, when a remote guardian has no session.
                List<VmInfo> vms  = new ArrayList<>();
                // The local guardian reads its VMs with a Linux command, without any session,
                // timeout or caching.
                if("_LOCAL_GUARDIAN_".equals(gid)) {
                return VmUtil.listVmsByLinuxCmd();
        }
        // Decided from the stored JVM records before the command is sent. The result controls both
        // the timeout fallback and the caching below.
        boolean isK8sGuardian = checkIsK8sGuaridan(gid);
                
                GuardianSession  session = profilerDaemon.getGuardianSession(gid);
                if(session == null) {
                log.warn("guardian {} is not found or online because guardianSession is null.",gid);
                        return vms;
                }
                
                // The command's callbacks complete this future, and this thread blocks on it for
                // at most 30 seconds.
                CompletableFuture<List<VmInfo>> future = new CompletableFuture<>();
                String cid = session.execute(EnablerCommand.newBuilder().setType(EnablerCommandType.VMS_LIST)
                .setIsHeartBeat(heartbeat).build() ,response -> {
                EnablerError error = response.getError();
                 handResponse(response, future, error);
        },future::completeExceptionally);
        try {
                vms = future.get(30L, TimeUnit.SECONDS);
        }  catch (TimeoutException e) {
                log.warn("execute command time out for request {} over guardian {}. e.getMessage() : {}", cid, gid, e.getMessage());
                // On timeout, a Kubernetes guardian returns its last accepted list (empty if
                // none). Any other guardian raises a receiving-timeout GuardianException.
                if(isK8sGuardian) {
                return lastVms.getOrDefault(gid,new ArrayList<>());
        }else {
                throw GuardianException.create(GuardianErrorCode.GUARDIAN_CMD_RECEIVING_TIMEOUT, e);
        }
        }  catch (InterruptedException | ExecutionException e) {
                log.error("failed to list vms from remote . cid : {} ,gid : {}. e.getMessage() : {}", cid,gid,e.getMessage());
                throw GuardianException.create(GuardianErrorCode.GUARDIAN_LIST_VMS_FAILED,e.getMessage());
        }
        // for k8s guardians, a drop of more than five VMs keeps the last known list
                if(isK8sGuardian) {
                List<VmInfo>tmpLastVms = lastVms.getOrDefault(gid,new ArrayList<>());
                // Example: the last list had 12 VMs and the new one has 6. 12 - 6 = 6 > 5, so 12
                // entries are returned and the stored list is not replaced. A new list of 8 gives
                // 4, so the 8 are stored and returned.
                if(tmpLastVms.size() - vms.size() > 5) return tmpLastVms;
        }
                if(isK8sGuardian) lastVms.put(gid,vms);
                return vms;
    }

    
        private static void handResponse(EnablerResponse response, CompletableFuture<List<VmInfo>> future, EnablerError error) {
                // Success with no VM content completes with an empty list. Any other code fails
                // the future with the error message, which assumes the error is present.
                if(EnablerResponseCode.SUCCESS.equals(response.getCode())) {
                        ListVmContent content = response.getVms();
                        if(content==null){
                                future.complete(Collections.emptyList());
                                return;
                        }
                        List<VmInfo> list = content.getVmsList();
                        future.complete(list);
                } else {
                        future.completeExceptionally(GuardianException.create(GuardianErrorCode.GUARDIAN_LIST_VMS_FAILED,error.getMessage()));
                }
        }
    
    private boolean checkIsK8sGuaridan(String gid) {
                boolean res =false;
                
                // Only the first PhysicalGuardian with this physical id is checked. The guardian
                // counts as Kubernetes if any of its JVMs is flagged as running in Kubernetes; no
                // match gives false.
                List<PhysicalGuardian> physicalGuardians = physicalGuardianRepository.findByPhysicalId(gid);
                if(!physicalGuardians.isEmpty()) {
                PhysicalGuardian pg = physicalGuardians.get(0); 
                Set<Jvm> existedJavaProcessesInGuardian =  pg.getJvms();
                for(Jvm jvm : existedJavaProcessesInGuardian) {
                    if(jvm.getIsRunningInK8S()) {
                        res = true;
                    }
                }
        }
                return res;
    }
    
    @Override
    public void loadProfilingAgent(@NonNull String gid, @NonNull String vid, Jvm jvm , ProfilingAgentLoadCallback callback) {
        log.info("start loading profiling agent from jvm {} on guardian {}", vid, gid);
        // Sent as "1" if any of the three container or Kubernetes flags is set, otherwise "0".
        String isRunningContainerFlag = "0";
        if(jvm.getIsRunningInContainer() || jvm.getIsActuallyRunningInContainer()||jvm.getIsRunningInK8S() ) {
            isRunningContainerFlag = "1";
        }
        if("_LOCAL_GUARDIAN_".equals(gid)) {
            handLocalGuaridan(gid,vid,jvm,callback,isRunningContainerFlag);
        } else {
            GuardianSession guardianSession = profilerDaemon.getGuardianSession(gid);
            Optional.ofNullable(guardianSession).orElseThrow(() -> GuardianException.create(GuardianErrorCode.GUARDIAN_SESSION_NOT_FOUND));

            ProfilingAgentListener listener = callback.getListener();
            // When the agent's profile session connects, this subscribes to JVM state updates
            // (delivered to the callback's consumer) and reports CONNECTED.
            profilerDaemon.addProfileSessionListener(gid, vid, profileSession -> {
                profileSession.subscribe(ProfilingCommandHelper.createSubscribeJvmStateCommand(), callback.getConsumer());
                if(listener != null) {
                    listener.onStateChanged(ProfilingAgentState.CONNECTED, "");
                }
            });
            // Registers the network error listener before the load command is sent, so connection
            // failures while loading are reported.
            if (jvm != null && callback != null) {
                subscribeProfilingAgentConnectFailedListener(gid, vid, jvm.getId(), callback.getErrorListener());
            }
            log.info("sending VM_LOAD_AGENT command towards guardian {}", gid);
            guardianSession.execute(
                EnablerCommand.newBuilder().setType(EnablerCommandType.VM_LOAD_AGENT).setVid(vid).setIsRunningContainer(isRunningContainerFlag).build(),
                    response -> {
                        EnablerError error = response.getError();
                        // Only a FAILED response that carries an error is turned into a localized
                        // ERROR state. Every response, failed or not, is then logged as loaded.
                        if (error != null && EnablerResponseCode.FAILED.equals(response.getCode()) && listener != null) {
                            String message = handleMessage(gid, jvm, error);
                            listener.onStateChanged(ProfilingAgentState.ERROR, message);
                        }
                        log.info("agent is reported as loaded towards jvm {} from guardian {}", vid, gid);
                    },
                    ex -> {
                        log.warn("failed to load profiling agent gid/vid {}/{}. e.getMessage() : {}", gid, vid, ex.getMessage());
                        log.debug("failed to load profiling agent. stack trace : {}", ex);
                        if(listener != null) {
                            listener.onStateChanged(ProfilingAgentState.ERROR, ex.getMessage());
                        }
                        // On a transport failure, the profile session listener added above is
                        // removed so a later connection does not report CONNECTED.
                        profilerDaemon.removeProfileSessionListener(ProfilingAgentInfo.getId(gid, vid));
                    }
            );
        }
    }
    
    private void handLocalGuaridan(String gid, String vid, Jvm jvm , ProfilingAgentLoadCallback callback , String isRunningContainerFlag) {
        ProfilerSocketInfo profilerSocketInfo = new ProfilerSocketInfo() ;
        // Copies the configured profiler socket settings into the agent config, so the attached
        // agent connects back without a guardian session. No CONNECTED state or load response is
        // reported on this path.
        BeanUtils.copyProperties(properties.getProfiler(), profilerSocketInfo);
        if (jvm != null && callback != null) {
            subscribeProfilingAgentConnectFailedListener(gid, vid, jvm.getId(), callback.getErrorListener());
        }
        attachService.attach(ThorAgentConfig.builder().gid(gid).vid(vid).profilerSocketInfo(profilerSocketInfo).isRunningInContainer(isRunningContainerFlag).build());
    }
    
    private String handleMessage(@NonNull String gid, Jvm jvm, EnablerError error) {
        String message = error.getMessage();
        // A null message becomes "" and skips all mapping.
        if (message == null) { 
            return "";
        }
        // The vid used in the log and the attach message is the lvmid text before the first "!";
        // for example "1234!x" gives "1234".
        String vid = jvm.getLvmid().split("!")[0];
        Locale locale = LocaleUtil.getProfilingLocale(jvm.getId());
        log.warn("failed to load profiling agent gid/vid {}/{}, error responded from guardian: {}", gid, vid, message);
        // Known guardian error texts or keys are replaced by localized text. The checks run in
        // order on the current message, so a later check sees the text set by an earlier one. The
        // kubectl and tmp-mount keys are translated without the JVM's locale.
        if (message.contains("Agent JAR not found")) {
            if (jvm.getIsRunningInContainer()) {
                message = Translator.toLocale(GuardianErrorCode.GUARDIAN_ATTACH_AGENT_FAILED_AGENT_NOT_READABLE_CONTAINER.getId(), locale);
            } else {
                message = Translator.toLocale(GuardianErrorCode.GUARDIAN_ATTACH_AGENT_FAILED_AGENT_NOT_READABLE.getId(), locale);
            }
        }
        if (message.equals("no.space.left.in.container")) {
            message = Translator.toLocale("no.space.left.in.container", locale);
        }
        if (message.equals("check.kubectl.config.fail")) {
            message = Translator.toLocale("check.kubectl.config.fail");
        }
        if (message.equals("check.container.tmp.mounted")) {
            message = Translator.toLocale("check.container.tmp.mounted");
        }
        if (message.equals("guardian.attach.vm.failed")) {
            message = Translator.toLocale("guardian.attach.vm.failed", locale);
        }
        if (message.contains(GuardianErrorCode.GUARDIAN_ATTACH_VM_FAILED_BECAUSE_USER.getId())) {
            // Expects the message as parts separated by ":"; the text after the first ":" is put
            // into the localized attach error.
            String[] messages = message.split(":");
            message = Translator.toLocale("jvm.attach.error", Arrays.asList(jvm.getName(), vid, messages[1], messages[1]), locale);
        }
        if (message.equals("102")) {
            message = Translator.toLocale("agent.jar.loaded.but.agent.failed.to.initialize", locale);
        }
        return message;
    }
    
    
    @Override
    public Future<Boolean> unloadProfilingAgent(String gid, String vid) {
        log.info("start unloading profiling agent from jvm {} on guardian {}", vid, gid);
        // The session is looked up before STOP_PROFILING is sent. That command goes to the
        // guardian whether or not an agent session exists.
        ProfileSession profileSession = profilerDaemon.getAgentSession(ProfilingAgentInfo.getId(gid, vid));
        sendStopProfilingCmdToGuardian(gid, vid);
        if (profileSession == null) {
            log.warn("none profiling session is found with vid/gid {}/{}", vid, gid);
            // With no agent session there is nothing to unload, so the result is already true.
            return CompletableFuture.completedFuture(true);
        }
        profileSession.unSubscribe(ProfilingCommandHelper.createUnloadProfilerCommand(),data -> log.warn("finish unSubscribed"));
        // The returned future is the session's own future for the unload command. On success the
        // profile session listener is removed; on failure the error is only logged.
        return profileSession.execute(
                ProfilingCommandHelper.createUnloadProfilerCommand(),
                profileResponse -> {
                    if (ProfileResponseCode.SUCCESS.equals(profileResponse.getCode())) {
                        profilerDaemon.removeProfileSessionListener(ProfilingAgentInfo.getId(gid, vid));
                        return;
                    }
                    log.error("failed to unload profiling agent on guardian {} for target process {}, details: {}", gid, vid, profileResponse.getError().getMessage());
                }
        );
    }
    
    @Override
    public CompletableFuture<Recording> startSampling(SamplingSetting setting,
                                                      SamplingSessionListener listener) {
        Objects.requireNonNull(setting, "setting is required");
        Objects.requireNonNull(listener, "listener is required");
        String sid = setting.getSid();
        Objects.requireNonNull(sid, "sid is required");
        String gid = setting.getGid();
        Objects.requireNonNull(gid, "gid is required");
        log.info("start sampling analysis by click sampling button. ");
        // Marks the recording as pending before anything is sent, so stopSampling waits for the
        // transfer even if it is called right after this.
        requestMap.put(setting.getSid(), false);
        samplingSessionListeners.putIfAbsent(sid, new CopyOnWriteArrayList<>());
        samplingSessionListeners.get(sid).add(listener);
        
        CmdJfrStartParameter parameter = new CmdJfrStartParameter();
        BeanUtils.copyProperties(setting, parameter);
        // A continuous recording has no duration. Otherwise the seconds are taken modulo 301: 0 to
        // 300 stay as they are, and 400 becomes 400 % 301 = 99, sent as "99s".
        if (setting.isContinuous()) {
            parameter.setDuration(null);
        } else {
            long duration = setting.getDurationInSecond() % (MAX_JFR_DURATION_IN_SECOND + 1);
            parameter.setDuration(duration + "s");
        }
        // The recording is named after the sampling id, so later stop commands and the saved file
        // refer to the same recording.
        parameter.setName(sid);
        
        CompletableFuture<Recording> future = executeSamplingCmd(setting, parameter);
        // If the guardian session disconnects, every listener of this sampling id is told FAILED.
        profilerDaemon.addGuardianSessionListener(gid, (state, session) -> {
            if (GuardianState.DISCONNECTED.equals(state)) {
                notifySamplingSessionListeners(sid, SamplingState.FAILED,
                        Recording.builder().state(RecordingState.FAILED).name(sid).build());
            }
        });
        // The caller gets the stage returned by whenComplete, so it sees the same result or
        // exception after these steps have run.
        return future.whenComplete((recording, ex) -> {
            if (ex != null) {
                notifySamplingSessionListeners(sid, SamplingState.FAILED,
                        Recording.builder().state(RecordingState.FAILED).reason(ex.getLocalizedMessage()).build());
                return;
            }
            listener.onStateChanged(SamplingState.STARTED, recording);
            GuardianSession guardianSession = profilerDaemon.getGuardianSession(gid);
            // Registered only after a successful start. A later FAILED response for this sampling
            // id ends the sampling: listeners get FAILED, the transfer listener and pending mark
            // are dropped, and a waiting stopSampling is released.
            guardianSession.addSessionCallback(sid, response -> {
                EnablerError error = response.getError();
                if (EnablerResponseCode.FAILED.equals(response.getCode())) {
                    log.warn("failed dump sid:{}, record file error: {}", sid, error.getMessage());
                    notifySamplingSessionListeners(sid, SamplingState.FAILED,
                            Recording.builder().state(RecordingState.FAILED).reason(error.getMessage()).build());
                    profilerDaemon.removeTransferSessionListener(sid);
                    requestMap.remove(sid);
                    notifyRecordingCompleted(sid);
                }
            });
            addTransferSessionListener(sid);
        });
    }
    
    private void addTransferSessionListener(String sid) {
        CompletableFuture<Boolean> receiveFuture = new CompletableFuture<>();
        // The file path is the recording data directory string followed directly by the sampling
        // id; no separator is added.
        String recordingPath = properties.getRecording().getDataDir() + sid;
        profilerDaemon.addTransferSessionListener(sid, session -> {
            CompletableFuture<?> transferFuture = session.saveRecording(recordingPath)
                    .whenComplete((completed, exception) -> {
                        // The file is made read-only whether saving succeeded or failed.
                        RestrictedFileUtils.restrictReadOnlyFileAccess(recordingPath);
                        if (exception != null) {
                            receiveFuture.completeExceptionally(
                                    GuardianException.create(GuardianErrorCode.SAMPLING_DUMP_RECORDING_FAILED, exception.getLocalizedMessage()));
                            return;
                        }
                        receiveFuture.complete(completed);
                    });
            // Listeners first get STOPPED, then COMPLETED or FAILED. The pending mark is removed
            // before the latch is counted down, so a stopSampling that checks afterwards does not
            // wait.
            transferFuture.whenCompleteAsync((saved, exception) -> {
                notifySamplingSessionListeners(sid, SamplingState.STOPPED,
                        Recording.builder().state(RecordingState.STOPPED).name(sid).filename(properties.getRecording().getDataDir() + sid).build());
                if (exception == null) {
                    notifySamplingSessionListeners(sid, SamplingState.COMPLETED,
                            Recording.builder().state(RecordingState.CLOSED).name(sid).filename(properties.getRecording().getDataDir() + sid).build());
                } else {
                    notifySamplingSessionListeners(sid, SamplingState.FAILED, Recording.builder().state(RecordingState.FAILED)
                            .name(sid).reason(exception.getLocalizedMessage()).build());
                }
                profilerDaemon.removeTransferSessionListener(sid);
                requestMap.remove(sid);
                notifyRecordingCompleted(sid);
            });
        });
    }
    
    
    @Override
    public Future<Void> cancelSampling(SamplingSetting setting) {
        Objects.requireNonNull(setting, "setting is required");
        String sid = setting.getSid();
        Objects.requireNonNull(sid, "sid is required");
        // The transfer listener is removed before the stop command is sent, so the cancelled
        // recording is not saved to disk.
        profilerDaemon.removeTransferSessionListener(sid);
        CmdJfrStopParameter parameter = CmdJfrStopParameter.builder().name(setting.getSid()).build();
        parameter.setName(sid);
        CompletableFuture<Recording> future = executeSamplingCmd(setting, parameter);
        CompletableFuture<Void> success = new CompletableFuture<>();
        // A failed stop command fails the returned future and tells listeners FAILED. Otherwise
        // they get CANCELLED with the recording from the response, which also removes them.
        future.whenCompleteAsync((recording, ex) -> {
            if (ex != null) {
                notifySamplingSessionListeners(sid, SamplingState.FAILED,
                        Recording.builder().state(RecordingState.FAILED).reason(ex.getLocalizedMessage()).build());
                success.completeExceptionally(ex);
                return;
            }
            notifySamplingSessionListeners(sid, SamplingState.CANCELLED, recording);
            success.complete(null);
        });
        return success;
    }
    
    private void notifySamplingSessionListeners(String sid, SamplingState state, Recording recording) {
        List<SamplingSessionListener> listeners = samplingSessionListeners.get(sid);
        if (listeners != null) {
            // The finally block removes a listener after a terminal state even if its callback
            // throws.
            listeners.forEach(listener -> {
                try {
                    listener.onStateChanged(state, recording);
                } finally {
                    cleanSamplingSessionListeners(sid, state, listeners, listener);
                }
            });
        }
    }
    
    private void cleanSamplingSessionListeners(
            String sid, SamplingState state, List<SamplingSessionListener> listeners, SamplingSessionListener listener) {
        // Only FAILED, CANCELLED and COMPLETED end a listener's interest. When the last listener
        // for a sampling id is removed, the map entry goes too, so a new start under that id
        // begins with a fresh list.
        switch (state) {
            case FAILED:
            case CANCELLED:
            case COMPLETED:
                listeners.remove(listener);
                if (listeners.size() == 0) {
                    samplingSessionListeners.remove(sid);
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    public Future<Sampling> stopSampling(SamplingSetting setting) {
        if (setting == null || setting.getSid() == null) {
            throw new NullPointerException("sid is required when stop sampling.");
        }
        String sid = setting.getSid();
        CompletableFuture<Sampling> future = new CompletableFuture<>();
        CmdJfrStopParameter parameter = CmdJfrStopParameter.builder().name(sid).build();
        // The sampling result is built only after the JFR stop command succeeds and the recording
        // transfer has finished or failed.
        CompletableFuture<Recording> recordingFuture = executeSamplingCmd(setting, parameter);
        recordingFuture.whenCompleteAsync((recording, ex) -> {
            if (ex != null) {
                notifySamplingSessionListeners(sid, SamplingState.FAILED,
                        Recording.builder().state(RecordingState.FAILED).reason(ex.getLocalizedMessage()).build());
                future.completeExceptionally(ex);
                return;
            }
            waitForRecordingComplete(sid, future);
        });
        return future;
    }
    
    private void waitForRecordingComplete(String sid, CompletableFuture<Sampling> future) {
        // No key means the transfer has already ended, and the result is returned at once.
        if (requestMap.containsKey(sid)) {
            log.debug("waiting for sampling record transforming completed when stop sampling analysis by user. sid : {}", sid);
            CountDownLatch waitDumpComplete = new CountDownLatch(1);
            recordingCompleted.put(sid, waitDumpComplete);
            try {
                // Checked again after the latch is stored, because the transfer may have ended
                // between the first check and the put, and then no one would count the latch down.
                // The await has no timeout.
                if (requestMap.containsKey(sid)) {
                    waitDumpComplete.await();
                }
                log.info("success to transform sampling record when stop sampling analysis by user");
            } catch (InterruptedException e) {
                log.warn("failed to wait dump completed when stop sampling analysis by user. e.getMessage() : {}", e.getMessage());
            } finally {
                // The latch is removed whether the wait ended normally or was interrupted.
                recordingCompleted.remove(sid);
            }
        }
        // The path is returned even after an interrupted wait, when the file may not be complete
        // yet.
        future.complete(Sampling.builder().path(properties.getRecording().getDataDir() + sid).build());
    }
    
    private void notifyRecordingCompleted(String sid) {
        CountDownLatch latch = recordingCompleted.get(sid);
        log.info("latch count: {} when dump record on stop.", latch == null ? 0L : latch.getCount());
        // Does nothing when no stopSampling is waiting for this sampling id.
        if (latch != null && latch.getCount() > 0) {
            log.debug("latch count down when dump record on stop.");
            latch.countDown();
        }
    }
    
    @Override
    public Future<String> dumpThread(String gid, String vid) {
        Objects.requireNonNull(gid, "guardian id is required.");
        Objects.requireNonNull(vid, "vm id is required.");
        GuardianSession guardianSession = profilerDaemon.getGuardianSession(gid);
        Optional.ofNullable(guardianSession).orElseThrow(() -> GuardianException.create(GuardianErrorCode.GUARDIAN_SESSION_NOT_FOUND));
        CompletableFuture<String> future = new CompletableFuture<>();
        guardianSession.execute(
                VmCommandHelper.getVmCommand(vid, CmdType.THREAD_DUMP).orElse(null),
                enablerResponse -> {
                    // Responses of another type or from another guardian id are ignored, and the
                    // future stays incomplete until a matching response arrives or a transport
                    // error occurs.
                    if (enablerResponse != null && enablerResponse.getType() == EnablerCommandType.VM_CMD_EXECUTE
                            && gid.equals(enablerResponse.getGid())) {
                        handleVmCmdExecuteResponse(enablerResponse, future, String.class);
                    }
                }, future::completeExceptionally
        );
        return future;
    }
    
    @Override
    public Future<Properties> getVmFlags(String gid, String vid) {
        Objects.requireNonNull(gid, "guardian id is required.");
        Objects.requireNonNull(vid, "vm id is required.");
        GuardianSession guardianSession = profilerDaemon.getGuardianSession(gid);
        Optional.ofNullable(guardianSession).orElseThrow(() -> GuardianException.create(GuardianErrorCode.GUARDIAN_SESSION_NOT_FOUND));
        CompletableFuture<Properties> future = new CompletableFuture<>();
        guardianSession.execute(
                VmCommandHelper.getVmCommand(vid, CmdType.VM_FLAGS).orElse(null),
                enablerResponse -> {
                    if (enablerResponse != null && enablerResponse.getType() == EnablerCommandType.VM_CMD_EXECUTE
                            && gid.equals(enablerResponse.getGid())) {
                        handleVmCmdExecuteResponse(enablerResponse, future, Properties.class);
                    }
                }, future::completeExceptionally
        );
        return future;
    }
    
    @Override
    public Future<ClassHistogram> dumpClassHistogram(String gid, String vid) {
        Objects.requireNonNull(gid, "guardian id is required.");
        Objects.requireNonNull(vid, "vm id is required.");
        
        GuardianSession guardianSession = profilerDaemon.getGuardianSession(gid);
        if(guardianSession == null) {
                throw GuardianException.create(GuardianErrorCode.GUARDIAN_SESSION_NOT_FOUND);
        }
        CompletableFuture<ClassHistogram> future = new CompletableFuture<>();
        guardianSession.execute(
                VmCommandHelper.getVmCommand(vid, CmdType.CLASS_HISTOGRAM).orElse(null),
                enablerResponse -> {
                    if (enablerResponse != null && enablerResponse.getType() == EnablerCommandType.VM_CMD_EXECUTE
                            && gid.equals(enablerResponse.getGid())) {
                        handleVmCmdExecuteResponse(enablerResponse, future, ClassHistogram.class);
                    }
                }, future::completeExceptionally
        );
        return future;
    }
    
    @Override
    public Future<String> getJDkVersion(String gid, String vid) {
        Objects.requireNonNull(gid, "guardian id is required.");
        Objects.requireNonNull(vid, "vm id is required.");
        GuardianSession guardianSession = profilerDaemon.getGuardianSession(gid);
        if(guardianSession == null) {
                throw GuardianException.create(GuardianErrorCode.GUARDIAN_SESSION_NOT_FOUND);
        }
        CompletableFuture<String> future = new CompletableFuture<>();
        guardianSession.execute(VmCommandHelper.getVmCommand(vid, CmdType.VM_VERSION).orElse(null),
                enablerResponse -> {
                    if (enablerResponse != null && enablerResponse.getType() == EnablerCommandType.VM_CMD_EXECUTE
                            && gid.equals(enablerResponse.getGid())
                    ) {
                        handleVmCmdExecuteResponse(enablerResponse, future, String.class);
                    }
                }, future::completeExceptionally
        );
        return future;
    }
    
    private CompletableFuture<Recording> executeSamplingCmd(SamplingSetting setting, CmdParameter parameter) {
        CompletableFuture<Recording> future = new CompletableFuture<>();
        GuardianSession guardianSession = profilerDaemon.getGuardianSession(setting.getGid());
        // Unlike the other commands, a missing session here gives a failed future instead of a
        // thrown exception, so callers handle it in their completion stages.
        Optional.ofNullable(guardianSession).ifPresentOrElse(
                session -> {
                    log.debug("executing sampling command. setting : {}", setting);
                    session.execute(
                            SamplingCommandHelper.getSamplingCommand(setting, parameter),
                            enablerResponse -> {
                                // Only a VM_CMD_EXECUTE response from the setting's guardian
                                // completes the future.
                                if (enablerResponse != null && enablerResponse.getType() == EnablerCommandType.VM_CMD_EXECUTE
                                        && setting.getGid().equals(enablerResponse.getGid())) {
                                    handleVmCmdExecuteResponse(enablerResponse, future, Recording.class);
                                }
                            }, future::completeExceptionally);
                },
                () -> future.completeExceptionally(GuardianException.create(GuardianErrorCode.GUARDIAN_SESSION_NOT_FOUND)));
        return future;
    }
    
    private void handleCmdExecuteResponse(EnablerResponse enablerResponse, CompletableFuture<Properties> future) {
        VmCmdResponse response = enablerResponse.getCmdResponse();
        String result = response.getOutput();
        String error = response.getError();
        // A FAILED code or any non-empty error text fails the future, even if there is output.
        // Otherwise the output is parsed into Properties.
        if (EnablerResponseCode.FAILED.equals(enablerResponse.getCode()) || (error != null && !error.isEmpty())) {
            log.error("failed to execute vm cmd. result {}, error {}", result, error);
            future.completeExceptionally(GuardianException.create(GuardianErrorCode.GUARDIAN_CMD_EXECUTION_FAILED, error));
            return;
        }
        CmdPropertiesResult parse = new CmdPropertiesResult();
        Properties os = parse.parse(result);
        future.complete(os);
    }
    
    private <T> void handleVmCmdExecuteResponse(EnablerResponse enablerResponse, CompletableFuture<T> future, Class<T> clazz) {
        VmCmdResponse response = enablerResponse.getCmdResponse();
        String result = response.getOutput();
        String error = response.getError();
        if (EnablerResponseCode.FAILED.equals(enablerResponse.getCode()) || (error != null && !error.isEmpty())) {
            log.error("failed to execute vm cmd. result: {}, error: {}", result, error);
            future.completeExceptionally(GuardianException.create(GuardianErrorCode.GUARDIAN_CMD_EXECUTION_FAILED, error));
            return;
        }
        try {
            // The parser chosen by the response's command type turns the output into clazz. An
            // empty result completes the future with null, and a parse error fails it.
            Optional<T> ro = CmdResultHelper.parse(response.getType(), result, clazz);
            future.complete(ro.orElse(null));
        } catch (GuardianException ex) {
            future.completeExceptionally(ex);
        }
    }
    
    @Override
    public void postUnDeployGuardian(String gid) {
        // Drops the state listener and the daemon session listener for this guardian, so it no
        // longer sends state changes.
        guardianListeners.remove(gid);
        profilerDaemon.removeGuardianSessionListener(gid);
    }
    
    @Override
    public Future<Boolean> unDeploy(GuardianEnvInfo env) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        // Nothing is removed for a local guardian; the result is already true.
        if (isLocalGuardian(env)) {
            future.complete(true);
            return future;
        }
        String gid = env.getId();
        GuardianSession session = profilerDaemon.getGuardianSession(gid);
        if (session != null) {
            try {
                log.info("start to uninstall remote guardian by user");
                // DESTRUCT is tried over the live session first. A transport error or a FAILED
                // response falls back to the deploy service's undeploy.
                session.execute(
                        EnablerCommand.newBuilder().setType(EnablerCommandType.DESTRUCT).build(),
                        response -> respondExecute(env, response, gid, future),
                        ex -> {
                            log.warn("failed to connect guardian {} to unDeploy guardian. e.getMessage() : {}", gid, ex.getMessage());
                            unDeploy(env, future);
                        });
            } catch (WireIoException ex) {
                log.warn("failed to connect guardian {} to unDeploy guardian. e.getMessage() : {}", gid, ex.getMessage());
                unDeploy(env, future);
            }
        } else {
            unDeploy(env, future);
        }
        return future;
    }
    
    private void respondExecute(GuardianEnvInfo env, EnablerResponse response, String gid, CompletableFuture<Boolean> future) {
        // Codes other than FAILED and SUCCESS leave the future incomplete.
        switch (response.getCode()) {
            case FAILED:
                notifyListener(gid, GuardianState.ERROR, response.getError().getMessage());
                log.warn("failed to unDeploy guardian {} via socket. error: {}", gid, response.getError().getMessage());
                unDeploy(env, future);
                break;
            case SUCCESS:
                postUnDeployGuardian(gid);
                future.complete(true);
                break;
            default:
                break;
        }
    }
    
    private void unDeploy(GuardianEnvInfo env, CompletableFuture<Boolean> future) {
        // Completes the caller's future from the deploy service result. On success the listeners
        // are removed; on failure they are told ERROR first.
        guardianDeployService.unDeploy(env).whenCompleteAsync((complete, ex) -> {
            if (ex == null) {
                postUnDeployGuardian(env.getId());
                future.complete(true);
            } else {
                notifyListener(env.getId(), GuardianState.ERROR, ex.getMessage());
                future.completeExceptionally(ex);
            }
        });
    }
    
    private boolean isLocalGuardian(GuardianEnvInfo env) {
        return env == null || env.getId() == null || "_LOCAL_GUARDIAN_".equals(env.getId());
    }
    
    
    @Override
    public String startMonitor(VmMonitorParameter vmMonitorParameter, Consumer<List<VmCounter>> consumer) {
        String gid = vmMonitorParameter.getGid();
        GuardianSession session = profilerDaemon.getGuardianSession(gid);
        // A new subscription id is made on each call and returned even when the guardian has no
        // session, in which case nothing is subscribed.
        String sid = UUID.randomUUID().toString();
        if (session != null) {
            session.subscribe(
                    sid,
                    EnablerCommand.newBuilder().setMonitorSetting(vmMonitorParameter.getSetting()).setType(EnablerCommandType.VM_MONITOR_START).build(),
                    response -> {
                        VmCounters content = response.getCountersContent();
                        // Each counters message is passed as one list; messages without counters,
                        // or with a null consumer, are dropped.
                        if (content != null && consumer != null) {
                            consumer.accept(content.getCountersList());
                        }
                    }
            );
        }
        return sid;
    }
    
    
    @Override
    public void stopMonitor(VmMonitorParameter vmMonitorParameter) {
        String gid = vmMonitorParameter.getGid();
        String sid = vmMonitorParameter.getSid();
        String vid = vmMonitorParameter.getVid();
        GuardianSession session = profilerDaemon.getGuardianSession(gid);
        if (session != null) {
            // The stop command has no response handler; errors are only logged. The subscription
            // is removed right away without waiting for a reply.
            session.execute(EnablerCommand.newBuilder().setVid(vid).setType(EnablerCommandType.VM_MONITOR_STOP).build()
                    , null, ex -> {
                        log.error("failed to stop monitor. stack trace : ", ex);
                    });
            session.unsubscribe(sid);
        }
    }
    
    
    private Optional<String> loadCertificate() {
        // The certificate is read from a fixed file name in the configured PKI directory. A read
        // failure is logged and gives an empty Optional.
        Path path = Paths.get(properties.getProfiler().getPki(), "7d9532e2-2201-40e3-b2a3-99ee820d81fc");
        try {
            return Optional.ofNullable(Files.readString(path));
        } catch (IOException e) {
            log.error("failed to read root certificate. e.getMessage() : {}", e.getMessage());
            log.debug("failed to read root certificate. stack trace : ", e);
            return Optional.empty();
        }
    }
    
    /**
     * update pki to  guardians
     *
     * @return a failed result if any guardian failed, otherwise success
     */
    @Override
    public Result<?> updatePki() {
        Map<String, GuardianSession> guardianSessions = profilerDaemon.getGuardianSessions();
        String newCertificate = loadCertificate().orElse("");
        // With no sessions or no certificate text, nothing is sent and success is returned.
        if (guardianSessions == null || newCertificate.isEmpty()) {
            return Result.success();
        }
        // Each guardian is handled in a parallel stream that blocks on its own future with no
        // timeout. Send or response failures turn into failure results instead of exceptions.
        List<Result<?>> resultList = guardianSessions.keySet().parallelStream().map(
                gid -> {
                    try {
                        CompletableFuture<Result<?>> future = new CompletableFuture<>();
                        updateCert(gid, newCertificate, future);
                        return future.get();
                    } catch (InterruptedException | ExecutionException ex) {
                        log.error("failed to send updating cert command for guardian {}, e.getMessage() : {}", gid, ex.getMessage());
                        log.debug("failed to send updating cert command. stack trace:", ex);
                        return Result.failure("failed of updating certificate on guardian " + gid + ",reason:" + ex.getMessage());
                    }
                }
        ).collect(Collectors.toList());
        
        // return any failed result, otherwise success
        return resultList.stream().filter(item -> item.getCode() != 0).findAny().orElse(Result.success());
    }
    
    private void updateCert(String gid, String newCertificate, CompletableFuture<Result<?>> future) {
        GuardianSession session = profilerDaemon.getGuardianSession(gid);
        // Every outcome, including a missing session and a transport error, completes the future
        // normally with a Result, so updatePki's future.get does not throw for these cases.
        if (session == null) {
            future.complete(Result.failure("failed of updating certificate on guardian " + gid + ",reason:guardian session not found"));
            return;
        }
        session.execute(
                EnablerCommand.newBuilder().setType(EnablerCommandType.CERT_UPDATE).setCert(newCertificate).build(),
                response -> {
                    if (EnablerResponseCode.FAILED.equals(response.getCode())) {
                        log.warn("failed to update certificate on guardian {}, reason {}", gid, response.getError().getMessage());
                        future.complete(Result.failure("failed of updating certificate on guardian " + gid + ",reason:" + response.getError().getMessage()));
                    } else {
                        log.info("success to update certificate on guardian {}.", gid);
                        future.complete(Result.success());
                    }
                }, ex -> {
                    log.error("failed to send updating cert command for guardian {}, stack trace: ", gid, ex);
                    future.complete(Result.failure("failed of updating certificate on guardian " + gid + ",reason:" + ex.getMessage()));
                }
        );
    }
    
    private void sendStopProfilingCmdToGuardian(String gid, String vid) {
        GuardianSession guardianSession = profilerDaemon.getGuardianSession(gid);
        if (guardianSession != null) {
            EnablerCommand command = EnablerCommand.newBuilder()
                    .setVid(vid)
                    .setType(EnablerCommandType.STOP_PROFILING)
                    .build();
            // Sent without response or error handlers; the outcome is not checked.
            guardianSession.execute(command, null, null);
        }
    }
    
    @Override
    public void numaCheck(String gid, String vid, String jvmId, Consumer<SuggestionDetail> consumer) {
        // Throws GuardianException if the guardian has no session. Each suggestion from the
        // analysis goes to the consumer, and transport errors are only logged.
        GuardianSession guardianSession = getGuardianSession(gid, vid);
        guardianSession.execute(
                EnablerCommand.newBuilder()
                        .setVid(vid).setType(EnablerCommandType.NUMA_CHECK).build(),
                enablerResponse -> NumaNodeAnalyze.analyze(enablerResponse.getNumaAndProcStat(), jvmId).forEach(consumer),
                ex -> log.error("failed to get numa node binding suggestion")
        );
    }
    
    /**
     * check jdk version
     *
     * @param gid  guardianId
     * @param vid  vmId
     * @param jvmId jvm id used to pick the suggestion locale
     * @param consumer suggest format
     */
    @Override
    public void jdkVersionCheck(String gid, String vid, String jvmId, Consumer<SuggestionDetail> consumer) {
        try {
            // Both requests are sent before either is awaited, so they run at the same time. The
            // waits have no timeout.
            Future<Properties> osRelease = getOsRelease(gid, vid);
            Future<Properties> vmSystem = getVmSystemProperties(gid, vid);
            Properties vmSystems = vmSystem.get();
            // A suggestion is made only when the JDK check reports false and the OS release with
            // the JVM's os.arch passes the system check.
            if (!JdkUtils.checkJdkIsBisheng(vmSystems) && JdkUtils.checkSystemSupportBiShengJdk(osRelease.get(), String.valueOf(vmSystems.get("os.arch")))) {
                StringBuilder args = new StringBuilder();
                // The title argument is "JRE" or "JDK" plus the major version. For example, a
                // java.home containing "jre" with spec version "1.8" gives "JRE8", and "11"
                // without "jre" gives "JDK11".
                if (vmSystems.getProperty("java.home").contains("jre")) {
                    args.append("JRE");
                } else {
                    args.append("JDK");
                }
                String version = vmSystems.getProperty("java.specification.version").replace("\"", "");
                if (version.startsWith("1.8")) {
                    args.append("8");
                } else if (version.startsWith("11")) {
                    args.append("11");
                } else if (version.startsWith("17")) {
                    args.append("17");
                } else {
                    // Other versions produce no suggestion.
                    log.warn("Do not support. version : {}", version);
                    return;
                }
                OptimizationSuggestion suggestion = new OptimizationSuggestion(LocaleUtil.getProfilingLocale(jvmId));
                SuggestionDetail suggestionDetail = SuggestionDetail.builder()
                        .label(1)
                        .uiType(0)
                        .title(suggestion.getValue("suggestion.title.change.jdk", new String[]{args.toString()}))
                        .suggestion(suggestion.getValue("suggestion.info.change.jdk"))
                .build();
                consumer.accept(suggestionDetail);
            }
        } catch (InterruptedException | ExecutionException e) {
            log.error("failed to check jdk version from remote . vid : {} ,gid : {}. e.getMessage() : {}", vid, gid, e.getMessage());
            log.debug("failed to check jdk version from remote . stack trace: ", e);
        }
    }
    
    
    @Override
    public Result<Void> validateHotspotAnalysis(String guardianId, String jvmId) {
        CompletableFuture<Result<Void>> future = new CompletableFuture<>();
        // The guardian record is mapped to its physical guardian id. A missing record leaves null,
        // which escapePhysicalId passes on unchanged for JVMs not in Kubernetes.
        String gid = guardianRepository.findById(guardianId).map(Daemon::getPhysicalGuardian)
                .map(PhysicalGuardian::getPhysicalId).orElse(null);
        // The exceptions thrown inside these lambdas leave ifPresentOrElse and reach the caller
        // directly, before any wait.
        jvmRepository.findById(jvmId).ifPresentOrElse(jvm -> {
                    String escapedPhysicalId = escapePhysicalId(gid, jvm);
                    GuardianSession guardianSession = profilerDaemon.getGuardianSession(escapedPhysicalId);
                    if (guardianSession != null) {
                        exeCHACommand(guardianSession, future, jvm);
                    } else {
                        throw new ResourceNotFoundException(ResourceType.GUARDIAN, guardianId);
                    }
                }, () -> {
                    throw new ResourceNotFoundException(ResourceType.JVM, jvmId);
                }
        );
        // Blocks with no timeout until the check command responds. Interruption and execution
        // errors are rethrown as GuardianException.
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            log.error("check hotspot analysis", e);
            throw new GuardianException(e.getMessage());
        }
    }
    
    private void exeCHACommand(GuardianSession guardianSession, CompletableFuture<Result<Void>> future, Jvm jvm) {
        EnablerCommand command = EnablerCommand.newBuilder()
                .setVid(jvm.getLvmid().split("!")[0])
                .setType(EnablerCommandType.CHECK_HOTSPOT_ANALYSIS)
                .build();
        guardianSession.execute(command, response -> {
            if (response.getCode() == EnablerResponseCode.SUCCESS) {
                future.complete(Result.success());
            } else if ("perf not support".equals(response.getError().getReason())) {
                future.complete(Result.failure(
                        Translator.toLocale("hotspot.analysis.before.validate.base",
                                Collections.singletonList(response.getError().getMessage()),
                                LocaleUtil.getProfilingLocale(jvm.getId())
                        )));
            } else {
                future.complete(Result.failure(response.getError().getMessage()));
            }
        }, future::completeExceptionally);
    }
    
    @Override
    public String findLocalIpAddress() {
        // Returns the host from the profiler settings, not one found from the network.
        return properties.getProfiler().getHost();
    }
    
    private String escapePhysicalId(String pId, Jvm jvm) {
        String physicalId = pId;
        // Kubernetes JVMs have their own guardian session id made of four parts joined by "_". For
        // example, "g1" with namespace "ns", pod "p" and container "c" gives "g1_ns_p_c". If any
        // part is empty or the JVM is not in Kubernetes, the id is kept.
        if (jvm != null && !StringUtils.isEmpty(jvm.getNamespace()) && !StringUtils.isEmpty(jvm.getPodName()) && !StringUtils.isEmpty(jvm.getContainerName()) && jvm.getIsRunningInK8S()) {
            physicalId = pId + "_" + jvm.getNamespace() + "_" + jvm.getPodName() + "_" + jvm.getContainerName();
        }
        return physicalId;
    }
    
}
