/*
 * Collects, uploads, parses, saves, downloads and deletes GC log recordings of monitored JVMs,
 * talking to each JVM through a guardian session. A live collection runs in fixed order: the
 * collector and log flags are checked, the guardian is asked for the JVM's GC log files, each file
 * arrives as a zip transfer and is unzipped, then the files are parsed while every state change
 * goes to a listener. Five concurrent maps track a live parse: busy JVM per user, reader,
 * listener, file-name tokens and a continue flag per recording. clearCache drops the first four
 * together, and stopGcLogParse only finds something to stop after saveRecording has put the
 * continue flag.
 */
package com.huawei.r2d2.be.server.service;

import com.google.gson.JsonObject;
import com.huawei.r2d2.be.gc.GcLogReaderFactory;
import com.huawei.r2d2.be.gc.code.GcLogParseState;
import com.huawei.r2d2.be.gc.handler.GcLogContext;
import com.huawei.r2d2.be.gc.listener.GcLogParseListener;
import com.huawei.r2d2.be.gc.parse.AbstractGcLogReader;
import com.huawei.r2d2.be.gc.parse.GcLogReaderTask;
import com.huawei.r2d2.be.guardian.GuardianService;
import com.huawei.r2d2.be.profiling.ProfilingService;
import com.huawei.r2d2.be.server.auth.annotation.AuditOperations;
import com.huawei.r2d2.be.server.auth.http.SecurityContextHolderWrapper;
import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.r2d2.be.server.dto.ResourceType;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.SettingConfig;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.dto.gc.GcLogParams;
import com.huawei.r2d2.be.server.dto.gc.GcLogSaveParams;
import com.huawei.r2d2.be.server.entity.GcLogRecording;
import com.huawei.r2d2.be.server.entity.Jvm;
import com.huawei.r2d2.be.server.entity.enums.Source;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.PermissionDenyException;
import com.huawei.r2d2.be.server.exception.ResourceNotFoundException;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.repository.GcLogRepository;
import com.huawei.r2d2.be.server.repository.JvmRepository;
import com.huawei.r2d2.be.server.util.JsonUtil;
import com.huawei.r2d2.be.server.util.ThorThreadPoolUtils;
import com.huawei.r2d2.be.server.util.Translator;
import com.huawei.thor.guardian.GuardianSession;
import com.huawei.thor.guardian.enums.GuardianState;
import com.huawei.thor.guardian.exception.GuardianErrorCode;
import com.huawei.thor.guardian.exception.GuardianException;
import com.huawei.thor.guardian.message.EnablerCommand;
import com.huawei.thor.guardian.message.EnablerCommandType;
import com.huawei.thor.guardian.message.EnablerResponse;
import com.huawei.thor.guardian.message.EnablerResponseCode;
import com.huawei.thor.guardian.message.GcLogInfo;
import com.huawei.thor.guardian.util.CompressUtil;
import com.huawei.thor.profiler.message.GcLogCheckInfo;
import com.huawei.thor.profiler.server.ProfilerDaemon;
import com.huawei.thor.profiler.util.FileUtils;
import com.huawei.thor.profiler.util.Strings;
import com.huawei.thor.util.FileExtUtils;
import com.huawei.thor.util.RestrictedFileUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.time.DateTimeException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * GcLogManageServiceImpl: collects, parses, uploads and manages gc log recordings
 */
@Service
@Slf4j
public class GcLogManageServiceImpl implements GcLogManageService {
    /**
     * Translation key for the generic parse failure message, shared by the pre-check fallback, the
     * parse step and the catch around it.
     */
    private static final String PARSE_ERROR = "gc.log.parse.error";
    // G1收集器的VM参数
    private static final String USE_G1_GC = "UseG1GC";
    // CMS收集器的VM参数
    private static final String USE_CMS_GC = "UseConcMarkSweepGC";
    // Paraller Scavenge收集器的VM参数
    private static final String USE_PS_GC = "UseParallelGC";

    /**
     * Unlike the CMS and Parallel flags, this one and UseG1GC are accepted on any JDK version.
     */
    private static final String USE_ZGC = "UseZGC";

    /**
     * 保存JVM id和UserDetails的map，记录后台的正在解析的gc log（用来实现一个jvm正在被解析，不能新建解析，相当于单例）
     */
    private final Map<String, String> executedMap = new ConcurrentHashMap<>();

    /**
     * 执行gc日志解析的map，key:gcLogId, value:task
     */
    private final Map<String, AbstractGcLogReader> executedParseMap = new ConcurrentHashMap<>();

    /**
     * 监听器的map，key:gcLogId, value:GcLogParseListener
     */
    private final Map<String, GcLogParseListener> gcLogParseListenerMap = new ConcurrentHashMap<>();

    /**
     * key:gcLogId, value:StringTokenizer
     */
    private final Map<String, StringTokenizer> filesMap = new ConcurrentHashMap<>();

    /**
     * stop标志的map, key:gcLogId, value:是否继续运行
     */
    private final Map<String, AtomicBoolean> gcLogStartMap = new ConcurrentHashMap<>();

    @Autowired
    private JvmRepository jvmRepository;

    @Autowired
    private GcLogRepository gcLogRepository;

    /**
     * Gives guardian sessions by physical id and holds the transfer listeners that receive the
     * zipped log files.
     */
    @Autowired
    private ProfilerDaemon profilerDaemon;

    /**
     * Each query here returns a future; this class waits 5 seconds for VM flags and arguments but
     * waits without a limit in getGcLogPrintAndParse and getJDKVersion.
     */
    @Autowired
    private GuardianService guardianService;

    @Autowired
    private GuardianManagementService guardianManagementService;

    @Autowired
    private ThorServerProperties properties;

    @Autowired
    private ProfilingService profilingService;

    @Autowired
    private GcLogService gcLogService;

    @Autowired
    private FileService fileService;

    /**
     * Source of the per-user recording limit and the maximum log size in megabytes, which is also
     * sent to the guardian.
     */
    @Autowired
    private Settings settings;

    @Autowired
    private AuditLogServiceImpl auditLogServiceImpl;

    /**
     * gc log parse pre-check
     *
     * @param guardianId guardianId
     * @param jvmId      jvmId
     * @return Result
     */
    @Override
    public Result<Void> startGcPreCheck(String guardianId, String jvmId) {
        // The physical id is resolved before the JVM lookup, so an unknown guardian fails here
        // even when the JVM id is valid.
        String physicalId = guardianManagementService.getPhysicalIdByGuardianId(guardianId);

        Optional<Jvm> optionalJvm = jvmRepository.findById(jvmId);
        // A missing JVM goes to the audit log with "guardianId,jvmId" as its detail before the
        // error is raised.
        if (optionalJvm.isEmpty()) {
            auditLogServiceImpl.throwExceptionAndSaveLog(AuditOperations.GC_LOG_PARSE_CHECK, new ResourceNotFoundException(
                    ResourceType.JVM, jvmId), guardianId + "," + jvmId);
        }

        Jvm jvm = optionalJvm.get();
        // Keeps the part before the first "!", so "1234!abc" gives "1234"; a value without "!" is
        // kept whole.
        String lvmId = jvm.getLvmid().split("!")[0];
        // The escaped id, not the raw physical id, is passed to every guardian query below.
        String escapedPhysicalId = guardianManagementService.escapePhysicalId(physicalId, jvm);

        // Comes back as "" when the query fails; the messages below then show an empty version,
        // since "".split("\\.")[0] is "".
        String jdkVersion = getJDKVersion(escapedPhysicalId, lvmId);
        // Filled by ifUseGcSupport with the enabled collector names, then read by the ZGC check
        // and passed to the log-path parser.
        StringBuilder garbageSb = new StringBuilder();

        // The message takes the version text before the first dot, so "JDK 17.0.2" shows as "JDK
        // 17", together with the collector names found.
        if (!ifUseGcSupport(escapedPhysicalId, lvmId, jdkVersion, garbageSb)) {
            return Result.failure(
                    Translator.toLocale(
                            "gc.log.collector.select.error",
                            Arrays.asList(jdkVersion.split("\\.")[0], garbageSb.toString())));
        }

        // Reached only when a supported collector is on; it rejects ZGC whose JVM arguments lack
        // the "gc*" log tag.
        if (!ifZgcLogLevelSupport(escapedPhysicalId, lvmId, garbageSb)) {
            return Result.failure(
                    Translator.toLocale(
                            "gc.log.zgc.logTag.error",
                            Arrays.asList(jdkVersion.split("\\.")[0], garbageSb.toString())));
        }

        // Finds where the JVM writes its GC log. Code -1 is a parse failure and the -2 fallback
        // carries no data, so both fail the non-String test and are returned as they are.
        Result parseResult = getGcLogPrintAndParse(escapedPhysicalId, lvmId, jdkVersion, garbageSb.toString());

        if (parseResult.getCode() == -1 || !(parseResult.getData() instanceof String)) {
            return parseResult;
        }

        // The found log path is dropped here; gcLogParse works it out again when the real parse
        // starts.
        return Result.success();
    }

    /**
     * start to parse gc log
     *
     * @param user        user
     * @param params      params
     * @param listener    listener
     */
    @Override
    public void startGcLogParse(ThorUserDetails user, GcLogParams params, GcLogParseListener listener) {
        // One object serves every notification of this run, so properties added to it, such as
        // errorMessage, stay for later states.
        JsonObject jsonObject = new JsonObject();
        // A recording with null state means the user's parse of this JVM is busy or the setup
        // timed out; the listener has already had a WARN.
        GcLogRecording gcLogRecording = saveRecording(user, params, jsonObject, listener);
        if (gcLogRecording.getState() == null) {
            return;
        }
        // This wrapper is what gcLogParse registers, so each notification reloads the stored
        // record, sets its new state, embeds it as "gcLogRecord", passes it on to the caller's
        // listener and then saves it.
        gcLogParse(gcLogRecording, params, jsonObject,
                (state, jsonData) -> gcLogRepository.findById(gcLogRecording.getId()).ifPresent(savedRecord -> {
                    savedRecord.setState(state);
                    log.info("Notify message. gc log state : {}", state);
                    // The JSON round trip turns the entity into a JsonObject that can be nested in
                    // the message.
                    jsonData.add("gcLogRecord", JsonUtil.fromJson(JsonUtil.toJson(savedRecord),
                            JsonObject.class));
                    listener.onStateChanged(state, jsonData);

                    gcLogRepository.save(savedRecord);
                    // On failure the guardian is also told to stop collecting, so the JVM side
                    // does not keep sending files.
                    if (state == GcLogParseState.FAILED) {
                        stopCollectGcLog(savedRecord);
                    }
                    // Terminal states remove and lower the continue flag, which is the same object
                    // handed to the unzip step, and then drop the cached maps for this run.
                    if (state == GcLogParseState.PARSE_COMPLETED || state == GcLogParseState.FAILED) {
                        AtomicBoolean continueAtomic = gcLogStartMap.remove(savedRecord.getId());
                        if (Objects.nonNull(continueAtomic)) {
                            continueAtomic.set(false);
                        }
                        clearCache(user.getId(), savedRecord.getId());
                    }
                }));
    }

    /**
     * Sends a GC_LOG command with stop set and the recording id to the guardian of the recording's
     * JVM; the outcome is only logged, and callers go on without waiting for it.
     */
    private void stopCollectGcLog(GcLogRecording savedRecord) {
        GcLogInfo.Builder gcLogInfo = GcLogInfo.newBuilder()
                .setGcLogId(savedRecord.getId())
                .setStop(Boolean.TRUE);
        EnablerCommand command = EnablerCommand.newBuilder()
                .setVid(savedRecord.getLvmId().split("!")[0])
                .setType(EnablerCommandType.GC_LOG)
                .setGcLogInfo(gcLogInfo)
                .build();
        // Uses the physical guardian id saved on the recording when it was built.
        GuardianSession guardianSession = profilerDaemon.getGuardianSession(savedRecord.getPhysicalGuardianId());
        guardianSession.execute(
                command,
                response -> log.info("execute stop collect gc log success."),
                ex -> log.warn("execute file result is : {}", ex.getMessage()));
    }

    /**
     * stop to parse gc log
     *
     * @param userId      user
     * @param gcLogId     gcLogId
     */
    @Override
    public Result<Void> stopGcLogParse(String userId, String gcLogId) {
        // Throws when the recording is missing, has no parse path, or belongs to another user.
        checkGcLogDataIfLegal(gcLogId, userId);

        // No flag means this service never started the run, or a terminal state has already
        // removed it.
        AtomicBoolean continueAtomic = gcLogStartMap.get(gcLogId);
        if (Objects.isNull(continueAtomic)) {
            return Result.failure(Translator.toLocale("gc.log.parse.has.finished"));
        }
        // Collection is stopped on the guardian first, then any parse already running is
        // cancelled.
        gcLogRepository.findById(gcLogId).ifPresent(this::stopCollectGcLog);
        // The reader is only present once parseGcLog has started, so a stop during transfer skips
        // this.
        if (executedParseMap.get(gcLogId) != null) {
            // cancel the running parse
            executedParseMap.get(gcLogId).cancel();
        }
        // The listener is notified before clearCache removes it; reversed, the STOP_SUCCEED
        // message would reach no one.
        notifyGcLogParseListeners(gcLogId, GcLogParseState.STOP_SUCCEED, "", new JsonObject());
        continueAtomic.set(Boolean.FALSE);
        // The flag stays in gcLogStartMap in its lowered state; callers such as
        // stopGcLogParseByUser remove it.
        clearCache(userId, gcLogId);
        return Result.success();
    }

    /**
     * Rebuilds each transfer listener id from the spare tokenizer that startReceive stored and
     * removes that listener. Reading the tokens uses the tokenizer up, and clearCache drops it
     * right after.
     */
    private void removeProfilerDaemon(String gcLogId) {
        StringTokenizer stringTokenizer = filesMap.get(gcLogId);
        if (Objects.isNull(stringTokenizer)) {
            return;
        }
        while (stringTokenizer.hasMoreTokens()) {
            // Same id form as saveRecording builds: recording "abc" with file "gc.log" gives
            // "abcgc.log".
            String tid = gcLogId + stringTokenizer.nextToken();
            log.info("stop transfer listen: {}", tid);
            profilerDaemon.removeTransferSessionListener(tid);
        }
    }

    /**
     * stop parse by user
     *
     * @param userId  userId
     * @param jvmId   jvmId
     */
    @Override
    public Result<Void> stopGcLogParseByUser(String userId, String jvmId) {
        // A holder is needed because the lambda cannot assign a local; it keeps the result of the
        // last matching recording, or null when none match.
        AtomicReference<Result<Void>> result = new AtomicReference<>();
        // Scans all recordings and picks the user's unsaved ones for this JVM, since saved or
        // imported ones have a report source.
        gcLogRepository.findAll().stream()
                .filter(recording -> recording.getCreatedBy().equals(userId))
                .filter(recording -> Objects.equals(recording.getJvmId(), jvmId))
                .filter(recording -> recording.getReportSource() == null)
                .forEach(recording -> {
                    // Stopped while its flag is still there, so a running parse is cancelled.
                    result.set(stopGcLogParse(userId, recording.getId()));
                    // stopGcLogParse lowers the flag but leaves it in the map, so it is removed
                    // here.
                    AtomicBoolean continueAtomic = gcLogStartMap.remove(recording.getId());
                    if (Objects.nonNull(continueAtomic)) {
                        continueAtomic.set(false);
                    }
                    // Deletion is bound to the data directory's "gcLog" prefix by
                    // FileExtUtils.deleteFiles.
                    deleteFiles(recording.getParsePath());
                    gcLogRepository.deleteById(recording.getId());
                });
        return result.get();
    }

    @Override
    public Result<GcLogRecording> saveGcLog(GcLogRecording recording, GcLogSaveParams params) {
        // A set report source means the recording was already saved or was imported, so a second
        // save is refused.
        if (recording.getReportSource() != null) {
            throw new ThorException(HttpStatus.EXPECTATION_FAILED, ErrorCode.GC_LOG_RECORDING_ONLY_SAVE_ONCE);
        }
        // Only a recording whose parse has completed can be saved.
        if (recording.getState() == null || !GcLogParseState.PARSE_COMPLETED.equals(recording.getState())) {
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.GC_LOG_PARSE_BUSY);
        }

        // A letter first, then 5 to 127 word characters, dots, plus, minus, parentheses or spaces,
        // so 6 to 128 characters in all. For example, "gc-run1" passes, "1gc-run" fails on its
        // first character and "gclog" is too short.
        String regex = "^[a-zA-Z][\\w\\.\\+\\-\\(\\)\\s]{5,127}$";
        if (!fileService.isValidFileName(params.getLogName(), regex)) {
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.REPORT_NAME_INVALID);
        }
        recording.setReportSource(Source.SELF_COLLECTION);
        recording.setLogName(params.getLogName());
        recording.setComment(params.getComment());
        recording.setSaveTime(System.currentTimeMillis());
        recording.setIp(params.getIp());

        GcLogRecording gcLogRecording = gcLogRepository.save(recording);

        String jvmId = gcLogRecording.getJvmId();
        // With a null JVM id the lookup is skipped and the empty-string branch runs.
        Optional<Jvm> jvm = Optional.ofNullable(jvmId).flatMap(jvmRepository::findById);
        // Namespace and pod name are filled from the JVM after the save, for the returned result.
        jvm.ifPresentOrElse(j -> {
            gcLogRecording.setNamespace(j.getNamespace());
            gcLogRecording.setPodName(j.getPodName());
        }, () -> {
            gcLogRecording.setNamespace("");
            gcLogRecording.setPodName("");
        });
        return Result.success(gcLogRecording);
    }

    @Override
    public GcLogRecording uploadRecording(MultipartFile multipartFile) {
        // The uploader is taken from the security context, not passed in.
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();

        // Rejects the upload before any file is written when the user's count limit, the ".log"
        // extension or the size limit fails.
        preCheck(user, multipartFile);

        // Layout is <dataDir>gcLog/<parseId>/<gcLogId>: the parse folder gets a random name and
        // the upload goes into a subfolder named by the recording id.
        String gcLogId = UUID.randomUUID().toString();
        String parseId = UUID.randomUUID().toString();
        // "gcLog" is appended with no separator, so the configured data directory must carry its
        // own trailing separator for this layout.
        String folder = properties.getRecording().getDataDir() + "gcLog" + File.separator + parseId;
        String saveFolder = folder + File.separator + gcLogId;
        FileUtils.validatePath(folder);
        FileExtUtils.uploadFile(multipartFile, gcLogId, saveFolder);

        // createTime and saveTime share one value, since an import counts as saved at once.
        long timeMillis = System.currentTimeMillis();
        // Imports get source IMPORT and state NEW, with no JVM, guardian or lvm fields.
        GcLogRecording recording = GcLogRecording.builder()
                .createdBy(user.getId())
                .id(gcLogId)
                .logName(multipartFile.getOriginalFilename())
                .state(GcLogParseState.NEW)
                .reportSource(Source.IMPORT)
                .savePath(saveFolder)
                .parsePath(folder)
                .createTime(timeMillis)
                .saveTime(timeMillis)
                .build();

        // Runs before the repository save, so an unreadable file leaves no record and its folder
        // is deleted.
        checkLogValid(recording);

        // save gc log
        gcLogRepository.save(recording);

        // Parsing of the upload runs in the background through the serialized pool; delete and
        // clean-up look the task up by id to stop it.
        GcLogReaderTask task = new GcLogReaderTask(gcLogId, gcLogRepository, properties);
        ThorThreadPoolUtils.getInstance().serializedExecute(task);
        // Returned at once with state NEW; the background task moves it on.
        return recording;
    }

    private void preCheck(ThorUserDetails user, MultipartFile multipartFile) {
        // A user at the limit is refused: with a limit of 10, the tenth recording is accepted and
        // an eleventh upload fails.
        int count = gcLogService.countGcLogRecordingByUser(user.getId());
        if (count >= settings.getInt(SettingConfig.MAX_GC_LOG_COUNT)) {
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.GC_LOG_REACH_LIMIT);
        }
        // The name is trimmed and the check is case-sensitive, so "a.log " passes but "a.LOG" is
        // refused.
        if (!multipartFile.getOriginalFilename().trim().endsWith(".log")) {
            log.error("upload gc log file extension error");
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.GC_LOG_EXTENSION_LIMIT);
        }
        // The setting is in megabytes and is turned into bytes as a long: 100 gives 104857600, and
        // a file of exactly that size is refused.
        long maxSize = settings.getInt(SettingConfig.GC_LOG_MAX_SIZE);
        if (multipartFile.getSize() >= maxSize * 1024L * 1024L) {
            log.error("recording size exceeds limit when upload recording.");
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.THREAD_SIZE_LIMIT, maxSize);
        }

        fileService.uploadFileCheck(multipartFile, properties.getRecording().getDataDir());
    }

    /**
     * Builds a reader only to prove the file can be read; the reader is dropped, and the JVM id is
     * null for imports.
     */
    private void checkLogValid(GcLogRecording recording) {
        try {
            GcLogReaderFactory.getLogReader(recording.getParsePath(), recording.getSavePath(), null,
                recording.getJvmId());
        } catch (IOException | DateTimeException | IllegalArgumentException ex) {
            log.error("parse gc log file error when upload recording. error message : {}", ex.getMessage());
            // Deletes the whole parse folder, which takes the uploaded file in its subfolder with
            // it.
            FileUtils.deleteFile(recording.getParsePath());
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.GC_LOG_UPLOAD_PARSE_ERROR);
        }
    }

    /**
     * delete gc log record by id
     *
     * @param gcLogId gcLogId
     * @param user    user
     * @param hasPermission hasPermission
     * @return Result
     */
    @Override
    public Result<String> deleteGcLogRecord(String gcLogId, ThorUserDetails user, boolean hasPermission) {
        // A missing id raises not-found before any permission check.
        Optional<GcLogRecording> recording = gcLogRepository.findById(gcLogId);
        if (recording.isEmpty()) {
            throw new ResourceNotFoundException(ResourceType.GC_LOG, gcLogId);
        }

        GcLogRecording gcLogRecording = recording.get();

        // check permissions
        if (!user.isAdmin() && !hasPermission && !user.getId().equals(gcLogRecording.getCreatedBy())) {
            // Admins, holders of the extra permission and the creator may delete; anyone else is
            // refused.
            throw new PermissionDenyException();
        }

        // Stops the background reader of an uploaded file, if one is still running.
        Optional.ofNullable(GcLogReaderTask.getTask(gcLogId)).ifPresent(GcLogReaderTask::stop);

        // The recording has already been stored(self collection)
        if (gcLogRecording.getReportSource() == Source.SELF_COLLECTION) {
            // For an admin, a saved self-collected recording is only unsaved; its files and row
            // stay.
            if (user.isAdmin()) {
                gcLogRecording.setReportSource(null);
                gcLogRepository.save(gcLogRecording);
                return Result.success(gcLogId);
            }

            // For normal users the latest saved recording is only unsaved, older ones are removed
            List<GcLogRecording> list = gcLogRepository.
                    findByCreatedByAndReportSourceOrderByCreateTimeDesc(user.getId(), Source.SELF_COLLECTION);
            // The list is newest first. With saved A (created at 1) and B (created at 2), deleting
            // B only unsaves it, while deleting A falls through to full deletion.
            if (list.get(0).getId().equals(gcLogId)) {
                gcLogRecording.setReportSource(null);
                gcLogRepository.save(gcLogRecording);
                return Result.success(gcLogId);
            }
        }
        // imported or self-collected outdated data
        FileUtils.deleteFile(gcLogRecording.getParsePath());
        // Files are removed before the row, for imports, unsaved collections and older saved ones
        // alike.
        gcLogRepository.deleteById(gcLogId);
        return Result.success(gcLogId);
    }

    @Override
    public void cleanUpRecording(String deletedUserId) {
        // Takes every recording of the deleted user, saved and imported ones included.
        List<GcLogRecording> recordingList = gcLogRepository.findByCreatedBy(deletedUserId);
        for (GcLogRecording recording : recordingList) {
            // The background reader is stopped before its folder is deleted.
            Optional.ofNullable(GcLogReaderTask.getTask(recording.getId())).ifPresent(GcLogReaderTask::stop);
            // 普通用户上传保存的记录也删掉
            FileUtils.deleteFile(recording.getParsePath());
            gcLogRepository.deleteById(recording.getId());
        }
    }

    /**
     * download report
     *
     * @param user        ThorUserDetails
     * @param gcLogId     gcLogId
     * @param response    HttpServletResponse
     */
    @Override
    public void downloadRecording(ThorUserDetails user, String gcLogId, HttpServletResponse response) {
        // Only the creator may download; there is no admin bypass here.
        GcLogRecording recording = checkGcLogDataIfLegal(gcLogId, user.getId());
        // Adds ".log" when missing, so "run1" is sent as "run1.log".
        String fileName = recording.getLogName().endsWith(".log") ? recording.getLogName() : recording.getLogName() + ".log";
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment;filename=" + fileName);
        // Sends the contents of the save folder, where the transferred or uploaded files sit.
        FileExtUtils.downloadFiles(recording.getSavePath(), response);
    }

    /**
     * Runs the whole collection in the caller's thread: register the listener, check the collector
     * and ZGC log tags again, find the log path, transfer the files, then parse. Each failure
     * sends FAILED and returns.
     */
    private void gcLogParse(GcLogRecording recording, GcLogParams params, JsonObject jsonObj,
                            GcLogParseListener listener) {
        // The key is the recording id while notifications use params.getGcLogId(); saveRecording
        // set both to the same value.
        gcLogParseListenerMap.put(recording.getId(), listener);
        notifyGcLogParseListeners(params.getGcLogId(), GcLogParseState.STARTED, "", jsonObj);

        StringBuilder garbageSb = new StringBuilder();
        // The lvmid was already cut at "!" by saveRecording, so splitting again leaves it
        // unchanged.
        String jdkVersion = getJDKVersion(params.getEscapedPhysicalGuardianId(), params.getLvmid().split("!")[0]);

        // The checks of startGcPreCheck are repeated here, with failures reported as FAILED
        // notifications instead of a Result.
        if (!ifUseGcSupport(params.getEscapedPhysicalGuardianId(), params.getLvmid().split("!")[0], jdkVersion,
            garbageSb)) {
            String message = Translator.toLocale(
                    "gc.log.collector.select.error",
                    Arrays.asList(jdkVersion.split("\\.")[0], garbageSb.toString()));
            notifyGcLogParseListeners(params.getGcLogId(), GcLogParseState.FAILED, message, jsonObj);
            return;
        }
        if (!ifZgcLogLevelSupport(params.getEscapedPhysicalGuardianId(), params.getLvmid().split("!")[0],
            garbageSb)) {
            String message = Translator.toLocale(
                "gc.log.zgc.logTag.error",
                Arrays.asList(jdkVersion.split("\\.")[0], garbageSb.toString()));
            notifyGcLogParseListeners(params.getGcLogId(), GcLogParseState.FAILED, message, jsonObj);
            return;
        }
        Result parseResult = getGcLogPrintAndParse(params.getEscapedPhysicalGuardianId(),
                params.getLvmid().split("!")[0], jdkVersion, garbageSb.toString());
        // Same failure test as the pre-check: code -1 or data that is not a String.
        if (parseResult.getCode() == -1 || !(parseResult.getData() instanceof String)) {
            notifyGcLogParseListeners(params.getGcLogId(), GcLogParseState.FAILED, parseResult.getMessage(), jsonObj);
            return;
        }
        // The String data is the GC log path that the guardian is asked to list and send.
        String lsPathStr = (String) parseResult.getData();
        // Parsing starts only when every file arrived within the transfer wait.
        if (startExecuteGcLogCollect(jsonObj, lsPathStr, params.getEscapedPhysicalGuardianId(), params, recording)) {
            afterGcLogTransferComplete(recording, jsonObj, jdkVersion);
        }
    }

    /**
     * The error text is put on the shared object even when no listener is registered; an empty
     * message leaves an earlier errorMessage in place.
     */
    private void notifyGcLogParseListeners(String gcLogId, GcLogParseState state, String errorMsg,
                                           JsonObject jsonOj) {
        GcLogParseListener listener = gcLogParseListenerMap.get(gcLogId);
        if (!Strings.isEmpty(errorMsg)) {
            jsonOj.addProperty("errorMessage", errorMsg);
        }
        // After clearCache has run, no listener is found and the notification is dropped silently.
        if (listener != null) {
            log.info("state : {}, json : {}", state, jsonOj);
            listener.onStateChanged(state, jsonOj);
        }
    }

    private void clearCache(String userId, String gcLogId) {
        // Must run before filesMap.remove, since it reads the stored tokenizer to find the
        // transfer listeners.
        removeProfilerDaemon(gcLogId);
        filesMap.remove(gcLogId);
        executedParseMap.remove(gcLogId);
        // executedMap is keyed by user, so this frees the user to start another parse;
        // gcLogStartMap is left to the callers.
        executedMap.remove(userId);
        gcLogParseListenerMap.remove(gcLogId);
    }

    /**
     * Returns true only when the file list came back and every file was received and unzipped
     * within 60 seconds. A run stopped meanwhile returns false without a message; every other
     * failure sends FAILED first.
     */
    private boolean startExecuteGcLogCollect(JsonObject jsonObject, String lsPathStr, String physicalId,
                                             GcLogParams params, GcLogRecording gcLogRecording) {
        // request the list of gc log files
        CompletableFuture<String> cmdExeFuture = executeCmdForGcLogList(lsPathStr, physicalId, params, gcLogRecording);
        // A guardian disconnect at any time during the run turns into a FAILED notification.
        profilerDaemon.addGuardianSessionListener(physicalId, (state, session) -> {
            if (GuardianState.DISCONNECTED.equals(state)) {
                notifyGcLogParseListeners(params.getGcLogId(), GcLogParseState.FAILED, "Guardian disconnected",
                        jsonObject);
            }
        });
        // Bridges the callback chain to the blocking wait below; the first completion wins and
        // later ones are ignored.
        CompletableFuture<Boolean> resultFuture = new CompletableFuture<>();
        cmdExeFuture.whenComplete((res, ex1) -> {
            // Failures other than GuardianException are replaced by a generic command-execution
            // error.
            if (ex1 != null) {
                resultFuture.completeExceptionally(ex1 instanceof GuardianException
                        ? ex1
                        : GuardianException.create(GuardianErrorCode.GUARDIAN_CMD_EXECUTION_FAILED));
                return;
            }
            // An empty file list counts as a parse error.
            if (res.isEmpty()) {
                resultFuture.completeExceptionally(new ThorException(HttpStatus.INTERNAL_SERVER_ERROR,
                        ErrorCode.GC_LOG_PARSE_ERROR));
                return;
            }
            // A missing flag means the run was stopped or ended while the list was being fetched,
            // so no files are received.
            if (Objects.isNull(gcLogStartMap.get(params.getGcLogId()))) {
                resultFuture.complete(false);
                return;
            }

            // start receive gc log files
            notifyGcLogParseListeners(params.getGcLogId(), GcLogParseState.TRANSFERRING, "", jsonObject);
            // Runs in the callback thread and blocks there for up to 60 seconds on the file latch.
            startReceive(gcLogRecording, resultFuture, res);
        });

        String message;
        try {
            // The 60-second wait covers the list request, the transfers and the unzips together.
            return resultFuture.get(60L, TimeUnit.SECONDS);
        } catch (GuardianException ex) {
            message = Translator.toLocale(ex.getCode().getId());
            notifyGcLogParseListeners(params.getGcLogId(), GcLogParseState.FAILED, message, jsonObject);
            log.error("transfer gc log files error. stack : {}", ex.getMessage());
        } catch (InterruptedException | ExecutionException | ThorException | TimeoutException e) {
            // Picks the message by the ending of the exception text: a file-get failure has its
            // own message and anything else is a generic transfer failure.
            message = Objects.nonNull(e.getMessage()) && e.getMessage().endsWith("gc.log.file.get.failed")
                    ? Translator.toLocale("gc.log.file.get.failed")
                    : Translator.toLocale("gc.log.transfer.failed");
            if (Objects.nonNull(e.getMessage()) && e.getMessage().endsWith("gc.log.size.exceeds.limit")
                    && e.getCause() instanceof GuardianException) {
                // For the size limit, the message shows the default maximum size and the details
                // of the GuardianException, which hold the size cut from the guardian's output.
                message = Translator.toLocale(
                        "gc.log.size.exceeds.limit",
                        Arrays.asList(SettingConfig.GC_LOG_MAX_SIZE.getDefaultVal(),
                                ((GuardianException) e.getCause()).getDetails()));
            }
            notifyGcLogParseListeners(params.getGcLogId(), GcLogParseState.FAILED, message, jsonObject);
            log.error("transfer gc log files error. stack : {}", e.getMessage());
        }
        return false;
    }

    /**
     * Waits up to 5 seconds for the VM flags and records the enabled collectors in garbageSb
     * before testing. G1 or ZGC passes on any JDK; CMS or Parallel passes only on a version
     * starting "JDK 8". A failed or slow query returns false.
     */
    private boolean ifUseGcSupport(String physicalId, String lvmId, String jdkVersion,
                                   StringBuilder garbageSb) {
        Future<Properties> vmFlags = guardianService.getVmFlags(physicalId, lvmId);

        try {
            Properties vmFlagsProp = vmFlags.get(5, TimeUnit.SECONDS);
            // Filled before the support test so the error message can name the collectors that
            // were found.
            saveGarbage(garbageSb, vmFlagsProp);
            return ifG1Support(vmFlagsProp) || ifCmsSupport(vmFlagsProp, jdkVersion)
                    || ifPsSupport(vmFlagsProp, jdkVersion) || ifZgcSupport(vmFlagsProp);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            log.error("find jvm VM_FLAGS , error: {}", e);
            return false;
        }
    }

    /**
     * Refuses only when the collector list is exactly "ZGC" and jvm_args lack "gc*". For example,
     * "-Xlog:gc*:file=gc.log" passes, while "-Xlog:gc:file=gc.log" fails.
     */
    private boolean ifZgcLogLevelSupport(String physicalId, String lvmId, StringBuilder garbageSb) {
        Future<Properties> vmArguments = guardianService.getVmArguments(physicalId, lvmId);
        try {
            Properties vmArgumentsProp = vmArguments.get(5, TimeUnit.SECONDS);
            String jvmArgs = vmArgumentsProp.getProperty("jvm_args");
            // An exact match, so a list naming ZGC together with another collector skips this
            // check.
            if (garbageSb.toString().equals("ZGC") && !jvmArgs.contains("gc*")) {
                return false;
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            log.error("find jvm VM_FLAGS , error: {}", e);
            return false;
        }
        return true;
    }

    /**
     * Properties keys come in no set order, so names such as "G1GC, ZGC" may appear in either
     * order.
     */
    private void saveGarbage(StringBuilder garbageSb, Properties vmFlagsProp) {
        for (Object keyObj : vmFlagsProp.keySet()) {
            // Keeps keys of the form Use…GC whose value is the string "true": "UseG1GC" becomes
            // "G1GC" and "UseZGC" becomes "ZGC".
            if (keyObj instanceof String keyStr
                    && keyStr.startsWith("Use")
                    && keyStr.endsWith("GC")
                    && Objects.equals(vmFlagsProp.get(keyStr), "true")) {
                keyStr = keyStr.replace("Use", "");
                if (garbageSb.length() > 0) {
                    garbageSb.append(", ");
                }
                garbageSb.append(keyStr);
            }
        }
    }

    /**
     * True only on a version starting "JDK 8" with the flag present as a string other than
     * "false"; any other value counts as on.
     */
    private boolean ifPsSupport(Properties vmFlagsProp, String jdkVersion) {
        if (Objects.isNull(jdkVersion) || !jdkVersion.startsWith("JDK 8")) {
            return false;
        }
        if (!(vmFlagsProp.get(USE_PS_GC) instanceof String val)) {
            return false;
        }
        if ("false".equals(val)) {
            return  false;
        }
        return true;
    }

    /**
     * Same rule as ifPsSupport, applied to the CMS flag.
     */
    private boolean ifCmsSupport(Properties vmFlagsProp, String jdkVersion) {
        if (Objects.isNull(jdkVersion) || !jdkVersion.startsWith("JDK 8")) {
            return false;
        }
        if (!(vmFlagsProp.get(USE_CMS_GC) instanceof String val)) {
            return false;
        }
        if ("false".equals(val)) {
            return  false;
        }
        return true;
    }

    /**
     * No version check: the flag only has to be a string other than "false".
     */
    private boolean ifG1Support(Properties vmFlagsProp) {
        if (!(vmFlagsProp.get(USE_G1_GC) instanceof String val)) {
            return false;
        }
        if ("false".equals(val)) {
            return  false;
        }
        return true;
    }

    /**
     * Same rule as ifG1Support for the ZGC flag; the log-tag check is done separately.
     */
    private boolean ifZgcSupport(Properties vmFlagsProp) {
        if (!(vmFlagsProp.get(USE_ZGC) instanceof String val)) {
            return false;
        }
        if ("false".equals(val)) {
            return  false;
        }
        return true;
    }

    /**
     * Allows one parse per user and JVM. A repeat on the JVM the user is already parsing gets a
     * WARN and an empty recording; a different JVM overwrites the user's entry.
     */
    private GcLogRecording saveRecording(ThorUserDetails user, GcLogParams params,
                                         JsonObject jsonObject,
                                         GcLogParseListener gcListener) {
        if (params.getJvmId().equals(executedMap.get(user.getId()))) {
            log.warn("gc log parsing is busy service. executedJvm : {}", executedMap.get(user.getId()));
            jsonObject.addProperty("errorMessage", Translator.toLocale("gc.log.parse.busy.service"));
            gcListener.onStateChanged(GcLogParseState.WARN, jsonObject);
            // An empty recording has a null state, which makes startGcLogParse return.
            return new GcLogRecording();
        }
        executedMap.put(user.getId(), params.getJvmId());

        // The record is built and saved on the thread pool while this thread waits up to 5
        // seconds.
        CompletableFuture<GcLogRecording> future = new CompletableFuture<>();
        ThorThreadPoolUtils.getInstance().execute(() -> {
            Optional<Jvm> optionalJvm = jvmRepository.findById(params.getJvmId());
            if (optionalJvm.isEmpty()) {
                auditLogServiceImpl.throwExceptionAndSaveLog(AuditOperations.GC_LOG_PARSE, new ResourceNotFoundException(
                        ResourceType.JVM, params.getJvmId()), params.getGuardianId() + "," + params.getJvmId());
            }
            Jvm jvm = optionalJvm.get();
            GcLogRecording savedRecording = buildGcLogRecording(jvm, params.getGuardianId(),
                    params.getEscapedPhysicalGuardianId(), params.getJvmId(), user.getId());
            gcLogRepository.save(savedRecording);
            // Writes the cut lvmid and the new recording id into params, which gcLogParse reads
            // later.
            params.setLvmid(jvm.getLvmid().split("!")[0]);
            params.setGcLogId(savedRecording.getId());
            future.complete(savedRecording);
        });

        // Stays empty when the wait fails, so the null-id test below skips the flag.
        GcLogRecording gcLogRecording = new GcLogRecording();
        try {
            gcLogRecording = future.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            jsonObject.addProperty("errorMessage", Translator.toLocale("gc.log.parse.timeout"));
            gcListener.onStateChanged(GcLogParseState.WARN, jsonObject);
            // Frees the user after a timeout, although the pool task may still save its record
            // later.
            executedMap.remove(user.getId());
            log.warn("gc log parsing file io is busy");
        }

        // The continue flag exists only for a real recording; stop, transfer and unzip code all
        // read it by recording id.
        if (Objects.nonNull(gcLogRecording.getId())) {
            gcLogStartMap.put(gcLogRecording.getId(), new AtomicBoolean(Boolean.TRUE));
        }
        return gcLogRecording;
    }

    /**
     * Same folder layout as uploadRecording, except that the save folder is created here before
     * any file arrives.
     */
    private GcLogRecording buildGcLogRecording(Jvm jvm, String guardianId, String physicalId,
                                               String jvmId, String userId) {
        String gcLogId = UUID.randomUUID().toString();
        String parseId = UUID.randomUUID().toString();
        String folder = properties.getRecording().getDataDir() + "gcLog" + File.separator + parseId;
        String saveFolder = folder + File.separator + gcLogId;
        FileUtils.validatePath(folder);
        FileUtils.validatePath(saveFolder);
        // A folder that cannot be created is logged to the audit log with "guardianId,jvmId" and
        // raised as a server error.
        if (!FileExtUtils.createDirOrFile(saveFolder, true)) {
            auditLogServiceImpl.throwExceptionAndSaveLog(AuditOperations.GC_LOG_PARSE, new ThorException(HttpStatus.INTERNAL_SERVER_ERROR,
                    ErrorCode.GC_LOG_RECORDING_FOLDER_CREATE_FAILED), guardianId + "," + jvmId);
        }
        // Starts in state STARTED and keeps the JVM's cut lvmid, name and arguments.
        return GcLogRecording.builder()
                .createdBy(userId)
                .id(gcLogId)
                .jvmId(jvmId)
                .guardianId(guardianId)
                .physicalGuardianId(physicalId)
                .state(GcLogParseState.STARTED)
                .savePath(saveFolder)
                .parsePath(folder)
                .createTime(System.currentTimeMillis())
                .lvmId(jvm.getLvmid().split("!")[0])
                .lvmName(jvm.getName())
                .params(jvm.getArgument())
                .build();
    }

    /**
     * Gives the JVM arguments, JDK version, working directory and collector names to
     * GcLogContext.parse, whose Result holds the log path. Both queries wait without a time limit.
     */
    private Result getGcLogPrintAndParse(String physicalId, String lvmId, String jdkVersion, String garbage) {
        try {
            Properties args = guardianService.getVmArguments(physicalId, lvmId).get();
            Properties props = guardianService.getVmSystemProperties(physicalId, lvmId).get();
            GcLogContext gcLogContext = new GcLogContext();
            return gcLogContext.parse(args.get("jvm_args"), jdkVersion, props.getProperty("user.dir"), garbage);
        } catch (InterruptedException | ExecutionException e) {
            log.error("parse gc log output error. stack : {}", e.getMessage());
        }
        // -2 with no data, so callers treat it as a failure through the non-String test.
        return Result.failure(-2, Translator.toLocale(PARSE_ERROR));
    }

    private String getJDKVersion(String physicalId, String lvmId) {
        String jdkVersion = "";
        try {
            // Keeps the last line of the output: "line1\nline2" gives "line2".
            String[] jdk = guardianService.getJDkVersion(physicalId, lvmId).get().split("\n");
            jdkVersion = jdk[jdk.length - 1];
        } catch (InterruptedException | ExecutionException e) {
            log.error("get jdk version error. stack : {}", e.getMessage());
        }
        return jdkVersion;
    }

    /**
     * When gcLogCheckAndAccept calls back with the JVM's start time, pid and time zone, a GC_LOG
     * command with the log path, recording id and size limit goes to the guardian. The future then
     * completes with the file list or an error; if the callback never comes, the caller's
     * 60-second wait ends the run.
     */
    private CompletableFuture<String> executeCmdForGcLogList(String lsPathStr, String physicalId,
                                                             GcLogParams params, GcLogRecording gcLogRecording) {
        CompletableFuture<String> future = new CompletableFuture<>();
        profilingService.gcLogCheckAndAccept(physicalId, params.getLvmid().split("!")[0], data -> {
            GcLogCheckInfo gcLogCheckInfo = data.getGcLogCheckInfo();
            GcLogInfo.Builder gcLogInfo = GcLogInfo.newBuilder()
                    .setPath(lsPathStr)
                    .setJvmStartTime(gcLogCheckInfo.getJvmStartTime())
                    .setPid(gcLogCheckInfo.getPid())
                    .setTimeZoneId(gcLogCheckInfo.getTimeZoneId())
                    .setGcLogId(gcLogRecording.getId())
                    .setMaxSize(settings.getInt(SettingConfig.GC_LOG_MAX_SIZE));
            EnablerCommand command = EnablerCommand.newBuilder()
                    .setVid(params.getLvmid().split("!")[0])
                    .setType(EnablerCommandType.GC_LOG)
                    .setGcLogInfo(gcLogInfo)
                    .build();

            GuardianSession guardianSession = profilerDaemon.getGuardianSession(physicalId);
            // A failure of the send itself completes the future exceptionally as it stands.
            guardianSession.execute(command, response -> dealResultForGcLogList(response, future),
                    future::completeExceptionally);
        });
        return future;
    }

    /**
     * The size-limit case must be tested first, because it also carries the FAILED code and would
     * otherwise get the generic error.
     */
    private void dealResultForGcLogList(EnablerResponse response, CompletableFuture<String> future) {
        log.info("execute file result is : {}", response.getCode());
        String output = response.getCmdResponse().getOutput();
        if (Objects.equals(EnablerResponseCode.FAILED, response.getCode())
                && output.contains("gc.log.size.exceeds.limit")) {
            // Cuts the suffix to leave the size text: "300, gc.log.size.exceeds.limit" gives
            // "300".
            String fileSize = output.replace(", gc.log.size.exceeds.limit", "");
            future.completeExceptionally(GuardianException.create(GuardianErrorCode.GC_LOG_FILE_SIZE_EXCEED, fileSize));
            return;
        }
        if (EnablerResponseCode.FAILED.equals(response.getCode())) {
            log.error("failed to execute. result {}, error {}", output, response.getError().getMessage());
            future.completeExceptionally(GuardianException.create(GuardianErrorCode.GUARDIAN_CMD_EXECUTION_FAILED,
                    response.getError().getMessage()));
            return;
        }
        // A success with empty output means no files were found.
        if (Strings.isEmpty(output)) {
            log.error("failed to get vm start time.");
            future.completeExceptionally(GuardianException.create(GuardianErrorCode.GC_LOG_FILE_GET_FAILED));
            return;
        }
        // The output is the comma-separated file list that startReceive splits.
        future.complete(output);
    }

    private void startReceive(GcLogRecording recording, CompletableFuture<Boolean> resultFuture,
                              String res) {
        // Tokens are split on commas. For example, "a.log,b.log" gives two tokens, a latch of 2
        // and file numbers 1 and 2. A tokenizer of its own is kept in filesMap under the recording
        // id, since the loop below uses this one up.
        StringTokenizer tokenizer = new StringTokenizer(res, ",");
        filesMap.put(recording.getId(), new StringTokenizer(res, ","));
        // One count per file; each file's unzip step counts it down.
        CountDownLatch countDownLatch = new CountDownLatch(tokenizer.countTokens());
        int number = 1;
        while (tokenizer.hasMoreTokens()) {
            String fileName = tokenizer.nextToken();
            // The file number starts at 1 and is used to rename the unzipped file.
            saveRecording(recording, resultFuture, fileName, countDownLatch, number++);
        }
        try {
            // On timeout the future fails first, so the complete(true) after it has no effect; it
            // also has no effect when a transfer already failed the future.
            if (!countDownLatch.await(60L, TimeUnit.SECONDS)) {
                resultFuture.completeExceptionally(GuardianException.create(GuardianErrorCode.GC_LOG_TRANSFER_FAILED,
                        "time out"));
            }
            resultFuture.complete(true);
        } catch (InterruptedException ex) {
            resultFuture.completeExceptionally(GuardianException.create(GuardianErrorCode.GC_LOG_TRANSFER_FAILED,
                    ex.getMessage()));
            log.error("Receive gc log file failed. ex : {}", ex.getMessage());
        }
    }

    /**
     * Registers a transfer listener keyed by recording id plus file name. When the guardian opens
     * that transfer, the zip is saved, unzipped into the save folder with the continue flag, and
     * renamed by its number.
     */
    private void saveRecording(GcLogRecording recording, CompletableFuture<Boolean> resultFuture, String fileName,
                               CountDownLatch countDownLatch, int number) {
        String rid = recording.getId() + fileName;
        log.info("start transfer listen: {}", rid);
        profilerDaemon.addTransferSessionListener(rid, session -> {
            // With save path "/d/gcLog/p/r" and file "gc.log", the zip lands at
            // "/d/gcLog/p/r/gc.log.zip".
            String filePath = recording.getSavePath() + File.separator + fileName + ".zip";
            FileUtils.validatePath(filePath);
            session.saveRecording(filePath)
                    .whenComplete((completed, ex) -> {
                        // A failed transfer fails the future without counting down; the outer wait
                        // returns at once because the future is done.
                        if (ex != null) {
                            resultFuture.completeExceptionally(GuardianException.create(
                                    GuardianErrorCode.GC_LOG_TRANSFER_FAILED, ex.getLocalizedMessage()));
                            return;
                        }
                        // May be null when the run has already ended and its flag was removed.
                        AtomicBoolean continueAtomic = gcLogStartMap.get(recording.getId());
                        boolean isSuccess = CompressUtil.unZipFiles(new File(filePath), recording.getSavePath(),
                                continueAtomic);
                        if (!isSuccess) {
                            log.warn("gc log unzip file error");
                            resultFuture.completeExceptionally(GuardianException.create(
                                    GuardianErrorCode.GC_LOG_TRANSFER_FAILED, "unzip file error"));
                            // Counted down even on failure so the latch reflects every finished
                            // file.
                            countDownLatch.countDown();
                            return;
                        }
                        CompressUtil.fileRenameTo(recording.getSavePath(), fileName, number);
                        countDownLatch.countDown();
                    });
        });
    }

    /**
     * PARSE_COMPLETED is sent only when parseGcLog returns true; a ThorException escaping it
     * becomes FAILED with the generic parse message.
     */
    private void afterGcLogTransferComplete(GcLogRecording recording, JsonObject jsonObject, String jdkVersion) {
        try {
            notifyGcLogParseListeners(recording.getId(), GcLogParseState.PARSING, "", jsonObject);
            if (parseGcLog(recording, jsonObject)) {
                notifyGcLogParseListeners(recording.getId(), GcLogParseState.PARSE_COMPLETED, "", jsonObject);
            }
        } catch (ThorException e) {
            log.warn("execute parse failed, errorMessage : {}", e.getMessage());
            notifyGcLogParseListeners(recording.getId(), GcLogParseState.FAILED,
                    Translator.toLocale(PARSE_ERROR), jsonObject);
        }
    }

    /**
     * Registers the reader so stopGcLogParse can cancel it, then reads in this thread. A null
     * reader reads nothing and still counts as success.
     */
    private boolean parseGcLog(GcLogRecording recording, JsonObject jsonObject) {
        FileUtils.validatePath(recording.getParsePath());
        FileUtils.validatePath(recording.getSavePath());
        long start = System.currentTimeMillis();
        try {
            AbstractGcLogReader logReader = GcLogReaderFactory.getLogReader(recording.getParsePath(),
                    recording.getSavePath(), null, recording.getJvmId());
            if (logReader != null) {
                executedParseMap.put(recording.getId(), logReader);
                logReader.read();
            }
        } catch (IOException | DateTimeException | IllegalArgumentException ex) {
            log.error("parse error. ex ", ex);
            notifyGcLogParseListeners(recording.getId(), GcLogParseState.FAILED,
                    Translator.toLocale(PARSE_ERROR), jsonObject);
            return false;
        } catch (ThorException ex) {
            log.error("parse error. ex :", ex);
            String message = Translator.toLocale(ex.getErrorCode().getId());
            notifyGcLogParseListeners(recording.getId(), GcLogParseState.FAILED, message, jsonObject);
            return false;
        } finally {
            // Runs on success and failure alike: a parse folder under the data directory's "gcLog"
            // prefix is made read-only.
            String prefix = properties.getRecording().getDataDir() + "gcLog";
            if (recording.getParsePath().startsWith(prefix)) {
                RestrictedFileUtils.restrictReadOnlyFileAccess(recording.getParsePath());
            }
        }
        // Integer division, so 2500 ms is logged as 2 seconds.
        log.info("GC log parse success. Time spent : {}s", (System.currentTimeMillis() - start) / 1000);
        return true;
    }

    private GcLogRecording checkGcLogDataIfLegal(String gcLogId, String userId) {
        Optional<GcLogRecording> recording = gcLogRepository.findById(gcLogId);
        // A recording without a parse path is treated as missing.
        if (recording.isEmpty() || recording.get().getParsePath() == null) {
            throw new ResourceNotFoundException(ResourceType.GC_LOG, gcLogId);
        }
        // Only the creator passes; admins are not exempt here.
        if (!recording.get().getCreatedBy().equals(userId)) {
            throw new PermissionDenyException();
        }
        return recording.get();
    }

    private void deleteFiles(String parsePath) {
        String prefixPath = properties.getRecording().getDataDir() + "gcLog";
        // Deletion is limited to paths under the data directory's "gcLog" prefix.
        FileExtUtils.deleteFiles(parsePath, prefixPath);
    }
}
