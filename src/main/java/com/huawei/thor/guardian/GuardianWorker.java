/*
 * Runs one guardian session as a non-daemon thread: it receives EnablerCommand messages over a
 * WireIo connection, hands each to a shared thread pool, and dispatches it by type through a map
 * of handlers that answer with EnablerResponse messages. The run method blocks on a lock condition
 * until terminate clears isRunning. Two static timers, created once per process, probe or rebuild
 * the server connection and validate temporary files through whichever worker ran last. Reconnect
 * failure, self-destruction and process exit all end in terminate. The attach service, the timers,
 * the active worker and the init flag are static and shared by every instance.
 */
package com.huawei.thor.guardian;

import com.huawei.thor.guardian.attach.HotSpotProfilerAttachService;
import com.huawei.thor.guardian.attach.ProfilerAttachService;
import com.huawei.thor.guardian.cmd.CmdExecutor;
import com.huawei.thor.guardian.cmd.CmdParameter;
import com.huawei.thor.guardian.cmd.CmdResponse;
import com.huawei.thor.guardian.cmd.CmdType;
import com.huawei.thor.guardian.cmd.HotSpotExecutor;
import com.huawei.thor.guardian.exception.GuardianErrorCode;
import com.huawei.thor.guardian.exception.GuardianException;
import com.huawei.thor.guardian.jni.Disassembler;
import com.huawei.thor.guardian.message.EnablerCommand;
import com.huawei.thor.guardian.message.EnablerCommandType;
import com.huawei.thor.guardian.message.EnablerError;
import com.huawei.thor.guardian.message.EnablerResponse;
import com.huawei.thor.guardian.message.EnablerResponseCode;
import com.huawei.thor.guardian.message.ListVmContent;
import com.huawei.thor.guardian.message.RecordingStartRequest;
import com.huawei.thor.guardian.message.VmCmd;
import com.huawei.thor.guardian.message.VmCmdResponse;
import com.huawei.thor.guardian.message.VmCounters;
import com.huawei.thor.guardian.message.VmInfo;
import com.huawei.thor.guardian.monitor.HotspotVmMonitor;
import com.huawei.thor.guardian.monitor.VmMonitor;
import com.huawei.thor.guardian.numa.NodeBindingHelper;
import com.huawei.thor.guardian.recording.GcLogFileHandler;
import com.huawei.thor.guardian.recording.RecordingTransfer;
import com.huawei.thor.guardian.util.ContainerUtil;
import com.huawei.thor.guardian.util.FileUtil;
import com.huawei.thor.guardian.util.GuardianThreadPoolUtils;
import com.huawei.thor.guardian.util.GuardianTmpFileValidateUtils;
import com.huawei.thor.guardian.util.JfcSettingUtil;
import com.huawei.thor.guardian.util.K8SThreadPoolUtils;
import com.huawei.thor.guardian.util.K8sUtil;
import com.huawei.thor.guardian.util.PermissionUtil;
import com.huawei.thor.guardian.util.RecordingUtil;
import com.huawei.thor.guardian.util.ValidateUtils;
import com.huawei.thor.guardian.util.VmUtil;
import com.huawei.thor.guardian.virtualmachine.VirtualMachineFacade;
import com.huawei.thor.profiler.ProfilerSocketInfo;
import com.huawei.thor.profiler.agent.ThorAgentConfig;
import com.huawei.thor.profiler.message.SessionResponse;
import com.huawei.thor.profiler.message.SessionType;
import com.huawei.thor.profiler.tls.SslEngineFactory;
import com.huawei.thor.profiler.util.Strings;
import com.huawei.thor.profiler.wire.WireIo;
import com.huawei.thor.profiler.wire.WriteCallback;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GuardianWorker extends Thread {

    /**
     * Compared with the command's heartbeat flag: a value of 0 asks for a full VM listing, and any
     * other value gets an empty heartbeat reply.
     */
    private static final int HEART_BEAT_DISABLED = 0;
    /**
     * Bounds of the random reconnect delay in seconds. nextInt(30) yields 0 to 29, and the minimum
     * lifts anything below 5 up to 5.
     */
    private static final int RANDOM_SECONDS_BOUND_MAX = 30;
    private static final int RANDOM_SECONDS_BOUND_MIN = 5;
    /**
     * Reconnect attempts allowed before the first VMS_LIST command arrives. After that command
     * isInit is true and this limit no longer applies.
     */
    private static final int MAX_RECONNECT_TIMES = 5 ;
    /**
     * Overall reconnect window in milliseconds, which is three minutes. Once it is exceeded, the
     * next attempt is the last one.
     */
    private static final int MAX_RECONNECT_MS = 180000 ;
    private static ProfilerAttachService attachService;
    private static Timer guardianTmpFileValidateTimer;
    private static Timer reconnectTimer;
    /**
     * The worker that most recently entered run. The static timers always act on this worker, not
     * on the worker that created them.
     */
    private static GuardianWorker inActiveWorker;
    private static int seq = 0;
    /**
     * Set by the first VMS_LIST command and never cleared. It tells doReconnect whether the
     * attempt limit applies.
     */
    private static volatile boolean isInit = false;

    /**
     * The lock and condition pair lets run sleep until terminate signals it. isRunning is the
     * condition's predicate.
     */
    private final ReentrantLock terminationLock = new ReentrantLock();
    private final Condition terminateCondition = terminationLock.newCondition();
    @NonNull
    private final ProfilerSocketInfo socketInfo;
    @NonNull
    private final WireIo wireIo;
    @NonNull
    private final String guardianId;
    /**
     * Both flags are volatile because they are written by terminate on pool or timer threads and
     * read by run, the receive callback and reConnect.
     */
    private volatile boolean isRunning = true;
    private volatile boolean isTerminated = false;
    private boolean isK8SMaster = false;
    /**
     * Starts at construction time, so during the first 20 seconds reConnect probes the connection
     * instead of rebuilding it straight away.
     */
    private volatile long lastVmListQueryTimestamp = System.currentTimeMillis();
    /**
     * Guards compareAndDoConnect so that only one reconnect loop runs at a time, even when the
     * timer thread and a write-failure callback both ask for one.
     */
    private final AtomicBoolean isReconnect = new AtomicBoolean(Boolean.FALSE);
    private VmMonitor vmMonitor;
    private final SecureRandom random = new SecureRandom();
    /**
     * Cached guardian address. It stays empty until getHost resolves one successfully.
     */
    private String host = "";
    private final RecordingUtil recordingUtil;
    /**
     * Maps each command type to its handler. TERMINATE is absent because handleCommand handles it
     * directly, and types without an entry are ignored.
     */
    private final Map<EnablerCommandType, Consumer<EnablerCommand>> commandHandleMap = new HashMap<>();

    public GuardianWorker(ProfilerSocketInfo socketInfo, WireIo wireIo, String gid, boolean isK8SMaster) {
        this.socketInfo = socketInfo;
        this.wireIo = wireIo;
        this.guardianId = gid;
        this.recordingUtil = new RecordingUtil(this.socketInfo, this.wireIo);
        // seq is a static counter, so successive workers get distinct thread names. Non-daemon
        // status keeps the JVM alive while run waits.
        super.setName("thor-guardian-worker-" + seq++);
        super.setDaemon(false);
        initHandleMap();
        this.isK8SMaster = isK8SMaster;
        // Only a Kubernetes master worker starts background collection of VMs from pods. Its
        // results are read later by handleListVmsWhenHeatbeatDisabled through
        // K8sUtil.listVmsFromPods.
        if (this.isK8SMaster) {
            K8SThreadPoolUtils.getInstance().execute(
                () -> K8sUtil.startCollectVmsFromPods(this.guardianId, this.socketInfo));
        }
        // Makes sure the profile log file exists under the recording log directory before any
        // command runs.
        FileUtil.createDirOrFile(RecordingTransfer.GUARDIAN_RECORDING_LOG_DIR + File.separator + "profile.log");
    }

    private void initHandleMap() {
        this.commandHandleMap.put(EnablerCommandType.DESTRUCT, this::handleDestruct);
        this.commandHandleMap.put(EnablerCommandType.VMS_LIST, this::handleListVms);
        this.commandHandleMap.put(EnablerCommandType.VM_CMD_EXECUTE, this::handleVmCommand);
        this.commandHandleMap.put(EnablerCommandType.VM_MONITOR_START, this::handleStartMonitor);
        this.commandHandleMap.put(EnablerCommandType.VM_MONITOR_STOP, this::handleStopMonitor);
        this.commandHandleMap.put(EnablerCommandType.VM_LOAD_AGENT, this::handleLoadAgent);
        this.commandHandleMap.put(EnablerCommandType.CERT_UPDATE, this::handleCertUpdate);
        this.commandHandleMap.put(EnablerCommandType.STOP_PROFILING, this::handleStopProfile);
        this.commandHandleMap.put(EnablerCommandType.NUMA_CHECK, this::handleNumaCheck);
        this.commandHandleMap.put(EnablerCommandType.GC_LOG, this::collectGcLog);
        this.commandHandleMap.put(EnablerCommandType.OS_RELEASE, this::collectOsRelease);
        this.commandHandleMap.put(EnablerCommandType.CHECK_HOTSPOT_ANALYSIS, this::validateBeforeHotspotAnalysis);
        this.commandHandleMap.put(EnablerCommandType.KERNEL_METHOD_DISASSEMBLE, this::handleKernelMethodDisassemble);
    }

    /**
     * Called every 8 seconds by the reconnect timer. A terminated worker does nothing. Otherwise a
     * stale VM-list timestamp triggers a direct reconnect, and a fresh one triggers a probe
     * message whose write failure triggers the reconnect.
     */
    private void reConnect() {
        if (this.isTerminated) {
            return;
        }
        // no vm list query for a while: reconnect directly, otherwise probe the connection first
        if ((System.currentTimeMillis() - this.lastVmListQueryTimestamp)
                > 20000L) {
            compareAndDoConnect();
            return;
        }

        // The probe is a TRANSFER SessionResponse that carries this worker's gid. Only its write
        // result matters here.
        this.wireIo.sendMessage(SessionResponse
                        .newBuilder()
                        .setGid(this.guardianId)
                        .setType(SessionType.TRANSFER)
                        .build(),
                new WriteCallback() {

                    public void onComplete() {
                        log.info("success to send command transfer test connection. don't need reconnect. ");
                    }

                    @Override
                    public void onFailure(Throwable ex) {
                        log.warn("failed to to send command transfer test connection. stack trace : ", ex);
                        compareAndDoConnect();
                    }
                });
    }

    private void compareAndDoConnect() {
        // The flag is cleared in finally, so an exception thrown from doReconnect still lets a
        // later timer tick try again.
        if (this.isReconnect.compareAndSet(Boolean.FALSE, Boolean.TRUE)) {
            try {
                doReconnect();
            } finally {
                this.isReconnect.compareAndSet(Boolean.TRUE, Boolean.FALSE);
            }
        }
    }

    /**
     * Retries ThorGuardianApp.connect, sleeping a random 5 to 29 seconds before each attempt. It
     * stops when an attempt succeeds or when the attempt made after the 180-second window has
     * passed fails. Example: with interval values near 29 seconds, about seven attempts fit before
     * isLast is set.
     */
    private void doReconnect() {
        int times = 0;
        long reconnectStartTime = System.currentTimeMillis();
        boolean isLast = false;
        boolean isConnected = false;

        while (!isLast && !isConnected) {
            if (System.currentTimeMillis() - reconnectStartTime > MAX_RECONNECT_MS) {
                isLast = true;
            }

            // Before any VMS_LIST command has been seen, the fifth failed attempt leads to
            // destruct. destruct eventually calls terminate(true), which exits the process.
            if (!isInit && times >= MAX_RECONNECT_TIMES) {
                log.error("failed to reconnect because exceeded the limited times for reconnecting, giving up.");
                destruct();
            }
            try {
                times++;
                int interval = this.random.nextInt(
                        RANDOM_SECONDS_BOUND_MAX);
                interval = Math.max(interval, RANDOM_SECONDS_BOUND_MIN);
                log.info("re-connecting with the guardian server within {} seconds , retry {} time(s).",
                        interval, times);
                // The sleep happens before connect, so even the first attempt waits at least 5
                // seconds.
                sleep(interval * 1000);
                isConnected = ThorGuardianApp.connect();
                reduceCyclomaticComplexity(isLast, isConnected);
            } catch (InterruptedException e) {
                log.warn("failed to reconnect with server at {} times. stack trace : ", times, e);
                // An interrupted sleep skips the connect call for this round. If the window has
                // already passed, it gives up the same way a failed last attempt does.
                if (isLast) {
                    log.error("failed to reconnect because exceeded the limited time for reconnecting, giving up.");
                    destruct();
                }
            }
        }
    }

    /**
     * Decides the outcome of one attempt. On success the old worker is terminated, which also ends
     * its wire connection. On a failed last attempt destruct runs. Otherwise the loop keeps going.
     */
    private void reduceCyclomaticComplexity(boolean isLast, boolean isConnected) {
        if (isConnected) {
            terminate();
            return;
        }
        if (isLast) {
            log.error("failed to reconnect because exceeded the limited time for reconnecting, giving up.");
            destruct();
        }
    }

    @Override
    public void run() {
        // The listener only logs connection state changes. Reconnection is driven by the timer,
        // not by this listener.
        this.wireIo.addListener(
                (state, comments) -> log.info("state of the wire io is changed: {} , comment {}", state, comments));

        // Every received command is handled asynchronously on the guardian pool, so a slow handler
        // does not block receiving. The callback returns isRunning, so it reports false once
        // terminate has run.
        this.wireIo.receiveMessage(
                EnablerCommand.getDefaultInstance(),
                command -> {
                    GuardianThreadPoolUtils.getInstance().execute(() -> handleCommand(command));
                    return this.isRunning;
                });
        // Published only after the receiver is registered, then the timers start. The timers are
        // created only on the first call, and later workers just become their target.
        inActiveWorker = this;
        this.startReconnectTimer();
        this.startTmpFileValidateTimer();
        this.terminationLock.lock();
        try {
            // The loop re-checks isRunning after every wakeup or interrupt, so only terminate's
            // flag change ends run.
            while (this.isRunning) {
                try {
                    this.terminateCondition.await();
                } catch (InterruptedException e) {
                    log.error("failed to await termination. stack trace : ", e);
                }
            }
        } finally {
            this.terminationLock.unlock();
        }
    }

    /**
     * Runs on a pool thread. TERMINATE ends the worker, and every other type goes to its mapped
     * handler. Only NoClassDefFoundError is caught and logged here; other exceptions escape to the
     * pool thread.
     */
    private void handleCommand(EnablerCommand command) {
        if (command == null) {
            return;
        }
        log.debug("receiving command {}", command);

        String cid = command.getCid();
        EnablerCommandType commandType = command.getType();
        try {
            if (Objects.equals(commandType, EnablerCommandType.TERMINATE)) {
                terminate();
                return;
            }

            Consumer<EnablerCommand> commandConsumer = this.commandHandleMap.get(commandType);
            Optional.ofNullable(commandConsumer).ifPresent(item -> item.accept(command));
        } catch (NoClassDefFoundError ex) {
            log.error("failed to handle command {}, cid {}. stack trace : ", commandType, cid, ex);
        }
    }

    private void handleKernelMethodDisassemble(EnablerCommand command) {
        // The disassembler builds and sends the reply itself, using the command's cid, this
        // worker's gid and the shared wire.
        Disassembler.getInstance().sendDisMethodInfos(command, command.getCid(), this.guardianId, this.wireIo);
    }

    private void handleStopProfile(EnablerCommand command) {
        // Stopping profiling here only removes the files previously placed in the target JVM's
        // container. No reply is sent.
        ContainerUtil.deleteAllFilesInContainer(command.getVid());
    }

    private void handleNumaCheck(EnablerCommand command) {
        NodeBindingHelper nodeBindingHelper = new NodeBindingHelper(command.getVid());
        // The reply carries the NUMA and process statistics of the target JVM, collected by
        // NodeBindingHelper.
        EnablerResponse.Builder builder = EnablerResponse.newBuilder()
                .setCid(command.getCid())
                .setGid(this.guardianId)
                .setType(EnablerCommandType.NUMA_CHECK)
                .setNumaAndProcStat(nodeBindingHelper.numaNodeStat());
        this.wireIo.sendMessage(builder.build(), ex -> log.warn("failed to send numa check response.", ex));
    }

    private void collectGcLog(EnablerCommand command) {
        // A new handler is made for each command. It reuses the worker's RecordingUtil and wire to
        // check and send the GC log file.
        GcLogFileHandler handler = new GcLogFileHandler(recordingUtil, guardianId, wireIo);
        handler.handleFileCheck(command.getCid(), command.getVid(), command);
    }

    private void collectOsRelease(EnablerCommand command) {
        VmCmdResponse.Builder cmdResponse = VmCmdResponse.newBuilder();
        EnablerResponse.Builder builder = EnablerResponse.newBuilder()
                .setCid(command.getCid())
                .setGid(this.guardianId)
                .setType(EnablerCommandType.OS_RELEASE);

        // The output is attached only when the command ran and exited with 0. Otherwise the
        // OS_RELEASE reply is still sent, but without cmdResponse output.
        Optional<CmdResponse> osRelease = CmdExecutor.executeCommandNoUsedThreadPool(Arrays.asList("cat", "/etc/os-release"));
        if (osRelease.isPresent() && osRelease.get().getExit() == 0) {
            builder.setCmdResponse(cmdResponse.setOutput(osRelease.get().getResult()));
        }
        this.wireIo.sendMessage(builder.build(), ex -> log.warn("failed to send os release response.", ex));
    }

    private void validateBeforeHotspotAnalysis(EnablerCommand command) {
        EnablerResponse.Builder builder = EnablerResponse.newBuilder()
                .setCid(command.getCid())
                .setGid(this.guardianId)
                .setType(EnablerCommandType.CHECK_HOTSPOT_ANALYSIS);
        // ValidateUtils writes the outcome straight into the builder, which is then sent
        // unchanged.
        ValidateUtils.validateBeforeHotspotAnalysis(builder,
                command.getVid());
        this.wireIo.sendMessage(builder.build(), ex -> log.warn("failed to send perf support info response.", ex));
    }

    /**
     * Lazily creates the static attach service once. All workers share it afterwards.
     */
    private void loadAttachService() {
        if (attachService == null) {
            attachService = new HotSpotProfilerAttachService();
        }
    }

    /**
     * Returns the cached address once it is non-empty. Otherwise it prefers the local address of
     * the wire socket and falls back to InetAddress.getLocalHost. After an IOException the cache
     * stays empty, so the next call tries again.
     */
    private String getHost() {
        if (Strings.isNotEmpty(host)) {
            return host;
        }

        try {
            InetAddress inetAddress = null;
            if (this.wireIo != null && this.wireIo.getSocket() != null) {
                inetAddress = this.wireIo.getSocket()
                        .getLocalAddress();
            }
            if (inetAddress == null) {
                inetAddress = InetAddress.getLocalHost();
            }
            host = inetAddress.getHostAddress();
        } catch (IOException e) {
            log.warn("failed to get guardian ip address. e.getMessage() : {}", e.getMessage());
        }
        return host;
    }

    /**
     * A throwable with a null message records nothing, so the reply keeps whatever code it already
     * had, for example SUCCESS.
     */
    private void recordEnablerErrorTo(Throwable ex, EnablerResponse.Builder builder) {
        if (builder != null && ex != null) {
            recordEnablerErrorTo(ex.getMessage(), builder);
        }
    }

    /**
     * Overrides the SUCCESS code that handlers set up front with FAILED and attaches the message
     * as an EnablerError.
     */
    private void recordEnablerErrorTo(String errorMessage, EnablerResponse.Builder builder) {
        if (builder != null && errorMessage != null) {
            EnablerError.Builder error = EnablerError.newBuilder();
            error.setMessage(errorMessage);
            builder.setError(error);
            builder.setCode(EnablerResponseCode.FAILED);
        }
    }

    /**
     * The steps run in this order: create the attach service, point socketInfo at the root
     * certificate, check the container, copy profiling files into it, then attach. A
     * GuardianException or NoClassDefFoundError at any step removes the copied files and turns the
     * reply into FAILED. The reply is always sent.
     */
    private void handleLoadAgent(EnablerCommand command) {
        EnablerResponse.Builder builder = EnablerResponse.newBuilder();
        builder.setCid(command.getCid());
        builder.setCode(EnablerResponseCode.SUCCESS);

        try {
            loadAttachService();
            socketInfo.setPki(SslEngineFactory.locateRootCertificate());
            ContainerUtil.checkContainerCondition(command.getVid());
            ContainerUtil.sendRelatedFilesToContainer(command.getVid(), null, ContainerUtil.OperateType.PROFILING);
            log.info("attaching JVM {} for profiling, towards server {}", command.getVid(), this.socketInfo);
            // The agent config passes this worker's gid and socket info, so the attached agent
            // connects back to the same server.
            attachService.attach(
                    ThorAgentConfig.builder()
                            .gid(this.guardianId)
                            .vid(command.getVid())
                            .profilerSocketInfo(this.socketInfo)
                            .isRunningInContainer(command.getIsRunningContainer())
                            .build());
        } catch (GuardianException e) {
            ContainerUtil.deleteFilesAfterError(command
                    .getVid(), null, ContainerUtil.OperateType.PROFILING);
            recordEnablerErrorTo(e.getDetails(), builder);
        } catch (NoClassDefFoundError e) {
            ContainerUtil.deleteFilesAfterError(command
                    .getVid(), null, ContainerUtil.OperateType.PROFILING);
            recordEnablerErrorTo(e, builder);
        }
        this.wireIo.sendMessage(
                builder.build(),
                ex -> log.warn("failed to send loading agent response. stack trace : ", ex));
    }

    /**
     * Overwrites the root certificate file with the command's text, creating or truncating it. An
     * empty or missing certificate only marks the reply FAILED. The stored PKI hash is reset in
     * both cases, and the reply is always sent.
     */
    private void handleCertUpdate(EnablerCommand command) {
        EnablerResponse.Builder builder = EnablerResponse.newBuilder();
        builder.setCid(command.getCid());
        builder.setCode(EnablerResponseCode.SUCCESS);
        try {
            String cert = command.getCert();
            if (cert == null || cert.isEmpty()) {
                this.recordEnablerErrorTo("invalid certificate", builder);
            } else {
                Files.write(
                        Paths.get(SslEngineFactory.locateRootCertificate()),
                        cert.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.WRITE,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING);
            }
            resetHashOfPkiFile();
        } catch (NoClassDefFoundError | GuardianException | IOException e) {
            recordEnablerErrorTo(e, builder);
        }
        this.wireIo.sendMessage(
                builder.build(),
                ex -> log.warn("failed to send cert updating response. stack trace : ", ex));
    }

    /**
     * Loops until tryLock succeeds, fetching the lock again on each try. It then stores the value
     * of getHashOfPki as the PKI hash while holding that lock.
     */
    private void resetHashOfPkiFile() {
        Lock lock;
        do {
            lock = GuardianTmpFileValidateUtils.getInstance().getLock();
        } while (!lock.tryLock());
        try {
            GuardianTmpFileValidateUtils.setHashOfPki(GuardianTmpFileValidateUtils.getHashOfPki());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Creates the monitor lazily on first use, so the null checks that follow this call never see
     * null.
     */
    private void loadVmMonitor() {
        if (this.vmMonitor == null) {
            this.vmMonitor = new HotspotVmMonitor();
        }
    }

    /**
     * The reply builder is shared by every counters callback for this monitoring session. Each
     * batch replaces the counters content and is sent with the command's sid. A failed send stops
     * monitoring of that VM.
     */
    private void handleStartMonitor(EnablerCommand command) {
        EnablerResponse.Builder response = EnablerResponse.newBuilder();
        response.setSid(command.getSid()).setType(EnablerCommandType.VM_MONITOR_START);

        loadVmMonitor();
        if (this.vmMonitor == null) {
            return;
        }
        this.vmMonitor.start(
                command.getMonitorSetting(),
                vmCounters -> {
                    VmCounters content = VmCounters
                            .newBuilder()
                            .addAllCounters(vmCounters)
                            .build();
                    this.wireIo.sendMessage(
                            response.setCountersContent(content).build(),
                            ex -> {
                                log.warn("failed to send monitor counter. stack trace : ", ex);
                                this.vmMonitor.stop(command.getMonitorSetting().getVid());
                            });
                },
                (vid, state) -> log.info("the state of vm {} is changed to {}", vid, state));
    }

    private void handleStopMonitor(EnablerCommand command) {
        loadVmMonitor();
        if (this.vmMonitor == null) {
            return;
        }
        this.vmMonitor.stop(command.getVid());
    }

    /**
     * Collects output and error text in two builders, then reports them. A non-empty error means
     * failure, whatever output was gathered.
     */
    private void handleVmCommand(EnablerCommand command) {
        VmCmd vmCmd = command.getVmCmd();

        StringBuilder result = new StringBuilder();
        StringBuilder error = new StringBuilder();

        handleVmCmd(result, error, command.getVid(), vmCmd);
        handleVmCmdResult(result.toString(), error.toString(), command.getVid(), command.getCid(), vmCmd);
    }

    /**
     * Runs the HotSpot command named by the VmCmd type. valueOf maps the message enum to CmdType
     * by name and throws if no constant matches. File names from the options are checked to stay
     * inside the recording data directory before anything runs.
     */
    private void handleVmCmd(StringBuilder result, StringBuilder error, String vid, VmCmd command) {
        CmdType type = CmdType.valueOf(command.getType()
                .name());
        String options = command.getOptions();
        // The duration defaults to 300. A parsed value such as 60s has its last character dropped,
        // giving 60. This value only bounds how long checkSamplingJvmState keeps watching.
        String durationOption = CmdParameter.parseOption(options, "duration");
        Long duration = 300L;
        if (!"".equals(durationOption)) {
            duration = Long.parseLong(durationOption.substring(0, durationOption.length() - 1));
        }
        String targetFileName = "";
        // For a heap dump the whole options string is the target file name. For recording start
        // and stop it is the name option, and other types skip the check.
        if (type == CmdType.HEAP_DUMP) {
            targetFileName = options;
        } else if (type == CmdType.RECORDING_START || type == CmdType.RECORDING_STOP) {
            targetFileName = CmdParameter.parseOption(options, "name");
        }
        if (targetFileName != null && !targetFileName.isEmpty() && !isInsideRecordingDataDir(targetFileName)) {
            error.append("invalid file name");
            return;
        }
        try {
            switch (type) {
                case RECORDING_START:
                    // The watcher starts before sampling, and this case returns early because
                    // executeSampling performs the execute call itself through a
                    // VirtualMachineFacade.
                    this.checkSamplingJvmState(command, vid, duration);
                    executeSampling(result, vid, command, type, options);
                    return;
                case RECORDING_STOP:
                    String recordingName = CmdParameter.parseOption(options, "name");
                    if (!recordingName.isEmpty()) {
                        // The output file path is the recording data directory joined directly
                        // with the recording name.
                        options = options + " filename=" + RecordingTransfer.GUARDIAN_RECORDING_DATA_DIR + recordingName;
                        log.debug("{} recording with options: {}", type, options);
                    }
                    break;
                case HEAP_DUMP:
                    // For heap dumps the options become the full dump path, and heap-dump support
                    // files are copied into the container before execution.
                    options = RecordingTransfer.GUARDIAN_RECORDING_DATA_DIR + options;
                    ContainerUtil.sendRelatedFilesToContainer(vid, null, ContainerUtil.OperateType.HEAP_DUMP);
                    log.debug("{} recording with options: {}", type, options);
                    break;
                default:
                    break;
            }
            result.append(HotSpotExecutor.execute(vid, type, options));
        } catch (GuardianException e) {
            // On a GuardianException, files copied for a recording start or heap dump are removed,
            // and the exception details become the error text.
            deleteContainerFilesAfterError(type, vid, options);
            error.append(e.getDetails());
        }
    }

    /**
     * Normalizes the data directory and the directory joined with the name, then requires the
     * result to be strictly inside the directory. For example a.jfr passes, ../a.jfr fails, an
     * empty-equivalent path that resolves to the directory itself fails, and an unparsable path
     * fails.
     */
    private static boolean isInsideRecordingDataDir(String fileName) {
        try {
            Path base = Paths.get(RecordingTransfer.GUARDIAN_RECORDING_DATA_DIR).toAbsolutePath().normalize();
            Path target = Paths.get(RecordingTransfer.GUARDIAN_RECORDING_DATA_DIR + fileName)
                    .toAbsolutePath().normalize();
            return target.startsWith(base) && !target.equals(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * The facade is opened for the target VM and closed by try-with-resources once execute returns
     * or throws. Generated JFC settings are appended to the options before the name is read, so
     * the name may come from either part.
     */
    private void executeSampling(StringBuilder result, String vid, VmCmd command, CmdType type, String param) {
        ContainerUtil.checkContainerCondition(vid);
        try (VirtualMachineFacade facade = new VirtualMachineFacade(vid)) {
            RecordingStartRequest request = command.getRecordingStartAdditional();
            String options = param;
            String settings = JfcSettingUtil.prepareRecordingSetting(request, options);
            options = options + settings;
            String recordingName = CmdParameter.parseOption(options, "name");
            // Sampling files are copied into the container under the recording name before the
            // recording starts.
            ContainerUtil.sendRelatedFilesToContainer(vid, recordingName, ContainerUtil.OperateType.SAMPLING);
            if (!recordingName.isEmpty()) {
                options = options + " filename=" + RecordingTransfer.GUARDIAN_RECORDING_DATA_DIR + recordingName;
                log.debug("{} recording with options: {}", type, options);
            }
            result.append(HotSpotExecutor.execute(vid, type, options, facade));
        }
    }

    /**
     * Watches the sampled JVM on a new daemon thread. It lists VMs once per second for duration
     * plus 1 rounds, for example 301 checks when duration is 300. It stops early when the pid
     * disappears, and an interrupted sleep skips the decrement, so that round repeats.
     */
    private void checkSamplingJvmState(VmCmd command, String vid, Long duration) {
        CompletableFuture.runAsync(() -> {
            long asyncDuration = duration;
            while (asyncDuration >= 0) {
                try {
                    List<VmInfo> infoList = VmUtil.listVmsByLinuxCmd();
                    List<VmInfo> vids = infoList.stream()
                            .filter(vmInfo -> vid.equals(vmInfo.getPid()))
                            .collect(Collectors.toList());
                    // The GuardianException thrown when the pid is missing leaves the loop. It
                    // reaches exceptionally wrapped in a CompletionException, which is why the
                    // handler inspects getCause.
                    checkProcessStillExists(vids);
                    asyncDuration--;
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    log.warn("check sampling jvm state failed: {}", e.getMessage());
                }
            }
            log.info("check sampling jvm state end");
        }, task -> {
            Thread thread = new Thread(task, "check-sampling-jvm-state");
            thread.setDaemon(true);
            thread.start();
        }).exceptionally(ex -> {
            if (ex.getCause() instanceof GuardianException) {
                GuardianException e = (GuardianException) ex.getCause();
                String sid = command
                        .getRecordingStartAdditional()
                        .getSid();
                EnablerResponse.Builder response = EnablerResponse.newBuilder();
                // The failure reply uses the recording request's sid as its cid and reports
                // RECORDING_DUMP with FAILED, so the server learns that the sampled process ended.
                response.setCid(sid)
                        .setType(EnablerCommandType.RECORDING_DUMP)
                        .setCode(EnablerResponseCode.FAILED)
                        .setError(EnablerError.newBuilder()
                                .setMessage(e.getDetails()));
                log.info("checkSamplingJvmState error details: {}", e.getDetails());
                this.wireIo.sendMessage(
                        response.build(),
                        exception -> log.error(
                                "failed to send vm command response. stack trace : ",
                                exception
                        )
                );
            }
            // Other failures are dropped silently. Returning null completes the future normally.
            return null;
        });
    }

    private static void checkProcessStillExists(List<VmInfo> matchingVms) {
        // An empty match list means the sampled pid no longer appears among the listed JVMs.
        if (matchingVms.size() == 0) {
            throw new GuardianException(GuardianErrorCode.SAMPLING_PROCESS_NOT_EXISTED.getId(), GuardianErrorCode.GUARDIAN_SESSION_STATE_ERROR);
        }
    }

    /**
     * Only recording start and heap dump copy files into the container, so only those two types
     * are cleaned up here.
     */
    private void deleteContainerFilesAfterError(CmdType type, String vid, String options) {
        if (type == CmdType.RECORDING_START) {
            ContainerUtil.deleteFilesAfterError(vid, CmdParameter.parseOption(options, "name"), ContainerUtil.OperateType.SAMPLING);
        }
        if (type == CmdType.HEAP_DUMP) {
            ContainerUtil.deleteFilesAfterError(vid, null, ContainerUtil.OperateType.HEAP_DUMP);
        }
    }

    /**
     * The reply always has type VM_CMD_EXECUTE and echoes the output, error and command type. On
     * success, a heap dump goes to the heap-dump handler, which also receives the cmdResponse
     * builder, and every other type goes to the recording handler. No code is set explicitly on
     * success.
     */
    private void handleVmCmdResult(String result, String error, String vid, String cid, VmCmd command) {
        CmdType type = CmdType.valueOf(command.getType()
                .name());
        EnablerResponse.Builder response = EnablerResponse.newBuilder();
        VmCmdResponse.Builder cmdResponse = VmCmdResponse.newBuilder()
                .setOutput(result)
                .setError(error)
                .setType(command.getType());

        if (!error.isEmpty()) {
            log.error("failed to handle vm command, type {}, error {}.", type, error);
            response.setCode(EnablerResponseCode.FAILED);
        } else if (type.equals(CmdType.HEAP_DUMP)) {
            this.recordingUtil.handlerHeapDumpCommandSuccess(vid, command, cmdResponse);
        } else {
            this.recordingUtil.handlerRecordingCommandSuccess(cid, vid, command);
        }
        response.setCid(cid)
                .setGid(this.guardianId)
                .setVid(vid)
                .setType(EnablerCommandType.VM_CMD_EXECUTE)
                .setCmdResponse(cmdResponse);

        this.wireIo.sendMessage(
                response.build(),
                ex -> log.error("failed to send vm command response. stack trace : ", ex));
    }

    /**
     * Waits for the application-wide destruct to finish, then exits the process whatever its
     * outcome was.
     */
    private void destruct() {
        ThorGuardianApp.destruct().whenComplete((success, throwable) -> terminate(true));
    }

    private void terminate() {
        terminate(false);
    }

    /**
     * The flags are set before signalling, so run sees isRunning false when it wakes. When isExit
     * is true, System.exit runs before wireIo.terminate, so the wire is not terminated explicitly
     * on that path.
     */
    private void terminate(boolean isExit) {
        this.isTerminated = true;
        this.isRunning = false;
        this.terminationLock.lock();
        try {
            this.terminateCondition.signalAll();
            if (isExit) {
                System.exit(0);
            }
            this.wireIo.terminate();
        } finally {
            this.terminationLock.unlock();
        }
    }

    /**
     * The reply is built on a common-pool thread after destruct completes. The process exits only
     * after a successful destruct reply has been written. After a failed destruct the worker keeps
     * running.
     */
    private void handleDestruct(EnablerCommand command) {
        CompletableFuture<Boolean> future = ThorGuardianApp.destruct();
        future.whenCompleteAsync((success, exception) -> {
            EnablerResponse.Builder builder = EnablerResponse.newBuilder()
                    .setCid(command.getCid())
                    .setType(EnablerCommandType.DESTRUCT);
            if (buildDestructResponse(success, exception, builder)) {
                return;
            }
            this.wireIo.sendMessage(
                    builder.build(),
                    new WriteCallback() {

                        public void onComplete() {
                            if (Boolean.TRUE.equals(success)) {
                                terminate(true);
                            }
                        }

                        @Override
                        public void onFailure(Throwable ex) {
                            log.warn("failed to send destruct response. stack trace : ", ex);
                        }
                    });
        });
    }

    /**
     * Fills the code and error from the destruct outcome. It returns true, meaning skip sending,
     * only when there is no wire. On failure it reads the message of the supplied exception.
     */
    private boolean buildDestructResponse(Boolean success, Throwable exception, EnablerResponse.Builder builder) {
        if (Boolean.TRUE.equals(success)) {
            builder.setCode(EnablerResponseCode.SUCCESS);
        } else {
            EnablerError.Builder error = EnablerError.newBuilder();
            error.setMessage(exception.getMessage());
            builder.setError(error);
            builder.setCode(EnablerResponseCode.FAILED);
        }

        if (this.wireIo == null) {
            return true;
        }
        return false;
    }

    /**
     * The timestamp is updated even when there is no wire, which keeps reConnect in probe mode.
     * The first call also sets isInit, which removes the five-attempt limit in doReconnect.
     */
    private void handleListVms(EnablerCommand command) {
        lastVmListQueryTimestamp = System.currentTimeMillis();
        if (this.wireIo == null) {
            return;
        }
        isInit = true;
        EnablerResponse.Builder builder = EnablerResponse.newBuilder()
                .setCid(command.getCid())
                .setGid(this.guardianId)
                .setType(EnablerCommandType.VMS_LIST);
        if (command.getIsHeartBeat() == HEART_BEAT_DISABLED) {
            log.info("heart beat disabled received");
            handleListVmsWhenHeatbeatDisabled(builder);
        } else {
            log.info("heart beat enabled received");
            handleListVmsWhenHeatbeatEnabled(builder);
        }
    }

    /**
     * Lists local JVMs, refreshes the container and permission caches from that list, and on a
     * Kubernetes master merges pod-sourced VMs ahead of the local ones. A NoClassDefFoundError
     * marks the reply FAILED, and the reply is sent in every case.
     */
    private void handleListVmsWhenHeatbeatDisabled(EnablerResponse.Builder builder) {
        ListVmContent.Builder contentBuilder = ListVmContent
                .newBuilder();
        try {
            List<VmInfo> vmsFromPods = new ArrayList<>();
            List<VmInfo> vmsByLinuxCmd = VmUtil.listVmsByLinuxCmd();
            // Commands run concurrently on the pool, so holding the VmUtil class monitor makes
            // concurrent list requests refresh both caches one after the other.
            synchronized (VmUtil.class) {
                ContainerUtil.refreshData(vmsByLinuxCmd);
                PermissionUtil.refreshCache(vmsByLinuxCmd);
            }
            if (this.isK8SMaster) {
                vmsFromPods = K8sUtil.listVmsFromPods();
                // Drops local processes that either container check flags, so on a master those
                // JVMs appear only through their pod entries.
                vmsByLinuxCmd = vmsByLinuxCmd.stream()
                        .filter(vm -> !ContainerUtil.isJvmRunningInContainer(vm.getPid()) &&
                                !ContainerUtil.isJvmActuallyRunningInContainer(vm.getPid()))
                        .collect(Collectors.toList());
            }
            vmsFromPods = buildVmInfos(vmsFromPods, true);
            vmsByLinuxCmd = buildVmInfos(vmsByLinuxCmd, false);
            contentBuilder.addAllVms(Stream.concat(vmsFromPods.stream(), vmsByLinuxCmd.stream())
                    .collect(Collectors.toList()));
            builder.setVms(contentBuilder);
        } catch (NoClassDefFoundError ex) {
            recordEnablerErrorTo(ex, builder);
        }

        this.wireIo.sendMessage(
                builder.build(),
                ex -> log.warn("failed to send list vms response. stack trace : ", ex));
    }

    /**
     * A heartbeat reply carries an empty VM list. It exists only to answer the command.
     */
    private void handleListVmsWhenHeatbeatEnabled(EnablerResponse.Builder builder) {
        ListVmContent.Builder contentBuilder = ListVmContent.newBuilder();
        builder.setVms(contentBuilder);
        this.wireIo.sendMessage(
                builder.build(),
                ex -> log.warn("failed to send list vms heart beat response. stack trace : ", ex));
    }

    /**
     * Skips entries with no name or whose name contains the guardian app's class name, so the
     * guardian never lists itself. Pod entries, marked by isReset, keep their own container fields
     * and get a composite pid. For example pid 1234 in namespace ns, pod p, container c becomes
     * 1234!ns_p_c.
     */
    private List<VmInfo> buildVmInfos(List<VmInfo> infoList, boolean isReset) {
        return infoList.stream()
                .filter(vm -> vm.getName() != null && !vm.getName()
                        .contains(ThorGuardianApp.class.getSimpleName()))
                .map(vm -> {
                    String pid = vm.getPid();
                    // The container lookups by pid run for every entry. For pod entries the block
                    // below then overwrites their results.
                    VmInfo.Builder vmInfoBuilder = VmInfo.newBuilder()
                            .setName(vm.getName())
                            .setHost(getHost())
                            .setIsRunningInContainer(ContainerUtil.isJvmRunningInContainer(pid))
                            .setIsActuallyRunningInContainer(ContainerUtil.isJvmActuallyRunningInContainer(pid))
                            .setContainerId(ContainerUtil.getJvmContainerId(pid))
                            .setContainerName(ContainerUtil.getJvmContainerName(pid))
                            .setNamespace(ContainerUtil.getJvmContainerNamespace(pid))
                            .setPodName(ContainerUtil.getJvmContainerPodName(pid))
                            .setIsRunningInK8S(false)
                            .setPid(pid);
                    if (isReset) {
                        vmInfoBuilder.setPid(pid + "!" + vm.getNamespace() +
                                "_" + vm.getPodName() +
                                "_" + vm.getContainerId());
                        vmInfoBuilder.setIsRunningInContainer(vm.getIsRunningInContainer());
                        vmInfoBuilder.setIsActuallyRunningInContainer(vm.getIsActuallyRunningInContainer());
                        vmInfoBuilder.setContainerId(vm.getContainerId());
                        vmInfoBuilder.setContainerName(vm.getContainerName());
                        vmInfoBuilder.setNamespace(vm.getNamespace());
                        vmInfoBuilder.setPodName(vm.getPodName());
                        vmInfoBuilder.setIsRunningInK8S(true);
                    }
                    return vmInfoBuilder.build();
                })
                .collect(Collectors.toList());
    }

    /**
     * Created once per process. The first run is after 5 seconds and then every 8 seconds. Each
     * run calls reConnect on the current inActiveWorker.
     */
    private void startReconnectTimer() {
        if (Objects.isNull(reconnectTimer)) {
            reconnectTimer = new Timer("reconnect-guardian-timer");
            reconnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    log.info("guardian {} reconnectTimer begin try to reConnect", guardianId);
                    inActiveWorker.reConnect();
                }
            }, 5000L, 8000L);
            log.info("guardian {} reconnectTimer is beginning", guardianId);
        }
    }

    /**
     * Created once per process. It first runs immediately and then every 10 seconds, and it checks
     * the guardian's temporary files through GuardianTmpFileValidateUtils.
     */
    private void startTmpFileValidateTimer() {
        if (Objects.isNull(guardianTmpFileValidateTimer)) {
            guardianTmpFileValidateTimer = new Timer("file-validate-timer");
            guardianTmpFileValidateTimer.schedule(new TmpFileValidateTimerTask(), 0L, 10000L);
            log.info("guardian {} tmpFileValidateTimer is beginning", guardianId);
        }
    }

    /**
     * Validates the temporary files on the timer thread. A detected change destructs the active
     * worker, which exits the process once the application destruct completes.
     */
    private static class TmpFileValidateTimerTask extends TimerTask {
        private AtomicBoolean isValidate = new AtomicBoolean(Boolean.FALSE);

        @Override
        public void run() {

            // The flag skips a run while a validation is still in progress. The finally block
            // clears it even if validation throws.
            if (isValidate.compareAndSet(Boolean.FALSE, Boolean.TRUE)) {
                fileValidate();
            }
        }

        private void fileValidate() {
            log.info("guardian {} tmp file validate start", inActiveWorker.guardianId);
            try {
                boolean isTmpFileUnchanged = GuardianTmpFileValidateUtils.getInstance().validateGuardianTmpFile();
                if (!isTmpFileUnchanged) {
                    log.warn("guardian {} tmp file was changed, it will be destruct.", inActiveWorker.guardianId);
                    inActiveWorker.destruct();
                    return;
                }
            } finally {
                isValidate.compareAndSet(Boolean.TRUE, Boolean.FALSE);
            }
        }
    }
}
