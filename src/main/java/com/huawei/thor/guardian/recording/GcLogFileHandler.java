/*
 * Handles GC log requests for one process. A stop request sets the cancel flag of a running
 * transfer. Otherwise the code finds the directory of the configured log path, first copying it
 * out of a container when ContainerUtil supplies a temporary copy. It keeps files whose names
 * match the configured name with %p and %t filled in, copies them into a per-request directory
 * under the recording data dir, and checks their total size against a limit. It sends a single
 * reply, either a size failure or a comma-separated list of file names, then zips and uploads each
 * file on a thread pool. TRANSFORM_CANCEL_TAG is static and shared by all instances; it maps a
 * gcLogId to the flag that stop requests set and worker tasks read.
 */
package com.huawei.thor.guardian.recording;

import com.huawei.thor.guardian.message.EnablerCommand;
import com.huawei.thor.guardian.message.EnablerCommandType;
import com.huawei.thor.guardian.message.EnablerError;
import com.huawei.thor.guardian.message.EnablerResponse;
import com.huawei.thor.guardian.message.EnablerResponseCode;
import com.huawei.thor.guardian.message.GcLogInfo;
import com.huawei.thor.guardian.message.VmCmdResponse;
import com.huawei.thor.guardian.util.CompressUtil;
import com.huawei.thor.guardian.util.ContainerUtil;
import com.huawei.thor.guardian.util.GuardianThreadPoolUtils;
import com.huawei.thor.guardian.util.RecordingUtil;
import com.huawei.thor.profiler.util.FileUtils;
import com.huawei.thor.profiler.wire.WireIo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * gc详单文件下载
 */
@Slf4j
@RequiredArgsConstructor
public class GcLogFileHandler {
    /**
     * Placeholder in the configured file name, replaced with the process id, either bare or
     * prefixed with "pid".
     */
    private static final String PLACEHOLDER_PID = "%p";

    /**
     * Placeholder in the configured file name, replaced with a start-time string from
     * getStartTimeList.
     */
    private static final String PLACEHOLDER_TIME = "%t";

    /**
     * Keyed by gcLogId. Because it is static, a stop handled by any instance reaches the tasks
     * started by another. An entry is created when the first file transfer is scheduled and is
     * removed by a stop request or by the size-limit failure path.
     */
    private static final Map<String, AtomicBoolean> TRANSFORM_CANCEL_TAG = new ConcurrentHashMap<>();

    @NonNull
    private RecordingUtil recordingUtil;

    @NonNull
    private String guardianId;

    @NonNull
    private WireIo wireIo;

    /**
     * getStartTimeList resets the time zone of both formatters on every call, so their zone is
     * always the one from the last request this instance handled.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm");

    /**
     * Second-precision pattern; its output is what gets substituted for %t when matching file
     * names.
     */
    private SimpleDateFormat formatTotal = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    /**
     * The reply is sent before any upload starts. Uploads then run asynchronously per file, so
     * this method returns while compression and transfer may still be in progress.
     */
    public void handleFileCheck(String cid, String vid, EnablerCommand command) {
        String gcLogId = command.getGcLogInfo().getGcLogId();
        // 停止传输gc镜像
        boolean isStop = command.getGcLogInfo().getStop();
        if (isStop) {
            // 取消传输
            AtomicBoolean atomicBoolean = TRANSFORM_CANCEL_TAG.remove(gcLogId);
            // A stop request sends no reply. Tasks that have not yet passed their cancel check see
            // true and delete their files instead of uploading them.
            if (Objects.nonNull(atomicBoolean)) {
                atomicBoolean.set(true);
            }
            return;
        }
        StringBuilder buffer = new StringBuilder();
        List<File> files = getTransferFiles(command.getGcLogInfo(), vid);
        // The sum is in whole MB, truncated by integer division in getFilesSizeSum.
        long filesSizeSum = getFilesSizeSum(files);

        // 大于设置的门限值返回失败，并提示原因
        EnablerResponse.Builder response = EnablerResponse.newBuilder();
        // The limit is compared with the truncated MB value. For example, 1,992,294 bytes (about
        // 1.9 MB) becomes 1 and passes a limit of 1.
        if (filesSizeSum > command.getGcLogInfo().getMaxSize()) {
            // The failure output is the MB figure followed by a fixed marker text; the attached
            // EnablerError is an empty builder.
            buffer.append(filesSizeSum).append(", gc.log.size.exceeds.limit");
            EnablerError.Builder error = EnablerError.newBuilder();
            VmCmdResponse.Builder cmdResponse = VmCmdResponse.newBuilder()
                    .setOutput(buffer.toString()).setType(command.getVmCmd().getType());
            response.setCode(EnablerResponseCode.FAILED);
            response
                    .setCid(cid)
                    .setGid(guardianId)
                    .setVid(vid)
                    .setType(EnablerCommandType.GC_LOG)
                    .setError(error)
                    .setCmdResponse(cmdResponse);
            // 发送消息
            wireIo.sendMessage(response.build(), ex -> log.error("failed to check gc log file response. stack trace : ", ex));
            // Drops any cancel tag for this id, so a later request with the same id starts with a
            // fresh flag.
            TRANSFORM_CANCEL_TAG.remove(gcLogId);
            return;
        }

        // Builds output with a trailing comma, e.g. "a.log,b.log,"; an empty file list gives an
        // empty output and no transfers.
        files.forEach(logFile -> {
            buffer.append(logFile.getName()).append(",");
        });
        VmCmdResponse.Builder cmdResponse = VmCmdResponse.newBuilder().setType(command.getVmCmd().getType());
        cmdResponse.setOutput(buffer.toString());
        response
                .setCid(cid)
                .setGid(guardianId)
                .setVid(vid)
                .setType(EnablerCommandType.GC_LOG)
                .setCmdResponse(cmdResponse);
        // 发送消息
        wireIo.sendMessage(response.build(), ex -> log.error("failed to check gc log file response. stack trace : ", ex));
        // 传输文件
        for (File file : files) {
            try {
                // 设置一个任务标识
                AtomicBoolean cancelTag = TRANSFORM_CANCEL_TAG.computeIfAbsent(gcLogId, key -> new AtomicBoolean(Boolean.FALSE));
                // computeIfAbsent returns the same flag for every file of this id, so one stop
                // cancels all pending tasks. If getCanonicalPath throws, only that file is skipped
                // and the loop continues.
                transferGcLogFiles(gcLogId, file.getCanonicalPath(), file.getName(), cancelTag);
            } catch (IOException e) {
                log.warn("transfer gc log files warn: {}", e.getMessage());
            }
        }
    }

    /**
     * 求多个文件大小之和
     *
     * @param files 文件列表
     * @return 和
     */
    private long getFilesSizeSum(List<File> files) {
        long filesSize = 0;
        for (File file : files) {
            filesSize += file.length();
        }
        // 从字节转为MB
        filesSize = filesSize / 1024 / 1024;
        // Bytes are divided by 1024 twice with integer division, so any total under 1,048,576
        // bytes reports 0.
        return filesSize;
    }

    /**
     * A non-empty path must contain "/", because the directory is taken as the text before its
     * last "/"; an empty path yields no files. The pid argument is the request's vid, used both
     * for the container copy and for time-zone selection.
     */
    private List<File> getTransferFiles(GcLogInfo gcLogInfo, String pid) {
        // 获取gc log文件路径
        String filePath = gcLogInfo.getPath();
        if (filePath.isEmpty()) {
            return Collections.emptyList();
        }
        // 文件夹路径
        String prefixPath = filePath.substring(0, filePath.lastIndexOf("/"));
        // docker 传输gc详单
        Optional<String> tmpPrefixPath = ContainerUtil.receiveGcLogFileFromContainer(pid, prefixPath);
        // When ContainerUtil returns a temporary local copy, the code scans that copy instead of
        // the original directory.
        if (tmpPrefixPath.isPresent()) {
            prefixPath = tmpPrefixPath.get();
        }

        try {
            List<File> files = new ArrayList<>();
            File[] listFiles = Paths.get(prefixPath).toFile().listFiles();
            if (listFiles != null && listFiles.length > 0) {
                // listFiles returns null when the path is not a readable directory, which leaves
                // the list empty.
                files = getTransferFiles(listFiles, gcLogInfo, pid);
            }
            // The copy into the data directory happens inside the try, so the temporary container
            // copy is deleted only after its files were copied. The finally deletes the path
            // itself when it ends with "gclog_tmp_" plus pid, and otherwise deletes its parent
            // directory.
            return getFilesOrderByModified(files, gcLogInfo.getGcLogId());
        } finally {
            tmpPrefixPath.ifPresent(path -> {
                String suffix = "gclog_tmp_" + pid;
                if (path.endsWith(suffix)) {
                    //删除建立的gc镜像文件
                    FileUtils.deleteFile(new File(path));
                } else {
                    //删除建立的gc镜像文件
                    FileUtils.deleteFile(new File(path).getParent());
                }
            });
        }
    }

    // 先将所需文件复制到对应的zip目录，再对该目录下的文件按照修改时间升序排列
    private List<File> getFilesOrderByModified(List<File> files, String gcLogId) {
        // Works in the directory GUARDIAN_RECORDING_DATA_DIR/gcLogId. The returned list, and with
        // it the reported size, reflects everything in that directory after copying, not only the
        // files copied now.
        if (files.isEmpty()) {
            return Collections.emptyList();
        }
        // 创建的需要zip文件的的目录
        String tempPath = RecordingTransfer.GUARDIAN_RECORDING_DATA_DIR + File.separator + gcLogId;
        // Rejects ids that normalize to a location outside the data dir, such as "../x", or to the
        // data dir itself, such as "" or ".".
        if (!isInsideDataDir(tempPath)) {
            log.warn("gc log id {} does not resolve to a directory inside the recording data dir", gcLogId);
            return Collections.emptyList();
        }
        File pathFile = new File(tempPath);
        // A failed mkdirs is only logged; the copies that follow then fail with IOException and
        // are caught below.
        if (!pathFile.exists() && !pathFile.mkdirs()) {
            log.warn("the file of {} does not exist!", tempPath);
        }

        // 将所需文件都放在对应的文件夹下，之再把文件夹压缩即可
        try {
            for (File file : files) {
                // 建立对应的文件对象
                File toFile = new File(tempPath + File.separator + file.getName());
                // 复制源文件到与新文件对应的路径
                if (!Files.isSymbolicLink(file.toPath()) && !Files.isSymbolicLink(toFile.toPath())) {
                    // Without REPLACE_EXISTING, a file already present from an earlier request
                    // with the same id causes FileAlreadyExistsException. Because the catch is
                    // outside the loop, the first failure stops the remaining copies.
                    // COPY_ATTRIBUTES keeps the source modification time, which the sort below
                    // relies on.
                    Files.copy(
                            file.toPath(),
                            toFile.toPath(),
                            StandardCopyOption.COPY_ATTRIBUTES);
                } else {
                    log.error("copy file failed, {} or {} is symbolic link.", file.toPath(), toFile.toPath());
                }
            }
        } catch (IOException e) {
            log.error("copy file filed, errorMessage : {}", e.getMessage());
        }
        // 将所需要的所有文件放在特定的地方后，返回这个目录，进行排序
        File[] fileArr = Paths.get(tempPath).toFile().listFiles();
        if (Objects.isNull(fileArr)) {
            return Collections.emptyList();
        }
        // Sorts by modification time ascending, oldest first, so the upload tasks are scheduled in
        // write order.
        Arrays.sort(fileArr, Comparator.comparingLong(File::lastModified));
        return Arrays.asList(fileArr);
    }

    /**
     * Both paths are made absolute and normalized before comparing. Path.startsWith compares whole
     * name elements, so a base of /d/data does not match /d/data2/x.
     */
    private static boolean isInsideDataDir(String path) {
        Path base = Paths.get(RecordingTransfer.GUARDIAN_RECORDING_DATA_DIR + File.separator)
                .toAbsolutePath().normalize();
        Path target = Paths.get(path).toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * The configured name is the text after the last "/" and may still contain %p or %t.
     */
    private List<File> getTransferFiles(File[] listFiles, GcLogInfo gcLogInfo, String vid) {
        // 查看给定目录下是否有gc log文件
        String pid = gcLogInfo.getPid();
        String fileName = gcLogInfo.getPath().substring(gcLogInfo.getPath().lastIndexOf("/") + 1);
        long jvmStartTime = gcLogInfo.getJvmStartTime();
        // The default zone is used when the request's vid equals the log's pid; otherwise the zone
        // comes from getTimeZoneId.
        TimeZone timeZone = vid.equals(pid) ? TimeZone.getDefault() : TimeZone.getTimeZone(gcLogInfo.getTimeZoneId());
        Set<String> startTimeStrSet = getStartTimeList(jvmStartTime, timeZone);
        // 过滤掉无关的文件
        return Arrays.stream(listFiles)
                .filter(file -> checkFileCanTransfer(file, startTimeStrSet, fileName, pid, jvmStartTime))
                .collect(Collectors.toList());
    }

    /**
     * Produces three strings to tolerate the gap between the recorded start time and the time
     * placed in the file name. For example, a start at 10:00:00.500 gives 09:59:59, 10:00:00 and
     * 10:00:01 in formatTotal's pattern.
     */
    private Set<String> getStartTimeList(long jvmStartTime, TimeZone timeZone) {
        Set<String> result = new HashSet<>();
        // 设置时区
        format.setTimeZone(timeZone);
        formatTotal.setTimeZone(timeZone);
        for (int addTime = -1; addTime < 2; addTime++) {
            result.add(formatTotal.format(new Date(jvmStartTime + addTime * 1000L)));
        }
        return result;
    }

    /**
     * 查询文件是否可以传输,true代表不能传,false代表可以传
     *
     * @param file      文件
     * @param fileName  文件名
     * @param startTime 服务启动时间
     * @return 是true否false
     */
    private boolean isExcludedFromTransfer(File file, String fileName, long startTime) {
        // Here fileName is the configured name, not file.getName(). A configured name without
        // placeholders names one fixed file, so a match that was last modified before the JVM
        // start is treated as old and excluded. Directories are always excluded.
        boolean isPreCheckPass = false;
        // 文件名中不含有占位符，并且修改时间早于程序启动时间，肯定是历史文件
        if (!fileName.contains(PLACEHOLDER_PID) && !fileName.contains(PLACEHOLDER_TIME) &&
                file.lastModified() < startTime) {
            isPreCheckPass = true;
        }
        return fileName.endsWith(".swp") || file.isDirectory() || isPreCheckPass;
    }

    /**
     * 查询文件是否可以传输,true代表可以传,false代表不能传
     *
     * @param file         文件
     * @param timeStrSet   服务启动时间
     * @param fileName     文件名
     * @param pid          编号
     * @param jvmStartTime 服务启动时间
     * @return 是true否false
     */
    private boolean checkFileCanTransfer(File file, Set<String> timeStrSet,
                                         String fileName, String pid, long jvmStartTime) {
        // Accepts a file when its real name contains any of the expanded patterns for one of the
        // start-time strings.
        if (isExcludedFromTransfer(file, fileName, jvmStartTime)) {
            return false;
        }
        String realFileName = file.getName();
        log.debug("gc log current: {}", realFileName);
        for (String jvmTimeStr : timeStrSet) {
            //校验文件名是否有pid,如果有pid,按照pid前缀的glob
            String replaceName = fileName.replace(PLACEHOLDER_TIME, jvmTimeStr);
            String otherReplaceName = replaceName.replace(PLACEHOLDER_PID, "pid" + pid);
            replaceName = replaceName.replace(PLACEHOLDER_PID, pid);
            log.debug(", match 11: {}, match 8: {}", replaceName, otherReplaceName);
            if (realFileName.contains(replaceName) || realFileName.contains(otherReplaceName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * gc log的详单文件
     *
     * @param gcLogId   gc详单id
     * @param checkName 文件路径
     * @param filename  文件名字
     */
    private void transferGcLogFiles(String gcLogId, String checkName, String filename,
                                    AtomicBoolean cancelTag) {
        // Runs on the shared guardian pool, one task per file, so files of a single request may be
        // compressed and uploaded concurrently.
        GuardianThreadPoolUtils.getInstance().execute(() -> {
            // 压缩文件
            String sourceZipPath = checkName + ".zip";
            try (FileOutputStream fos = new FileOutputStream(sourceZipPath)) {
                CompressUtil.compress(checkName, fos);
            } catch (IOException e) {
                log.error("compress file failed, errorMessage : {}", e.getMessage());
            }
            // The flag is read once, after compression. A stop that arrives later does not stop
            // this file's upload. On cancel, the zip and the copy are deleted, then the per-id
            // directory if it is now empty. Otherwise transferRecordGc receives the uncompressed
            // path and the file name.
            if (cancelTag.get()) {
                // 删除zip包
                RecordingTransfer.deleteRecordingRelatedFile(checkName + ".zip");
                // 删除压缩前的文件
                RecordingTransfer.deleteRecordingRelatedFile(checkName);
                // 删除tmp文件夹
                FileUtils.deleteEmptyFolder(checkName.substring(0, checkName.lastIndexOf(File.separator)));
            } else {
                // 传输压缩包
                recordingUtil.transferRecordGc(gcLogId, checkName, filename);
            }
        });
    }
}
