/*
 * Connects server-side profiling requests to profiling agents that are reached through the
 * injected profiler daemon. Each operation looks up an agent session by guardian id and JVM id,
 * builds a ProfileCommand, and then subscribes, executes it once, or registers listeners keyed by
 * command type. Agent responses arrive through callbacks, which complete CompletableFutures or
 * feed consumers and handlers. Hotspot analysis keeps per-JVM files under the recording data
 * directory, and the "lock", "finish" and "interpreter.index" files there gate and shape a run.
 * Listeners are registered before the command that makes the agent send data, and the error paths
 * remove them.
 */
package com.huawei.r2d2.be.profiling;

import com.huawei.r2d2.be.profiling.consumer.AbstractHotspotAnalysisConsumer;
import com.huawei.r2d2.be.profiling.consumer.HotspotAnalysisByteCodeConsumer;
import com.huawei.r2d2.be.profiling.consumer.HotspotAnalysisCompileConsumer;
import com.huawei.r2d2.be.profiling.consumer.HotspotAnalysisInterpreterConsumer;
import com.huawei.r2d2.be.profiling.hotspot.MethodTracingHandler;
import com.huawei.r2d2.be.profiling.jdbc.ProfilingJdbcSetting;
import com.huawei.r2d2.be.profiling.servlet.ProfilingServletSetting;
import com.huawei.r2d2.be.profiling.session.ProfileSession;
import com.huawei.r2d2.be.server.auth.http.SecurityContextHolderWrapper;
import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.r2d2.be.server.dto.ResourceType;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.SettingConfig;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.dto.hotspot.MethodTracingParams;
import com.huawei.r2d2.be.server.dto.hotspot.ProfilingHotspotAnalysis;
import com.huawei.r2d2.be.server.entity.Jvm;
import com.huawei.r2d2.be.server.entity.PhysicalGuardian;
import com.huawei.r2d2.be.server.entity.ProfileState;
import com.huawei.r2d2.be.server.exception.ActionConflictException;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.ResourceNotFoundException;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.repository.JvmRepository;
import com.huawei.r2d2.be.server.repository.PhysicalGuardianRepository;
import com.huawei.r2d2.be.server.service.Settings;
import com.huawei.r2d2.be.server.util.LocaleUtil;
import com.huawei.r2d2.be.server.util.ProfileUtils;
import com.huawei.r2d2.be.server.util.Translator;
import com.huawei.r2d2.be.server.websocket.event.ProfileRequest;
import com.huawei.r2d2.be.server.websocket.event.ResponseEvent;
import com.huawei.thor.guardian.GuardianSession;
import com.huawei.thor.profiler.exception.ProfilingErrorCode;
import com.huawei.thor.profiler.exception.ProfilingException;
import com.huawei.thor.profiler.message.AnalysisMethod;
import com.huawei.thor.profiler.message.Hotspot;
import com.huawei.thor.profiler.message.HotspotAnalysisParam;
import com.huawei.thor.profiler.message.ProfileCommand;
import com.huawei.thor.profiler.message.ProfileEvent;
import com.huawei.thor.profiler.message.ProfileResponse;
import com.huawei.thor.profiler.message.ProfileResponseCode;
import com.huawei.thor.profiler.message.ProfileType;
import com.huawei.thor.profiler.message.ResponseError;
import com.huawei.thor.profiler.server.ProfilerDaemon;
import com.huawei.thor.profiler.util.FileUtils;
import com.huawei.thor.util.FileExtUtils;

import jakarta.validation.constraints.NotNull;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Service for communicating with Profiler Agent/Server.
 *
 */
@Service
@Slf4j
public class ProfilingServiceImpl implements ProfilingService {

    /**
     * Source of every agent session and guardian session used below; a null session from it is
     * turned into PROFILING_SESSION_NOT_FOUND in most paths.
     */
    @Autowired
    ProfilerDaemon profilerDaemon;

    @Autowired
    JvmRepository jvmRepository;

    /**
     * Supplies the stack depth that startProfiling writes into every start command.
     */
    @Autowired
    private Settings settings;

    /**
     * Its recording data directory is the root under which the hotspot directory and the per-JVM
     * directories are built.
     */
    @Autowired
    private ThorServerProperties properties;

    /**
     * Consulted only by startHotspotAnalysis, to decide whether the physical guardian is root and
     * so whether a guardian session is attached.
     */
    @Autowired
    private PhysicalGuardianRepository physicalGuardianRepository;

    /**
     * Logs the setting and then uses the generic start path; the JDBC setting serves as the
     * ProfilingSettingFactory.
     */
    @Override
    public Future<Boolean> startJdbcProfiling(ProfilingJdbcSetting setting, Consumer<List<ProfileEvent>> consumer) {
        log.info("starting jdbc profiling with setting: {}", setting);
        return startProfiling(setting, consumer);
    }

    @Override
    public Future<Boolean> stopJdbcProfiling(ProfilingJdbcSetting setting) {
        log.info("stopping jdbc profiling with setting: {}", setting);
        return stopProfiling(setting);
    }

    /**
     * Same generic path as the JDBC variant, without the extra log line.
     */
    @Override
    public Future<Boolean> startHttpProfiling(ProfilingServletSetting setting, Consumer<List<ProfileEvent>> consumer) {
        return startProfiling(setting, consumer);
    }

    @Override
    public Future<Boolean> stopHttpProfiling(ProfilingServletSetting setting) {
        return stopProfiling(setting);
    }

    /**
     * A missing session is reported by throwing synchronously, not through the returned future, so
     * callers must handle both. The returned future is the one produced by the session's subscribe
     * call.
     */
    @Override
    public Future<Boolean> startProfiling(ProfilingSettingFactory factory, Consumer<List<ProfileEvent>> consumer) {
        Objects.requireNonNull(factory, "factory is required");
        log.info("starting profiling with setting: {}.", factory);

        ProfileSession session = profilerDaemon.getAgentSession(factory.getGid(), factory.getVid());
        if (session == null) {
            log.error("failed to find profiling session. setting : {}", factory);
            throw ProfilingException.create(ProfilingErrorCode.PROFILING_SESSION_NOT_FOUND);
        }

        // toBuilder keeps every field of the factory's base command and replaces only the stack
        // depth, so a configured STACK_DEPTH_NUM of 64 always wins over whatever depth the base
        // command held.
        ProfileCommand.Builder builder = factory.getBaseProfilingCommand().toBuilder();
        ProfileCommand profilingCommand = builder.setStackDepthNum(settings.getInt(SettingConfig.STACK_DEPTH_NUM))
                .build();

        // Only successful, non-null responses reach the consumer, as their event lists; failures
        // are dropped silently, and a null consumer still starts profiling on the agent.
        return session.subscribe(profilingCommand, response -> {
            if (response != null && response.getCode().equals(ProfileResponseCode.SUCCESS) && consumer != null) {
                consumer.accept(response.getEventsList());
            }
        });
    }

    /**
     * Unlike startProfiling, a missing session does not throw: the caller gets a future that is
     * already failed with PROFILING_SESSION_NOT_FOUND.
     */
    @Override
    public Future<Boolean> stopProfiling(ProfilingSettingFactory setting) {
        log.info("stopping profiling with setting: {}", setting);

        // Used only on the missing-session path, because the found branch returns the future from
        // unSubscribe instead.
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        Objects.requireNonNull(setting, "setting is required");

        ProfileSession session = profilerDaemon.getAgentSession(setting.getGid(), setting.getVid());
        if (session != null) {
            return session.unSubscribe(ProfilingCommandHelper.createStopProfilingCommand(setting.getStopProfileType()),
                    profileResponse -> {
                        // A successful stop needs no further action; a failure is only logged,
                        // with the profiling type, JVM id, guardian id and the agent's message.
                        if (ProfileResponseCode.SUCCESS.equals(profileResponse.getCode())) {
                            return;
                        }
                        ResponseError error = profileResponse.getError();
                        log.error("failed to stop profiling {} on target jvm {} on guardian {}. reason: {}",
                                setting.getProfilingType(), setting.getVid(), setting.getGid(), error.getMessage());
                    });

        }

        // Reached only when no session exists, since the found branch has already returned.
        future.completeExceptionally(ProfilingException.create(ProfilingErrorCode.PROFILING_SESSION_NOT_FOUND));
        return future;
    }

    /**
     * Loads every stored JVM and filters in memory for PROFILING state, so the cost grows with the
     * whole table and not with the number of active sessions.
     */
    @Override
    public List<Jvm> getProfilingProcesses() {
        return jvmRepository.findAll().stream()
                .filter(jvm -> (jvm.getProfileState() == ProfileState.PROFILING))
                .collect(Collectors.toList());
    }

    /**
     * The limit is reported, not enforced: the result is always a success whose boolean is false
     * at or over the per-user limit. With a limit of 3, a user who already occupies three
     * PROFILING JVMs gets false and a localized message carrying 3.
     */
    @Override
    public Result<Boolean> checkMaxConnectionLimit() {
        // The principal comes from the current security context, so this only works inside an
        // authenticated request thread.
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        List<Jvm> profilingProcesses = getProfilingProcesses();
        // only check single user
        List<Jvm> jvms = profilingProcesses.stream().filter(jvm -> jvm.getOccupiedBy().equals(user.getId()))
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(jvms)
                && jvms.size() >= ProfileUtils.MAX_CONCURRENT_PROFILING_SESSION_BY_SAME_USER) {
            return Result.success(
                    Translator.toLocale(
                            ErrorCode.PROFILING_REACH_PER_USER_LIMIT.getId(),
                            Arrays.asList(ProfileUtils.MAX_CONCURRENT_PROFILING_SESSION_BY_SAME_USER)),
                    false);
        }
        return Result.success(true);
    }

    /**
     * Three checks in order: the JVM must exist (ResourceNotFoundException), must be in RUNNING
     * state (ActionConflictException), and must not be recorded as outside a container while
     * actually running in one (BAD_REQUEST).
     */
    @Override
    public void checkJvmActuallyRunningInContainer(String jvmId) {
        Optional<Jvm> optionalJvm = jvmRepository.findById(jvmId);
        if (optionalJvm.isEmpty()) {
            throw new ResourceNotFoundException(ResourceType.JVM, jvmId);
        }
        Jvm jvm = optionalJvm.get();
        if (jvm.getProfileState() != ProfileState.RUNNING) {
            String errorMessage = Translator.toLocale("jvm.in.wrong.state");
            throw new ActionConflictException(errorMessage);
        }

        // Only the mismatch "recorded false, actual true" is rejected; both true or both false
        // pass.
        if (!jvm.getIsRunningInContainer() && jvm.getIsActuallyRunningInContainer()) {
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.PROFILING_JVM_RUNNING_CONTAINER_ERROR);
        }
    }

    /**
     * Sends a single GC_LOG_CHECK_INFO command; the consumer receives the whole response, and only
     * when it is a success.
     */
    @Override
    public void gcLogCheckAndAccept(String physicalGuardianId, String vmId, Consumer<ProfileResponse> consumer) {
        ProfileCommand command = ProfileCommand.newBuilder().setType(ProfileType.GC_LOG_CHECK_INFO).build();
        getProfileSessionResult(physicalGuardianId, vmId, command, consumer);
    }

    /**
     * The returned future never fails exceptionally from the agent side; a rejected start
     * completes it with an ERROR ResponseEvent carrying a localized message.
     */
    @Override
    public Future<ResponseEvent> startHotspotAnalysis(ProfilingHotspotAnalysis message) {
        // check lock file
        String hotspotDir = properties.getRecording().getDataDir() + "hotspot";
        // The root is built by plain string concatenation, so the data directory value must
        // already end with a separator: "/data/" yields "/data/hotspot". It is created before the
        // per-JVM directory is resolved.
        FileExtUtils.createDirOrFile(hotspotDir, true);
        // resolveJvmDir validates the JVM id before any file under the root is read or deleted.
        String jvmDir = resolveJvmDir(hotspotDir, message.getJvmId());
        String lockPath = jvmDir + File.separator + "lock";
        // If a lock file is present for this JVM, no command is sent; the caller gets an
        // already-completed ERROR event with the "hotspot.analysis.last.error" message in the
        // JVM's profiling locale.
        if (FileUtils.exists(lockPath)) {
            CompletableFuture<ResponseEvent> future = new CompletableFuture<>();
            future.complete(new ResponseEvent(ResponseEvent.State.ERROR, null,
                    Translator.toLocale("hotspot.analysis.last.error", LocaleUtil
                            .getProfilingLocale(message.getJvmId()))));
            return future;
        }
        // Clears any finish marker left in the JVM directory before a new run is started.
        String path = jvmDir + File.separator + "finish";
        FileUtils.deleteFile(path);
        Optional<PhysicalGuardian> physicalGuardian
                = physicalGuardianRepository.findById(message.getPhysicalGuardianId());
        GuardianSession guardianSession = null;
        // A guardian session is attached only when the guardian record exists and is root, and the
        // request does not explicitly set kernel ignore to TRUE; a null isKernelIgnore counts as
        // not ignoring. Otherwise the compile consumer receives null.
        if (physicalGuardian.isPresent() && physicalGuardian.get().isRoot()
                && !Objects.equals(message.getIsKernelIgnore(), Boolean.TRUE)) {
            guardianSession = profilerDaemon.getGuardianSession(message.getEscapedPhysicalGuardianId());
        }
        // Throws if the agent session is missing; by this point the finish marker has already been
        // deleted.
        ProfileSession session = getProfileSession(message);
        HotspotAnalysisParam.Builder builder = message.toHotspotAnalysisParam();
        // Listeners go in before the start command is executed, so responses the agent sends for
        // this run already have a handler, and the builder may gain the interpreter flag before it
        // is built.
        addHotspotListeners(message, hotspotDir, guardianSession, session, builder);
        ProfileCommand profileCommand = ProfileCommand.newBuilder()
                .setType(ProfileType.START_HOTSPOT_ANALYSIS)
                .setHotspotAnalysisParam(builder)
                .build();

        // On a failed start, the compile and bytecode listeners registered above are removed and
        // the JVM directory is deleted before the ERROR event is produced.
        return executeCommand(profileCommand, session, error -> {
            session.removeListener(ProfileCommand
                    .newBuilder().setType(ProfileType.TRANSPORT_HOTSPOT_ANALYSIS_COMPILE).build());
            session.removeListener(ProfileCommand
                    .newBuilder().setType(ProfileType.TRANSPORT_HOTSPOT_ANALYSIS_BYTECODE).build());
            FileUtils.deleteFile(jvmDir);
        }, message.getJvmId());
    }

    /**
     * Normalizes the absolute root and root.resolve(jvmId), then rejects a result that leaves the
     * root or equals it. With root /data/hotspot, "../x" gives /data/x and "/etc" gives /etc, so
     * both are rejected; "." gives the root itself and is rejected; "a/../b" gives /data/hotspot/b
     * and is accepted.
     */
    private String resolveJvmDir(String hotspotDir, String jvmId) {
        if (jvmId == null) {
            throw new IllegalArgumentException("jvm id is required");
        }
        Path base = Paths.get(hotspotDir).toAbsolutePath().normalize();
        Path jvmDir = base.resolve(jvmId).normalize();
        if (!jvmDir.startsWith(base) || jvmDir.equals(base)) {
            throw new IllegalArgumentException("invalid jvm id: " + jvmId);
        }
        // Returns the un-normalized string built from the raw id, not the normalized path that was
        // checked.
        return hotspotDir + File.separator + jvmId;
    }


    /**
     * Does nothing unless disassembly was requested. In that case it adds a persistent compile
     * listener, a persistent bytecode listener and, only when no interpreter index exists yet, a
     * one-shot interpreter listener.
     */
    private void addHotspotListeners(ProfilingHotspotAnalysis message, String hotspotDir,
                                     GuardianSession guardianSession, ProfileSession session,
                                     HotspotAnalysisParam.Builder builder) {
        // if disassemble is checked.
        if (message.isDisassemble()) {
            HotspotAnalysisCompileConsumer compileConsumer =
                    new HotspotAnalysisCompileConsumer(message.getJvmId(), hotspotDir, session, guardianSession);
            addHotSpotConsumer(compileConsumer, session, ProfileType.TRANSPORT_HOTSPOT_ANALYSIS_COMPILE, false);
            // This is the same per-JVM directory that resolveJvmDir produced from the hotspot root
            // and the JVM id.
            String interpreterIndex =
                    hotspotDir + File.separator + message.getJvmId() + File.separator + "interpreter.index";

            // When the index already exists, the interpreter flag stays unset on the builder and
            // no interpreter listener is added.
            if (!FileUtils.exists(interpreterIndex)) {
                builder.setInterpreter(true);
                HotspotAnalysisInterpreterConsumer inpConsumer
                        = new HotspotAnalysisInterpreterConsumer(message.getJvmId(), hotspotDir);
                addHotSpotConsumer(inpConsumer, session, ProfileType.TRANSPORT_HOTSPOT_ANALYSIS_INTERPRETER, true);
            }

            addByteCodesListener(session, hotspotDir, message);
        }
    }

    /**
     * Wraps a hotspot consumer in a session listener keyed by the command type. A success passes
     * the response's hotspot payload on, a failure is only logged, and isOnce is handed to the
     * session unchanged.
     */
    private void addHotSpotConsumer(final AbstractHotspotAnalysisConsumer<Hotspot> consumer,
                                    ProfileSession session, ProfileType type, boolean isOnce) {
        session.addListener(ProfileCommand.newBuilder().setType(type).build(),
                response -> {
                    log.debug("transport hotspot analysis message. response : {}", response);

                    if (ProfileResponseCode.SUCCESS.equals(response.getCode())) {
                        consumer.accept(response.getHotspot());
                    } else {
                        ResponseError error = response.getError();
                        log.error("failed to analysing on target jvm. reason: {}", error.getMessage());
                    }
                }, isOnce);
    }

    /**
     * Adds a persistent bytecode listener: successes pass the byte code info to a consumer bound
     * to this JVM and the hotspot root; failures are logged with the JVM and guardian ids.
     */
    private void addByteCodesListener(ProfileSession session, String hotspotDir, ProfilingHotspotAnalysis message) {
        HotspotAnalysisByteCodeConsumer byteCodeConsumer =
                new HotspotAnalysisByteCodeConsumer(message.getJvmId(), hotspotDir, session);
        session.addListener(ProfileCommand.newBuilder()
                        .setType(ProfileType.TRANSPORT_HOTSPOT_ANALYSIS_BYTECODE).build(),
                response -> {
                    log.debug("transport hotspot analysis bytecode message. response : {}", response);
                    if (ProfileResponseCode.SUCCESS.equals(response.getCode())) {
                        byteCodeConsumer.accept(response.getByteCodeInfo());
                    } else {
                        ResponseError error = response.getError();
                        log.error("failed to transport hotspot analysis on target jvm {} on guardian {}. reason: {}",
                                message.getJvmId(), message.getGuardianId(), error.getMessage());
                    }
                }, false);
    }

    /**
     * A one-shot listener for the method transport is registered before STOP is sent, so the
     * result data has somewhere to go; if STOP fails, that listener is removed.
     */
    @Override
    public Future<ResponseEvent> stopHotspotAnalysis(ProfileRequest message, @NotNull Consumer<Hotspot> consumer) {
        ProfileSession session = getProfileSession(message);
        session.addListener(ProfileCommand.newBuilder().setType(ProfileType.TRANSPORT_HOTSPOT_ANALYSIS_METHOD).build(),
                response -> {
                    log.debug("transport hotspot analysis message. response : {}", response);

                    if (ProfileResponseCode.SUCCESS.equals(response.getCode())) {
                        // The consumer is called without a null check and relies on the @NotNull
                        // contract.
                        consumer.accept(response.getHotspot());
                    } else {
                        ResponseError error = response.getError();
                        log.error("failed to transport hotspot analysis on target jvm {} " +
                                        "on guardian {}. reason: {}",
                                message.getJvmId(), message.getGuardianId(), error.getMessage());
                    }
                }, true);
        return executeCommand(ProfileCommand
                        .newBuilder().setType(ProfileType.STOP_HOTSPOT_ANALYSIS).build(),
                session, error -> session.removeListener(ProfileCommand
                        .newBuilder().setType(ProfileType.TRANSPORT_HOTSPOT_ANALYSIS_METHOD).build()),
                message.getJvmId()
        );
    }

    /**
     * Sends CANCEL without an error callback, so no listeners are removed here; a failure still
     * completes the future with an ERROR event.
     */
    @Override
    public Future<ResponseEvent> cancelHotspotAnalysis(ProfileRequest message) {
        ProfileSession session = getProfileSession(message);
        return executeCommand(ProfileCommand
                .newBuilder().setType(ProfileType.CANCEL_HOTSPOT_ANALYSIS).build(), session, null, message.getJvmId());
    }

    /**
     * Registers three persistent listeners that share one handler, sends START_METHOD_TRACING, and
     * removes all three only if the agent answers with an error.
     */
    @Override
    public ResponseEvent startMethodTracing(MethodTracingParams message, SimpMessagingTemplate messagingTemplate,
                                            String principalName) {
        ProfileSession session = getProfileSession(message);
        ProfileCommand profileCommand = ProfileCommand.newBuilder()
                .setType(ProfileType.START_METHOD_TRACING)
                .setMethodTracingQueryParam(message.transferTo())
                .build();
        buildStartMethodTracingListener(message, messagingTemplate, session, principalName);
        CompletableFuture<ResponseEvent> future =
                executeCommand(profileCommand, session, error -> {
                    session.removeListener(ProfileCommand.newBuilder()
                            .setType(ProfileType.METHOD_TRACING_DATA)
                            .build());
                    session.removeListener(ProfileCommand.newBuilder()
                            .setType(ProfileType.METHOD_TRACING_NAME_INDEX_DATA)
                            .build());
                    session.removeListener(ProfileCommand.newBuilder()
                            .setType(ProfileType.METHOD_TRACING_INSTRUMENT_INFO)
                            .build());
                }, message.getJvmId());
        // A timeout, interruption or execution failure is logged and reported as success. An error
        // answer that arrives within 20 seconds returns the ERROR event from executeCommand.
        try {
            // Avoid long time waits. Obtain the result for 20s and return.
            return future.get(20, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            log.error("fail to startMethodTracing", e);
            return ResponseEvent.SUCCESS_INSTANCE;
        }
    }

    /**
     * All three listeners feed the same MethodTracingHandler built from the request, the messaging
     * template and the principal name. Each passes its own payload type on a success and only logs
     * a failure with the JVM id.
     */
    private void buildStartMethodTracingListener(MethodTracingParams message,
                                                 SimpMessagingTemplate messagingTemplate,
                                                 ProfileSession session, String principalName) {
        // handle METHOD_TRACING_DATA
        // handle METHOD_TRACING_INSTRUMENT_INFO
        MethodTracingHandler handler = new MethodTracingHandler(message, messagingTemplate, principalName);
        session.addListener(ProfileCommand.newBuilder()
                        .setType(ProfileType.METHOD_TRACING_DATA)
                        .build(),
                response -> {
                    if (ProfileResponseCode.SUCCESS.equals(response.getCode())) {
                        handler.handleMethodTracingCollectInfo(response.getMethodTracingCollectInfosList());
                    } else {
                        ResponseError error = response.getError();
                        log.error("failed to get METHOD_TRACING_DATA on target jvm {}. reason: {}",
                                message.getJvmId(), error.getMessage());
                    }
                }, false);
        session.addListener(ProfileCommand.newBuilder()
                        .setType(ProfileType.METHOD_TRACING_NAME_INDEX_DATA)
                        .build(),
                response -> {
                    if (ProfileResponseCode.SUCCESS.equals(response.getCode())) {
                        handler.handleNameIndexData(response.getMethodTracingNameIndexDataList());
                    } else {
                        ResponseError error = response.getError();
                        log.error("failed to get METHOD_TRACING_NAME_INDEX_DATA on target jvm {}. reason: {}",
                                message.getJvmId(), error.getMessage());
                    }
                }, false);
        session.addListener(ProfileCommand.newBuilder()
                        .setType(ProfileType.METHOD_TRACING_INSTRUMENT_INFO)
                        .build(),
                response -> {
                    if (ProfileResponseCode.SUCCESS.equals(response.getCode())) {
                        handler.handleMethodTracingInstrumentInfo(response.getMethodTracingInstrumentInfo());
                    } else {
                        ResponseError error = response.getError();
                        log.error("failed to get METHOD_TRACING_INSTRUMENT_INFO on target jvm {}. reason: {}",
                                message.getJvmId(), error.getMessage());
                    }
                }, false);
    }

    /**
     * Builds a ProfileRequest from the ids so that getProfileSession can be reused; the JVM id is
     * stored as the lvmid, so its part before "!" selects the agent.
     */
    @Override
    public Future<List<String>> queryMethodList(String jvmId, String guardianId, String className) {
        ProfileRequest request = new ProfileRequest();
        request.setLvmid(jvmId);
        request.setEscapedPhysicalGuardianId(guardianId);
        ProfileSession session = getProfileSession(request);
        ProfileCommand command =
                ProfileCommand
                        .newBuilder()
                        .setType(ProfileType.TRANSPORT_HOTSPOT_ANALYSIS_QUERY_METHODS)
                        .setAnalysisMethod(AnalysisMethod.newBuilder().setClassName(className).build())
                        .build();
        CompletableFuture<List<String>> future = new CompletableFuture<>();
        // The future completes only on a success, with the returned names; an error response is
        // logged and leaves the future pending.
        session.execute(command, response -> {
            log.debug("execute {} command. response : {}", command.getType(), response);
            if (ProfileResponseCode.SUCCESS.equals(response.getCode())) {
                future.complete(response.getClassOrMethodNameList());
            } else {
                ResponseError error = response.getError();
                log.error("execute {} command error. reason: {}", command.getType(), error.getMessage());
            }
        });
        return future;
    }

    /**
     * Collects class names that may arrive over several LOADCLASS responses, then blocks for up to
     * 10 seconds. A timeout or failure becomes a ThorException with HOTSPOT_ANALYSIS_CLASSNAME and
     * HTTP 500.
     */
    @Override
    public List<String> queryLoadClassList(String jvmId, String guardianId) {
        ProfileRequest request = new ProfileRequest();
        request.setLvmid(jvmId);
        request.setEscapedPhysicalGuardianId(guardianId);
        ProfileSession session = getProfileSession(request);
        // A copy-on-write list, because the listener appends from the session callback while this
        // thread later returns the list.
        List<String> classNames = new CopyOnWriteArrayList<>();
        CompletableFuture<Void> future = new CompletableFuture<>();
        ProfileCommand command = ProfileCommand.newBuilder()
                .setType(ProfileType.TRANSPORT_HOTSPOT_ANALYSIS_LOADCLASS)
                .build();
        // The response code is not checked here. Each response adds its names and compares the
        // running total with the expected count it carries: with 250 expected arriving as 100, 100
        // and 50, the third response makes 250 >= 250, removes the listener and releases the wait.
        session.addListener(command, response -> {
            classNames.addAll(response.getClassOrMethodNameList());
            if (classNames.size() >= response.getClassNameNum()) {
                session.removeListener(command);
                future.complete(null);
            }
        }, false);
        // The listener is in place before the query is sent. The future returned here is not used,
        // and an error response removes the listener, so the wait below then ends in the timeout
        // branch.
        executeCommand(
                ProfileCommand
                        .newBuilder()
                        .setType(ProfileType.TRANSPORT_HOTSPOT_ANALYSIS_QUERY_LOADCLASS)
                        .build(), session,
                error -> session.removeListener(command),
                jvmId);
        try {
            future.get(10, TimeUnit.SECONDS);
            return classNames;
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            log.error("queryAllClassName failed, exception is {}", e.getMessage());
            throw new ThorException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.HOTSPOT_ANALYSIS_CLASSNAME);
        }
    }


    /**
     * Sends one command and turns its single response into a ResponseEvent. A success gives
     * SUCCESS_INSTANCE; a failure first runs the optional error callback and then completes with a
     * localized ERROR event, so the future is never completed exceptionally here.
     */
    private CompletableFuture<ResponseEvent> executeCommand(ProfileCommand command, ProfileSession session,
                                                            Consumer<ResponseError> errorCallBack, String jvmId) {
        CompletableFuture<ResponseEvent> future = new CompletableFuture<>();
        session.execute(command, response -> {
            log.debug("execute {} command. response : {}", command.getType(), response);
            if (ProfileResponseCode.SUCCESS.equals(response.getCode())) {
                future.complete(ResponseEvent.SUCCESS_INSTANCE);
            } else {
                ResponseError error = response.getError();
                log.error("execute {} command error. reason: {}", command.getType(), error.getMessage());
                if (errorCallBack != null) {
                    errorCallBack.accept(error);
                }
                // The agent's error message is matched exactly against
                // "profiling.hotspot.method.not.found" to pick the specific "method not found"
                // text; any other message gets the generic command-error text.
                if (Objects.equals(error.getMessage(), "profiling.hotspot.method.not.found")) {
                    future.complete(new ResponseEvent(ResponseEvent.State.ERROR, null,
                            Translator.toLocale("hotspot.analysis.method.not.found", LocaleUtil
                                    .getProfilingLocale(jvmId))));
                } else {
                    future.complete(new ResponseEvent(ResponseEvent.State.ERROR, null,
                            Translator.toLocale("hotspot.analysis.cmd.error", LocaleUtil
                                    .getProfilingLocale(jvmId))));
                }
            }
        });
        return future;
    }

    /**
     * The guardian comes from the escaped physical guardian id, and the VM id is the lvmid up to
     * the first "!": "12345!abc" gives "12345", and an id with no "!" is used whole. A missing
     * session throws PROFILING_SESSION_NOT_FOUND.
     */
    private ProfileSession getProfileSession(ProfileRequest message) {
        ProfileSession session =
                profilerDaemon.getAgentSession(message.getEscapedPhysicalGuardianId(),
                        message.getLvmid().split("!")[0]);
        if (session == null) {
            log.error("failed to find profiling session. message : {}", message);
            throw ProfilingException.create(ProfilingErrorCode.PROFILING_SESSION_NOT_FOUND);
        }

        return session;
    }

    /**
     * Like getProfileSession but keyed directly by ids, logging at warn level; null responses,
     * failures and a null consumer are all ignored silently.
     */
    private void getProfileSessionResult(String physicalGuardianId, String vmId, ProfileCommand command,
                                         Consumer<ProfileResponse> consumer) {
        ProfileSession session = profilerDaemon.getAgentSession(physicalGuardianId, vmId);
        if (session == null) {
            log.warn("profiling session {} not found", ProfilingErrorCode.PROFILING_SESSION_NOT_FOUND);
            throw ProfilingException.create(ProfilingErrorCode.PROFILING_SESSION_NOT_FOUND);
        }
        session.execute(command, response -> {
            if (response != null && response.getCode().equals(ProfileResponseCode.SUCCESS) && consumer != null) {
                consumer.accept(response);
            }
        });
    }
}
