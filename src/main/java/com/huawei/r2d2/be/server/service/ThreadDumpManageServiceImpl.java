/*
 * Manages thread dumps per user and JVM, on disk under dataDir/threadDump/userId. Live captures
 * are written to jvmId/startTime/startTime and their start times kept in threadMap until
 * clearThreadDump. saveThreadDump merges chosen start times into a recording keyed by the id that
 * updateThreadRecordMap stored for the JVM, so that call must come first or the id is null. It
 * copies each capture into the recording folder and writes one combined file of chunks separated
 * by marker lines. Uploads are checked, split on the same markers and handed to parse tasks. Query
 * methods read serialized lists from a dump folder, then filter, sort and page them.
 */
package com.huawei.r2d2.be.server.service;

import com.alibaba.druid.support.json.JSONUtils;
import com.huawei.r2d2.be.hprof.io.SecureObjectInputStream;
import com.huawei.r2d2.be.jfr.dto.RawThreadDump;
import com.huawei.r2d2.be.jfr.util.PersistentUtil;
import com.huawei.r2d2.be.profiling.suggest.SuggestionDetail;
import com.huawei.r2d2.be.server.auth.http.SecurityContextHolderWrapper;
import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.r2d2.be.server.dto.ResourceCollection;
import com.huawei.r2d2.be.server.dto.ResourceType;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.SettingConfig;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.dto.thread.Monitor2ThreadsDto;
import com.huawei.r2d2.be.server.dto.thread.MonitorParam;
import com.huawei.r2d2.be.server.dto.thread.MonitorRequestParam;
import com.huawei.r2d2.be.server.dto.thread.StackRequestParam;
import com.huawei.r2d2.be.server.dto.thread.ThreadDumpSaveParams;
import com.huawei.r2d2.be.server.dto.thread.ThreadGeneral;
import com.huawei.r2d2.be.server.dto.thread.ThreadRequestParam;
import com.huawei.r2d2.be.server.dto.thread.ThreadsResourceCollection;
import com.huawei.r2d2.be.server.entity.Jvm;
import com.huawei.r2d2.be.server.entity.ThreadDumpRecording;
import com.huawei.r2d2.be.server.entity.enums.Source;
import com.huawei.r2d2.be.server.enums.ResourceNameEnum;
import com.huawei.r2d2.be.server.exception.BadRequestException;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.PermissionDenyException;
import com.huawei.r2d2.be.server.exception.ResourceNotFoundException;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.helper.PageHelper;
import com.huawei.r2d2.be.server.repository.JvmRepository;
import com.huawei.r2d2.be.server.repository.ThreadRecordRepository;
import com.huawei.r2d2.be.server.util.ComposeUtil;
import com.huawei.r2d2.be.server.util.Translator;
import com.huawei.r2d2.be.thread.ThreadDumpReaderTask;
import com.huawei.r2d2.be.thread.entity.StackInfoDto;
import com.huawei.r2d2.be.thread.entity.ThreadInfoDto;
import com.huawei.r2d2.be.thread.entity.ThreadMonitorRelationDto;
import com.huawei.thor.api.UserManagementService;
import com.huawei.thor.dto.UserDto;
import com.huawei.thor.profiler.util.FileUtils;
import com.huawei.thor.profiler.util.Strings;
import com.huawei.thor.util.FileExtUtils;
import com.huawei.thor.util.PatternDateUtils;
import com.huawei.thor.util.RestrictedFileUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import liquibase.util.StringUtil;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Service to manage thread dump operations.
 *
 */
@Slf4j
@Service
public class ThreadDumpManageServiceImpl implements ThreadDumpManageService {
    /**
     * Folder under the recording data dir that holds all thread dump data; checkPathValid also
     * uses dataDir plus this name as the boundary no resolved path may leave.
     */
    private static final String THREAD_DUMP_ROOT_FOLDER = "threadDump";
    /**
     * Closing marker of each chunk in a combined file, so splitting on it yields one dump per
     * piece plus whatever trails the last marker.
     */
    private static final String THREAD_DUMP_END = "Thread Dump End";
    /**
     * Marker placed between a dump's text and its epoch-millis start time inside a chunk; text
     * before it is the dump and text after it is the time.
     */
    private static final String THREAD_DUMP_TIME = "Thread Dump Time";
    /**
     * Header text a chunk must contain to be treated as a dump; contentPreCheck also requires it
     * on the line right after the timestamp line.
     */
    private static final String THREAD_DUMP_CHECK = "Full thread dump";
    /**
     * Cap on start times in one saved recording after merging, checked apart from the per-user
     * recording limit read from settings.
     */
    private static final int MAX_THREAD_DUMP_COUNT = 50;
    /**
     * Together with N_ID, these tokens in an upload's body are what contentPreCheck takes as
     * thread dump text.
     */
    private static final String T_ID = "tid=";
    private static final String N_ID = "nid=";
    /**
     * Only this exact sort value gives ascending order in getComparator; any other value, null
     * included, gives descending.
     */
    private static final String ASC = "asc";
    /**
     * sortBy value that makes monitors sort by waiting count; every other value sorts by locked
     * count.
     */
    private static final String WAITING = "waiting";
    /**
     * CRLF is rewritten to LF when dumps are read back, so text saved on either line ending is
     * returned the same way.
     */
    private static final String CARRIAGE_RETURN_LINE_FEED_SYMBOL = String.valueOf('\r') + String.valueOf('\n');
    private static final String LINE_FEED_SYMBOL = String.valueOf('\n');
    /**
     * Static, so all instances share it: maps jvmId to the recording id that the next save for
     * that JVM uses. Every access synchronizes on the map object itself.
     */
    private static HashMap<String, String> threadDumpRecordMap = new HashMap<>();
    /**
     * Start times captured per jvmId by addThreadDump, kept so clearThreadDump knows which
     * start-time folders to delete.
     */
    private final Map<String, List<Long>> threadMap = new ConcurrentHashMap<>();

    @Autowired
    private ThorServerProperties properties;

    @Autowired
    private PermissionSettingService permissionSettingService;

    @Autowired
    private JvmRepository jvmRepository;

    @Autowired
    private ThreadRecordRepository threadRecordRepository;

    @Autowired
    private FileService fileService;

    @Autowired
    private Settings settings;

    @Autowired
    private UserManagementService userManagementService;

    /**
     * Self-reference; preCheck counts recordings through this injected bean instead of calling the
     * method on this object directly.
     */
    @Autowired
    private ThreadDumpManageService threadDumpManageService;

    @Override
    public String addThreadDump(RawThreadDump threadDump) {
        String userId = SecurityContextHolderWrapper.getPrincipal().getId();
        String path = properties.getRecording().getDataDir() + THREAD_DUMP_ROOT_FOLDER + File.separator
                + userId + File.separator + threadDump.getJvmId() + File.separator + threadDump.getStartTime();
        // Checked before any write, so a jvmId or userId holding ".." that would resolve outside
        // the threadDump root fails with THREAD_DUMP_FILE_NOT_EXIT.
        checkPathValid(path);
        FileExtUtils.writeToFile(threadDump.getContent(), path + File.separator + threadDump.getStartTime());
        // 修改文件夹权限
        PersistentUtil.changeFolderPermission(properties.getRecording().getDataDir() + THREAD_DUMP_ROOT_FOLDER);
        // The first capture for a JVM creates its list; later ones append, and a repeated start
        // time is added again.
        if (threadMap.get(threadDump.getJvmId()) == null) {
            threadMap.put(threadDump.getJvmId(), new ArrayList<>());
        }
        threadMap.get(threadDump.getJvmId()).add(threadDump.getStartTime());
        return path;
    }

    @Override
    public void clearThreadDump(String userId, String jvmId) {
        // An empty jvmId returns here, because otherwise dir would be the whole user folder and be
        // deleted.
        if (StringUtil.isEmpty(jvmId)) {
            return;
        }
        String dir = properties.getRecording().getDataDir() + THREAD_DUMP_ROOT_FOLDER + File.separator
                + userId + File.separator + jvmId;
        checkPathValid(dir);
        List<Long> times = threadMap.get(jvmId);
        if (times != null) {
            times.forEach(startTime -> {
                String path = dir + File.separator + startTime;
                File file = new File(path);
                FileExtUtils.deleteFile(file);
            });
            threadMap.remove(jvmId);
        }
        // The JVM folder is removed even if it still holds entries threadMap never recorded.
        File file = new File(dir);
        if (file.isDirectory() && Objects.nonNull(file.listFiles())) {
            FileExtUtils.deleteFile(file);
        }
    }

    @Override
    public void cleanUpRecording(String deletedUserId) {
        List<ThreadDumpRecording> recordingList = threadRecordRepository.findByCreatedBy(deletedUserId);
        for (ThreadDumpRecording recording : recordingList) {
            FileUtils.deleteFile(recording.getSavePath());
            File file = new File(recording.getSavePath());
            if (!file.delete()) {
                log.warn("delete file {} failed!", file.getName());
            }
            threadRecordRepository.deleteById(recording.getId());
        }
    }

    @Override
    public int countThreadDumpRecordingByUser(String userId) {
        List<ThreadDumpRecording> recordingList = threadRecordRepository.findByCreatedBy(userId);
        return recordingList == null ? 0 : recordingList.size();
    }

    @Override
    public ThreadDumpRecording findByThreadDumpId(String threadDumpId, String userId) {
        return checkRecordIfLegal(threadDumpId, userId);
    }

    /**
     * Shared lookup for findByThreadDumpId, getThreadDumpList and downloadRecording: an unknown id
     * throws ResourceNotFoundException before any permission check.
     */
    private ThreadDumpRecording checkRecordIfLegal(String threadDumpId, String userId) {
        Optional<ThreadDumpRecording> recording = threadRecordRepository.findById(threadDumpId);
        if (recording.isEmpty()) {
            throw new ResourceNotFoundException(ResourceType.THREAD_DUMP, threadDumpId);
        }
        // Holders of the THREAD_DUMP_RECORDING resource permission may read any user's record;
        // everyone else only their own.
        if (!permissionSettingService.checkResourcePermission(ResourceNameEnum.THREAD_DUMP_RECORDING.getName())
                && !recording.get().getCreatedBy().equals(userId)) {
            throw new PermissionDenyException();
        }
        return recording.get();
    }

    @Override
    public List<ThreadDumpRecording> queryThreadDumpRecordingList(String userId) {
        Optional<UserDto> user = userManagementService.getUser(userId);
        if (user.isEmpty()) {
            throw new ResourceNotFoundException(ResourceType.USER, userId);
        }
        return threadRecordRepository.findByCreatedBy(userId).stream().map(record -> {
            setNamespaceAndPodName(record);
            return record;
        }).collect(Collectors.toList());
    }

    @Override
    public List<ThreadDumpRecording> queryThreadDumpRecordingList(String userId, String ip) {
        Optional<UserDto> user = userManagementService.getUser(userId);
        if (user.isEmpty()) {
            throw new ResourceNotFoundException(ResourceType.USER, userId);
        }
        return threadRecordRepository.findByCreatedByAndIp(userId, ip).stream().map(record -> {
            setNamespaceAndPodName(record);
            return record;
        }).collect(Collectors.toList());
    }

    /**
     * A null jvmId (uploaded records are built without one) or a JVM no longer in the repository
     * sets both fields to empty strings rather than leaving them unset.
     */
    private void setNamespaceAndPodName(ThreadDumpRecording record) {
        String jvmId = record.getJvmId();
        Optional<Jvm> jvm = Optional.ofNullable(jvmId).flatMap(jvmRepository::findById);
        jvm.ifPresentOrElse(j -> {
            record.setNamespace(j.getNamespace());
            record.setPodName(j.getPodName());
        }, () -> {
            record.setNamespace("");
            record.setPodName("");
        });
    }

    /**
     * The combined file is savePath/threadDumpId; if it is missing, an empty list is returned.
     * Every subdirectory name must parse as a long start time. Chunk i of the file is labelled
     * with the i-th subdirectory in ascending time order, and the subdirectory count sets the
     * number of chunks read.
     */
    @Override
    public List<RawThreadDump> getThreadDumpList(String userId, String threadDumpId) {
        List<RawThreadDump> list = new ArrayList<>();
        ThreadDumpRecording recording = checkRecordIfLegal(threadDumpId, userId);
        String path = recording.getSavePath() + File.separator + threadDumpId;
        // Validated before the existence check so a bad id fails instead of reading "not found".
        FileUtils.validatePath(path);
        if (!FileUtils.exists(path)) {
            return list;
        }
        File[] files = new File(recording.getSavePath()).listFiles();
        List<String> directorys = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    directorys.add(file.getName());
                }
            }
        }
        // Sorted as numbers, so folder "999" comes before "1000", which a string sort would
        // reverse; a non-numeric folder name throws NumberFormatException.
        directorys.sort(Comparator.comparingLong(Long::parseLong));
        String readString = FileExtUtils.readString(path);
        // Chunks come out in file order, and saveThreadFile writes them in ascending start time,
        // which keeps chunk i lined up with folder i.
        String[] strArray = readString.split(THREAD_DUMP_END);
        // strArray[i] throws ArrayIndexOutOfBoundsException if the file has fewer chunks than
        // there are start-time folders.
        for (int i = 0; i < directorys.size(); i++) {
            String content = strArray[i];
            // A chunk without the header is skipped but still uses up its folder's index, so the
            // next dump gets the next folder's time.
            if (content.contains(THREAD_DUMP_CHECK)) {
                String[] split = content.split(THREAD_DUMP_TIME);
                // split[0] drops the time marker and the time after it; the start time comes from
                // the folder name, not from that text.
                String splitedContent = split[0];
                if (splitedContent.contains(CARRIAGE_RETURN_LINE_FEED_SYMBOL)) {
                    splitedContent = splitedContent.replaceAll(CARRIAGE_RETURN_LINE_FEED_SYMBOL, LINE_FEED_SYMBOL);
                }
                RawThreadDump dump = new RawThreadDump(Long.parseLong(directorys.get(i)), "", splitedContent);
                list.add(dump);
            }
        }
        list.sort(Comparator.comparingLong(RawThreadDump::getStartTime));
        return list;
    }

    @Override
    public Result<ThreadDumpRecording> saveThreadDump(String guardianId, String jvmId, String userId,
            ThreadDumpSaveParams params) {
        int count = countThreadDumpRecordingByUser(userId);
        int maxLimit = settings.getInt(SettingConfig.MAX_THREAD_DUMP_COUNT);
        if (count >= maxLimit) {
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.THREAD_RECORDING_REACH_LIMIT);
        }
        ThreadDumpRecording recording = saveThreadRecording(guardianId, jvmId, userId, params);
        saveThreadFile(userId, recording);
        setNamespaceAndPodName(recording);
        return Result.success(recording);
    }

    private Result<String> saveThreadFile(String userId, ThreadDumpRecording recording) {
        // startTimes holds Arrays.toString text: "[1000, 2000]" loses its brackets, splits on ", "
        // and parses to [1000, 2000]. For each time, the live capture folder is copied into the
        // recording folder unless a copy already exists.
        String startTimeString = recording.getStartTimes();
        String id = recording.getId();
        String[] startTimeStrings = startTimeString.substring(1, startTimeString.length() - 1).split(", ");
        List<Long> startTimes = Arrays.stream(startTimeStrings).map(Long::parseLong).collect(Collectors.toList());
        StringBuilder strBuilder = new StringBuilder();
        for (int i = 0; i < startTimes.size(); i++) {
            String path = properties.getRecording().getDataDir() + THREAD_DUMP_ROOT_FOLDER + File.separator
                    + userId + File.separator + recording.getJvmId() + File.separator + startTimes.get(i);
            File parseFile = new File(recording.getSavePath() + File.separator + startTimes.get(i));
            // 到parse目录下检查文件，不存在的话添加
            if (!parseFile.exists()) {
                FileExtUtils
                        .copyDirectory(path,
                                recording.getSavePath() + File.separator + startTimes.get(i));
            }
            // The content comes from the live capture path, not from the copy just made in the
            // recording folder.
            String content = FileExtUtils.readString(path + File.separator + startTimes.get(i));
            // An empty capture deletes the row saveThreadRecording just wrote and fails the whole
            // save.
            if (content.isEmpty()) {
                threadRecordRepository.deleteById(id);
                throw new BadRequestException(
                        "read file error from" + path + File.separator + startTimes.get(i));
            }
            // Each chunk reads as content, newline, "Thread Dump Time1000Thread Dump End",
            // newline. Splitting on the end marker then on the time marker gives back the content
            // and "1000".
            strBuilder.append(content)
                    .append(System.lineSeparator())
                    .append(THREAD_DUMP_TIME)
                    .append(startTimes.get(i))
                    .append(THREAD_DUMP_END)
                    .append(System.lineSeparator());
        }
        String folder = recording.getSavePath();
        // Written to savePath/id, the same path getThreadDumpList and downloadRecording read,
        // replacing any earlier combined file.
        FileExtUtils.writeToFile(strBuilder.toString(), folder + File.separator + id);
        String prefix = properties.getRecording().getDataDir() + THREAD_DUMP_ROOT_FOLDER;
        // Only folders inside the threadDump root are made read-only.
        if (folder.startsWith(prefix)) {
            RestrictedFileUtils.restrictReadOnlyFileAccess(folder);
        }
        return Result.success(id);
    }

    private ThreadDumpRecording saveThreadRecording(String guardianId, String jvmId, String userId,
            ThreadDumpSaveParams params) {
        String profilingId;
        synchronized (threadDumpRecordMap) {
            profilingId = threadDumpRecordMap.get(jvmId);
        }
        // 文件名合法性检查
        String regex = "^[a-zA-Z][\\w\\.\\+\\-\\(\\)\\s]{5,127}$";
        if (!fileService.isValidFileName(params.getReportName(), regex)) {
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.REPORT_NAME_INVALID);
        }
        String folder = properties.getRecording().getDataDir()
                + THREAD_DUMP_ROOT_FOLDER + File.separator
                + userId + File.separator + profilingId;
        FileUtils.validatePath(folder);
        Optional<Jvm> optionalJvm = jvmRepository.findById(jvmId);
        if (optionalJvm.isEmpty()) {
            throw new ResourceNotFoundException(ResourceType.JVM, jvmId);
        }
        Jvm jvm = optionalJvm.get();
        // Throws if the merged list adds no new start time or grows past MAX_THREAD_DUMP_COUNT,
        // before the old combined file is deleted.
        String startTimes = getAllThreadRecordingStartTimes(params, profilingId);
        // Delete the previously saved combined file
        FileUtils.deleteFile(folder + File.separator + profilingId);
        long timeMillis = System.currentTimeMillis();
        ThreadDumpRecording recording = ThreadDumpRecording.builder()
                .id(profilingId)
                .guardianId(guardianId)
                .startTimes(startTimes)
                .jvmId(jvmId)
                .lvmId(jvm.getLvmid().split("!")[0])
                .lvmName(jvm.getName())
                .params(jvm.getArgument())
                .reportName(params.getReportName())
                .comment(params.getComment())
                .reportSource(Source.SELF_COLLECTION)
                .savePath(folder)
                .createdBy(userId)
                .createTime(timeMillis)
                .ip(params.getIp())
                .isParsed(true)
                .build();
        // Saving under an id that already exists replaces the earlier row, including its
        // createTime.
        return threadRecordRepository.save(recording);
    }

    private String getAllThreadRecordingStartTimes(ThreadDumpSaveParams params, String profilingId) {
        // Returns the start times as sorted Arrays.toString text. With no row under profilingId,
        // the requested times are used as given, sorted, with repeats kept. With a row, new times
        // are merged in: stored "[1000, 2000]" and request {3000, 2000} give "[1000, 2000, 3000]".
        // A request of only {2000} adds nothing and throws THREAD_DUMP_RECORDING_ONLY_SAVE_ONCE.
        boolean isDuplicated = true;
        Optional<ThreadDumpRecording> threadRecording = threadRecordRepository.findById(profilingId);
        int count = params.getStartTimes().length;
        String startTimes = Arrays
                .toString(Arrays.stream(params.getStartTimes()).sorted().toArray(Long[]::new));
        if (threadRecording.isPresent()) {
            ThreadDumpRecording recording = threadRecording.get();
            String startTimeString = recording.getStartTimes();
            String[] startTimeStrings = startTimeString.substring(1, startTimeString.length() - 1).split(", ");
            List<Long> times = Arrays.stream(startTimeStrings).map(Long::parseLong).collect(Collectors.toList());
            for (Long startTime : params.getStartTimes()) {
                if (!times.contains(startTime)) {
                    times.add(startTime);
                    isDuplicated = false;
                }
            }
            if (isDuplicated) {
                throw new ThorException(HttpStatus.EXPECTATION_FAILED,
                        ErrorCode.THREAD_DUMP_RECORDING_ONLY_SAVE_ONCE);
            }
            Collections.sort(times);
            count = times.size();
            startTimes = Arrays.toString(times.toArray(new Long[0]));
        }
        // 超过限制
        if (count > MAX_THREAD_DUMP_COUNT) {
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.OVER_THREAD_DUMP_MAX_COUNT);
        }
        return startTimes;
    }

    private void preCheck(MultipartFile multipartFile, ThorUserDetails user, String dataDir) {
        // Runs the binary check first, which reads the whole upload. It then checks the per-user
        // count and the size limit in megabytes: a limit of 10 gives 10485760 bytes, and a file of
        // exactly that size is rejected because the test is >=. fileService's own upload check
        // runs last.
        if (isBinaryFile(multipartFile)) {
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.THREAD_FILE_TYPE_INVALID);
        }
        int count = threadDumpManageService.countThreadDumpRecordingByUser(user.getId());
        int maxLimit = settings.getInt(SettingConfig.MAX_THREAD_DUMP_COUNT);
        if (count >= maxLimit) {
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.THREAD_RECORDING_REACH_LIMIT);
        }
        long maxSize = settings.getInt(SettingConfig.THREAD_DUMP_MAX_SIZE);
        if (multipartFile.getSize() >= maxSize * 1024L * 1024L) {
            log.error("recording size exceeds limit when upload recording.");
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.THREAD_SIZE_LIMIT, maxSize);
        }
        fileService.uploadFileCheck(multipartFile, dataDir);
    }

    private boolean isBinaryFile(MultipartFile multipartFile) {
        // Reads the upload in 1 KB blocks and stops at the first block holding a byte of 0x80 or
        // above. Such bytes are negative as Java signed bytes, so UTF-8 text with non-ASCII
        // characters also counts as binary.
        try (InputStream inputStream = new BufferedInputStream(multipartFile.getInputStream())) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                if (check(buffer, bytesRead)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            // A read failure is reported as a parse error, not as an invalid type.
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.THREAD_DUMP_PARSE_ERROR);
        }
    }

    private boolean check(byte[] buffer, int bytesRead) {
        // Only the first bytesRead bytes are checked, since the last read may fill the buffer only
        // in part and leave old bytes past that point.
        for (int i = 0; i < bytesRead; i++) {
            if (buffer[i] < 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ThreadDumpRecording uploadRecording(MultipartFile multipartFile) {
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        String dataDir = properties.getRecording().getDataDir();
        preCheck(multipartFile, user, dataDir);
        String threadDumpId = UUID.randomUUID().toString();
        String folder = dataDir + THREAD_DUMP_ROOT_FOLDER + File.separator
                + user.getId() + File.separator + threadDumpId;
        FileExtUtils.uploadFile(multipartFile, threadDumpId, folder);
        if (contentPreCheck(folder + File.separator + threadDumpId)) {
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.THREAD_FILE_TYPE_INVALID);
        }
        List<RawThreadDump> threadDumps = new ArrayList<>();
        String readString = FileExtUtils.readString(folder + File.separator + threadDumpId);
        String[] strArray = readString.split(THREAD_DUMP_END);
        for (String content : strArray) {
            if (content.contains(THREAD_DUMP_CHECK)) {
                createParseTask(content, folder, threadDumps);
            }
        }
        RestrictedFileUtils.restrictReadOnlyFileAccess(folder);
        // No jvmId is set, so listing queries give this record empty namespace and pod name.
        ThreadDumpRecording recording = ThreadDumpRecording.builder()
                .id(threadDumpId)
                .reportName(multipartFile.getOriginalFilename())
                .reportSource(Source.IMPORT)
                .savePath(folder)
                .createdBy(user.getId())
                .createTime(System.currentTimeMillis())
                .isParsed(true)
                .build();
        return threadRecordRepository.save(recording);
    }

    private void createParseTask(String content, String folder, List<RawThreadDump> threadDumps) {
        // The start time defaults to the timestamp text before the header, with newlines removed;
        // callers only pass chunks that contain the header, so indexOf never returns -1 here.
        // Combined files from saveThreadFile carry a time marker, so split has length 2 and the
        // number after the marker wins. A raw uploaded dump has no marker and keeps the parsed
        // timestamp.
        String[] split = content.split(THREAD_DUMP_TIME);
        long threadDumpTime = PatternDateUtils.parseDate2Long(
                content.substring(0, content.indexOf(THREAD_DUMP_CHECK)).replace("\n", ""));
        if (split.length == 2) {
            threadDumpTime = Long.parseLong(split[1]);
        }
        // The dump text goes to folder/time/time, the same layout addThreadDump uses, and the
        // reader task is given that file and its folder.
        FileExtUtils.writeToFile(split[0], folder + File.separator
                + threadDumpTime + File.separator + threadDumpTime);
        ThreadDumpReaderTask task =
                new ThreadDumpReaderTask(String.valueOf(threadDumpTime), properties,
                folder + File.separator + threadDumpTime + File.separator + threadDumpTime,
                folder + File.separator + threadDumpTime, "");
        task.start();
        RawThreadDump dump = new RawThreadDump(threadDumpTime, "", split[0]);
        threadDumps.add(dump);
    }

    private boolean contentPreCheck(String filePath) {
        // Returns true when the file should be rejected. The timestamp and header lines must come
        // first, or the file fails at once. The remaining lines are joined without separators. A
        // body holding both tid= and nid= sets the result to false, unless it also parses as JSON,
        // which rejects it. A parser error whose message contains "illegal json char" accepts the
        // file; other read or parse errors are logged and the tid/nid result stands. A missing
        // path or a directory throws BadRequestException.
        File file = new File(filePath);
        if (file.exists() && !file.isDirectory()) {
            boolean isContinue = true;
            // Read as US-ASCII; isBinaryFile has already rejected any byte at or above 0x80.
            try (LineNumberReader reader = new LineNumberReader(new InputStreamReader(new FileInputStream(file),
                    StandardCharsets.US_ASCII), 10240)) {
                StringBuilder buffer = new StringBuilder();
                if (!checkTopFourthLine(reader, buffer)) {
                    return true;
                }
                String logLine;
                while (isContinue && (logLine = reader.readLine()) != null) {
                    buffer.append(logLine);
                }
                String context = buffer.toString();
                if (context.contains(T_ID) && context.contains(N_ID)) {
                    isContinue = false;
                }
                if (Objects.isNull(JSONUtils.parse(context))) {
                    return isContinue;
                }
                return true;
            } catch (IOException | IllegalArgumentException ex) {
                if (ex.getMessage().contains("illegal json char")) {
                    return false;
                }
                log.error("content per check error. ex.message : {}", ex.getMessage());
            }
            return isContinue;
        }
        throw new BadRequestException(Translator.toLocale(""));
    }

    private boolean checkTopFourthLine(LineNumberReader reader, StringBuilder buffer) throws IOException {
        String firstLine = reader.readLine();
        boolean isTimestamp = PatternDateUtils.parseDate(firstLine) || PatternDateUtils.parseDate(reader.readLine());
        String nextLine = reader.readLine();
        boolean isKeyword = !Strings.isEmpty(nextLine) && nextLine.contains(THREAD_DUMP_CHECK);
        // The header line goes into the buffer, so contentPreCheck's token and JSON checks cover
        // it too.
        buffer.append(nextLine);
        return isTimestamp && isKeyword;
    }

    @Override
    public Result<String> deleteThreadDumpRecord(String threadDumpId, ThorUserDetails user, boolean hasPermission) {
        Optional<ThreadDumpRecording> recording = threadRecordRepository.findById(threadDumpId);
        if (recording.isEmpty()) {
            throw new ResourceNotFoundException(ResourceType.THREAD_DUMP, threadDumpId);
        }
        if (!user.isAdmin() && !hasPermission && !recording.get().getCreatedBy().equals(user.getId())) {
            throw new PermissionDenyException();
        }
        FileUtils.deleteFile(recording.get().getSavePath());
        threadRecordRepository.deleteById(threadDumpId);
        return Result.success(threadDumpId);
    }

    @Override
    public void downloadRecording(ThorUserDetails user, String threadDumpId, HttpServletResponse response) {
        ThreadDumpRecording recording = checkRecordIfLegal(threadDumpId, user.getId());
        String fileName = recording.getReportName().endsWith(".txt") ? recording.getReportName()
                : recording.getReportName() + ".txt";
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment;filename=" + fileName);
        FileExtUtils.downloadFile(recording.getSavePath(), threadDumpId, response);
    }

    @Override
    public void updateThreadRecordMap(String jvmId) {
        String profilingId = UUID.randomUUID().toString();
        synchronized (threadDumpRecordMap) {
            threadDumpRecordMap.put(jvmId, profilingId);
        }
    }


    @Override
    public void clearThreadRecordMap(String jvmId) {
        synchronized (threadDumpRecordMap) {
            threadDumpRecordMap.remove(jvmId);
        }
    }

    @Override
    public Result<ThreadGeneral> getThreadDumpGeneral(String threadDumpId, String jvmId, String userId) {
        List<ThreadInfoDto> treadInfos =
                getJsonTrans2List(jvmId, threadDumpId, userId, ThreadInfoDto.class, "thread_info");
        return Result.success(threadsSummary(treadInfos));
    }

    @Override
    public ThreadsResourceCollection<ThreadInfoDto> queryThreadListByStatus(String threadDumpId, String jvmId,
                                                                            String userId, ThreadRequestParam pageParam) {
        List<ThreadInfoDto> threads = getJsonTrans2List(jvmId, threadDumpId, userId, ThreadInfoDto.class, "thread_info");
        // Total and summary are taken after filtering but before paging, so the summary covers
        // every matching thread, not just the returned page.
        threads = threads.stream().filter(thread -> ComposeUtil.match(thread, pageParam)).collect(Collectors.toList());
        int totalElements = threads.size();
        ThreadGeneral summary = threadsSummary(threads);
        threads = threads.stream().sorted(
                getThreadDumpComparator(pageParam.getSortBy(), pageParam.getSort())).skip(
                PageHelper.getInstance().getStart(pageParam.getPage(), pageParam.getSize()))
                .limit(pageParam.getSize())
                .collect(Collectors.toList());
        return ThreadsResourceCollection.<ThreadInfoDto>builder()
                .totalPages(PageHelper.getInstance().getTotalPage(totalElements, pageParam.getSize()))
                .totalElements((long) totalElements)
                .page(pageParam.getPage())
                .size(pageParam.getSize())
                .members(threads)
                .summary(summary)
                .build();
    }

    @Override
    public Result<List<SuggestionDetail>> getThreadSuggestions(String startTime, String userId, String threadDumpId) {
        List<SuggestionDetail> suggestionDetails =
                getJsonTrans2List(threadDumpId, startTime, userId, SuggestionDetail.class, "suggestion");
        return Result.success(suggestionDetails);
    }

    @Override
    public Result<String> getThreadStack(String jvmId, String threadDumpId, String tid, String userId) {
        AtomicReference<String> stackInfo = new AtomicReference<>();
        List<ThreadInfoDto> treadInfos = getJsonTrans2List(jvmId, threadDumpId, userId, ThreadInfoDto.class, "thread_info");
        treadInfos.forEach(item -> {
            if (item.getTid().equals(tid)) {
                stackInfo.set(item.getStackContext());
            }
        });
        return Result.success(stackInfo.get());
    }

    @Override
    public ResourceCollection<StackInfoDto> getThreadsGroupByStack(String threadDumpId, String jvmId,
                                                                   String userId, StackRequestParam pageParam) {
        // Sorted by status when sortBy is "status", otherwise by quantity.
        List<StackInfoDto> stackInfo = getJsonTrans2List(jvmId, threadDumpId, userId, StackInfoDto.class, "stack_info");
        stackInfo = stackInfo.stream().filter(thread -> ComposeUtil.match(thread, pageParam))
                .collect(Collectors.toList());
        int totalElements = stackInfo.size();
        stackInfo = stackInfo.stream().sorted(
                getStackComparator(pageParam.getSortBy(), pageParam.getSort()))
                .skip(PageHelper.getInstance().getStart(pageParam.getPage(), pageParam.getSize()))
                .limit(pageParam.getSize())
                .collect(Collectors.toList());
        return ResourceCollection.<StackInfoDto>builder()
                .totalPages(PageHelper.getInstance().getTotalPage(totalElements, pageParam.getSize()))
                .totalElements((long) totalElements)
                .page(pageParam.getPage())
                .size(pageParam.getSize())
                .members(stackInfo)
                .build();
    }


    @Override
    public ResourceCollection<Monitor2ThreadsDto> getMonitor2Threads(String threadDumpId, String jvmId, String userId,
                                                                     MonitorRequestParam pageParam) {
        List<ThreadMonitorRelationDto> monitorRelation =
                getJsonTrans2List(jvmId, threadDumpId, userId, ThreadMonitorRelationDto.class, "thread_monitor_info");
        monitorRelation =
                monitorRelation.stream().filter(thread -> ComposeUtil.match(thread, pageParam))
                        .collect(Collectors.toList());
        List<ThreadInfoDto> treadInfos =
                getJsonTrans2List(jvmId, threadDumpId, userId, ThreadInfoDto.class, "thread_info");
        List<Monitor2ThreadsDto> monitorDetail = transMonitor2Detail(monitorRelation, treadInfos);
        MonitorParam monitor = MonitorParam.builder().threadText(pageParam.getThreadText()).build();
        monitorDetail =
                monitorDetail.stream().filter(thread -> ComposeUtil.match(thread, monitor)).collect(Collectors.toList());
        int totalElements = monitorDetail.size();
        monitorDetail =
                monitorDetail.stream().sorted(getMonitorComparator(pageParam.getSortBy(), pageParam.getSort()))
                        .skip(PageHelper.getInstance().getStart(pageParam.getPage(), pageParam.getSize()))
                        .limit(pageParam.getSize()).collect(Collectors.toList());
        return ResourceCollection.<Monitor2ThreadsDto>builder()
                .totalPages(PageHelper.getInstance().getTotalPage(totalElements, pageParam.getSize()))
                .totalElements((long) totalElements)
                .page(pageParam.getPage())
                .size(pageParam.getSize())
                .members(monitorDetail)
                .build();
    }

    private List<Monitor2ThreadsDto> transMonitor2Detail(List<ThreadMonitorRelationDto> monitorRelation,
                                                         List<ThreadInfoDto> treadInfos) {
        Map<String, Monitor2ThreadsDto> monitorMap = new HashMap<>();
        Map<String, ThreadInfoDto> threadInfoMap =
                treadInfos.stream().collect(Collectors.toMap(ThreadInfoDto::getTid, Function.identity()));
        monitorRelation.forEach(monitor -> {
            Monitor2ThreadsDto monitor2Threads =
                    monitorMap.getOrDefault(monitor.getMonitorId(), new Monitor2ThreadsDto());
            ThreadInfoDto thread = threadInfoMap.get(monitor.getTid());
            if (thread != null) {
                constructMonitor(monitor, thread, monitor2Threads);
                // Put back only after a match, so an entry made by getOrDefault for an unmatched
                // thread is never stored.
                monitorMap.put(monitor.getMonitorId(), monitor2Threads);
            }
        });
        return new ArrayList<>(monitorMap.values());
    }

    private void constructMonitor(ThreadMonitorRelationDto monitor, ThreadInfoDto thread,
                                  Monitor2ThreadsDto monitor2Threads) {
        // For status LOCKED, thread name main and tid 0x1 the text is THREAD-LOCKED:"main"
        // tid=0x1.
        String threadText = String.format("THREAD-%s:\"%s\" tid=%s", monitor.getStatus(),
                thread.getName(), monitor.getTid());
        List<String> threadTextList = monitor2Threads.getThreadText();
        if (Objects.isNull(threadTextList)) {
            threadTextList = new ArrayList<>();
        }
        threadTextList.add(threadText);
        monitor2Threads.setThreadText(threadTextList);
        monitor2Threads.setMonitorId(monitor.getMonitorId());
        monitor2Threads.setMonitorName(monitor.getMonitorName());
        // LOCKED adds to the locked count; every other status adds to waiting.
        if ("LOCKED".equals(monitor.getStatus())) {
            monitor2Threads.setLocked(monitor2Threads.getLocked() + 1);
        } else {
            monitor2Threads.setWaiting(monitor2Threads.getWaiting() + 1);
        }
    }

    private <T> List<T> getJsonTrans2List(String jvmId, String threadDumpId, String userId, Class<T> clazz,
                                          String fileType) {
        String filePath = getDirPathById(threadDumpId, jvmId, userId, fileType);
        List<T> result = new ArrayList<>();
        try (ObjectInputStream ois = SecureObjectInputStream.getInstance(filePath)) {
            Object object = ois.readObject();
            if (object instanceof List) {
                result = (List<T>) object;
            }
        } catch (IOException | ClassNotFoundException e) {
            log.error("read threadDump file error", e);
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.THREAD_DUMP_PARSE_ERROR);
        }
        return result;
    }

    private ThreadGeneral threadsSummary(List<ThreadInfoDto> threadInfos) {
        // Any status other than BLOCKED, WAITING or RUNNABLE, such as TIMED_WAITING or NEW, is
        // counted as timed waiting.
        ThreadGeneral general = new ThreadGeneral();
        threadInfos.forEach(item -> {
            switch (item.getStatus()) {
                case "BLOCKED":
                    general.setBlocked(general.getBlocked() + 1);
                    break;
                case "WAITING":
                    general.setWaiting(general.getWaiting() + 1);
                    break;
                case "RUNNABLE":
                    general.setRunnable(general.getRunnable() + 1);
                    break;
                default:
                    general.setTimedWaiting(general.getTimedWaiting() + 1);
                    break;
            }
        });
        return general;
    }

    private Comparator<ThreadInfoDto> getThreadDumpComparator(String orderBy, String order) {
        // "cpu" sorts by cpu and anything else by elapsed. Nulls come first in ascending order;
        // only "desc" reverses, which also moves nulls last.
        Function<ThreadInfoDto, Comparable> keyExtractor = Objects.equals(orderBy, "cpu")
                ? ThreadInfoDto::getCpu : ThreadInfoDto::getElapsed;
        Comparator<ThreadInfoDto> comparator = Comparator.comparing(
                keyExtractor, Comparator.nullsFirst(Comparator.naturalOrder()));
        return "desc".equals(order) ? comparator.reversed() : comparator;
    }

    private Comparator<StackInfoDto> getStackComparator(String orderBy, String order) {
        if (Objects.equals("status", orderBy)) {
            return getComparator(StackInfoDto::getStatus, order);
        }
        return getComparator(StackInfoDto::getQuantity, order);
    }

    private Comparator<Monitor2ThreadsDto> getMonitorComparator(String orderBy, String order) {
        if (Objects.equals(orderBy, WAITING)) {
            return getComparator(Monitor2ThreadsDto::getWaiting, order);
        }
        return getComparator(Monitor2ThreadsDto::getLocked, order);
    }

    private <T, U extends Comparable<? super U>> Comparator<T> getComparator(
            Function<T, ? extends U> keyExtractor, String order) {
        if (Objects.equals(ASC, order)) {
            return Comparator.comparing(keyExtractor);
        }
        return Comparator.comparing(keyExtractor).reversed();
    }

    private String getDirPathById(String id, String jvmId, String userId, String fileName) {
        // Builds dataDir/threadDump/userId/jvmId/id/fileName. A path that leaves the root and a
        // missing file both give THREAD_DUMP_FILE_NOT_EXIT.
        String path = properties.getRecording().getDataDir() + THREAD_DUMP_ROOT_FOLDER
                + File.separator + userId + File.separator + jvmId + File.separator + id + File.separator + fileName;
        checkPathValid(path);
        if (!FileExtUtils.exists(path)) {
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.THREAD_DUMP_FILE_NOT_EXIT);
        }
        return path;
    }

    private void checkPathValid(String path) {
        String prefix = properties.getRecording().getDataDir() + THREAD_DUMP_ROOT_FOLDER;
        try {
            // Canonical paths resolve ".." and symbolic links before the prefix test; an
            // IOException while resolving is treated as an invalid path.
            if (!new File(path).getCanonicalPath().startsWith(new File(prefix).getCanonicalPath())) {
                log.error("path invalid, path: {}", path);
                throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.THREAD_DUMP_FILE_NOT_EXIT);
            }
        } catch (IOException e) {
            log.error("path invalid, path: {}", path, e);
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.THREAD_DUMP_FILE_NOT_EXIT);
        }
    }

    /**
     * Starts parse tasks for all saved recordings that have not been parsed yet.
     */
    public void getAndCreateParseTask() {
        // Each unparsed row's combined file at savePath/id is split and parsed in place. The flag
        // is set only on the loaded objects; saveAll then writes back every row, parsed or not.
        List<ThreadDumpRecording> threadDumpRecordings = threadRecordRepository.findAll();
        if (CollectionUtils.isEmpty(threadDumpRecordings)) {
            return;
        }
        threadDumpRecordings.forEach(item -> {
            if (item.getIsParsed()) {
                return;
            }
            String readString = FileExtUtils.readString(item.getSavePath() + File.separator + item.getId());
            String[] strArray = readString.split(THREAD_DUMP_END);
            String folder = item.getSavePath();
            List<RawThreadDump> threadDumps = new ArrayList<>();
            for (String content : strArray) {
                if (content.contains(THREAD_DUMP_CHECK)) {
                    createParseTask(content, folder, threadDumps);
                }
            }
            item.setIsParsed(true);
        });
        threadRecordRepository.saveAll(threadDumpRecordings);
    }
}
