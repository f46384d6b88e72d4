package com.huawei.r2d2.be.server.websocket;

import static com.huawei.r2d2.be.server.auth.annotation.AuditOperations.*;
import static com.huawei.r2d2.be.server.auth.http.SecurityContextHolderWrapper.getPrincipal;

import com.huawei.r2d2.be.guardian.GuardianService;
import com.huawei.r2d2.be.profiling.ProfilingAgentListener;
import com.huawei.r2d2.be.profiling.ProfilingAgentLoadCallback;
import com.huawei.r2d2.be.profiling.ProfilingAgentState;
import com.huawei.r2d2.be.profiling.ProfilingService;
import com.huawei.r2d2.be.profiling.consumer.HotspotAnalysisMethodConsumer;
import com.huawei.r2d2.be.profiling.interceptor.Interceptors;
import com.huawei.r2d2.be.profiling.io.fileio.ProfilingFileSetting;
import com.huawei.r2d2.be.profiling.jdbc.ProfilingJdbcSetting;
import com.huawei.r2d2.be.profiling.network.ProfilingAgentNetworkErrorListener;
import com.huawei.r2d2.be.profiling.nosql.cassandra.ProfilingCassandraSetting;
import com.huawei.r2d2.be.profiling.nosql.hbase.ProfilingHbaseSetting;
import com.huawei.r2d2.be.profiling.nosql.hbase.TransEvent;
import com.huawei.r2d2.be.profiling.nosql.mongodb.ProfilingMongodbSetting;
import com.huawei.r2d2.be.profiling.pool.ProfilingPoolSetting;
import com.huawei.r2d2.be.profiling.servlet.ProfilingServletSetting;
import com.huawei.r2d2.be.profiling.socketio.ProfilingSocketSetting;
import com.huawei.r2d2.be.profiling.suggest.SuggestService;
import com.huawei.r2d2.be.profiling.suggest.SuggestionQueue;
import com.huawei.r2d2.be.server.auth.AuthorizationUtil;
import com.huawei.r2d2.be.server.auth.annotation.AuditLog;
import com.huawei.r2d2.be.server.auth.annotation.AuditOperations;
import com.huawei.r2d2.be.server.config.WebSocketConfig;
import com.huawei.r2d2.be.server.dto.ResourceType;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.dto.gc.GcLogParams;
import com.huawei.r2d2.be.server.dto.hotspot.MethodTracingDetail;
import com.huawei.r2d2.be.server.dto.hotspot.MethodTracingParams;
import com.huawei.r2d2.be.server.dto.hotspot.ProfilingHotspotAnalysis;
import com.huawei.r2d2.be.server.dto.hprof.HeapDumpConfig;
import com.huawei.r2d2.be.server.entity.Daemon;
import com.huawei.r2d2.be.server.entity.GuardianRunningState;
import com.huawei.r2d2.be.server.entity.Jvm;
import com.huawei.r2d2.be.server.entity.ProfileState;
import com.huawei.r2d2.be.server.exception.ActionConflictException;
import com.huawei.r2d2.be.server.exception.BadRequestException;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.PermissionDenyException;
import com.huawei.r2d2.be.server.exception.ResourceGuardianIdNotFoundException;
import com.huawei.r2d2.be.server.exception.ResourceNotFoundException;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.exception.WebSocketOperationException;
import com.huawei.r2d2.be.server.service.AuditLogService;
import com.huawei.r2d2.be.server.service.AuditLogServiceImpl;
import com.huawei.r2d2.be.server.service.GcLogManageService;
import com.huawei.r2d2.be.server.service.GuardianManagementService;
import com.huawei.r2d2.be.server.service.HeapDumpManagementService;
import com.huawei.r2d2.be.server.service.HotspotService;
import com.huawei.r2d2.be.server.service.ThreadDumpManageService;
import com.huawei.r2d2.be.server.util.LocaleUtil;
import com.huawei.r2d2.be.server.util.ProfileUtils;
import com.huawei.r2d2.be.server.util.Translator;
import com.huawei.r2d2.be.server.websocket.event.AlarmLevelType;
import com.huawei.r2d2.be.server.websocket.event.GcMessage;
import com.huawei.r2d2.be.server.websocket.event.JvmRuntimeState;
import com.huawei.r2d2.be.server.websocket.event.ProfileRequest;
import com.huawei.r2d2.be.server.websocket.event.ResponseEvent;
import com.huawei.thor.profiler.message.GcActivity;
import com.huawei.thor.profiler.message.ProfileEvent;
import com.huawei.thor.profiler.message.ProfileResponse;
import com.huawei.thor.profiler.util.Strings;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.handler.annotation.MessageExceptionHandler;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.messaging.handler.annotation.support.MethodArgumentNotValidException;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.annotation.SendToUser;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.validation.annotation.Validated;

@Controller
@Slf4j
public class WebSocketProfileCmdController {

    /**
     * Guardian-facing service used to load and unload the profiling agent, run the NUMA and JDK
     * version checks, and drop the connect-failed listener.
     */
    @Autowired
    private GuardianService guardianSocketService;

    /**
     * Starts and stops each instrumentation type and the hotspot and method-tracing sessions; the
     * callbacks given to it deliver the profiled events.
     */
    @Autowired
    private ProfilingService profilingService;

    /**
     * Resolves guardian and JVM entities, maps a guardian ID to its physical ID, escapes that ID
     * for a given JVM, and records the JVM's owner and profile state.
     */
    @Autowired
    private GuardianManagementService guardianManagementService;

    /**
     * Pushes asynchronous results to one user's queue; the target is the principal name captured
     * when the command arrived.
     */
    @Autowired
    private SimpMessagingTemplate messagingTemplate;

    /**
     * Limit check run at the start of a profiling session; it defaults to
     * concurrentProfilingCheck, and the Lombok setter lets another consumer replace it.
     */
    @Setter
    private Consumer<ThorUserDetails> profilingCheck = this::concurrentProfilingCheck;

    /**
     * Decides whether the current user may update a guardian; consulted in validateGuardianAndJvm.
     */
    @Autowired
    private AuthorizationUtil authorizationUtil;

    /**
     * Stopped per user and JVM in stopOrClear, and runs the dump for cmdHeapDump.
     */
    @Autowired
    private HeapDumpManagementService heapDumpManagementService;

    /**
     * Stopped per user and JVM in stopOrClear, and runs the parse for gcLogParse.
     */
    @Autowired
    private GcLogManageService gcLogManageService;

    /**
     * Holds per-JVM thread records: reset when profiling starts, cleared when it stops, and its
     * thread dumps cleared per user in stopOrClear.
     */
    @Autowired
    private ThreadDumpManageService threadDumpManageService;

    /**
     * Holds suggestion callbacks per JVM: general suggestions from cmdStartProfile and
     * connection-pool suggestions from cmdInstrumentPool.
     */
    @Autowired
    private SuggestService suggestService;

    /**
     * Clears the JVM's hotspot directory at both the start and the stop of profiling.
     */
    @Autowired
    private HotspotService hotspotService;

    /**
     * Used only by cmdStartProfile to write its audit entry directly, as that handler has no
     * AuditLog annotation.
     */
    @Autowired
    private AuditLogService auditLogService;

    /**
     * Supplies the client IP and token for the start-profile audit entry, and the JVM ID whose
     * errors queue handleException writes to.
     */
    @Autowired
    private WebSocketConfig webSocketConfig;

    /**
     * Its throwExceptionAndSaveLog receives every validation failure in this controller, together
     * with the operation and the guardian ID to log against.
     */
    @Autowired
    private AuditLogServiceImpl auditLogServiceImpl;

    /**
     * start profile
     *
     * @param message data
     * @param principal user principal
     * @return response event
     */
    @MessageMapping("/start-profile")
    @SendToUser(value = "/queue/reply/cmd/start-profile", broadcast = false)
    public ResponseEvent cmdStartProfile(@Payload ProfileRequest message, Principal principal) {
        // Start profile is audited here by hand instead of through AuditLog, and the entry is
        // written with the success flag true before any validation runs.
        auditLogService.createLog(webSocketConfig.getClientIp(), AuditOperations.START_PROFILE.name(),
            message.getGuardianId(), true, webSocketConfig.getWsToken());
        // The physical guardian ID has to be on the message before validateGuardianAndJvm, which
        // rejects a request whose physical ID is null.
        message.setPhysicalGuardianId(getPhysicalId(AuditOperations.START_PROFILE, message.getGuardianId()));
        String jvmId = message.getJvmId();
        log.info("starting profile over guardian {} on jvm {}", message.getGuardianId(), jvmId);
        // getPrincipal reads the user from the security context rather than from the principal
        // parameter; its ID becomes the JVM's recorded owner and the key of the alive map.
        ThorUserDetails user = getPrincipal();
        String userId = user.getId();
        // Enforces the per-user and global session caps before any state is changed.
        profilingCheck.accept(user);
        // Validated once on its own so that updateJvmState below only runs for an existing,
        // connected guardian the user may update and a JVM that exists under it.
        validateGuardianAndJvm(AuditOperations.START_PROFILE, message);
        // Owner and PROFILING state are written here, before permissionCheckAndResourceValidate
        // repeats the validation and requires a non-empty owner; a failed update is reported as
        // the JVM being in the wrong state.
        updateJvmState(AuditOperations.START_PROFILE, message, ProfileState.PROFILING);
        Jvm jvm = permissionCheckAndResourceValidate(AuditOperations.START_PROFILE, message);
        // Stops any heap dump or GC log parse this user left running on the JVM and clears thread
        // dumps, so the new session starts without them.
        stopOrClear(userId, message.getGuardianId(), jvmId);
        hotspotService.clearHotspotDirectory(jvmId);
        threadDumpManageService.updateThreadRecordMap(jvm.getId());
        // Per-JVM topic for suggestions, filled by the callback registered just below.
        String suggestTopic = "/queue/profile/jvms/" + jvmId + "/suggestions";
        // Each suggestion produced for this JVM is logged and pushed to the calling user's
        // suggestions topic.
        suggestService.addCallBack(jvm.getId(), (payload) -> {
            log.info("got a suggestion: {}, suggestion{}", payload.getTitle(), payload.getSuggestion());
            messagingTemplate.convertAndSendToUser(principal.getName(), suggestTopic, payload);
        });
        // The stored lvmid may carry a suffix after '!'; only the part before the first '!' is
        // used, so "4711!x" gives "4711", and a value without '!' is used whole.
        message.setLvmid(jvm.getLvmid().split("!")[0]);
        // The agent and all settings address the guardian by this escaped form of the physical ID,
        // derived for this JVM.
        message.setEscapedPhysicalGuardianId(guardianManagementService.escapePhysicalId(
            message.getPhysicalGuardianId(), jvm));
        // Registers the callbacks and asks the guardian to load the agent; runtime state, errors
        // and GC data arrive later through those callbacks.
        loadProfilingAgent(message, jvmId, principal, jvm, userId);
        // Blocks this handler in a five-second polling loop until the user's alive flag is
        // removed, so the reply below is sent only once profiling stops or the JVM disappears.
        checkJvmIsAlive(userId, message);
        return new ResponseEvent();
    }

    /**
     * Builds the three callbacks for one agent session and asks the guardian service to load the
     * agent into the target JVM. The data consumer turns each ProfileResponse into a runtime-state
     * push, GC pushes and a pass through the GC suggestion chain; the state listener reacts to
     * connect and failure states; the network listener reports a failed connection on the errors
     * topic.
     */
    private void loadProfilingAgent(ProfileRequest message, String jvmId, Principal principal, Jvm jvm, String userId) {
        Consumer<ProfileResponse> consumer = (data) -> {
            // Runtime state is pushed to this topic on every response.
            String topic = "/queue/profile/jvms/" + jvmId + "/state";
            JvmRuntimeState jvmRuntimeState = ProfileUtils.getJvmRuntimeState(data);
            messagingTemplate.convertAndSendToUser(principal.getName(), topic, jvmRuntimeState);

            // The same response's GC activities feed pushGcMessage, which sends one synthetic
            // entry when the list is empty.
            List<GcActivity> gcActivitiesList = data.getRuntimeState().getGcActivitiesList();
            pushGcMessage(message, principal, data, jvmRuntimeState, gcActivitiesList);
            // Runs the GC suggestion interceptors on this one response; the chain was reset for
            // this JVM when the agent connected.
            Interceptors.GC_SUGGEST_INTERCEPTOR_CHAIN.intercept(Collections.singletonList(data), jvmId);
        };

        ProfilingAgentListener listener = (state, comments) -> {
            // Any reported state, success or failure, removes the connect-failed listener for this
            // guardian and JVM.
            guardianSocketService.unSubscribeProfilingAgentConnectFailedListener(
                message.getEscapedPhysicalGuardianId(), jvmId);
            // Only on CONNECTED: the GC suggestion chain is rebuilt from the request, and the NUMA
            // and JDK version checks run, each adding its suggestions to the shared
            // SuggestionQueue under the JVM ID.
            if (state == ProfilingAgentState.CONNECTED) {
                // Clearing before init drops any chain state left from an earlier session on the
                // same JVM ID.
                Interceptors.GC_SUGGEST_INTERCEPTOR_CHAIN.clear(message.getJvmId());
                Interceptors.GC_SUGGEST_INTERCEPTOR_CHAIN.init(message);
                guardianSocketService.numaCheck(message.getEscapedPhysicalGuardianId(),
                    jvm.getLvmid().split("!")[0],
                    message.getJvmId(),
                    (suggestion) -> SuggestionQueue.getInstance().addSuggest(message.getJvmId(), suggestion));
                guardianSocketService.jdkVersionCheck(message.getEscapedPhysicalGuardianId(),
                    jvm.getLvmid().split("!")[0],
                    message.getJvmId(), (suggestion) ->
                        SuggestionQueue.getInstance().addSuggest(message.getJvmId(), suggestion));
            }
            // Every state, CONNECTED included, reaches this call; only the failure states produce
            // output there.
            startProfilingErrorFeedback(message, principal, userId, state, comments);
        };

        // Fires when the guardian cannot reach the agent over the network.
        ProfilingAgentNetworkErrorListener connectFailedListener = () -> {
            // The message is localised with the locale stored for this JVM's profiling session.
            Locale locale = LocaleUtil.getProfilingLocale(jvm.getId());
            String errmsg = Translator.toLocale(
                ErrorCode.PROFILING_AGENT_NET_CONNECT_FAILED_ERROR.getId(), locale);
            // Sent at ALERT level, whereas the failure states in startProfilingErrorFeedback use
            // STOP.
            messagingTemplate.convertAndSendToUser(
                principal.getName(),
                "/queue/profile/jvms/" + jvmId + "/errors",
                new ResponseEvent(ResponseEvent.State.ERROR,
                    ErrorCode.PROFILING_AGENT_NET_CONNECT_FAILED_ERROR, errmsg,
                    AuditOperations.START_PROFILE.name(), AlarmLevelType.ALERT));
        };

        // Bundles the data consumer and both listeners for the guardian service.
        ProfilingAgentLoadCallback callback = new ProfilingAgentLoadCallback(consumer, listener, connectFailedListener);
        guardianSocketService.loadProfilingAgent(message.getEscapedPhysicalGuardianId(),
            jvm.getLvmid().split("!")[0], jvm, callback);
    }

    /**
     * Maps a failure state of the agent to a reset and an error push. DISCONNECTED and TERMINATED
     * both return the JVM to RUNNING under this user and send JVM_TERMINATED; ERROR makes the same
     * reset but sends UNKNOWN_ERROR with the agent's comments as text. Both pushes carry the STOP
     * level; CONNECTED and every other state fall to the default and do nothing.
     */
    private void startProfilingErrorFeedback(ProfileRequest message, Principal principal, String userId,
                                             ProfilingAgentState state, String comments) {
        switch (state) {
            case DISCONNECTED:
            case TERMINATED:
                // Ownership stays with this user while the state goes back to RUNNING.
                guardianManagementService.updateJvmOwner(message.getJvmId(), userId, ProfileState.RUNNING);
                messagingTemplate.convertAndSendToUser(
                    principal.getName(),
                    "/queue/profile/jvms/" + message.getJvmId() + "/errors",
                    new ResponseEvent(ErrorCode.JVM_TERMINATED, AuditOperations.START_PROFILE.name(),
                        AlarmLevelType.STOP));
                break;
            case ERROR:
                // Same reset as the termination case; only the error code and text differ.
                guardianManagementService.updateJvmOwner(message.getJvmId(), userId, ProfileState.RUNNING);
                messagingTemplate.convertAndSendToUser(
                    principal.getName(),
                    "/queue/profile/jvms/" + message.getJvmId() + "/errors",
                    new ResponseEvent(ResponseEvent.State.ERROR, ErrorCode.UNKNOWN_ERROR, comments,
                        AuditOperations.START_PROFILE.name(), AlarmLevelType.STOP));
                break;
            default:
                break;
        }
    }

    /**
     * check JVM is alive
     *
     * @param userId user id
     * @param message data
     */
    private void checkJvmIsAlive(String userId, ProfileRequest message) {
        // Sets the user's flag to true; clearCache removes it when profiling stops, which ends the
        // loop. The map is keyed by user ID, not JVM, so a stop on any of the user's JVMs clears
        // this one shared flag.
        ProfileUtils.getJvmAliveMap().put(userId, true);
        // The null test comes first: once the entry is removed, get returns null, and unboxing
        // that null in the second test would fail.
        while (ProfileUtils.getJvmAliveMap().get(userId) != null
            && ProfileUtils.getJvmAliveMap().get(userId)) {
            // Each pass rereads the JVM record by physical guardian and JVM ID.
            Optional<Jvm> optional = guardianManagementService
                .getJvmEntity(message.getPhysicalGuardianId(), message.getJvmId());
            // A vanished JVM removes the flag and the connect-failed listener, then reports
            // ResourceNotFound under START_PROFILE; with the flag gone the loop condition is false
            // on the next test.
            if (optional.isEmpty()) {
                log.warn("check alive. getEscapedPhysicalGuardianId:{}, getJvmId : {} ",
                    message.getEscapedPhysicalGuardianId(), message.getJvmId());
                ProfileUtils.getJvmAliveMap().remove(userId);
                guardianSocketService.unSubscribeProfilingAgentConnectFailedListener(
                    message.getEscapedPhysicalGuardianId(), message.getJvmId());
                auditLogServiceImpl.throwExceptionAndSaveLog(AuditOperations.START_PROFILE,
                    new ResourceNotFoundException(ResourceType.JVM, message.getJvmId()), message.getGuardianId());
            }

            try {
                // 5 * 1000 ms, so the JVM is checked once every five seconds while profiling runs.
                Thread.sleep(5 * 1000);
            } catch (InterruptedException e) {
                // An interrupt only prints the trace; the flag alone decides when polling ends.
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends GC data to the JVM's gcState topic, one GcMessage per GC activity in the response.
     * With no activities a single synthetic message goes out: GC ID -1, thread count -1, zero
     * duration and pause, empty name and cause, the JVM start time, and before and after values
     * each equal to heap plus non-heap. Example: committed 512 with non-heap committed 64 gives
     * 576 for both committed fields.
     */
    private void pushGcMessage(ProfileRequest message, Principal principal, ProfileResponse data,
                               JvmRuntimeState jvmRuntimeState, List<GcActivity> gcActivitiesList) {
        String gcTopic = "/queue/profile/jvms/" + message.getJvmId() + "/gcState";
        // CollectionUtils.isEmpty treats null and an empty list alike, so both take the synthetic
        // branch.
        if (!CollectionUtils.isEmpty(gcActivitiesList)) {
            gcActivitiesList.stream().forEach(item -> {
                GcMessage gcMessage = new GcMessage(item.getGcId(), item.getStartTime(),
                    item.getDuration(), item.getPauseTime(), item.getGcName(), item.getGcCause(),
                    item.getCommittedBeforeGc(), item.getCommittedAfterGc(),
                    item.getUsedBeforeGc(), item.getUsedAfterGc(), item.getGcThreadCount());
                messagingTemplate.convertAndSendToUser(principal.getName(), gcTopic, gcMessage);

            });
        } else {
            // Before and after values are the same because no collection is reported in this
            // response.
            GcMessage gcMessage = new GcMessage(-1L, jvmRuntimeState.getStartTime(), 0L, 0L,
                "", "", data.getRuntimeState().getCommitted() + data.getRuntimeState().getNonHeapCommittedSize(),
                data.getRuntimeState().getCommitted() + data.getRuntimeState().getNonHeapCommittedSize(),
                data.getRuntimeState().getUsed() + data.getRuntimeState().getNonHeapUsedSize(),
                data.getRuntimeState().getUsed() + data.getRuntimeState().getNonHeapUsedSize(), -1L);
            messagingTemplate.convertAndSendToUser(principal.getName(), gcTopic, gcMessage);
        }
    }

    /**
     * stop profile
     *
     * @param message data
     * @param principal user principal
     * @return response event
     */
    @AuditLog(
        value = STOP_PROFILE,
        expression = "${message.guardianId}",
        type = "ws")
    @MessageMapping("/stop-profile")
    @SendToUser(value = "/queue/reply/cmd/stop-profile", broadcast = false)
    public ResponseEvent cmdStopProfile(@Payload ProfileRequest message, Principal principal) {
        String guardianId = message.getGuardianId();
        String jvmId = message.getJvmId();
        // Resolved first, as every later check uses the physical ID.
        message.setPhysicalGuardianId(getPhysicalId(AuditOperations.STOP_PROFILE, guardianId));
        log.info("stop profiling: {}@{}", jvmId, guardianId);
        // The JVM must exist under an online guardian the user may update, and must have an owner.
        Jvm jvm = permissionCheckAndResourceValidate(AuditOperations.STOP_PROFILE, message);
        ThorUserDetails user = getPrincipal();
        // Per-user tasks are stopped and thread records cleared before the ownership and state
        // checks, so this runs even when those checks reject the request.
        stopOrClear(user.getId(), guardianId, jvmId);
        threadDumpManageService.clearThreadRecordMap(jvm.getId());
        // Only the user recorded in occupiedBy may stop the session; any other user gets
        // ActionConflict.
        if (!Objects.equals(jvm.getOccupiedBy(), user.getId())) {
            ThorException ex = new ActionConflictException(Translator.toLocale("jvm.is.occupied.by.another.user"));
            log.warn("stop profiling failed: {}", ex.getErrorMessage());
            auditLogServiceImpl.throwExceptionAndSaveLog(AuditOperations.STOP_PROFILE, ex, message.getGuardianId());
        }

        // Stopping also requires the JVM to be in PROFILING.
        if (jvm.getProfileState() != ProfileState.PROFILING) {
            String errorMessage = Translator.toLocale("jvm.in.wrong.state");
            ThorException ex = new ActionConflictException(errorMessage);
            log.warn("stop profiling failed: {}", ex.getErrorMessage());
            auditLogServiceImpl.throwExceptionAndSaveLog(AuditOperations.STOP_PROFILE, ex, message.getGuardianId());
        }
        // Clearing the cache removes the alive flag, which lets the waiting cmdStartProfile call
        // leave its loop and send its reply.
        clearCache(user.getId(), jvmId);
        message.setEscapedPhysicalGuardianId(guardianManagementService.escapePhysicalId(
            message.getPhysicalGuardianId(), jvm));
        // The connect-failed listener is removed before the agent is unloaded.
        guardianSocketService.unSubscribeProfilingAgentConnectFailedListener(
            message.getEscapedPhysicalGuardianId(), jvmId);
        guardianSocketService.unloadProfilingAgent(message.getEscapedPhysicalGuardianId(),
            jvm.getLvmid().split("!")[0]);
        // The JVM goes back to RUNNING under this user's ID only after the agent is unloaded.
        updateJvmState(AuditOperations.STOP_PROFILE, message, ProfileState.RUNNING);
        // The hotspot directory is cleared at both ends of a session.
        hotspotService.clearHotspotDirectory(jvmId);
        return new ResponseEvent();
    }

    /**
     * Stops the user's heap dump and GC log parse on the JVM and clears the user's thread dumps
     * there; called when a session starts and when it stops.
     */
    private void stopOrClear(String userId, String guardianId, String jvmId) {
        heapDumpManagementService.stopHeapDumpByUser(userId, jvmId, guardianId);
        gcLogManageService.stopGcLogParseByUser(userId, jvmId);
        threadDumpManageService.clearThreadDump(userId, jvmId);
    }

    /**
     * Drops per-JVM session state: the stored locale, the connection-pool and general suggestion
     * entries, the GC suggestion chain, and the user's alive flag.
     */
    private void clearCache(String userId, String jvmId) {
        LocaleUtil.removeProfilingLocale(jvmId);
        suggestService.removeConnPool(jvmId);
        suggestService.remove(jvmId);
        Interceptors.GC_SUGGEST_INTERCEPTOR_CHAIN.clear(jvmId);
        ProfileUtils.getJvmAliveMap().remove(userId);
    }

    /**
     * start hbase instrument
     *
     * @param message data
     * @param principal user principal
     * @return response event
     */
    @AuditLog(
        value = START_INSTRUMENT_HBASE,
        expression = "${message.guardianId}",
        type = "ws")
    @MessageMapping("/start-instrument-hbase")
    @SendToUser(value = "/queue/reply/cmd/start-instrument-hbase", broadcast = false)
    public ResponseEvent cmdInstrumentHbase(@Payload ProfileRequest message,
                                            final Principal principal) {
        message.setPhysicalGuardianId(getPhysicalId(AuditOperations.START_INSTRUMENT_HBASE, message.getGuardianId()));
        log.info("starting hbase profile over guardian {} on jvm {}", message.getGuardianId(),
            message.getJvmId());
        // Validation comes before the profiling-state check, which needs the JVM entity it
        // returns.
        Jvm jvm = permissionCheckAndResourceValidate(AuditOperations.START_INSTRUMENT_HBASE, message);
        // Instrumentation requires an active profiling session; every start and stop instrument
        // command repeats this check.
        ProfileUtils.checkJvmIsInProfilingStat(AuditOperations.START_INSTRUMENT_HBASE, jvm);

        // Threshold must be within 0 to 10000000 inclusive; -1 or 10000001 is rejected as wrong
        // parameters.
        if (message.getThreshold() < 0 || message.getThreshold() > 10000000) {
            auditLogServiceImpl.throwExceptionAndSaveLog(AuditOperations.START_INSTRUMENT_HBASE,
                new BadRequestException("wrong parameters"), message.getGuardianId());
        }
        message.setEscapedPhysicalGuardianId(guardianManagementService.escapePhysicalId(
            message.getPhysicalGuardianId(), jvm));
        // Settings address the agent by the escaped physical guardian ID and the lvmid up to its
        // first '!'.
        ProfilingHbaseSetting setting = ProfilingHbaseSetting
            .builder()
            .gid(message.getEscapedPhysicalGuardianId())
            .vid(jvm.getLvmid().split("!")[0])
            .threshold(message.getThreshold())
            .build();

        String topic = "/queue/profile/jvms/" + message.getJvmId() + "/hbase";
        // Each batch of events from the agent is rewritten by getHBaseData and pushed to the JVM's
        // hbase topic for this user.
        profilingService.startProfiling(setting, profileResponse -> {
            messagingTemplate.convertAndSendToUser(principal.getName(), topic,
                getHBaseData(profileResponse));
        });
        return new ResponseEvent();
    }

    /**
     * Copies each event with the same class, method, stack traces, duration and start, but with
     * the "htabe" attribute replaced by TransEvent.transAttributes of its value; all other
     * attributes are copied unchanged. The result keeps one event per input event in the same
     * order, and an empty input gives an empty list.
     */
    private List<ProfileEvent> getHBaseData(List<ProfileEvent> profileResponse) {
        List<ProfileEvent> list = new ArrayList<>();
        profileResponse.forEach(profileEvent -> {
            Map<String, String> map = new HashMap<>();
            profileEvent.getAttributesMap().forEach((k, v) -> {
                if (Objects.equals(k, "htabe")) {
                    // The value is read again from the attribute map; it is the same entry as v.
                    v = TransEvent.transAttributes(profileEvent.getAttributesMap().get("htabe"));
                }
                map.put(k, v);
            });
            ProfileEvent event = ProfileEvent.newBuilder()
                .setClassName(profileEvent.getClassName())
                .setMethodName(profileEvent.getMethodName())
                .addAllStackTraces(profileEvent.getStackTracesList())
                .setDuration(profileEvent.getDuration())
                .setStart(profileEvent.getStart())
                .putAllAttributes(map)
                .build();
            list.add(event);
        });
        return list;
    }

    /**
     * stop instrument hbase
     *
     * @param message data
     * @param principal user principal
     * @return response event
     */
    @AuditLog(
        value = STOP_INSTRUMENT_HBASE,
        expression = "${message.guardianId}",
        type = "ws")
    @MessageMapping("/stop-instrument-hbase")
    @SendToUser(value = "/queue/reply/cmd/stop-instrument-hbase", broadcast = false)
    public ResponseEvent cmdStopInstrumentHbase(@Payload ProfileRequest message,
                                                Principal principal) {
        message.setPhysicalGuardianId(getPhysicalId(AuditOperations.STOP_INSTRUMENT_HBASE, message.getGuardianId()));
        log.info("stopping hbase profile over guardian {} on jvm {}", message.getGuardianId(),
            message.getJvmId());
        // Stop needs the same validation and profiling state as start.
        Jvm jvm = permissionCheckAndResourceValidate(AuditOperations.STOP_INSTRUMENT_HBASE, message);
        ProfileUtils.checkJvmIsInProfilingStat(AuditOperations.STOP_INSTRUMENT_HBASE, jvm);
        message.setEscapedPhysicalGuardianId(guardianManagementService.escapePhysicalId(
            message.getPhysicalGuardianId(), jvm));
        // ProfileUtils builds the HBase stop settings from the message and JVM.
        ProfilingHbaseSetting setting = ProfileUtils.buildHBaseSettings(message, jvm);
        profilingService.stopProfiling(setting);
        return new ResponseEvent();
    }

    /**
     * start instrument mongodb
     *
     * @param message data
     * @param principal user principal
     * @return response event
     */
    @AuditLog(
        value = START_INSTRUMENT_MONGODB,
        expression = "${message.guardianId}",
        type = "ws")
    @MessageMapping("/start-instrument-mongodb")
    @SendToUser(value = "/queue/reply/cmd/start-instrument-mongodb", broadcast = false)
    public ResponseEvent cmdInstrumentMongodb(@Payload ProfileRequest message, final Principal principal) {
        // Resolved before the threshold check so the failure below is logged against this guardian
        // ID.
        message.setPhysicalGuardianId(getPhysicalId(AuditOperations.START_INSTRUMENT_MONGODB, message.getGuardianId()));
        log.info("starting mongodb profile over guardian {} on jvm {}", message.getGuardianId(),
            message.getJvmId());

        // Here the threshold, 0 to 10000000 inclusive, is checked before permission and resource
        // validation, whereas the other start handlers validate first.
        if (message.getThreshold() < 0 || message.getThreshold() > 10000000) {
            auditLogServiceImpl.throwExceptionAndSaveLog(AuditOperations.START_INSTRUMENT_MONGODB,
                new BadRequestException("wrong parameters"), message.getGuardianId());
        }

        Jvm jvm = permissionCheckAndResourceValidate(AuditOperations.START_INSTRUMENT_MONGODB, message);
        ProfileUtils.checkJvmIsInProfilingStat(AuditOperations.START_INSTRUMENT_MONGODB, jvm);
        message.setEscapedPhysicalGuardianId(guardianManagementService.escapePhysicalId(
            message.getPhysicalGuardianId(), jvm));
        ProfilingMongodbSetting setting = ProfilingMongodbSetting
            .builder()
            .gid(message.getEscapedPhysicalGuardianId())
            .vid(jvm.getLvmid().split("!")[0])
            .threshold(message.getThreshold())
            .build();

        String topic = "/queue/profile/jvms/" + message.getJvmId() + "/mongodb";
        // Each batch is rewritten by getMongodbData and pushed to the JVM's mongodb topic.
        profilingService.startProfiling(setting, profileResponse -> {
            messagingTemplate.convertAndSendToUser(principal.getName(), topic,
                getMongodbData(profileResponse));
        });

        return new ResponseEvent();
    }

    /**
     * Same copy as getHBaseData but for the "document" attribute, whose '=' characters become ':'
     * before TransEvent.transAttributes; for example "{a=1}" is passed on as "{a:1}". Other
     * attributes are copied unchanged.
     */
    private List<ProfileEvent> getMongodbData(List<ProfileEvent> profileResponse) {
        List<ProfileEvent> list = new ArrayList<>();
        profileResponse.forEach(profileEvent -> {
            Map<String, String> map = new HashMap<>();
            profileEvent.getAttributesMap().forEach((k, v) -> {
                if ("document".equals(k)) {
                    String document = profileEvent.getAttributesMap().get("document");
                    v = TransEvent.transAttributes(document.replace('=', ':'));
                }
                map.put(k, v);
            });
            ProfileEvent event = ProfileEvent.newBuilder()
                .setClassName(profileEvent.getClassName())
                .setMethodName(profileEvent.getMethodName())
                .addAllStackTraces(profileEvent.getStackTracesList())
                .setDuration(profileEvent.getDuration())
                .setStart(profileEvent.getStart())
                .putAllAttributes(map)
                .build();
            list.add(event);
        });
        return list;
    }

    /**
     * stop instrument mongodb
     *
     * @param message data
     * @param principal user principal
     * @return response event
     */
    @AuditLog(
        value = STOP_INSTRUMENT_MONGODB,
        expression = "${message.guardianId}",
        type = "ws")
    @MessageMapping("/stop-instrument-mongodb")
    @SendToUser(value = "/queue/reply/cmd/stop-instrument-mongodb", broadcast = false)
    public ResponseEvent cmdStopInstrumentMongodb(@Payload ProfileRequest message, Principal principal) {
        message.setPhysicalGuardianId(getPhysicalId(AuditOperations.STOP_INSTRUMENT_MONGODB, message.getGuardianId()));
        log.info("stopping mongodb profile over guardian {} on jvm {}", message.getGuardianId(),
            message.getJvmId());
        Jvm jvm = permissionCheckAndResourceValidate(AuditOperations.STOP_INSTRUMENT_MONGODB, message);
        ProfileUtils.checkJvmIsInProfilingStat(AuditOperations.STOP_INSTRUMENT_MONGODB, jvm);
        message.setEscapedPhysicalGuardianId(guardianManagementService.escapePhysicalId(
            message.getPhysicalGuardianId(), jvm));
        // Stop settings carry threshold 0; gid and vid are built the same way as in the start
        // handler.
        ProfilingMongodbSetting setting = ProfilingMongodbSetting
            .builder()
            .gid(message.getEscapedPhysicalGuardianId())
            .vid(jvm.getLvmid().split("!")[0])
            .threshold(0)
            .build();
        profilingService.stopProfiling(setting);
        return new ResponseEvent();
    }

    /**
     * start instrument cassandra
     *
     * @param message data
     * @param principal user principal
     * @return response event
     */
    @AuditLog(
        value = START_INSTRUMENT_CASSANDRA,
        expression = "${message.guardianId}",
        type = "ws")
    @MessageMapping("/start-instrument-cassandra")
    @SendToUser(value = "/queue/reply/cmd/start-instrument-cassandra", broadcast = false)
    public ResponseEvent cmdInstrumentCassandra(@Payload ProfileRequest message,
                                                final Principal principal) {
        message.setPhysicalGuardianId(getPhysicalId(AuditOperations.START_INSTRUMENT_CASSANDRA, message.getGuardianId()));
        log.info("starting cassandra profile over guardian {} on jvm {}", message.getGuardianId(),
            message.getJvmId());
        // Validation runs before the threshold check in this handler.
        Jvm jvm = permissionCheckAndResourceValidate(AuditOperations.START_INSTRUMENT_CASSANDRA, message);
        // Range 0 to 10000000 inclusive, checked after validation and before the profiling-state
        // check.
        if (message.getThreshold() < 0 || message.getThreshold() > 10000000) {
            auditLogServiceImpl.throwExceptionAndSaveLog(AuditOperations.START_INSTRUMENT_CASSANDRA,
                new BadRequestException("wrong parameters"), message.getGuardianId());
        }
        ProfileUtils.checkJvmIsInProfilingStat(AuditOperations.START_INSTRUMENT_CASSANDRA, jvm);
        message.setEscapedPhysicalGuardianId(guardianManagementService.escapePhysicalId(
            message.getPhysicalGuardianId(), jvm));
        ProfilingCassandraSetting setting = ProfilingCassandraSetting
            .builder()
            .gid(message.getEscapedPhysicalGuardianId())
            .vid(jvm.getLvmid().split("!")[0])
            .threshold(message.getThreshold())
            .build();

        String topic = "/queue/profile/jvms/" + message.getJvmId() + "/cassandra";
        // Each event's attributes are replaced by the map from ProfileUtils.getBuildCql, the rest
        // of the event is copied, and the whole batch goes out as one message.
        profilingService.startProfiling(setting, profileResponse -> {
            List<ProfileEvent> list = new ArrayList<>();
            profileResponse.forEach(profileEvent -> {
                Map<String, String> map = ProfileUtils.getBuildCql(profileEvent);
                ProfileEvent event = ProfileEvent.newBuilder()
                    .setClassName(profileEvent.getClassName())
                    .setMethodName(profileEvent.getMethodName())
                    .addAllStackTraces(profileEvent.getStackTracesList())
                    .setDuration(profileEvent.getDuration())
                    .setStart(profileEvent.getStart())
                    .putAllAttributes(map)
                    .build();
                list.add(event);
            });
            messagingTemplate.convertAndSendToUser(principal.getName(), topic, list);
        });
        return new ResponseEvent();
    }

    /**
     * stop instrument cassandra
     *
     * @param message data
     * @param principal user principal
     * @return response event
     */
    @AuditLog(
        value = STOP_INSTRUMENT_CASSANDRA,
        expression = "${message.guardianId}",
        type = "ws")
    @MessageMapping("/stop-instrument-cassandra")
    @SendToUser(value = "/queue/reply/cmd/stop-instrument-cassandra", broadcast = false)
    public ResponseEvent cmdStopInstrumentCassandra(@Payload ProfileRequest message, Principal principal) {
        message.setPhysicalGuardianId(getPhysicalId(AuditOperations.STOP_INSTRUMENT_CASSANDRA, message.getGuardianId()));
        log.info("stopping cassandra profile over guardian {} on jvm {}", message.getGuardianId(),
            message.getJvmId());
        Jvm jvm = permissionCheckAndResourceValidate(AuditOperations.STOP_INSTRUMENT_CASSANDRA, message);
        ProfileUtils.checkJvmIsInProfilingStat(AuditOperations.STOP_INSTRUMENT_CASSANDRA, jvm);
        message.setEscapedPhysicalGuardianId(guardianManagementService.escapePhysicalId(
            message.getPhysicalGuardianId(), jvm));
        // ProfileUtils builds the Cassandra stop settings from the message and JVM.
        ProfilingCassandraSetting setting = ProfileUtils.buildCassandraSettings(message, jvm);

        profilingService.stopProfiling(setting);
        return new ResponseEvent();
    }

    /**
     * start instrument jdbc
     *
     * @param message data
     * @param principal user principal
     * @return response event
     */
    @AuditLog(
        value = START_INSTRUMENT_JDBC,
        expression = "${message.guardianId}",
        type = "ws")
    @MessageMapping("/start-instrument-jdbc")
    @SendToUser(value = "/queue/reply/cmd/start-instrument-jdbc", broadcast = false)
    public ResponseEvent cmdInstrumentJdbc(@Payload ProfileRequest message,
                                           final Principal principal) {
        message.setPhysicalGuardianId(getPhysicalId(AuditOperations.START_INSTRUMENT_JDBC, message.getGuardianId()));
        log.info("starting jdbc profile over guardian {} on jvm {}", message.getGuardianId(),
            message.getJvmId());
        Jvm jvm = permissionCheckAndResourceValidate(AuditOperations.START_INSTRUMENT_JDBC, message);
        // Same 0 to 10000000 inclusive range as the other database instruments.
        if (message.getThreshold() < 0 || message.getThreshold() > 10000000) {
            auditLogServiceImpl.throwExceptionAndSaveLog(AuditOperations.START_INSTRUMENT_JDBC,
                new BadRequestException("wrong parameters"), message.getGuardianId());
        }
        ProfileUtils.checkJvmIsInProfilingStat(AuditOperations.START_INSTRUMENT_JDBC, jvm);
        message.setEscapedPhysicalGuardianId(guardianManagementService.escapePhysicalId(
            message.getPhysicalGuardianId(), jvm));
        ProfilingJdbcSetting setting = ProfilingJdbcSetting
            .builder()
            .gid(message.getEscapedPhysicalGuardianId())
            .vid(jvm.getLvmid().split("!")[0])
            .threshold(message.getThreshold())
            .build();

        String topic = "/queue/profile/jvms/" + message.getJvmId() + "/jdbc";
        // JDBC has its own start and stop entry points in ProfilingService.
        profilingService.startJdbcProfiling(setting, profileResponse -> {
            // Sized to the batch; processJdbcResponse fills this list from the raw response before
            // the push.
            List<ProfileEvent> list = new ArrayList<>(profileResponse.size());
            ProfileUtils.processJdbcResponse(profileResponse, list);
            messagingTemplate.convertAndSendToUser(principal.getName(), topic, list);
        });
        return new ResponseEvent();
    }

    /**
     * start instrument connect pool
     *
     * @param message data
     * @param principal user principal
     * @return response event
     */
    @AuditLog(
        value = START_INSTRUMENT_CONNECT_POOL,
        expression = "${message.guardianId}",
        type = "ws")
    @MessageMapping("/start-instrument-connect-pool")
    @SendToUser(value = "/queue/reply/cmd/start-instrument-connect-pool", broadcast = false)
    public ResponseEvent cmdInstrumentPool(@Payload ProfileRequest message,
                                           final Principal principal) {
        message.setPhysicalGuardianId(getPhysicalId(AuditOperations.START_INSTRUMENT_CONNECT_POOL, message.getGuardianId()));
        log.info("starting connect-pool profile over guardian {} on jvm {}", message.getGuardianId(),
            message.getJvmId());

        // The connection pool has no threshold range check; the value is passed through as given.
        Jvm jvm = permissionCheckAndResourceValidate(AuditOperations.START_INSTRUMENT_CONNECT_POOL, message);
        ProfileUtils.checkJvmIsInProfilingStat(AuditOperations.START_INSTRUMENT_CONNECT_POOL, jvm);
        message.setEscapedPhysicalGuardianId(guardianManagementService.escapePhysicalId(
            message.getPhysicalGuardianId(), jvm));

        ProfilingPoolSetting setting = ProfilingPoolSetting
            .builder()
            .gid(message.getEscapedPhysicalGuardianId())
            .vid(jvm.getLvmid().split("!")[0])
            .threshold(message.getThreshold())
            .build();
        String topic = "/queue/profile/jvms/" + message.getJvmId() + "/connect-pool";
        String suggestTopic = "/queue/profile/jvms/" + message.getJvmId() + "/connect-pool-suggest";
        // The builder and list are created once per command and shared by every callback of this
        // session; the list is synchronized and emptied after each push, so each batch starts from
        // an empty list.
        ProfileEvent.Builder profileBuilder = ProfileEvent.newBuilder();
        List<ProfileEvent.Builder> events = Collections
            .synchronizedList(new ArrayList<>());

        // Connection-pool suggestions go to their own topic; cmdStopInstrumentPool and clearCache
        // remove this callback.
        suggestService.addConnectionPoolCallback(message.getJvmId(), (payload) ->
            messagingTemplate.convertAndSendToUser(principal.getName(), suggestTopic, payload));

        profilingService.startProfiling(setting, profileResponse -> {
            List<ProfileEvent> profileEvents = ProfileUtils.connectPoolConverter(profileResponse, events,
                profileBuilder);
            // Converted events pass through the connection-pool suggestion interceptors, and the
            // list the chain returns is what gets pushed.
            messagingTemplate.convertAndSendToUser(principal.getName(), topic,
                Interceptors.CONN_POOL_SUGGEST_INTERCEPTOR_CHAIN.intercept(profileEvents, message.getJvmId()));
            events.clear();
        });
        return new ResponseEvent();
    }

    /**
     * stop instrument pool
     *
     * @param message data
     * @param principal user principal
     * @return response event
     */
    @AuditLog(
        value = STOP_INSTRUMENT_CONNECT_POOL,
        expression = "${message.guardianId}",
        type = "ws")
    @MessageMapping("/stop-instrument-connect-pool")
    @SendToUser(value = "/queue/reply/cmd/stop-instrument-connect-pool", broadcast = false)
    public ResponseEvent cmdStopInstrumentPool(@Payload ProfileRequest message, Principal principal) {
        message.setPhysicalGuardianId(getPhysicalId(AuditOperations.STOP_INSTRUMENT_CONNECT_POOL, message.getGuardianId()));
        log.info("stopping pool profile over guardian {} on jvm {}", message.getGuardianId(),
            message.getJvmId());
        Jvm jvm = permissionCheckAndResourceValidate(AuditOperations.STOP_INSTRUMENT_CONNECT_POOL, message);
        ProfileUtils.checkJvmIsInProfilingStat(AuditOperations.STOP_INSTRUMENT_CONNECT_POOL, jvm);
        message.setEscapedPhysicalGuardianId(guardianManagementService.escapePhysicalId(
            message.getPhysicalGuardianId(), jvm));
        // Stop settings carry threshold 0 with the same gid and vid as the start handler.
        ProfilingPoolSetting setting = ProfilingPoolSetting
            .builder()
            .gid(message.getEscapedPhysicalGuardianId())
            .vid(jvm.getLvmid().split("!")[0])
            .threshold(0)
            .build();

        profilingService.stopProfiling(setting);
        // Removing the callback ends connection-pool suggestions for this JVM.
        suggestService.removeConnPool(message.getJvmId());
        return new ResponseEvent();
    }

    /**
     * stop instrument jdbc
     *
     * @param message data
     * @param principal user principal
     * @return response event
     */
    @AuditLog(
        value = STOP_INSTRUMENT_JDBC,
        expression = "${message.guardianId}",
        type = "ws")
    @MessageMapping("/stop-instrument-jdbc")
    @SendToUser(value = "/queue/reply/cmd/stop-instrument-jdbc", broadcast = false)
    public ResponseEvent cmdStopInstrumentJdbc(@Payload ProfileRequest message, Principal principal) {
        message.setPhysicalGuardianId(getPhysicalId(AuditOperations.STOP_INSTRUMENT_JDBC, message.getGuardianId()));
        // Validation happens here before the log line, unlike the other stop handlers.
        Jvm jvm = permissionCheckAndResourceValidate(AuditOperations.STOP_INSTRUMENT_JDBC, message);
        log.info("stopping jdbc profile over guardian {} on jvm {}", message.getGuardianId(),
            message.getJvmId());
        ProfileUtils.checkJvmIsInProfilingStat(AuditOperations.STOP_INSTRUMENT_JDBC, jvm);
        message.setEscapedPhysicalGuardianId(guardianManagementService.escapePhysicalId(
            message.getPhysicalGuardianId(), jvm));
        ProfilingJdbcSetting setting = ProfilingJdbcSetting
            .builder()
            .gid(message.getEscapedPhysicalGuardianId())
            .vid(jvm.getLvmid().split("!")[0])
            .threshold(0)
            .build();

        // Uses the JDBC-specific stop, matching startJdbcProfiling.
        profilingService.stopJdbcProfiling(setting);
        return new ResponseEvent();
    }

    /**
     * start instrument socket
     *
     * @param message data
     * @param principal user principal
     * @return response event
     */
    @AuditLog(
        value = START_INSTRUMENT_SOCKET,
        expression = "${message.guardianId}",
        type = "ws")
    @MessageMapping("/start-instrument-socket")
    @SendToUser(value = "/queue/reply/cmd/start-instrument-socket", broadcast = false)
    public ResponseEvent cmdInstrumentSocket(@Payload ProfileRequest message,
                                             final Principal principal) {
        message.setPhysicalGuardianId(getPhysicalId(AuditOperations.START_INSTRUMENT_SOCKET, message.getGuardianId()));
        log.info("starting socket profile over guardian {} on jvm {}", message.getGuardianId(),
            message.getJvmId());
        Jvm jvm = permissionCheckAndResourceValidate(AuditOperations.START_INSTRUMENT_SOCKET, message);
        // Socket and file instrumentation accept a smaller range, 0 to 1000000 inclusive, so
        // 1000001 is rejected.
        if (message.getThreshold() < 0 || message.getThreshold() > 1000000) {
            auditLogServiceImpl.throwExceptionAndSaveLog(AuditOperations.START_INSTRUMENT_SOCKET,
                new BadRequestException("wrong parameters"), message.getGuardianId());
        }
        ProfileUtils.checkJvmIsInProfilingStat(AuditOperations.START_INSTRUMENT_SOCKET, jvm);
        message.setEscapedPhysicalGuardianId(guardianManagementService.escapePhysicalId(
            message.getPhysicalGuardianId(), jvm));
        ProfilingSocketSetting setting = ProfilingSocketSetting
            .builder()
            .gid(message.getEscapedPhysicalGuardianId())
            .vid(jvm.getLvmid().split("!")[0])
            .threshold(message.getThreshold())
            .build();

        String topic = "/queue/profile/jvms/" + message.getJvmId() + "/socket";
        // Socket events are pushed to the socket topic unchanged.
        profilingService.startProfiling(setting, profileEvents -> {
            messagingTemplate.convertAndSendToUser(principal.getName(), topic, profileEvents);
        });
        return new ResponseEvent();
    }

    /**
     * stop instrument socket
     *
     * @param message data
     * @param principal user principal
     * @return response event
     */
    @AuditLog(
        value = STOP_INSTRUMENT_SOCKET,
        expression = "${message.guardianId}",
        type = "ws")
    @MessageMapping("/stop-instrument-socket")
    @SendToUser(value = "/queue/reply/cmd/stop-instrument-socket", broadcast = false)
    public ResponseEvent cmdStopInstrumentSocket(@Payload ProfileRequest message, Principal principal) {
        message.setPhysicalGuardianId(getPhysicalId(AuditOperations.STOP_INSTRUMENT_SOCKET, message.getGuardianId()));
        log.info("stopping socket profile over guardian {} on jvm {}", message.getGuardianId(),
            message.getJvmId());
        Jvm jvm = permissionCheckAndResourceValidate(AuditOperations.STOP_INSTRUMENT_SOCKET, message);
        ProfileUtils.checkJvmIsInProfilingStat(AuditOperations.STOP_INSTRUMENT_SOCKET, jvm);
        message.setEscapedPhysicalGuardianId(guardianManagementService.escapePhysicalId(
            message.getPhysicalGuardianId(), jvm));
        // Stop settings carry threshold 0 with the same gid and vid as the start handler.
        ProfilingSocketSetting setting = ProfilingSocketSetting
            .builder()
            .gid(message.getEscapedPhysicalGuardianId())
            .vid(jvm.getLvmid().split("!")[0])
            .threshold(0)
            .build();
        profilingService.stopProfiling(setting);
        return new ResponseEvent();
    }

    /**
     * start instrument http
     *
     * @param message data
     * @param principal user principal
     * @return response event
     */
    @AuditLog(
        value = START_INSTRUMENT_HTTP,
        expression = "${message.guardianId}",
        type = "ws")
    @MessageMapping("/start-instrument-http")
    @SendToUser(value = "/queue/reply/cmd/start-instrument-http", broadcast = false)
    public ResponseEvent cmdInstrumentHttp(@Payload ProfileRequest message, Principal principal) {
        message.setPhysicalGuardianId(getPhysicalId(AuditOperations.START_INSTRUMENT_HTTP, message.getGuardianId()));
        log.info("starting http profile over guardian {} on jvm {}", message.getGuardianId(),
            message.getJvmId());
        Jvm jvm = permissionCheckAndResourceValidate(AuditOperations.START_INSTRUMENT_HTTP, message);
        // Range 0 to 10000000 inclusive.
        if (message.getThreshold() < 0 || message.getThreshold() > 10000000) {
            auditLogServiceImpl.throwExceptionAndSaveLog(AuditOperations.START_INSTRUMENT_HTTP,
                new BadRequestException("wrong parameters"), message.getGuardianId());
        }
        ProfileUtils.checkJvmIsInProfilingStat(AuditOperations.START_INSTRUMENT_HTTP, jvm);
        message.setEscapedPhysicalGuardianId(guardianManagementService.escapePhysicalId(
            message.getPhysicalGuardianId(), jvm));
        // ProfileUtils builds the servlet settings with the requested threshold; the stop handler
        // builds them with 0.
        ProfilingServletSetting setting =
            ProfileUtils.buildServletSettings(message, jvm, message.getThreshold());

        String topic = "/queue/profile/jvms/" + message.getJvmId() + "/http";
        // HTTP uses its own start and stop entry points; responses are pushed unchanged.
        profilingService.startHttpProfiling(setting, profileResponse -> {
            messagingTemplate.convertAndSendToUser(principal.getName(), topic, profileResponse);
        });
        return new ResponseEvent();
    }

    /**
     * heap dump
     *
     * @param config data
     * @param principal user principal
     * @return response event
     */
    @AuditLog(value = HEAP_DUMP, expression = "${config.guardianId}", type = "ws")
    @MessageMapping("/start-heap-dump")
    @SendToUser(value = "/queue/reply/cmd/start-heap-dump", broadcast = false)
    public ResponseEvent cmdHeapDump(@Payload HeapDumpConfig config, Principal principal) {
        config.setPhysicalGuardianId(getPhysicalId(AuditOperations.HEAP_DUMP, config.getGuardianId()));
        log.info("starting http profile over guardian {} on jvm {}", config.getGuardianId(),
            config.getJvmId());
        // Heap dumps need a valid, owned JVM but, unlike instrumentation, no check that the JVM is
        // profiling.
        Jvm jvm = permissionCheckAndResourceValidate(AuditOperations.HEAP_DUMP, config);
        ThorUserDetails user = getPrincipal();
        String topic = "/queue/profile/jvms/" + config.getJvmId() + "/heap";
        config.setEscapedPhysicalGuardianId(guardianManagementService.escapePhysicalId(
            config.getPhysicalGuardianId(), jvm));
        // Each progress callback pushes data.toString() to the heap topic; the state argument is
        // not forwarded.
        heapDumpManagementService.dumpHeap(user, config, (state, data) -> {
            messagingTemplate.convertAndSendToUser(principal.getName(), topic, data.toString());
        });
        return new ResponseEvent();
    }

    /**
     * gc log parse
     *
     * @param params data
     * @param principal user principal
     * @return response event
     */
    @AuditLog(value = GC_LOG_PARSE, expression = "${params.guardianId}", type = "ws")
    @MessageMapping("/start-gcLog-parse")
    @SendToUser(value = "/queue/reply/cmd/start-gcLog-parse", broadcast = false)
    public ResponseEvent gcLogParse(@Payload GcLogParams params, Principal principal) {
        params.setPhysicalGuardianId(getPhysicalId(AuditOperations.GC_LOG_PARSE, params.getGuardianId()));
        log.info("starting gc log parse over guardian {} on jvm {}", params.getGuardianId(),
            params.getJvmId());
        // Same validation as heap dumps, again with no profiling-state check.
        Jvm jvm = permissionCheckAndResourceValidate(AuditOperations.GC_LOG_PARSE, params);
        ThorUserDetails user = getPrincipal();
        String topic = "/queue/profile/jvms/" + params.getJvmId() + "/gcLog";
        params.setEscapedPhysicalGuardianId(guardianManagementService.escapePhysicalId(
            params.getPhysicalGuardianId(), jvm));
        // Each parse callback pushes data.toString() to the gcLog topic.
        gcLogManageService.startGcLogParse(user, params, (state, data) -> {
            messagingTemplate.convertAndSendToUser(principal.getName(), topic, data.toString());
        });
        return new ResponseEvent();
    }

    /**
     * stop instrument http
     *
     * @param message data
     * @param principal user principal
     * @return response event
     */
    @AuditLog(
        value = STOP_INSTRUMENT_HTTP,
        expression = "${message.guardianId}",
        type = "ws")
    @MessageMapping("/stop-instrument-http")
    @SendToUser(value = "/queue/reply/cmd/stop-instrument-http", broadcast = false)
    public ResponseEvent cmdStopInstrumentHttp(@Payload ProfileRequest message, Principal principal) {
        message.setPhysicalGuardianId(getPhysicalId(AuditOperations.STOP_INSTRUMENT_HTTP, message.getGuardianId()));
        log.info("stopping http profile over guardian {} on jvm {}", message.getGuardianId(),
            message.getJvmId());
        Jvm jvm = permissionCheckAndResourceValidate(AuditOperations.STOP_INSTRUMENT_HTTP, message);
        ProfileUtils.checkJvmIsInProfilingStat(AuditOperations.STOP_INSTRUMENT_HTTP, jvm);
        message.setEscapedPhysicalGuardianId(guardianManagementService.escapePhysicalId(
            message.getPhysicalGuardianId(), jvm));
        // Stop builds the servlet settings with threshold 0.
        ProfilingServletSetting setting = ProfileUtils.buildServletSettings(message, jvm, 0);
        profilingService.stopHttpProfiling(setting);
        return new ResponseEvent();
    }

    /**
     * file instrument
     *
     * @param message data
     * @param principal user principal
     * @return response event
     */
    @AuditLog(value = START_INSTRUMENT_FILE, expression = "${message.guardianId}", type = "ws")
    @MessageMapping("/start-instrument-file")
    @SendToUser(value = "/queue/reply/cmd/start-instrument-file", broadcast = false)
    public ResponseEvent cmdInstrumentFile(@Payload ProfileRequest message, Principal principal) {
        message.setPhysicalGuardianId(getPhysicalId(AuditOperations.START_INSTRUMENT_FILE, message.getGuardianId()));
        log.info("starting file profile over guardian {} on jvm {}", message.getGuardianId(),
            message.getJvmId());
        Jvm jvm = permissionCheckAndResourceValidate(AuditOperations.START_INSTRUMENT_FILE, message);
        // Same 0 to 1000000 inclusive range as socket instrumentation.
        if (message.getThreshold() < 0 || message.getThreshold() > 1000000) {
            auditLogServiceImpl.throwExceptionAndSaveLog(AuditOperations.START_INSTRUMENT_FILE,
                new BadRequestException("wrong parameters"), message.getGuardianId());
        }
        ProfileUtils.checkJvmIsInProfilingStat(AuditOperations.START_INSTRUMENT_FILE, jvm);
        message.setEscapedPhysicalGuardianId(guardianManagementService.escapePhysicalId(
            message.getPhysicalGuardianId(), jvm));
        // ProfileUtils builds the file settings with the requested threshold; the stop handler
        // passes 0.
        ProfilingFileSetting setting = ProfileUtils.buildFileSettings(message, jvm, message.getThreshold());
        String topic = "/queue/profile/jvms/" + message.getJvmId() + "/file";
        profilingService.startProfiling(setting, profileResponse -> {
            messagingTemplate.convertAndSendToUser(principal.getName(), topic, profileResponse);
        });
        return new ResponseEvent();
    }

    /**
     * Maps a guardian ID to its physical guardian ID. An empty guardianId is turned into
     * ResourceGuardianIdNotFoundException inside the try, so it takes the same path as a failed
     * lookup: logged, then passed to throwExceptionAndSaveLog under the given operation. The empty
     * string is returned only if that call comes back.
     */
    private String getPhysicalId(AuditOperations operations, String guardianId) {
        try {
            if (Strings.isEmpty(guardianId)) {
                throw new ResourceGuardianIdNotFoundException(ResourceType.GUARDIAN, guardianId);
            }
            return guardianManagementService.getPhysicalIdByGuardianId(guardianId);
        } catch (ResourceGuardianIdNotFoundException e) {
            log.error("failed to get guardian physicalId by guardianId. guardianId : {}", guardianId);
            auditLogServiceImpl.throwExceptionAndSaveLog(operations, e, guardianId);
            return "";
        }
    }

    /**
     * stop instrument file
     *
     * @param message data
     * @param principal user principal
     * @return response event
     */
    @AuditLog(value = STOP_INSTRUMENT_FILE, expression = "${message.guardianId}", type = "ws")
    @MessageMapping("/stop-instrument-file")
    @SendToUser(value = "/queue/reply/cmd/stop-instrument-file", broadcast = false)
    public ResponseEvent cmdStopInstrumentFile(@Payload ProfileRequest message, Principal principal) {
        message.setPhysicalGuardianId(getPhysicalId(AuditOperations.STOP_INSTRUMENT_FILE, message.getGuardianId()));
        log.info("stopping file profile over guardian {} on jvm {}", message.getGuardianId(),
            message.getJvmId());
        Jvm jvm = permissionCheckAndResourceValidate(AuditOperations.STOP_INSTRUMENT_FILE, message);
        ProfileUtils.checkJvmIsInProfilingStat(AuditOperations.STOP_INSTRUMENT_FILE, jvm);
        message.setEscapedPhysicalGuardianId(guardianManagementService.escapePhysicalId(
            message.getPhysicalGuardianId(), jvm));
        // Stop builds the file settings with threshold 0.
        ProfilingFileSetting setting = ProfileUtils.buildFileSettings(message, jvm, 0);
        profilingService.stopProfiling(setting);
        return new ResponseEvent();
    }

    /**
     * start hotspot analysis
     *
     * @param message data
     * @return response event
     */
    @AuditLog(value = START_HOTSPOT_ANALYSIS, expression = "${message.guardianId}", type = "ws")
    @MessageMapping("/start-hotspot-analysis")
    @SendToUser(value = "/queue/reply/cmd/start-hotspot-analysis", broadcast = false)
    public ResponseEvent startHotspotAnalysis(@Validated @Payload ProfilingHotspotAnalysis message) {
        // The same-method check runs first, before the guardian is resolved; with an empty
        // startMethod no comparison is made, and otherwise equal start and end methods, for
        // example "Foo#run" for both, are rejected.
        if (Strings.isNotEmpty(message.getStartMethod())
            && message.getStartMethod().equals(message.getEndMethod())) {
            auditLogServiceImpl.throwExceptionAndSaveLog(AuditOperations.START_HOTSPOT_ANALYSIS,
                new BadRequestException(Translator.toLocale("hotspot.analysis.start.same.method")),
                message.getGuardianId());
        }
        // Unlike most handlers, this one takes no principal; its reply comes from the service
        // future.
        message.setPhysicalGuardianId(getPhysicalId(AuditOperations.START_HOTSPOT_ANALYSIS, message.getGuardianId()));
        Jvm jvm = permissionCheckAndResourceValidate(AuditOperations.START_HOTSPOT_ANALYSIS, message);
        ProfileUtils.checkJvmIsInProfilingStat(AuditOperations.START_HOTSPOT_ANALYSIS, jvm);
        // Analysis commands carry the bare lvmid on the message itself.
        message.setLvmid(jvm.getLvmid().split("!")[0]);
        message.setEscapedPhysicalGuardianId(guardianManagementService.escapePhysicalId(
            message.getPhysicalGuardianId(), jvm));
        try {
            // Waits at most 20 seconds for the guardian's reply; on timeout, interruption or
            // failure the error is logged and SUCCESS_INSTANCE is returned.
            return profilingService.startHotspotAnalysis(message)
                .get(20L,
                    TimeUnit.SECONDS);
        } catch (InterruptedException | TimeoutException | ExecutionException e) {
            log.error("start hotspot analysis,", e);
        }
        return ResponseEvent.SUCCESS_INSTANCE;
    }

    /**
     * stop hotspot analysis
     *
     * @param message data
     * @param principal user principal
     * @return response event
     */
    @AuditLog(value = STOP_HOTSPOT_ANALYSIS, expression = "${message.guardianId}", type = "ws")
    @MessageMapping("/stop-hotspot-analysis")
    @SendToUser(value = "/queue/reply/cmd/stop-hotspot-analysis", broadcast = false)
    public ResponseEvent stopHotspotAnalysis(@Payload ProfileRequest message, final Principal principal) {
        message.setPhysicalGuardianId(getPhysicalId(AuditOperations.STOP_HOTSPOT_ANALYSIS, message.getGuardianId()));
        Jvm jvm = permissionCheckAndResourceValidate(AuditOperations.STOP_HOTSPOT_ANALYSIS, message);
        ProfileUtils.checkJvmIsInProfilingStat(AuditOperations.STOP_HOTSPOT_ANALYSIS, jvm);
        message.setLvmid(jvm.getLvmid().split("!")[0]);
        message.setEscapedPhysicalGuardianId(guardianManagementService.escapePhysicalId(
            message.getPhysicalGuardianId(), jvm));
        try {
            String topic = "/queue/profile/jvms/" + message.getJvmId() + "/hotspot-analysis";
            // Results stream through HotspotAnalysisMethodConsumer to the hotspot-analysis topic,
            // while the reply waits up to 60 seconds.
            return profilingService.stopHotspotAnalysis(message,
                new HotspotAnalysisMethodConsumer(principal.getName(), topic, messagingTemplate)).get(
                60L, TimeUnit.SECONDS);
        } catch (InterruptedException | TimeoutException | ExecutionException e) {
            log.error("stop hotspot analysis,", e);
        }
        return ResponseEvent.SUCCESS_INSTANCE;
    }

    /**
     * cancel hotspot analysis
     *
     * @param message data
     * @param principal user principal
     * @return response event
     */
    @AuditLog(value = CANCEL_HOTSPOT_ANALYSIS, expression = "${message.guardianId}", type = "ws")
    @MessageMapping("/cancel-hotspot-analysis")
    @SendToUser(value = "/queue/reply/cmd/cancel-hotspot-analysis", broadcast = false)
    public ResponseEvent cancelHotspotAnalysis(@Payload ProfileRequest message, final Principal principal) {
        message.setPhysicalGuardianId(getPhysicalId(AuditOperations.CANCEL_HOTSPOT_ANALYSIS, message.getGuardianId()));
        Jvm jvm = permissionCheckAndResourceValidate(AuditOperations.CANCEL_HOTSPOT_ANALYSIS, message);
        ProfileUtils.checkJvmIsInProfilingStat(AuditOperations.CANCEL_HOTSPOT_ANALYSIS, jvm);
        message.setLvmid(jvm.getLvmid().split("!")[0]);
        message.setEscapedPhysicalGuardianId(guardianManagementService.escapePhysicalId(
            message.getPhysicalGuardianId(), jvm));
        try {
            // Cancel waits only 5 seconds before falling back to SUCCESS_INSTANCE.
            return profilingService.cancelHotspotAnalysis(message).get(
                5L, TimeUnit.SECONDS);
        } catch (InterruptedException | TimeoutException | ExecutionException e) {
            log.error("cancel hotspot analysis,", e);
        }
        return ResponseEvent.SUCCESS_INSTANCE;
    }

    /**
     * start method tracing
     *
     * @param message data
     * @param principal user principal
     * @return response event
     */
    @AuditLog(value = START_METHOD_TRACING, expression = "${message.guardianId}", type = "ws")
    @MessageMapping("/start-method-tracing")
    @SendToUser(value = "/queue/reply/cmd/start-method-tracing", broadcast = false)
    public ResponseEvent startMethodTracing(@Validated @Payload MethodTracingParams message,
                                            final Principal principal) {
        // Parameters are checked before the guardian is resolved.
        checkMethodTracingParams(message);
        message.setPhysicalGuardianId(getPhysicalId(AuditOperations.START_METHOD_TRACING, message.getGuardianId()));
        Jvm jvm = permissionCheckAndResourceValidate(AuditOperations.START_METHOD_TRACING, message);
        ProfileUtils.checkJvmIsInProfilingStat(AuditOperations.START_METHOD_TRACING, jvm);
        message.setLvmid(jvm.getLvmid().split("!")[0]);
        message.setEscapedPhysicalGuardianId(guardianManagementService.escapePhysicalId(
            message.getPhysicalGuardianId(), jvm));
        // Returns the service's own reply; tracing output is pushed by the service through the
        // template and user name passed in.
        return profilingService.startMethodTracing(message, messagingTemplate, principal.getName());
    }

    /**
     * Rejects a tracing request whose stack depth is outside 1 to 64 inclusive, whose details
     * array is null or empty, or any of whose details lacks a class name or method names; each
     * case is reported as BadRequest under START_METHOD_TRACING. For example, depth 0 or 65 fails,
     * while 1 and 64 pass.
     */
    private void checkMethodTracingParams(MethodTracingParams message) {
        if (message.getStackDepth() < 1 || message.getStackDepth() > 64) {
            auditLogServiceImpl.throwExceptionAndSaveLog(AuditOperations.START_METHOD_TRACING,
                new BadRequestException("parameters.not.enough"), message.getGuardianId());
        }
        MethodTracingDetail[] details = message.getDetails();
        if (details == null || details.length == 0) {
            auditLogServiceImpl.throwExceptionAndSaveLog(AuditOperations.START_METHOD_TRACING,
                new BadRequestException("parameters.not.enough"), message.getGuardianId());
        }
        for (MethodTracingDetail detail : details) {
            if (Strings.isEmpty(detail.getClassName()) || Strings.isEmpty(detail.getMethodNames())) {
                auditLogServiceImpl.throwExceptionAndSaveLog(AuditOperations.START_METHOD_TRACING,
                    new BadRequestException("parameters.not.enough"), message.getGuardianId());
            }
        }
    }

    /**
     * Turns any exception from a handler into a ResponseEvent on the errors queue of
     * webSocketConfig's JVM ID, for the current user. WebSocketOperationException keeps the
     * wrapped ThorException's code and message plus the operation name, at STOP level when
     * ProfileUtils.checkIsStopProfilingExp says so; validation failures become BAD_REQUEST with
     * "field:message"; anything else becomes a localised unknown error.
     */
    @MessageExceptionHandler
    public void handleException(Throwable exception) {
        log.warn("an exception occurred in profiling web socket", exception);
        ResponseEvent event;
        if (exception instanceof WebSocketOperationException) {
            WebSocketOperationException opException = (WebSocketOperationException) exception;
            ThorException ex = opException.getCause();

            if (ProfileUtils.checkIsStopProfilingExp(ex, opException.getOperation().name())) {
                event = new ResponseEvent(ResponseEvent.State.ERROR, ex.getErrorCode(),
                    ex.getErrorMessage(), opException.getOperation().name(), AlarmLevelType.STOP);
            } else {
                event = new ResponseEvent(ResponseEvent.State.ERROR, ex.getErrorCode(),
                    ex.getErrorMessage(), opException.getOperation().name());
            }

        } else if (exception instanceof MethodArgumentNotValidException) {
            MethodArgumentNotValidException opException = (MethodArgumentNotValidException) exception;
            BindingResult bindingResult = opException.getBindingResult();
            // Field of the first field error, or "" when there is no binding result or no field
            // error.
            String fieldName = Optional
                .ofNullable(bindingResult)
                .map(Errors::getFieldError)
                .map(FieldError::getField)
                .orElse("");
            // Default message of the first error of any kind, or "" when there is no binding
            // result.
            String message = Optional
                .ofNullable(bindingResult)
                .map(Errors::getAllErrors)
                .map(item -> item.get(0))
                .map(ObjectError::getDefaultMessage)
                .orElse("");

            // Example: field "stackDepth" with message "bad" gives "stackDepth:bad"; with no
            // binding result both parts are empty and the text is ":".
            event = new ResponseEvent(ResponseEvent.State.ERROR, ErrorCode.BAD_REQUEST,
                fieldName.concat(":").concat(message));
        } else {
            event = new ResponseEvent(ResponseEvent.State.ERROR, ErrorCode.UNKNOWN_ERROR,
                Translator.toLocale("unknown.error"));
        }
        // The recipient is the user from the security context, as this method has no principal
        // parameter.
        ThorUserDetails user = getPrincipal();
        //send the exceptions to specified queue
        log.info("send message to /user/queue/profile/jvms/{}/errors ", webSocketConfig.getJvmId().trim());
        // The configured JVM ID is trimmed of surrounding whitespace before the topic is built.
        messagingTemplate.convertAndSendToUser(user.getUsername(),
            "/queue/profile/jvms/" + webSocketConfig.getJvmId().trim() + "/errors", event);
    }

    /**
     * Rejects a start when the user already owns 10 profiling JVMs or when 50 are profiling in
     * total, so the caps are 10 per user and 50 overall; 9 owned and 49 overall still pass. Both
     * failures carry the limit value and an empty guardian ID in the audit entry.
     */
    private void concurrentProfilingCheck(ThorUserDetails user) {
        List<Jvm> profilingProcesses = profilingService.getProfilingProcesses();
        // Ownership is matched by occupiedBy equal to the user's ID.
        List<Jvm> jvms = profilingProcesses
            .stream().filter(jvm -> jvm.getOccupiedBy().equals(user.getId()))
            .collect(Collectors.toList());

        if (!CollectionUtils.isEmpty(jvms)
            && jvms.size() >= 10) {
            auditLogServiceImpl.throwExceptionAndSaveLog(AuditOperations.START_PROFILE,
                new ThorException(HttpStatus.BAD_REQUEST,
                    ErrorCode.PROFILING_REACH_PER_USER_LIMIT,
                    10), "");
        }

        if (profilingProcesses.size() >= 50) {
            auditLogServiceImpl.throwExceptionAndSaveLog(AuditOperations.START_PROFILE,
                new ThorException(HttpStatus.BAD_REQUEST,
                    ErrorCode.PROFILING_REACH_LIMIT,
                    50), "");
        }
    }

    /**
     * Runs validateGuardianAndJvm, then also requires the JVM to have a non-empty occupiedBy, and
     * returns the JVM entity. It does not compare the owner with the caller; cmdStopProfile does
     * that itself.
     */
    private Jvm permissionCheckAndResourceValidate(AuditOperations operation, ProfileRequest message) {
        Optional<Jvm> optional = validateGuardianAndJvm(operation, message);

        // The following get assumes validateGuardianAndJvm did not let a missing JVM through.
        if (Strings.isEmpty(optional.get().getOccupiedBy())) {
            auditLogServiceImpl.throwExceptionAndSaveLog(operation,
                new BadRequestException(Translator.toLocale("jvm.occupied.by.user.is.null")),
                message.getGuardianId());
        }
        return optional.get();
    }

    /**
     * Checks in order: physical guardian ID and JVM ID are non-null, the guardian exists, its
     * physical guardian is CONNECTED, the user may update it, and the JVM exists under the
     * physical guardian. Each failure goes to throwExceptionAndSaveLog under the given operation;
     * when all pass the Optional holds the JVM.
     */
    private Optional<Jvm> validateGuardianAndJvm(AuditOperations operation, ProfileRequest message) {
        // check resource
        if (message.getPhysicalGuardianId() == null || message.getJvmId() == null) {
            auditLogServiceImpl.throwExceptionAndSaveLog(operation,
                new BadRequestException("wrong parameters"), message.getGuardianId());
        }

        // The guardian is looked up by its logical ID, while the JVM below is looked up by the
        // physical ID.
        Optional<Daemon> guardian = guardianManagementService.getGuardian(message.getGuardianId());
        if (!guardian.isPresent()) {
            auditLogServiceImpl.throwExceptionAndSaveLog(operation,
                new ResourceGuardianIdNotFoundException(ResourceType.GUARDIAN,
                    message.getGuardianId()), message.getGuardianId());
        }

        // Guardians whose physical guardian is not CONNECTED are rejected with a localised offline
        // message.
        if (guardian.get().getPhysicalGuardian().getState() != GuardianRunningState.CONNECTED) {
            auditLogServiceImpl.throwExceptionAndSaveLog(operation,
                new BadRequestException(Translator.toLocale("guardian.is.offline")), message.getGuardianId());
        }

        // check permission
        if (!authorizationUtil.guardianUpdatePermission(guardian.get())) {
            auditLogServiceImpl.throwExceptionAndSaveLog(operation,
                new PermissionDenyException(), message.getGuardianId());
        }

        Optional<Jvm> optional = guardianManagementService
            .getJvmEntity(message.getPhysicalGuardianId(), message.getJvmId());

        if (!optional.isPresent()) {
            auditLogServiceImpl.throwExceptionAndSaveLog(operation,
                new ResourceNotFoundException(ResourceType.JVM,
                    message.getJvmId()), message.getGuardianId());
        }
        return optional;
    }

    /**
     * Records the current user as owner of the JVM with the new state. A ThorException from the
     * update is logged and replaced by ActionConflict with a "wrong state" text localised in the
     * JVM's profiling locale.
     */
    private void updateJvmState(AuditOperations operation, ProfileRequest message, ProfileState state) {
        ThorUserDetails user = getPrincipal();
        log.info("update jvm state to {}", state);
        try {
            guardianManagementService.updateJvmOwner(message.getJvmId(), user.getId(), state);
        } catch (ThorException e) {
            log.error("failed to update jvm state", e);
            // it needs to generate exception msg
            String errorMessage = Translator.toLocale("jvm.in.wrong.state", LocaleUtil
                .getProfilingLocale(message.getJvmId()));
            auditLogServiceImpl.throwExceptionAndSaveLog(operation, new ActionConflictException(errorMessage),
                message.getGuardianId());
        }
    }

}
