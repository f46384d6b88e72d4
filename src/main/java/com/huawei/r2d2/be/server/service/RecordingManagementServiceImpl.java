/*
 * Manages JFR recordings on the server: it lists, uploads, downloads and deletes recording
 * records, and starts, stops and cancels sampling on a JVM through a guardian. Starting follows a
 * fixed order: it validates the name, JVM state and limits, marks the JVM owner as RECORDING and
 * saves a SCHEDULED record. It then asks the guardian to start and waits up to 20 seconds. Later
 * progress arrives through a callback that moves the record to RECORDING, FINISHED or FAILED, or
 * deletes it, and returns the JVM to RUNNING. Uploads are stored under a random id, checked to be
 * JFR, saved as FINISHED and handed to a serialized parser task.
 */
package com.huawei.r2d2.be.server.service;

import com.huawei.r2d2.be.guardian.GuardianMsgService;
import com.huawei.r2d2.be.guardian.GuardianService;
import com.huawei.r2d2.be.jfr.RecordParserTotalTask;
import com.huawei.r2d2.be.jfr.util.RecordParserUtils;
import com.huawei.r2d2.be.jfr.util.RecordUtils;
import com.huawei.r2d2.be.jfr.util.RecordUtils.EnableEventType;
import com.huawei.r2d2.be.jfr.util.SystemUtil;
import com.huawei.r2d2.be.sampling.Sampling;
import com.huawei.r2d2.be.sampling.SamplingRecordSource;
import com.huawei.r2d2.be.sampling.SamplingSetting;
import com.huawei.r2d2.be.sampling.SamplingState;
import com.huawei.r2d2.be.server.auth.http.SecurityContextHolderWrapper;
import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.r2d2.be.server.dto.RecordConfiguration;
import com.huawei.r2d2.be.server.dto.RecordParams;
import com.huawei.r2d2.be.server.dto.ResourceCollection;
import com.huawei.r2d2.be.server.dto.ResourceType;
import com.huawei.r2d2.be.server.dto.SettingConfig;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.dto.Validator;
import com.huawei.r2d2.be.server.entity.Daemon;
import com.huawei.r2d2.be.server.entity.GuardianRunningState;
import com.huawei.r2d2.be.server.entity.Jvm;
import com.huawei.r2d2.be.server.entity.JvmRecordState;
import com.huawei.r2d2.be.server.entity.JvmRecording;
import com.huawei.r2d2.be.server.entity.ProfileState;
import com.huawei.r2d2.be.server.enums.TaskStatus;
import com.huawei.r2d2.be.server.exception.ActionConflictException;
import com.huawei.r2d2.be.server.exception.AuthException;
import com.huawei.r2d2.be.server.exception.BadRequestException;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.InternalServerException;
import com.huawei.r2d2.be.server.exception.KubectlException;
import com.huawei.r2d2.be.server.exception.PermissionDenyException;
import com.huawei.r2d2.be.server.exception.ResourceGuardianIdNotFoundException;
import com.huawei.r2d2.be.server.exception.ResourceNotFoundException;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.helper.ExceptionHelper;
import com.huawei.r2d2.be.server.repository.JvmRepository;
import com.huawei.r2d2.be.server.repository.RecordRepository;
import com.huawei.r2d2.be.server.util.HttpUtil;
import com.huawei.r2d2.be.server.util.LocaleUtil;
import com.huawei.r2d2.be.server.util.ThorThreadPoolUtils;
import com.huawei.r2d2.be.server.util.Translator;
import com.huawei.thor.api.TaskRecordService;
import com.huawei.thor.guardian.cmd.Recording;
import com.huawei.thor.guardian.exception.GuardianErrorCode;
import com.huawei.thor.guardian.exception.GuardianException;
import com.huawei.thor.profiler.util.Strings;
import com.huawei.thor.util.FileExtUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContext;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.i18n.SimpleLocaleContext;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring service bean; the same bean is injected back as recordingManagementService, and the list
 * lookups in preCheck and the resource collection methods go through that reference.
 */
@Service
@Slf4j
public class RecordingManagementServiceImpl implements RecordingManagementService {
    /**
     * Limit on JVMs in RECORDING state under the guardian a new start targets;
     * concurrentSamplingCheck refuses a start once that guardian already has this many.
     */
    private static final long MAX_ONGOING_RECORDINGS_PER_GUARDIAN = 2;

    /**
     * Limit on RECORDING-state JVMs across all connected guardians; a start is refused when the
     * count already reaches this value.
     */
    private static final long MAX_ONGOING_RECORDINGS_TOTAL = 10;

    /**
     * Upper bound for generated record names in buildRecordName; names the caller supplies are
     * checked by Validator instead.
     */
    private static final int MAX_RECORD_NAME_SIZE = 255;

    /**
     * Maps a failure reason reported by the guardian to a message key. The key is stored as the
     * record's error title and translated when recordings are listed; reasons not in the map leave
     * the title unset.
     */
    private static final Map<String, String> samplingErrorTitleMap = new HashMap<>();

    static {
        // Two different reasons map to the same key, so both produce one message.
        samplingErrorTitleMap.put("jfr checked failed", "sampling.process.not.exist");
        samplingErrorTitleMap.put("sampling.process.not.exist", "sampling.process.not.exist");
        samplingErrorTitleMap.put("no recording file is saved in guardian", "record.file.not.exist");
        samplingErrorTitleMap.put("recording file size exceeds the limits", "record.file.exceeds.limit");
        samplingErrorTitleMap.put("no heap file is saved in guardian", "heap.file.not.exist");
        samplingErrorTitleMap.put("recording not detected as completed", "sampling.not.completed");
    }

    @Autowired
    private ThorServerProperties properties;

    @Autowired
    private GuardianService guardianSocketServer;

    @Autowired
    private JvmRepository jvmRepository;

    @Autowired
    private RecordRepository recordRepository;

    @Autowired
    private GuardianManagementService guardianManagementService;

    @Autowired
    private FileService fileService;

    @Autowired
    private Settings settings;

    @Autowired
    private GuardianMsgService guardianMsgService;

    /**
     * Self reference to this service bean, used for the getRecordings and getAllRecordings calls.
     */
    @Autowired
    private RecordingManagementService recordingManagementService;

    /**
     * Sets the external task record to FINISH or STOP as a recording ends or fails to start.
     */
    @Autowired
    private TaskRecordService taskRecordService;

    @Override
    public List<JvmRecording> getAllRecordings() {
        return recordRepository.findAll();
    }

    @Override
    public List<JvmRecording> getRecordings(String userId) {
        return recordRepository.findByCreatedBy(userId);
    }

    @Override
    public List<JvmRecording> getRecordings(String userId, String ip) {
        return recordRepository.findByCreatedByAndIp(userId, ip);
    }

    @Override
    public void deleteRecording(ThorUserDetails user, String recordingId, boolean hasPermission) {
        Optional<JvmRecording> optional = recordRepository.findById(recordingId);
        if (optional.isEmpty()) {
            throw new BadRequestException(Translator.toLocale("recording.id.not.found"));
        }

        JvmRecording recording = optional.get();
        if (!hasPermission && !user.getId().equals(recording.getCreatedBy())) {
            log.error(
                    "record user is not equal with deleter. record user : {}, deleter: {}",
                    recording.getCreatedBy(),
                    user.getId());
            throw new PermissionDenyException();
        }

        if (recording.getState() != JvmRecordState.FINISHED && recording.getState() != JvmRecordState.FAILED) {
            throw new ActionConflictException(Translator.toLocale("cannot.delete.recording"));
        }

        // Stops the parser tasks keyed by this recording id before the row is deleted, the same
        // step cleanUpRecording takes for each record.
        RecordParserUtils.stopAllTask(recordingId);

        recordRepository.delete(recording);
    }

    @Override
    public JvmRecording uploadRecording(MultipartFile multipartFile, HttpServletRequest request) {
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        preCheck(multipartFile, user);
        String recordId = UUID.randomUUID().toString();

        String filePath = saveFile(multipartFile, recordId);

        boolean isJfr = RecordUtils.isJFR(filePath);
        if (!isJfr) {
            log.error(
                    "It's not a valid jfr recording file. filePath : {}", filePath);
            deleteRecordingFile(filePath);
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.FILE_TYPE_INVALID);
        }
        // The set holds names of EnableEventType constants found in the file; each flag below is
        // true only if its constant's name is present.
        Set<String> enableSet = RecordUtils.getEnableProperties(filePath);
        // The record id doubles as the file name under the data dir, which is how
        // downloadRecording later finds the file.
        JvmRecording recording = JvmRecording.builder()
                .createdBy(user.getId())
                .createTime(Instant.now())
                .path(properties.getRecording().getDataDir() + File.separator + recordId)
                .name(multipartFile.getOriginalFilename())
                .state(JvmRecordState.FINISHED)
                .id(recordId)
                .isEnableMethodSample(enableSet.contains(EnableEventType.ENABLE_METHOD_SAMPLE.name()))
                .isEnableThreadDump(enableSet.contains(EnableEventType.ENABLE_THREAD_DUMP.name()))
                .isEnableFileIO(enableSet.contains(EnableEventType.ENABLE_FILE_IO.name()))
                .isEnableSocketIO(enableSet.contains(EnableEventType.ENABLE_SOCKET_IO.name()))
                .isEnableOldObjectSample(enableSet.contains(EnableEventType.ENABLE_OLD_SAMPLE.name()))
                .source(SamplingRecordSource.UPLOAD.name())
                .build();
        // Persisted before the parser task that references this id is queued.
        recordRepository.save(recording);

        // The request's Accept-Language is set on the current thread as non-inheritable (second
        // argument false) and also stored per record id through LocaleUtil, because the parser
        // task runs on a pool thread rather than the request thread.
        Locale locale = HttpUtil.getAcceptLanguage(request);
        LocaleContext localeContext = new SimpleLocaleContext(locale);
        LocaleContextHolder.setLocaleContext(localeContext, false);
        LocaleUtil.addSamplingLocale(recordId, locale);
        // serializedExecute queues the parse on the shared pool; the record is returned at once
        // without waiting for parsing.
        ThorThreadPoolUtils.getInstance()
                .serializedExecute(new RecordParserTotalTask(recording.getId()));

        return recording;
    }

    /**
     * Writes the upload to the canonical data dir plus the record id. A missing data dir is
     * reported as a not-found directory rather than created. IO failures become a localized 400
     * with key save.file.error.
     */
    private String saveFile(MultipartFile multipartFile, String recordId) {
        String recordDir = properties.getRecording().getDataDir();
        File dir = new File(recordDir);
        if (!dir.exists()) {
            throw new ResourceNotFoundException(ResourceType.DIRECTORY, recordDir);
        }

        String path = null;
        log.info("start to upload recording when save recording file. recordId: {}", recordId);
        try {
            path = new File(recordDir).getCanonicalPath() + File.separator + recordId;
            File file = new File(path);
            multipartFile.transferTo(file);
        } catch (IOException e) {
            log.error("failed to upload recording. stack trace : ", e);
            throw new BadRequestException(Translator.toLocale("save.file.error"));
        }

        // On non-Windows hosts the stored file is made owner-read only.
        if (!SystemUtil.isWindows()) {
            changeFolderPermission(path);
        }
        return path;
    }

    /**
     * Three checks in order: the user's recording count against REPORT_MAX_JFR_COUNT, the upload
     * size against MAX_RECORDING_SIZE, then FileService's own upload checks for the data dir. Both
     * comparisons use >=, so reaching a limit exactly is refused; e.g. with a max of 20 and 20
     * existing recordings the upload fails before size is looked at.
     */
    private void preCheck(MultipartFile multipartFile, ThorUserDetails user) {
        int count = recordingManagementService.getRecordings(user.getId()).size();
        int maxLimit = settings.getInt(SettingConfig.REPORT_MAX_JFR_COUNT);
        if (count >= maxLimit) {
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.RECORDING_REACH_LIMIT);
        }

        if (multipartFile.getSize() >= MAX_RECORDING_SIZE) {
            log.error("recording size exceeds limit when upload recording.");
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.RECORDING_SIZE_LIMIT);
        }
        fileService.uploadFileCheck(multipartFile, properties.getRecording().getDataDir());
    }

    /**
     * Replaces all POSIX permissions of the given path with OWNER_READ alone, so group and others
     * lose access and the owner loses write. A failure fails the request with a 400.
     */
    private void changeFolderPermission(String dir) {
        Set<PosixFilePermission> perms = new HashSet<>();
        perms.add(PosixFilePermission.OWNER_READ);
        Path path = Paths.get(dir);
        try {
            Files.setPosixFilePermissions(path, perms);
        } catch (IOException e) {
            log.error("failed to change file permission.", e);
            throw new BadRequestException("change.file.permission.error");
        }
    }

    @Override
    public void downloadRecording(ThorUserDetails user, String recordId, HttpServletResponse response) {
        // getJvmRecord throws not-found for unknown ids, so the checks below always have a record.
        JvmRecording record = getJvmRecord(recordId);
        if (!record.getState().equals(JvmRecordState.FINISHED)) {
            log.error("record state is not finished. record state : {}", record.getState());
            throw new ActionConflictException(Translator.toLocale("cannot.download.recording"));
        }

        if (!user.getId().equals(record.getCreatedBy())) {
            log.error(
                    "record user is not equal with downloader. record user : {}, downloader: {}",
                    record.getCreatedBy(),
                    user.getId());
            throw new PermissionDenyException();
        }

        FileExtUtils.downloadFile(properties.getRecording().getDataDir(), recordId, response);
    }

    @Override
    @Transactional
    public void updateRecordingState(String recordingId, JvmRecordState state) {
        Optional<JvmRecording> optionalJvmRecording = recordRepository.findById(recordingId);
        if (optionalJvmRecording.isEmpty()) {
            return;
        }

        JvmRecording recording = optionalJvmRecording.get();
        recording.setState(state);
        recordRepository.save(recording);
    }

    /**
     * Best-effort removal: a null path is a no-op and delete failures are only logged, so callers
     * carry on after a failed cleanup.
     */
    private void deleteRecordingFile(String path) {
        if (path == null) {
            return;
        }

        try {
            Files.delete(Paths.get(path));
        } catch (IOException e) {
            log.error("failed to remove record file . stack trace : ", e);
        }
    }

    @Override
    public JvmRecording cmdStartJfr(String guardianId, RecordConfiguration configuration, String taskId, String token) {
        log.info("start to sampling jfr by click sampling button. ");
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();

        checkRecordName(user, configuration);

        Optional<Jvm> optionalJvm = jvmRepository.findById(configuration.getJvmId());
        if (optionalJvm.isEmpty()) {
            throw new ResourceNotFoundException(ResourceType.JVM, configuration.getJvmId());
        }
        Jvm jvm = optionalJvm.get();

        preCheck(guardianId, jvm, user);

        // The guardian id is mapped to its physical id and escaped for this JVM. The escaped value
        // is stored on the configuration, then copied into the record and from there into the
        // sampling setting's gid.
        String physicalId = guardianManagementService.getPhysicalIdByGuardianId(guardianId);
        String escapedPhysicalId = guardianManagementService.escapePhysicalId(physicalId, jvm);
        configuration.setPhysicalGuardianId(escapedPhysicalId);
        guardianManagementService.updateJvmOwner(jvm.getId(), user.getId(), ProfileState.RECORDING);

        JvmRecording recording = buildJvmRecording(guardianId, configuration, user.getId(), jvm, taskId);
        recordRepository.save(recording);

        try {
            // wait for the guardian to start the recording, giving up after a timeout
            CompletableFuture<Recording> result = startRecording(user, jvm, recording, taskId, token);
            // Blocks for up to 20 seconds for the guardian's start result; later state changes
            // still reach the callback after this returns.
            result.get(20, TimeUnit.SECONDS);
        } catch (TimeoutException | InterruptedException | ExecutionException | GuardianException exception) {
            log.error("failed of starting recording towards.", exception);
            taskRecordService.updateTaskRecord(taskId, TaskStatus.STOP.getCode(), token);
            if (exception instanceof TimeoutException) {
                guardianManagementService.updateJvmOwner(jvm.getId(), user.getId(), ProfileState.RUNNING);
            }
            recordRepository.delete(recording);
            // Specific guardian details become specific errors first. If none applies, the checks
            // below look for two known detail strings, and recording.create.error is the fallback.
            throwStartSamplingException(exception.getCause(), jvm);
            if (exception instanceof ExecutionException && exception.getCause() instanceof GuardianException) {
                String details = ((GuardianException) exception.getCause()).getDetails();
                if (details.contains("target.process.does.not.exist")) {
                    throw new BadRequestException(Translator.toLocale("target.process.does.not.exist"));
                }
            }
            // Any ExecutionException whose cause message contains cmd.execution.failed is reported
            // as an unsupported JDK version.
            if (exception instanceof ExecutionException) {
                String details = exception.getCause().getMessage();
                if (details.contains("cmd.execution.failed")) {
                    throw new BadRequestException(Translator.toLocale("recording.jdk.version.not.support"));
                }
            }
            throw new BadRequestException(Translator.toLocale("recording.create.error"));
        }

        return recording;
    }

    /**
     * Guards run before any state changes. The JVM must be RUNNING, so a JVM already recording is
     * refused. A JVM actually running in a container but not flagged as a container JVM is
     * refused. Then guardian validity and concurrency limits are checked.
     */
    private void preCheck(String guardianId, Jvm jvm, ThorUserDetails user) {
        if (jvm.getProfileState() != ProfileState.RUNNING) {
            String errorMessage = Translator.toLocale("jvm.in.wrong.state");
            throw new ActionConflictException(errorMessage);
        }

        if (!jvm.getIsRunningInContainer() && jvm.getIsActuallyRunningInContainer()) {
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.SAMPLING_JVM_RUNNING_CONTAINER_ERROR);
        }

        validateParametersOfStartJfr(user, guardianId);
        concurrentSamplingCheck(guardianId);
    }

    /**
     * Maps known guardian detail strings to localized errors. Null or empty details and causes
     * that are not GuardianException return without throwing, so the caller can continue. Other
     * details go to ExceptionHelper with the lvmid part before "!" and the JVM name.
     */
    private void throwStartSamplingException(Throwable throwable, Jvm jvm) {
        if (throwable instanceof GuardianException) {
            String details = ((GuardianException) throwable).getDetails();
            if (Strings.isNullOrEmpty(details)) {
                return;
            }
            if ("sampling.jvm.not.exists".equals(details)) {
                throw new BadRequestException(Translator.toLocale("sampling.jvm.not.exists"));
            }
            if ("no.space.left.in.container".equals(details)) {
                throw new BadRequestException(Translator.toLocale("no.space.left.in.container"));
            }
            if ("check.kubectl.config.fail".equals(details)) {
                throw new KubectlException();
            }
            if ("check.container.tmp.mounted".equals(details)) {
                throw new BadRequestException(Translator.toLocale("check.container.tmp.mounted"));
            }
            ExceptionHelper.handleException(
                    (GuardianException) throwable, jvm.getLvmid().split("!")[0], jvm.getName());
        }
    }

    /**
     * Registers a state callback with the guardian for this recording's settings. Each call
     * re-reads the record by id. If the record was deleted, for example after a failed start,
     * terminal states only remove the sampling's file and reset the JVM to RUNNING; otherwise
     * updateSamplingState applies the state.
     */
    private CompletableFuture<Recording> startRecording(
            ThorUserDetails user, Jvm jvm, JvmRecording recording, String taskId, String token) {
        SamplingSetting setting = getSamplingSetting(recording);
        return guardianSocketServer.startSampling(setting, (state, sampling) -> {
            Optional<JvmRecording> optionalJvmRecord = recordRepository.findById(recording.getId());
            if (optionalJvmRecord.isEmpty()) {
                switch (state) {
                    case STOPPED:
                    case COMPLETED:
                    case CANCELLED:
                    case FAILED:
                        deleteRecordingIfSamplingNull(sampling);
                        guardianManagementService.updateJvmOwner(jvm.getId(), user.getId(), ProfileState.RUNNING);
                        break;
                    default:
                        break;
                }
                return;
            }

            RecordParams recordParams =
                    RecordParams.builder().user(user).jvm(jvm).taskId(taskId).token(token).build();
            updateSamplingState(recordParams, state, sampling, optionalJvmRecord.get());
        });
    }

    /**
     * Deletes the sampling's file when a sampling is present; with null there is nothing to
     * remove.
     */
    private void deleteRecordingIfSamplingNull(Recording sampling) {
        if (sampling != null) {
            deleteRecordingFile(sampling.getFilename());
        }
    }

    /**
     * STARTED only moves SCHEDULED to RECORDING, so a repeated STARTED leaves later states alone.
     * STOPPED and COMPLETED finish the record and take its path from the sampling file, CANCELLED
     * leads to deleting the row, and FAILED stores a mapped error title. Each branch except
     * STARTED returns the JVM to RUNNING, and every call ends with a refresh message to the
     * creator.
     */
    private void updateSamplingState(
            RecordParams recordParams, SamplingState state, Recording sampling, JvmRecording savedRecord) {
        ThorUserDetails user = recordParams.getUser();
        Jvm jvm = recordParams.getJvm();
        String token = recordParams.getToken();
        String taskId = recordParams.getTaskId();
        switch (state) {
            case STARTED:
                if (savedRecord.getState() == JvmRecordState.SCHEDULED) {
                    savedRecord.setState(JvmRecordState.RECORDING);
                }
                break;
            case STOPPED:
            case COMPLETED:
                savedRecord.setState(JvmRecordState.FINISHED);
                // STOPPED and COMPLETED read sampling.getFilename(), so they expect a non-null
                // sampling.
                savedRecord.setPath(sampling.getFilename());
                taskRecordService.updateTaskRecord(taskId, TaskStatus.FINISH.getCode(), token);
                guardianManagementService.updateJvmOwner(jvm.getId(), user.getId(), ProfileState.RUNNING);
                break;
            case CANCELLED:
                savedRecord.setState(JvmRecordState.CANCELED);
                guardianManagementService.updateJvmOwner(jvm.getId(), user.getId(), ProfileState.RUNNING);
                break;
            case FAILED:
                savedRecord.setState(JvmRecordState.FAILED);
                // Only reasons present in samplingErrorTitleMap set a title; e.g. "recording file
                // size exceeds the limits" becomes record.file.exceeds.limit, and any other reason
                // leaves the title null.
                if (Objects.nonNull(sampling.getReason()) && samplingErrorTitleMap.containsKey(sampling.getReason())) {
                    savedRecord.setErrorTitle(samplingErrorTitleMap.get(sampling.getReason()));
                }
                taskRecordService.updateTaskRecord(taskId, TaskStatus.STOP.getCode(), token);
                guardianManagementService.updateJvmOwner(jvm.getId(), user.getId(), ProfileState.RUNNING);
                break;
            default:
                break;
        }

        // A cancelled record is removed instead of saved, so cancelled recordings never appear in
        // lists.
        if (savedRecord.getState() == JvmRecordState.CANCELED) {
            recordRepository.delete(savedRecord);
        } else {
            recordRepository.save(savedRecord);
        }

        // The record is attached to the refresh message only when it carries an error title, e.g.
        // after a mapped FAILED reason.
        if (Objects.nonNull(savedRecord.getErrorTitle())) {
            guardianMsgService.sendRefreshSamplingMsg(user.getId(), false, savedRecord);
        } else {
            guardianMsgService.sendRefreshSamplingMsg(user.getId(), false);
        }
    }

    /**
     * Checks that the guardian exists, that its physical guardian is CONNECTED, and that the
     * user's stored recordings are below REPORT_MAX_JFR_COUNT; e.g. with a max of 20, a user
     * holding 20 records cannot start another.
     */
    private void validateParametersOfStartJfr(ThorUserDetails user, String guardianId) {
        Optional<Daemon> guardian = guardianManagementService.getGuardian(guardianId);
        if (guardian.isEmpty()) {
            throw new ResourceGuardianIdNotFoundException(ResourceType.GUARDIAN, guardianId);
        }

        if (guardian.get().getPhysicalGuardian().getState() != GuardianRunningState.CONNECTED) {
            throw new BadRequestException(Translator.toLocale("guardian.is.offline"));
        }

        int count = recordRepository.findByCreatedBy(user.getId()).size();
        int max = settings.getInt(SettingConfig.REPORT_MAX_JFR_COUNT);
        if (count >= max) {
            throw new BadRequestException(Translator.toLocale("reach.max.recording.limit"));
        }
    }

    /**
     * Only a name the caller supplied is checked: it must pass the validator and must not repeat
     * one of the same user's recording names. A null name skips both checks and is generated later
     * by buildRecordName.
     */
    private void checkRecordName(ThorUserDetails user, RecordConfiguration configuration) {
        if (Objects.nonNull(configuration.getName())) {
            if (!Validator.isValidGuardianOrRecordingName(configuration.getName())) {
                throw new BadRequestException(Translator.toLocale("recording.name.error"));
            }

            List<JvmRecording> duplicatedName =
                    recordRepository.findByCreatedByAndName(user.getId(), configuration.getName());
            if (!duplicatedName.isEmpty()) {
                throw new BadRequestException(Translator.toLocale("name.duplicated"));
            }
        }
    }

    /**
     * Counts JVMs in RECORDING state per guardian; disconnected guardians contribute none. The
     * per-guardian limit is checked only for the target guardian, and the total across all
     * guardians is checked afterwards. Example: a target guardian with 2 recording JVMs is refused
     * even if the total is 2; with 10 recording JVMs on other guardians, any start is refused.
     */
    private void concurrentSamplingCheck(String guardianId) {
        List<Daemon> guardians = guardianManagementService.getAllGuardians();

        // Keyed by JVM id, so a JVM listed under more than one guardian counts once in the total.
        Set<String> totalSamplingSession = new HashSet<>();
        for (Daemon guardian : guardians) {
            Set<String> samplingSession = new HashSet<>();
            Set<Jvm> jvmSet = guardian.getPhysicalGuardian().getState() == GuardianRunningState.CONNECTED
                    ? guardian.getPhysicalGuardian().getJvms()
                    : new HashSet<>();
            for (Jvm jvm : jvmSet) {
                if (jvm.getProfileState() == ProfileState.RECORDING) {
                    samplingSession.add(jvm.getId());
                    totalSamplingSession.add(jvm.getId());
                }
            }

            if (Objects.equals(guardianId, guardian.getId())
                    && samplingSession.size() >= MAX_ONGOING_RECORDINGS_PER_GUARDIAN) {
                throw new ThorException(
                        HttpStatus.BAD_REQUEST,
                        ErrorCode.SAMPLING_REACH_PER_GUARDIAN_LIMIT,
                        MAX_ONGOING_RECORDINGS_PER_GUARDIAN);
            }
        }

        if (totalSamplingSession.size() >= MAX_ONGOING_RECORDINGS_TOTAL) {
            throw new ThorException(
                    HttpStatus.BAD_REQUEST, ErrorCode.SAMPLING_REACH_LIMIT, MAX_ONGOING_RECORDINGS_TOTAL);
        }
    }

    /**
     * Fills in a default name "jvmName(pid)", where pid is the lvmid part before the first "!";
     * e.g. name "app" and lvmid "4321!x" give "app(4321)". A name over 255 characters is first cut
     * at its first space with the pid suffix added again, then shortened in the middle if it is
     * still too long.
     */
    private void buildRecordName(RecordConfiguration configuration, Jvm jvm) {
        if (configuration.getName() == null) {
            String recordName = jvm.getName() + "(" + jvm.getLvmid().split("!")[0] + ")";
            if (recordName.length() > MAX_RECORD_NAME_SIZE) {
                int index = recordName.indexOf(" ");
                if (index != -1) {
                    recordName = recordName.substring(0, index) + "(" + jvm.getLvmid().split("!")[0] + ")";
                }
                int length = recordName.length();
                if (length > MAX_RECORD_NAME_SIZE) {
                    // Drops num characters after the midpoint and inserts "...", leaving length
                    // minus num plus 3. Example: length 300 gives num 49 and halfIndex 150; the
                    // result is 150 characters, "...", and the 101 characters from index 199,
                    // which is 254 in all.
                    int num = length - MAX_RECORD_NAME_SIZE + 4;
                    int halfIndex = length / 2;
                    recordName = recordName.substring(0, halfIndex) + "..." + recordName.substring(halfIndex + num);
                }
            }
            configuration.setName(recordName);
        }
    }

    /**
     * New records start SCHEDULED with a fresh UUID and source SAMPLING. Interval and enable
     * settings are copied from the configuration, so getSamplingSetting can rebuild the request
     * from the record alone.
     */
    private JvmRecording buildJvmRecording(
            String guardianId, RecordConfiguration configuration, String userId, Jvm jvm, String taskId) {
        buildRecordName(configuration, jvm);
        String recordId = UUID.randomUUID().toString();
        return JvmRecording.builder()
                .createdBy(userId)
                .id(recordId)
                .jvmId(configuration.getJvmId())
                .lvmId(jvm.getLvmid().split("!")[0])
                .guardianId(guardianId)
                .physicalGuardianId(configuration.getPhysicalGuardianId())
                .taskId(taskId)
                .state(JvmRecordState.SCHEDULED)
                .name(configuration.getName())
                .duration(configuration.getDuration())
                .isEnableMethodSample(configuration.isEnableMethodSample())
                .nativeMethodSampleInterval(configuration.getNativeMethodSampleInterval())
                .javaMethodSampleInterval(configuration.getJavaMethodSampleInterval())
                .isEnableThreadDump(configuration.isEnableThreadDump())
                .threadDumpInterval(configuration.getThreadDumpInterval())
                .isEnableFileIO(configuration.isEnableFileIO())
                .fileIOInterval(configuration.getFileIOInterval())
                .isEnableSocketIO(configuration.isEnableSocketIO())
                .socketIOInterval(configuration.getSocketIOInterval())
                .isEnableOldObjectSample(configuration.isEnableOldObjectSample())
                .createTime(getCreateTime(configuration.getCreateTime()))
                .source(SamplingRecordSource.SAMPLING.name())
                .ip(configuration.getIp())
                .build();
    }

    /**
     * A createTime of 0 means none was given, and the current time is used; any other value is
     * read as epoch milliseconds.
     */
    private Instant getCreateTime(long createTime) {
        if (createTime == 0) {
            return Instant.now();
        } else {
            return Instant.ofEpochMilli(createTime);
        }
    }

    /**
     * Builds the full guardian request from the stored record. A negative duration marks a
     * continuous recording. Duration and thread dump interval are divided by 1000 for the seconds
     * fields; e.g. 60000 becomes 60, and -1 becomes 0 through integer division.
     */
    private SamplingSetting getSamplingSetting(JvmRecording recording) {
        SamplingSetting setting = new SamplingSetting();
        setting.setGid(recording.getPhysicalGuardianId());
        setting.setVid(recording.getLvmId().split("!")[0]);
        setting.setSid(recording.getId());
        setting.setContinuous(recording.getDuration() < 0);
        setting.setThreadDumpIntervalInSecond(recording.getThreadDumpInterval() / 1000);
        setting.setDurationInSecond(recording.getDuration() / 1000);
        setting.setMethodSamplingEnabled(recording.isEnableMethodSample());
        setting.setThreadDumpEnabled(recording.isEnableThreadDump());
        setting.setJavaMethodSamplingIntervalInMs(recording.getJavaMethodSampleInterval());
        setting.setNativeMethodSamplingIntervalInMs(recording.getNativeMethodSampleInterval());
        setting.setFileIOEnable(recording.isEnableFileIO());
        setting.setFileIOIntervalInUs(recording.getFileIOInterval());
        setting.setSocketIOEnable(recording.isEnableSocketIO());
        setting.setSocketIOIntervalInUs(recording.getSocketIOInterval());
        setting.setOldObjectSampleEnable(recording.isEnableOldObjectSample());

        return setting;
    }

    @Override
    public JvmRecording cmdStopJfr(ThorUserDetails user, String guardianId, String recordingId) {
        JvmRecording recordingToStop = getAndValidateRecording(user.getId(), guardianId, recordingId);
        SamplingSetting setting = getSimpleSamplingSetting(recordingToStop);
        Future<Sampling> future = guardianSocketServer.stopSampling(setting);
        try {
            future.get();
            Optional<JvmRecording> jvmRecording = recordRepository.findById(recordingId);
            JvmRecording recording = jvmRecording.get();
            if (recording.getState() == JvmRecordState.FAILED) {
                throw GuardianException.create(
                        GuardianErrorCode.SAMPLING_DUMP_RECORDING_FAILED,
                        "failed of saving recording file on server. see more details in the server log.");
            }
        } catch (InterruptedException | ExecutionException e) {
            log.error("failed to stop sampling {}. stack trace : ", recordingToStop.getId(), e);
            // Guardian errors are rethrown unchanged; any other cause is wrapped as an internal
            // server error.
            Throwable cause = e.getCause();
            if (cause instanceof GuardianException) {
                throw (GuardianException) cause;
            }
            throw new InternalServerException(cause.getMessage(), cause);
        } finally {
            guardianManagementService.updateJvmOwner(recordingToStop.getJvmId(), user.getId(), ProfileState.RUNNING);
        }
        // Re-reads the record, so the caller gets the state and path written by the callback, not
        // the copy validated above.
        return getJvmRecord(recordingId);
    }

    @Override
    public void forceStopJfr(String guardianId, String jvm) {
        Optional<JvmRecording> optional =
                recordRepository.findByGuardianIdAndJvmIdAndState(guardianId, jvm, JvmRecordState.RECORDING);
        if (optional.isEmpty()) {
            return;
        }

        JvmRecording recording = optional.get();
        SamplingSetting setting = getSimpleSamplingSetting(recording);
        Future<Sampling> future = guardianSocketServer.stopSampling(setting);
        try {
            future.get();
        } catch (InterruptedException | ExecutionException e) {
            log.warn("cannot stop profiling . recordId : {}. stack trace :", recording.getId(), e);
        }
        guardianManagementService.updateJvmOwner(recording.getJvmId(), recording.getCreatedBy(), ProfileState.RUNNING);
    }

    @Override
    public void forceStopAllJfr(Daemon guardian) {
        List<JvmRecording> jvmRecordings =
                recordRepository.findByGuardianIdAndState(guardian.getId(), JvmRecordState.RECORDING);
        if (jvmRecordings.isEmpty()) {
            return;
        }
        jvmRecordings.forEach(recording -> {
            log.warn("the second times to update recording state FAILED . recordId : {}.", recording.getId());
            recording.setState(JvmRecordState.FAILED);
            recordRepository.save(recording);
        });
    }

    @Override
    public void cmdCancelJfr(String userId, String guardianId, String recordingId) {
        JvmRecording recording = getAndValidateRecording(userId, guardianId, recordingId);
        SamplingSetting setting = getSimpleSamplingSetting(recording);
        Future<Void> success = guardianSocketServer.cancelSampling(setting);
        try {
            success.get();
        } catch (InterruptedException | ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof GuardianException) {
                throw (GuardianException) cause;
            } else {
                throw new InternalServerException(cause.getMessage(), cause);
            }
        }
    }

    @Override
    public void cleanUpRecording(String deletedUser) {
        List<JvmRecording> recordings = getRecordings(deletedUser);

        for (JvmRecording recording : recordings) {
            if (recording.getState() != JvmRecordState.FINISHED && recording.getState() != JvmRecordState.FAILED) {
                throw new ActionConflictException(Translator.toLocale("cannot.delete.recording"));
            }

            RecordParserUtils.stopAllTask(recording.getId());

            recordRepository.delete(recording);
        }
    }

    /**
     * Both the creator and the guardian id must match, and each mismatch fails with AuthException.
     * FINISHED and FAILED records are refused with FORBIDDEN; SCHEDULED, RECORDING and any other
     * state pass.
     */
    private JvmRecording getAndValidateRecording(String user, String guardianId, String recordId) {
        JvmRecording recording = getJvmRecord(recordId);
        if (!user.equals(recording.getCreatedBy())) {
            throw new AuthException();
        }
        if (!recording.getGuardianId().equals(guardianId)) {
            throw new AuthException();
        }

        switch (recording.getState()) {
            case FINISHED:
                throw new ThorException(HttpStatus.FORBIDDEN, ErrorCode.RECORDING_ALREADY_FINISHED);
            case FAILED:
                throw new ThorException(HttpStatus.FORBIDDEN, ErrorCode.RECORDING_CANNOT_DEAL);
            default:
                break;
        }

        return recording;
    }

    /**
     * Carries only the guardian, the lvmid prefix and the record id, which is all the stop and
     * cancel requests use.
     */
    private SamplingSetting getSimpleSamplingSetting(JvmRecording recording) {
        SamplingSetting setting = new SamplingSetting();
        setting.setGid(recording.getPhysicalGuardianId());
        setting.setVid(recording.getLvmId().split("!")[0]);
        setting.setSid(recording.getId());

        return setting;
    }

    @Override
    public JvmRecording getJvmRecord(String recordingId) {
        Optional<JvmRecording> optional = recordRepository.findById(recordingId);
        if (optional.isEmpty()) {
            throw new ResourceNotFoundException(ResourceType.RECORDING, recordingId);
        }

        return optional.get();
    }

    @Override
    public ResourceCollection<JvmRecording> getJvmRecordingResourceCollection(String userId, boolean hasPermission) {
        List<JvmRecording> records;
        if (hasPermission) {
            records = recordingManagementService.getAllRecordings();
        } else {
            records = recordingManagementService.getRecordings(userId);
        }

        int alarm = settings.getInt(SettingConfig.REPORT_ALARM_JFR_COUNT);
        int max = settings.getInt(SettingConfig.REPORT_MAX_JFR_COUNT);
        long count = records.size();
        String message;
        if (count >= max) {
            message = "REACH_MAX_LIMIT";
        } else if (count >= alarm) {
            message = "REACH_WARNING_LIMIT";
        } else {
            message = null;
        }

        // Error titles are message keys; they are translated into errorMsg in the current locale
        // each time the list is read.
        records.stream().forEach(record -> {
            if (Objects.nonNull(record.getErrorTitle())) {
                record.setErrorMsg(Translator.toLocale(record.getErrorTitle()));
            }
        });

        // setNamespaceAndPodName changes each record in place, so the members list below carries
        // namespace and pod name.
        records.stream().map(record -> {
                    setNamespaceAndPodName(record);
                    return record;
                })
                .collect(Collectors.toList());

        return ResourceCollection.<JvmRecording>builder()
                .members(records)
                .notification(message)
                .build();
    }

    /**
     * Copies namespace and pod name from the linked JVM; with a null jvmId or a JVM no longer
     * stored, both become empty strings.
     */
    private void setNamespaceAndPodName(JvmRecording record) {
        String jvmId = record.getJvmId();
        Optional<Jvm> jvm = Optional.ofNullable(jvmId).flatMap(jvmRepository::findById);

        jvm.ifPresentOrElse(
                j -> {
                    record.setNamespace(j.getNamespace());
                    record.setPodName(j.getPodName());
                },
                () -> {
                    record.setNamespace("");
                    record.setPodName("");
                });
    }

    @Override
    public ResourceCollection<JvmRecording> getJvmRecordingResourceCollection(String userId, String ip) {
        List<JvmRecording> records = recordingManagementService.getRecordings(userId, ip);

        int alarm = settings.getInt(SettingConfig.REPORT_ALARM_JFR_COUNT);
        int max = settings.getInt(SettingConfig.REPORT_MAX_JFR_COUNT);
        long count = records.size();
        String message;
        if (count >= max) {
            message = "REACH_MAX_LIMIT";
        } else if (count >= alarm) {
            message = "REACH_WARNING_LIMIT";
        } else {
            message = null;
        }

        records.stream().forEach(record -> {
            if (Objects.nonNull(record.getErrorTitle())) {
                record.setErrorMsg(Translator.toLocale(record.getErrorTitle()));
            }
        });

        List<JvmRecording> recordingDetails = records.stream()
                .map(record -> {
                    setNamespaceAndPodName(record);
                    return record;
                })
                .collect(Collectors.toList());

        return ResourceCollection.<JvmRecording>builder()
                .members(recordingDetails)
                .notification(message)
                .build();
    }
}
