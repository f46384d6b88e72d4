/*
 * Runs a user's heap dump of a JVM through a guardian session, then receives, unpacks and parses
 * the resulting hprof file, pushing every state change to session listeners. dumpHeap saves a
 * HeapRecording and then works asynchronously: buildJvmFlag reads VM flags, the guardian dump
 * command runs, handleVmCmdExecuteResponse checks disk space, startRecvFragment and recvHprof take
 * in each compressed fragment, and afterDumpComplete calls parseHeap. One JsonObject per request
 * carries the locale, flags, percent, recording and error message through all these steps. Four
 * concurrent maps keyed by user or record id hold the shared state: the busy JVM, the parser
 * listener, the fragment count and the session listeners. The stop and cleanup methods stop
 * parsing, delete folders under the data dir's heapdump root and remove records.
 */
package com.huawei.r2d2.be.server.service;

import com.google.gson.JsonObject;
import com.huawei.r2d2.be.guardian.VmCommandHelper;
import com.huawei.r2d2.be.hprof.entity.HeapState;
import com.huawei.r2d2.be.hprof.exception.OperationCancelException;
import com.huawei.r2d2.be.hprof.listener.HeapDumpSessionListener;
import com.huawei.r2d2.be.hprof.listener.HprofParserListener;
import com.huawei.r2d2.be.hprof.parse.HprofParser;
import com.huawei.r2d2.be.hprof.parse.HprofParserTask;
import com.huawei.r2d2.be.server.auth.annotation.AuditOperations;
import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.r2d2.be.server.dto.ResourceType;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.dto.hprof.HeapDumpConfig;
import com.huawei.r2d2.be.server.entity.DiscUsage;
import com.huawei.r2d2.be.server.entity.HeapRecording;
import com.huawei.r2d2.be.server.entity.Jvm;
import com.huawei.r2d2.be.server.entity.enums.Source;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.PermissionDenyException;
import com.huawei.r2d2.be.server.exception.ResourceNotFoundException;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.monitor.DiscMonitor;
import com.huawei.r2d2.be.server.repository.HeapRecordRepository;
import com.huawei.r2d2.be.server.repository.JvmRepository;
import com.huawei.r2d2.be.server.util.JsonUtil;
import com.huawei.r2d2.be.server.util.ThorThreadPoolUtils;
import com.huawei.r2d2.be.server.util.Translator;
import com.huawei.thor.guardian.GuardianSession;
import com.huawei.thor.guardian.cmd.CmdHeapDumpParameter;
import com.huawei.thor.guardian.cmd.CmdParameter;
import com.huawei.thor.guardian.cmd.CmdResultHelper;
import com.huawei.thor.guardian.enums.GuardianState;
import com.huawei.thor.guardian.exception.GuardianErrorCode;
import com.huawei.thor.guardian.exception.GuardianException;
import com.huawei.thor.guardian.message.EnablerCommand;
import com.huawei.thor.guardian.message.EnablerCommandType;
import com.huawei.thor.guardian.message.EnablerResponse;
import com.huawei.thor.guardian.message.EnablerResponseCode;
import com.huawei.thor.guardian.message.VmCmd;
import com.huawei.thor.guardian.message.VmCmdResponse;
import com.huawei.thor.guardian.message.VmCmdType;
import com.huawei.thor.guardian.monitor.CompressListener;
import com.huawei.thor.guardian.util.CompressUtil;
import com.huawei.thor.profiler.server.ProfilerDaemon;
import com.huawei.thor.profiler.util.FileUtils;
import com.huawei.thor.profiler.util.Strings;
import com.huawei.thor.util.RestrictedFileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Heap Dump Record Service Implementation.
 */
@Service
@Slf4j
public class HeapDumpManagementServiceImpl implements HeapDumpManagementService {
    /**
     * Message key passed to Translator.toLocale. It is the generic failure text whenever no more
     * specific cause is known.
     */
    private static final String HEAP_FAILED = "heap.dumping.failed";

    /**
     * JSON property under which the serialized HeapRecording is sent to listeners. Each
     * notification overwrites it.
     */
    private static final String JVM_RECORD = "jvmRecord";

    private static final String ERROR_MESSAGE = "errorMessage";

    /**
     * VM flag name searched for in the VM.FLAGS output. It is also the JSON key that carries the
     * parsed value from buildJvmFlag to parseHeap.
     */
    private static final String USE_COMPRESSED_OOPS = "UseCompressedOops";

    /**
     * Flag name located by parseObjectAlignment. The extracted text is stored under the same key
     * and parsed as an int in parseHeap.
     */
    private static final String OBJECT_ALIGNMENT_IN_BYTES = "ObjectAlignmentInBytes";

    /**
     * Alignment used when the flag is missing from the output or its value is not a number.
     */
    private static final int DEF_OBJECT_ALIGNMENT = 8;

    /**
     * Appended to the configured data dir with no separator added. Every dump folder is created
     * under the resulting path, and only paths under it may be deleted or restricted.
     */
    private static final String HEAP_DUMP_ROOT_FOLDER = "heapdump";

    /**
     * Holds the JSON-serialized request locale. saveLocale restores it on worker threads, which do
     * not inherit the request's LocaleContextHolder value.
     */
    private static final String LOCALE_KEY = "locale";

    /**
     * Holds the number of fragments the guardian splits a dump into. It is read back in
     * startRecvFragment.
     */
    private static final String GUARDIAN_SPLIT_COUNT = "guardian_split_count";

    /**
     * Parsing hprof file threshold.
     */
    private static final double PARSE_THRESHOLD_MIN = 0.08;

    /**
     * Per-MB factors used by judgeTotalTime. For example, a 500 MB file gives a minTime of 40 and
     * a maxTime of 100.
     */
    private static final double PARSE_THRESHOLD_MAX = 0.2;

    /**
     * Maps user id to the jvm id being dumped. A second request by the same user for the same jvm
     * gets WARN, while a request for another jvm replaces the entry. clearCache and stopHeapDump
     * free the slot.
     */
    private final Map<String, String> executedMap = new ConcurrentHashMap<>();

    /**
     * Maps record id to its parser listener. An entry that is present and not stopping is what
     * isMissionAlive treats as a live dump. Absent or stopping entries suppress notifications and
     * DB saves.
     */
    private final Map<String, HprofParserListener> executedParseMap = new ConcurrentHashMap<>();

    /**
     * Maps record id to the number of fragments received so far, from which getFragmentRes
     * computes the transfer percent.
     */
    private final Map<String, AtomicInteger> sendCountMap = new ConcurrentHashMap<>();

    /**
     * Maps record id to the listeners that receive state changes. A listener is dropped after it
     * gets FAILED or PARSE_COMPLETED, and the entry goes when the list empties.
     */
    private final Map<String, List<HeapDumpSessionListener>> heapDumplingSessionListeners = new ConcurrentHashMap<>();

    @Autowired
    private JvmRepository jvmRepository;

    @Autowired
    private HeapRecordRepository heapRecordRepository;

    @Autowired
    private ProfilerDaemon profilerDaemon;

    @Autowired
    private GuardianManagementService guardianManagementService;

    @Autowired
    private ThorServerProperties properties;

    @Autowired
    private DiscMonitor discMonitor;

    @Autowired
    private AuditLogServiceImpl auditLogServiceImpl;

    /**
     * DumpHeap for a given hprof create visitor.
     *
     * @param user user details
     * @param config heap dump config
     * @param wsListener listener
     */
    @Override
    public void dumpHeap(ThorUserDetails user, HeapDumpConfig config, HeapDumpSessionListener wsListener) {
        // This object is shared by every later step, including those on other threads. The locale
        // is captured here because only the request thread has it.
        JsonObject jsonObject = new JsonObject();
        Locale locale = LocaleContextHolder.getLocale();
        jsonObject.addProperty(LOCALE_KEY, JsonUtil.toJson(locale));
        // A busy JVM yields a WARN recording that was never saved. Its listener has already been
        // told, so nothing more is done.
        HeapRecording recording = saveHeapDumpAndBuildData(user, config, jsonObject, wsListener);
        // error occurred and return. send warn in saveHeapDumpAndBuildData.
        if (recording.getState().equals(HeapState.WARN)) {
            return;
        }

        // Must be registered before the async work starts: dumping checks isMissionAlive, and
        // without this entry it would finish at once without receiving any fragments.
        executedParseMap.put(recording.getId(), HprofParserListener.getInstance());

        String escapedPhysicalId = config.getEscapedPhysicalGuardianId();
        // The split count comes from CompressUtil's static map, keyed by the same escaped physical
        // id that the guardian session is looked up by.
        jsonObject.addProperty(GUARDIAN_SPLIT_COUNT, CompressUtil.guardianSplitCountMap.get(escapedPhysicalId));
        // Flags are read before the dump starts because parseHeap later needs UseCompressedOops
        // and ObjectAlignmentInBytes from jsonObject.
        CompletableFuture.runAsync(() -> {
            sendCountMap.put(recording.getId(), new AtomicInteger(0));
            log.info("executor start");
            try {
                CompletableFuture<?> buildJvmFlag = buildJvmFlag(jsonObject, config.getVid(), escapedPhysicalId);
                // Blocks until the flags are stored. A failed flag future surfaces here as an
                // ExecutionException.
                buildJvmFlag.get();
                CompletableFuture<Boolean> future = startHeapDump(user, config, recording, wsListener, jsonObject);
                future.get();
            } catch (InterruptedException | ExecutionException e) {
                log.error("heap dump recording create error. jvmId : {}/e.getMessage() : {} ",
                    config.getJvmId(), e.getMessage());
                clearCache(user.getId(), recording.getId());
                // A GuardianException's message is used as the translation key for the error. Any
                // other cause gets the generic HEAP_FAILED text.
                if (e.getCause() instanceof GuardianException) {
                    dumpError(wsListener, jsonObject, recording, e.getCause().getMessage());
                } else {
                    dumpError(wsListener, jsonObject, recording, HEAP_FAILED);
                }
            }
        });
        // STARTED is sent from the calling thread right after the async task is submitted, so it
        // may arrive after early async notifications.
        jsonObject.add(JVM_RECORD, JsonUtil.fromJson(JsonUtil.toJson(recording), JsonObject.class));
        wsListener.onStateChanged(HeapState.STARTED, jsonObject);
    }

    /**
     * Marks the in-memory recording FAILED without saving it, tells the one listener, and drops
     * all listeners registered for the record.
     */
    private void dumpError(HeapDumpSessionListener wsListener, JsonObject jsonObject,
        HeapRecording recording, String errorMessage) {
        recording.setState(HeapState.FAILED);
        saveLocale(jsonObject);
        jsonObject.addProperty(ERROR_MESSAGE, Translator.toLocale(errorMessage));
        jsonObject.add(JVM_RECORD, JsonUtil.fromJson(JsonUtil.toJson(recording), JsonObject.class));
        wsListener.onStateChanged(HeapState.FAILED, jsonObject);
        heapDumplingSessionListeners.remove(recording.getId());
    }

    @Override
    public Result<?> stopHeapDump(String userId, String sid, String guardianId) {
        // Throws if the record is unknown, has no path, or belongs to another user.
        checkStopHeapDumpIfLegal(sid, userId);
        // Without a guardian id, 10 fragment listeners are assumed. Their ids are sid_1 up to
        // sid_n. The count is stored under the escaped physical id (K8s JVMs), as in dumpHeap.
        int splitCount = Strings.isEmpty(guardianId) ? 10 : CompressUtil.guardianSplitCountMap.get(
            guardianManagementService.escapePhysicalId(guardianManagementService.getPhysicalIdByGuardianId(guardianId),
                jvmRepository.findById(heapRecordRepository.findById(sid).get().getJvmId()).orElse(null)));
        // Fragment listener ids are 1-based. A split count of 3 removes sid_1, sid_2 and sid_3.
        for (int i = 0; i < splitCount; i++) {
            profilerDaemon.removeTransferSessionListener(sid + "_" + (i + 1));
        }
        // 验证是否解析完成
        if (executedParseMap.get(sid) != null) {
            // Stopping the listener makes isMissionAlive false, so later callbacks neither save
            // nor notify. The stopMap flag lets CompressUtil see the stop, and clearing
            // executedMap lets the user start a new dump.
            executedParseMap.get(sid).stop();
            CompressUtil.stopMap.put(sid, true);
            executedMap.remove(userId);
            return Result.success("");
        }
        // With no parser entry, clearCache has already run, which happens after PARSE_COMPLETED,
        // FAILED or a parse error.
        return Result.failure(Translator.toLocale("heap.dump.parse.had.finished"));
    }

    /**
     * stop specified jvm recording by userId and jvmId.
     *
     * @param userId a role logged in.
     * @param jvmId jvmId
     * @param guardianId guardian id
     */
    @Override
    public void stopHeapDumpByUser(String userId, String jvmId, String guardianId) {
        // 1. save snapshot record,change save_snapshot to false
        List<HeapRecording> heapRecordings = heapRecordRepository.findAll()
            .stream()
            .filter(item -> item.hasSavedSnapshot()
                && Objects.equals(item.getIsRecording(), true)
                && item.getCreatedBy().equals(userId)
                && item.getJvmId().equals(jvmId))
            .peek(item -> item.setIsSaveSnapshot(false))
            .collect(Collectors.toList());
        // Step 1 only clears the save-snapshot flag on the user's matching recordings that are
        // still recording. Stopping and deletion follow below.
        heapRecordRepository.saveAll(heapRecordings);

        // 2. stop snapshot
        List<HeapRecording> recordings = heapRecordRepository.findAllByIsRecordingIsFalse().stream()
            .filter(recording1 -> recording1.getCreatedBy().equals(userId)).filter(
                item -> item.getSource() == Source.SELF_COLLECTION).collect(Collectors.toList());
        for (HeapRecording recording : recordings) {
            // Only recordings of the JVM currently held in executedMap for this user are stopped.
            // With no entry, equals against null matches nothing.
            if (recording.getJvmId().equals(executedMap.get(userId))) {
                stopHeapDump(userId, recording.getId(), guardianId);
            }
        }

        // 3.delete hprof file
        deleteHeapDump(userId);
    }

    /**
     * A record without a path counts as missing. Ownership is compared by creator id.
     */
    private void checkStopHeapDumpIfLegal(String sid, String userId) {
        Optional<HeapRecording> heapRecording = heapRecordRepository.findById(sid);
        if (heapRecording.isEmpty() || heapRecording.get().getPath() == null) {
            throw new ResourceNotFoundException(ResourceType.HEAP, sid);
        }
        if (!heapRecording.get().getCreatedBy().equals(userId)) {
            throw new PermissionDenyException();
        }
    }

    /**
     * An empty user id is ignored. Otherwise all of that user's non-recording heap folders and
     * records are removed.
     */
    private void deleteHeapDump(String userId) {
        if (Strings.isEmpty(userId)) {
            return;
        }
        cleanUserHeapDir(userId);
    }

    /**
     * clear heap dump files of the given recordings.
     *
     * @param userId user id
     * @param recordingList record list
     */
    @Override
    public void clearHeapDumpDirectory(String userId, List<HeapRecording> recordingList) {
        // Record rows are deleted only for folders that deleteRecordingFile removed or found
        // absent.
        deleteDirectory(recordingList);
    }

    /**
     * clear HeapRecording if user deleted, try to stop its parsing task and try to delete
     * its files in local.
     *
     * @param deletedUserId deletedUserId
     */
    @Override
    public void cleanUpRecording(String deletedUserId) {
        List<HeapRecording> recordingList = heapRecordRepository.findByCreatedBy(deletedUserId);
        for (HeapRecording recording : recordingList) {
            // Stops a parse still running for the record so that it no longer writes to the folder
            // being deleted.
            Optional.ofNullable(HprofParserTask.getTask(recording.getId())).ifPresent(HprofParserTask::stop);
            // 删除 heap dump 文件，若文件正在被写，可能删除失败，故 5 秒后再删除
            ThorThreadPoolUtils.getInstance().execute(() -> {
                try {
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException ex) {
                    log.error("occur a Interrupted error. ex : {}", ex);
                    return;
                } finally {
                    // This runs in finally, so an interrupted sleep still deletes the file, only
                    // earlier.
                    FileUtils.deleteFile(recording.getPath());
                }
            });
            // The DB row goes immediately, before the delayed file deletion.
            heapRecordRepository.deleteById(recording.getId());
        }
    }

    /**
     * Removing the parser entry ends isMissionAlive for the record, and removing the user entry
     * frees that user to dump again.
     */
    private void clearCache(String userId, String sid) {
        executedParseMap.remove(sid);
        executedMap.remove(userId);
        sendCountMap.remove(sid);
    }

    private HeapRecording saveHeapDumpAndBuildData(ThorUserDetails user, HeapDumpConfig config,
        JsonObject jsonObject, HeapDumpSessionListener wsListener) {
        String executedJvm = executedMap.get(user.getId());
        String jvmId = config.getJvmId();
        // The entry is claimed before the JVM lookup, so two requests for the same jvm by one user
        // cannot both pass.
        if (!jvmId.equals(executedJvm)) {
            executedMap.put(user.getId(), jvmId);
            Optional<Jvm> optionalJvm = jvmRepository.findById(jvmId);
            if (optionalJvm.isEmpty()) {
                auditLogServiceImpl.throwExceptionAndSaveLog(AuditOperations.HEAP_DUMP,
                        new ResourceNotFoundException(ResourceType.JVM, jvmId), jvmId);
            }
            Jvm jvm = optionalJvm.get();
            HeapRecording recording = buildHeapRecording(config.getGuardianId(), jvm, user.getId(),
                jvm.getLvmid().split("!")[0]);
            config.setVid(jvm.getLvmid().split("!")[0]);
            // The config is updated in place so that dumping, startRecvFragment and the dump
            // command use this record's id and folder.
            config.setSid(recording.getId());
            config.setPath(recording.getPath());
            heapRecordRepository.save(recording);
            return recording;
        } else {
            log.warn("heap dump busy service. executedJvm : {}", executedJvm);
            // This recording has no id and is not saved. dumpHeap sees WARN and stops.
            HeapRecording recording = new HeapRecording();
            recording.setState(HeapState.WARN);
            saveLocale(jsonObject);
            jsonObject.add(JVM_RECORD, JsonUtil.fromJson(JsonUtil.toJson(recording), JsonObject.class));
            jsonObject.addProperty(ERROR_MESSAGE, Translator.toLocale("heap.dump.busy.service"));
            wsListener.onStateChanged(HeapState.WARN, jsonObject);
            return recording;
        }
    }

    private boolean parseHeap(String recordId, JsonObject jsonObject) {
        HeapRecording parseRecording = heapRecordRepository.findById(recordId).get();
        String sid = parseRecording.getId();
        String path = parseRecording.getPath();
        // The hprof file sits inside the record's folder and is named by the record id.
        String filePath = path + File.separator + sid;
        FileUtils.validatePath(filePath);
        boolean isCompressedOops = true;
        int alignmentSize = DEF_OBJECT_ALIGNMENT;
        // Only NumberFormatException is handled. Either value keeps its default if the alignment
        // text is not an int.
        try {
            isCompressedOops = jsonObject.get(USE_COMPRESSED_OOPS).getAsBoolean();
            alignmentSize = Integer.parseInt(jsonObject.get(OBJECT_ALIGNMENT_IN_BYTES).getAsString());
        } catch (NumberFormatException e) {
            log.error("get isCompressedOops and object alignment failed, use default instead", e);
        }
        try {
            // Passes the record's parser listener, which is how stopHeapDump's stop() can
            // interrupt parsing with OperationCancelException.
            HprofParser hprofParser = HprofParser.getInstance(executedParseMap
                .get(recordId), filePath, path, isCompressedOops, alignmentSize);
            hprofParser.readHprof();
        } catch (IOException ex) {
            log.error("parse heap failed, ex: {}", ex);
            saveLocale(jsonObject);
            jsonObject.addProperty(ERROR_MESSAGE, Translator.toLocale("heap.dump.parse.error"));
            // On an IO failure the folder and record are deleted and the caches cleared, so
            // afterDumpComplete reports FAILED for a record that no longer exists.
            cleanUserHeapDirByHeapId(recordId);
            clearCache(parseRecording.getCreatedBy(), recordId);
            // An exact match on this IO message replaces the parse error with the disk-space
            // message.
            if ("No space left on device".equals(ex.getMessage())) {
                jsonObject.addProperty(ERROR_MESSAGE, Translator.toLocale("disk.space.not.enough"));
            }
            return false;
        } catch (OperationCancelException e) {
            log.error("stop parsing heap succeed.");
            cleanUserHeapDirByHeapId(recordId);
            clearCache(parseRecording.getCreatedBy(), recordId);
            return false;
        } finally {
            // Runs on success, failure and cancel, but restricts access only for folders under the
            // heapdump root.
            String prefix = properties.getRecording().getDataDir() + HEAP_DUMP_ROOT_FOLDER;
            if (path.startsWith(prefix)) {
                RestrictedFileUtils.restrictReadOnlyFileAccess(path);
            }
        }
        log.info("parse heap success");
        return true;
    }

    /**
     * Completes once the VM.FLAGS output has been parsed into jsonObject. A missing session, a
     * FAILED code, empty output or a send failure completes it exceptionally.
     */
    private CompletableFuture<Void> buildJvmFlag(JsonObject jsonObject, String vid, String physicalId) {
        GuardianSession guardianSession = profilerDaemon.getGuardianSession(physicalId);
        CompletableFuture<Void> future = new CompletableFuture<>();
        if (guardianSession == null) {
            future.completeExceptionally(GuardianException.create(GuardianErrorCode.GUARDIAN_SESSION_NOT_FOUND));
            return future;
        }
        VmCmd.Builder vmCmd = VmCmd.newBuilder();
        vmCmd.setType(VmCmdType.VM_FLAGS);
        guardianSession.execute(EnablerCommand.newBuilder()
            .setType(EnablerCommandType.VM_CMD_EXECUTE)
            .setVmCmd(vmCmd)
            .setVid(vid)
            .build(), response -> {
                log.info("execute VM.FLAGS result is : {}", response.getCode());
                String output = response.getCmdResponse().getOutput();
                // Empty output is treated like a failure, because both flag parsers need text to
                // search.
                if (EnablerResponseCode.FAILED.equals(response.getCode()) || Strings.isEmpty(output)) {
                    log.error("failed to execute vm cmd. result {}, error {}", output, response.getError());
                    future.completeExceptionally(
                        GuardianException.create(GuardianErrorCode.GUARDIAN_CMD_EXECUTION_FAILED,
                            response.getError().getMessage()));
                    return;
                }
                jsonObject.addProperty(USE_COMPRESSED_OOPS, parseCompressedOops(output));
                jsonObject.addProperty(OBJECT_ALIGNMENT_IN_BYTES, parseObjectAlignment(output));
                future.complete(null);
            }, future::completeExceptionally);
        return future;
    }

    private boolean parseCompressedOops(String source) {
        // Only an explicit "-UseCompressedOops" turns it off. Output without the flag yields true.
        return !source.contains("-UseCompressedOops");
    }

    /**
     * Extracts the flag's value. For "-XX:ObjectAlignmentInBytes=16 -XX:X", the '=' comes after
     * the name and the next space ends the value, giving "16". At the end of the output the rest
     * is taken. A missing name or '=' gives "8".
     */
    private String parseObjectAlignment(String source) {
        int index = source.indexOf(OBJECT_ALIGNMENT_IN_BYTES);
        if (index != -1) {
            int fromIndex = source.indexOf("=", index);
            if (fromIndex != -1) {
                int endIndex = source.indexOf(" ", index);
                if (endIndex == -1) {
                    return source.substring(fromIndex + 1);
                }
                return source.substring(fromIndex + 1, endIndex);
            }
        }
        return String.valueOf(DEF_OBJECT_ALIGNMENT);
    }

    private CompletableFuture<Boolean> startHeapDump(ThorUserDetails user, HeapDumpConfig config,
        HeapRecording recording, HeapDumpSessionListener wsListener, JsonObject jsonObject) {
        // Each state reported by dumping is applied to the stored record, added to jsonObject, and
        // forwarded to the websocket listener.
        return dumping(config, recording, jsonObject, (state, data) -> {
            heapRecordRepository.findById(recording.getId()).ifPresent(savedRecord -> {
                savedRecord.setState(state);
                switch (state) {
                    case FAILED:
                        // A failed dump's folder is removed from disk here. The row is kept and
                        // saved as FAILED if the mission is still alive.
                        deleteRecordingFile(recording.getPath());
                        break;

                    case STARTED:
                        if (savedRecord.getState() == HeapState.STARTED) {
                            savedRecord.setState(HeapState.DUMPING);
                        }
                        break;

                    case TRANSFERRING:
                    case TRANSFER_COMPLETED:
                        // getFragmentRes sends the percent in its own small object. It is copied
                        // into the shared jsonObject so the client sees it with the record.
                        jsonObject.addProperty("percent", data.get("percent").getAsString());
                        break;

                    default:
                        break;
                }
                jsonObject.add(JVM_RECORD, JsonUtil.fromJson(JsonUtil.toJson(savedRecord), JsonObject.class));
                wsListener.onStateChanged(state, jsonObject);

                String sid = savedRecord.getId();
                // Stopped or cleared dumps are not written back, so a stopped record keeps its
                // last stored state.
                if (isMissionAlive(sid)) {
                    heapRecordRepository.save(savedRecord);
                }
                // Terminal states free the user's slot and the record's counters.
                if (state == HeapState.PARSE_COMPLETED || state == HeapState.FAILED) {
                    clearCache(user.getId(), recording.getId());
                }
            });
        });
    }

    private boolean isMissionAlive(String sid) {
        // True only while the record has a parser listener that has not been asked to stop.
        return executedParseMap.get(sid) != null && !executedParseMap.get(sid).isStopping();
    }

    private HeapState afterDumpComplete(HeapRecording recording, JsonObject jsonObject) {
        try {
            if (parseHeap(recording.getId(), jsonObject)) {
                // Clears any error text left on the shared object by earlier steps, so a
                // successful parse is not sent with a stale message.
                jsonObject.remove(ERROR_MESSAGE);
                return HeapState.PARSE_COMPLETED;
            }
        } catch (ThorException e) {
            log.warn("execute parse heap failed, errorMessage : {}", e.getMessage());
            saveLocale(jsonObject);
            jsonObject.addProperty(ERROR_MESSAGE, Translator.toLocale("heap.dump.parse.error"));
        }
        // Reached when parseHeap returns false after an IO error or a cancel, or when it throws
        // ThorException.
        return HeapState.FAILED;
    }

    private CompletableFuture<Boolean> dumping(HeapDumpConfig config, HeapRecording recording,
        JsonObject jsonObject, HeapDumpSessionListener listener) {
        String sid = config.getSid();
        String escapedPhysicalId = config.getEscapedPhysicalGuardianId();
        // The listener list is a CopyOnWriteArrayList, so notify can remove listeners while it
        // iterates over the list.
        List<HeapDumpSessionListener> listeners = heapDumplingSessionListeners
            .computeIfAbsent(sid, key -> new CopyOnWriteArrayList<>());

        listeners.add(listener);

        CompletableFuture<Boolean> dumpFuture = dumpHeap(config, jsonObject);
        // A guardian disconnect at any later time reports FAILED to every listener of this record.
        profilerDaemon.addGuardianSessionListener(escapedPhysicalId, (state, session) -> {
            if (GuardianState.DISCONNECTED.equals(state)) {
                notifyHeapDumpingSessionListeners(sid, HeapState.FAILED, "guardian disconnected", jsonObject);
            }
        });
        CompletableFuture<Boolean> resultFuture = new CompletableFuture<>();
        // If the record was cleared or stopped before this point, the result completes true and no
        // fragments are received.
        if (isMissionAlive(sid)) {
            dumpFuture.whenComplete((res, ex) -> {
                if (ex instanceof GuardianException) {
                    resultFuture.completeExceptionally(ex);
                } else if (ex != null) {
                    // don't produce cycle exception
                    resultFuture.completeExceptionally(GuardianException
                        .create(GuardianErrorCode.GUARDIAN_CMD_EXECUTION_FAILED));
                } else {
                    startRecvFragment(config, recording, jsonObject, resultFuture);
                }
            });
        } else {
            resultFuture.complete(true);
        }
        return resultFuture;
    }

    private void startRecvFragment(HeapDumpConfig config, HeapRecording recording,
        JsonObject jsonObject, CompletableFuture<Boolean> resultFuture) {
        String sid = config.getSid();
        // The count is read from the JsonElement's text form. For example, the number 4 gives "4"
        // and parses to 4.
        int guardianSplitCount = Integer.parseInt(jsonObject.get(GUARDIAN_SPLIT_COUNT).toString());
        try {
            // CompressUtil calls the callback per fragment and once more when done. The latch is
            // counted down only after recvHprof finishes, including its blocking wait.
            CompressUtil.decompressFile(config.getPath(), sid, guardianSplitCount, (info, latch) -> {
                recvHprof(recording, jsonObject, sid, resultFuture, info);
                if (latch != null) {
                    latch.countDown();
                }
            });
        } catch (InterruptedException ex) {
            log.error("recv hprof fragment failed", ex);
        }
        // Any exceptional result, from a fragment or from the dump command, becomes a FAILED
        // notification with the generic message.
        resultFuture.whenComplete((finish, ex) -> {
            if (ex != null) {
                saveLocale(jsonObject);
                notifyHeapDumpingSessionListeners(sid, HeapState.FAILED,
                    Translator.toLocale(HEAP_FAILED), jsonObject);
            }
            log.info("heap dump create and load success.");
        });
    }

    private void recvHprof(HeapRecording recording, JsonObject jsonObject, String sid,
        CompletableFuture<Boolean> resultFuture, CompressListener.CompressInfo info) {
        // The final callback drives the rest of the pipeline: 100% is sent, then DUMP_COMPLETED,
        // then parsing runs synchronously, then PARSE_COMPLETED or FAILED.
        if (info.isDone()) {
            jsonObject.addProperty("percent", "100.00");
            notifyHeapDumpingSessionListeners(sid, HeapState.DUMP_COMPLETED, null, jsonObject);
            HeapState nextState = afterDumpComplete(recording, jsonObject);
            notifyHeapDumpingSessionListeners(sid, nextState, null, jsonObject);
            resultFuture.complete(true);
        } else {
            CompletableFuture<Boolean> segmentFuture = new CompletableFuture<>();
            receiveFragment(info, jsonObject, segmentFuture);
            // A fragment that fails to save or unzip fails the whole result, which
            // startRecvFragment turns into FAILED.
            if (!getFragmentRes(sid, info, segmentFuture, jsonObject)) {
                resultFuture.completeExceptionally(
                    GuardianException.create(GuardianErrorCode.GUARDIAN_CMD_EXECUTION_FAILED));
            }
        }
    }

    private boolean getFragmentRes(String sid, CompressListener.CompressInfo info,
        CompletableFuture<Boolean> segmentFuture, JsonObject jsonObject) {
        try {
            // Blocks until receiveFragment's transfer has been saved and unzipped, or has failed.
            if (!Boolean.TRUE.equals(segmentFuture.get())) {
                return false;
            }
            DecimalFormat df = new DecimalFormat("#.00");
            int splitCount = Integer.parseInt(info.getSplitCount());
            if (splitCount == 0) {
                throw new IllegalStateException("split count mustn't be equal to 0");
            }
            int sendCount = sendCountMap.get(sid).incrementAndGet();
            // For example, with 4 fragments the third gives 75.00 and the fourth 100.00 and
            // TRANSFER_COMPLETED. The "#.00" pattern shows 0.5 as ".50".
            double percent = ((double) sendCount / splitCount) * 100;
            JsonObject resMap = new JsonObject();
            resMap.addProperty("percent", df.format(percent));
            HeapState state = HeapState.TRANSFERRING;
            if (splitCount == sendCount) {
                state = HeapState.TRANSFER_COMPLETED;
            }
            notifyHeapDumpingSessionListeners(sid, state, null, resMap);
            return true;
        } catch (InterruptedException | ExecutionException e) {
            log.error("recvHprof failed", e);
            saveLocale(jsonObject);
            notifyHeapDumpingSessionListeners(sid, HeapState.FAILED,
                Translator.toLocale(HEAP_FAILED), jsonObject);
            return false;
        }
    }

    private void judgeTotalTime(JsonObject jsonObject, String sid, long heapFileSize) {
        // Only a positive size is used. It sends DUMPED with fileSize and the two time estimates.
        if (heapFileSize > 0) {
            jsonObject.addProperty("fileSize", heapFileSize);
            // The size is truncated to whole MB. A 3 MB file gives minTime 0.24 ("0") and maxTime
            // 0.6 ("1"), and a file under 1 MB gives "0" and "0", which is raised to "1".
            long fileSizeForMB = heapFileSize / 1024 / 1024;
            double minTime = PARSE_THRESHOLD_MIN * fileSizeForMB;
            double maxTime = PARSE_THRESHOLD_MAX * fileSizeForMB;
            DecimalFormat df = new DecimalFormat("#");
            jsonObject.addProperty("minTime", df.format(minTime));
            jsonObject.addProperty("maxTime", Objects.equals(df.format(maxTime), "0") ? "1" : df.format(maxTime));
            notifyHeapDumpingSessionListeners(sid, HeapState.DUMPED, null, jsonObject);
        }
    }

    /**
     * receive basic fragments.
     *
     * @param info file compress info
     * @param jsonObject json object
     * @param resultFuture result future
     */
    private void receiveFragment(CompressListener.CompressInfo info, JsonObject jsonObject,
        CompletableFuture<Boolean> resultFuture) {
        // Waits for a transfer session under the fragment's zip id, saves it to the zip file, then
        // removes the listener and unzips it. The unzip result completes the future.
        profilerDaemon.addTransferSessionListener(info.getZipSid(), session ->
            session.saveRecording(info.getZipFile()).whenComplete((completed, ex) -> {
                if (ex != null) {
                    saveLocale(jsonObject);
                    notifyHeapDumpingSessionListeners(info.getZipSid(), HeapState.FAILED,
                        Translator.toLocale(HEAP_FAILED), jsonObject);
                    resultFuture.completeExceptionally(
                        GuardianException.create(GuardianErrorCode.HEAP_DUMP_DUMPING_FAILED,
                            ex.getLocalizedMessage()));
                } else {
                    profilerDaemon.removeTransferSessionListener(info.getZipSid());
                    boolean isPassRes = CompressUtil.unZipFiles(new File(info.getZipFile()), info.getDestPath());
                    resultFuture.complete(isPassRes);
                }
            }));
    }

    private CompletableFuture<Boolean> dumpHeap(HeapDumpConfig config, JsonObject jsonObject) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        CmdHeapDumpParameter parameter = new CmdHeapDumpParameter();
        // The record id is used as the dump file name, which is how parseHeap finds the file
        // inside the record folder.
        parameter.setFile(config.getSid());
        GuardianSession guardianSession = profilerDaemon.getGuardianSession(config.getEscapedPhysicalGuardianId());
        Optional.ofNullable(guardianSession).ifPresentOrElse(session -> {
            session.execute(getHeapDumpCommand(config, parameter), response -> {
                // A FAILED code notifies listeners but does not return, so a VM_CMD_EXECUTE
                // response is still handled below and fails the future there.
                if (EnablerResponseCode.FAILED.equals(response.getCode())) {
                    log.error("heap dump failed, the error message is : {}", response.getError().getMessage());
                    saveLocale(jsonObject);
                    notifyHeapDumpingSessionListeners(config.getSid(), HeapState.FAILED,
                        Translator.toLocale(HEAP_FAILED), jsonObject);
                }

                if (response.getType() == EnablerCommandType.VM_CMD_EXECUTE) {
                    handleVmCmdExecuteResponse(response, future, jsonObject, config.getSid());
                }
            }, future::completeExceptionally);
        }, () -> future.completeExceptionally(
            GuardianException.create(GuardianErrorCode.GUARDIAN_SESSION_NOT_FOUND)));

        return future;
    }

    private EnablerCommand getHeapDumpCommand(HeapDumpConfig config, CmdParameter cmdParameter) {
        Objects.requireNonNull(config, "config is required");
        Objects.requireNonNull(cmdParameter, "cmd parameter is required");

        // Builds the VM command for the vid, then rebuilds it through fresh builders before
        // returning it.
        EnablerCommand command = VmCommandHelper.getVmCommand(config.getVid(), cmdParameter);

        VmCmd.Builder vmCmdBuilder = VmCmd.newBuilder(command.getVmCmd());
        EnablerCommand.Builder builder = EnablerCommand.newBuilder(command);
        builder.setVmCmd(vmCmdBuilder);
        return builder.build();
    }

    private HeapRecording buildHeapRecording(String guardianId, Jvm jvm, String userId, String lvmId) {
        String recordId = UUID.randomUUID().toString();
        String dumpFolder = createFolder();
        // createFolder signals failure with the literal "failed" instead of a path.
        if ("failed".equals(dumpFolder)) {
            auditLogServiceImpl.throwExceptionAndSaveLog(AuditOperations.HEAP_DUMP,
                    new ThorException(HttpStatus.INTERNAL_SERVER_ERROR,
                            ErrorCode.HEAP_DUMP_RECORDING_FOLDER_CREATE_FAILED,
                            Translator.toLocale("heap.dump.recording.folder.create.failed")), guardianId);
        }
        // New records start as STARTED and self-collected, and are neither recording nor saving a
        // snapshot. The path is the new UUID folder.
        return HeapRecording.builder()
                .createdBy(userId)
                .id(recordId)
                .jvmId(jvm.getId())
                .param(jvm.getArgument())
                .pidName(jvm.getName())
                .isRecording(false)
                .isSaveSnapshot(false)
                .lvmId(lvmId)
                .source(Source.SELF_COLLECTION)
                .guardianId(guardianId)
                .state(HeapState.STARTED)
                .path(dumpFolder)
                .createTime(System.currentTimeMillis())
                .importTime(System.currentTimeMillis())
                .build();
    }

    private void notifyHeapDumpingSessionListeners(String sid, HeapState state, String errorMessage,
        JsonObject jsonObject) {
        // Once stop has been requested, nothing more reaches the client for this record.
        if (executedParseMap.get(sid) != null && executedParseMap.get(sid).isStopping()) {
            return;
        }
        List<HeapDumpSessionListener> listeners = heapDumplingSessionListeners.get(sid);
        // The error text is written onto the caller's object, so it stays there for later
        // notifications until something removes it.
        if (!Strings.isEmpty(errorMessage)) {
            jsonObject.addProperty(ERROR_MESSAGE, errorMessage);
        }
        if (listeners == null) {
            return;
        } else {
            listeners.forEach(listener -> {
                try {
                    listener.onStateChanged(state, jsonObject);
                } finally {
                    // Removal sits in finally so that a listener throwing on a terminal state is
                    // still dropped.
                    cleanHeapDumpSessionListeners(sid, state, listeners, listener);
                }
            });
        }
    }

    private void cleanHeapDumpSessionListeners(String sid, HeapState state,
        List<HeapDumpSessionListener> listeners, HeapDumpSessionListener listener) {
        // Only FAILED and PARSE_COMPLETED end a listener's subscription. The map entry goes with
        // the last listener.
        switch (state) {
            case FAILED:
            case PARSE_COMPLETED:
                listeners.remove(listener);
                if (listeners.isEmpty()) {
                    heapDumplingSessionListeners.remove(sid);
                }
                break;
            default:
                break;
        }
    }

    private void cleanUserHeapDir(String userId) {
        List<HeapRecording> recordings = heapRecordRepository.findAllByIsRecordingIsFalse().stream()
            .filter(recording -> recording.getCreatedBy().equals(userId)).collect(Collectors.toList());
        // parentPathExist also creates the root. If that fails, the user's caches are cleared
        // before the audit helper is given the folder error.
        if (!parentPathExist()) {
            for (HeapRecording tmp : recordings) {
                clearCache(userId, tmp.getId());
            }
            auditLogServiceImpl.throwExceptionAndSaveLog(AuditOperations.HEAP_DUMP,
                    new ThorException(HttpStatus.INTERNAL_SERVER_ERROR,
                            ErrorCode.HEAP_DUMP_RECORDING_FOLDER_CREATE_FAILED,
                            Translator.toLocale("heap.dump.recording.folder.create.failed")), "");
        }
        deleteDirectory(recordings);
    }

    private void cleanUserHeapDirByJvmId(String userId, String jvmId) {
        List<HeapRecording> recordings = heapRecordRepository.findAllByIsRecordingIsFalse().stream()
            .filter(recording -> recording.getCreatedBy().equals(userId))
            .filter(recording -> recording.getJvmId().equals(jvmId)).collect(Collectors.toList());
        // Like cleanUserHeapDir, but limited to one JVM's recordings.
        if (!parentPathExist()) {
            for (HeapRecording tmp : recordings) {
                clearCache(userId, tmp.getId());
            }
            auditLogServiceImpl.throwExceptionAndSaveLog(AuditOperations.HEAP_DUMP,
                    new ThorException(HttpStatus.INTERNAL_SERVER_ERROR,
                            ErrorCode.HEAP_DUMP_RECORDING_FOLDER_CREATE_FAILED,
                            Translator.toLocale("heap.dump.recording.folder.create.failed")), "");
        }
        deleteDirectory(recordings);
    }

    private void deleteDirectory(List<HeapRecording> recordings) {
        for (HeapRecording tmp : recordings) {
            // clear discs
            boolean isPassFlag = deleteRecordingFile(tmp.getPath());
            // if false, means do not delete
            if (isPassFlag) {
                // clear db
                heapRecordRepository.delete(tmp);
            }
        }
    }

    private void cleanUserHeapDirByHeapId(String sid) {
        Optional<HeapRecording> heapRecording = heapRecordRepository.findById(sid);
        // clear discs
        boolean isPassFlag = deleteRecordingFile(heapRecording.get().getPath());
        // if false, means do not delete
        if (isPassFlag) {
            // clear db
            heapRecordRepository.delete(heapRecording.get());
        }
    }

    private boolean deleteRecordingFile(String path) {
        // A null path or a path outside the heapdump root returns false, so callers keep the DB
        // row.
        if (path == null) {
            return false;
        }
        if (!checkPathValid(path)) {
            return false;
        }
        File file = new File(path);
        if (file.exists()) {
            if (CompressUtil.deleteFile(file)) {
                return true;
            } else {
                log.warn("failed to delete heap files. path : {}", file.getPath());
                return false;
            }
        }
        // A folder that does not exist counts as deleted, so the row can still be removed.
        return true;
    }

    private String createFolder() {
        try {
            if (!parentPathExist()) {
                return "failed";
            }
            String path = properties.getRecording().getDataDir() + HEAP_DUMP_ROOT_FOLDER + File.separator
                    + UUID.randomUUID().toString();
            return Files.createDirectory(Paths.get(path)).toString();
        } catch (IOException e) {
            log.error("failed to create folder, errorMessage : {}", e.getMessage());
            return "failed";
        }
    }

    private boolean checkPathValid(String path) {
        String prefix = properties.getRecording().getDataDir() + HEAP_DUMP_ROOT_FOLDER;
        try {
            // Compares canonical paths, so ".." segments and links are resolved before the prefix
            // test.
            return new File(path).getCanonicalPath().startsWith(new File(prefix).getCanonicalPath());
        } catch (IOException e) {
            log.warn("failed to check path valid, path: {}", path);
            return false;
        }
    }

    private boolean parentPathExist() {
        String parentPath = properties.getRecording().getDataDir() + HEAP_DUMP_ROOT_FOLDER;
        File parentFile = new File(parentPath);
        try {
            // The root is created and restricted to read-only only the first time. An existing
            // root returns true unchanged.
            if (!parentFile.exists()) {
                Files.createDirectories(Paths.get(parentPath));
                RestrictedFileUtils.restrictReadOnlyFileAccess(parentPath);
            }
            return true;
        } catch (IOException e) {
            log.error("failed to create folder, errorMessage : {}", e.getMessage());
            return false;
        }
    }

    private void handleVmCmdExecuteResponse(EnablerResponse enablerResponse, CompletableFuture<Boolean> future,
        JsonObject jsonObject, String sid) {
        VmCmdResponse response = enablerResponse.getCmdResponse();
        String result = response.getOutput();
        String error = response.getError();

        // This guardian output is matched as an exact string. On a match, FAILED is reported, the
        // future fails and the method returns here.
        if ("No space left on device".equals(result)) {
            log.error("heap dump failed, the error message is : {}", result);
            Object record = jsonObject.get(JVM_RECORD);
            if (record instanceof HeapRecording) {
                HeapRecording jvmRecord = (HeapRecording) record;
                jvmRecord.setState(HeapState.FAILED);
                jsonObject.add(JVM_RECORD, JsonUtil.fromJson(JsonUtil.toJson(jvmRecord), JsonObject.class));
            }
            saveLocale(jsonObject);
            notifyHeapDumpingSessionListeners(sid, HeapState.FAILED,
                Translator.toLocale("heap.dump.file.failed.no-space.left.on.device"), jsonObject);
            future.completeExceptionally(GuardianException.create(GuardianErrorCode.HEAP_DUMP_DUMPING_FAILED,
                "heap.dump.file.failed.no-space.left.on.device"));
            return;
        }
        // After the no-space case, a FAILED code or any non-empty error text fails the future with
        // that error.
        if (EnablerResponseCode.FAILED.equals(enablerResponse.getCode()) || !Strings.isEmpty(error)) {
            log.warn("execute vm cmd failed: result {}, error {}", result, error);
            future.completeExceptionally(
                GuardianException.create(GuardianErrorCode.GUARDIAN_CMD_EXECUTION_FAILED, error));
            return;
        }
        log.info("the size of guardian prof file is {}", response.getFileSize());
        try {
            DiscUsage usage = discMonitor.getUsage();
            long availableInMegabyte = usage.getPartitionTotalInMegabyte() - usage.getPartitionUsedInMegabyte();
            // At least three times the dump size must be free. A 2048 MB dump needs 6144 MB, and a
            // dump under 1 MB needs none because of the integer division.
            if (availableInMegabyte < (response.getFileSize() / 1024 / 1024) * 3) {
                log.warn("Insufficient storage space file size:{} ,partition available in megabyte : {}",
                    response.getFileSize(), availableInMegabyte);
                saveLocale(jsonObject);
                future.completeExceptionally(GuardianException.create(GuardianErrorCode.HEAP_DUMP_DUMPING_FAILED,
                    Translator.toLocale("disk.space.not.enough")));
                return;
            }
            // recording time Judge
            judgeTotalTime(jsonObject, sid, response.getFileSize());
            // The output is parsed as a Boolean. Empty output completes with null, which dumping
            // still treats as success and so starts receiving fragments.
            final Optional<Boolean> ro = CmdResultHelper.parse(response.getType(), result, Boolean.class);
            future.complete(ro.orElse(null));
        } catch (GuardianException ex) {
            future.completeExceptionally(ex);
        }
    }

    private void saveLocale(JsonObject jsonObject) {
        // Sets this thread's LocaleContextHolder to the locale captured in dumpHeap. Callers do
        // this just before Translator.toLocale so messages use the requester's locale.
        LocaleContextHolder.setLocale(JsonUtil.fromJson(
            jsonObject.get(LOCALE_KEY).getAsString(), Locale.class));
    }
}
