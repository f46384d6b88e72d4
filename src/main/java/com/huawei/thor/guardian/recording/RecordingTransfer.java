/*
 * Resolves the recording data directory once, when the class loads, and offers static helpers that
 * size or delete files under it, plus instance methods that move files over a WireIo connection.
 * GUARDIAN_RECORDING_DATA_DIR is initialized first because its initializer comes before the static
 * block in the text, so GUARDIAN_DIR and GUARDIAN_RECORDING_LOG_DIR can be derived from it. send
 * and receive start the I/O on the common fork-join pool and return at once with a future that the
 * background task completes.
 */
package com.huawei.thor.guardian.recording;

import com.huawei.thor.guardian.exception.GuardianErrorCode;
import com.huawei.thor.guardian.exception.GuardianException;
import com.huawei.thor.profiler.util.FileUtils;
import com.huawei.thor.profiler.wire.WireIo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * 用于录制文件（Recording）的传输过程，使用WireIo与数据分析节点进行上传和下载
 */
@Slf4j
public class RecordingTransfer {
    /**
     * recording文件存储的路径，默认为jar所在目录上一级的data/目录，找不到时使用临时目录
     */
    public static final String GUARDIAN_RECORDING_DATA_DIR = locateRecordingDir();

    public static final String GUARDIAN_RECORDING_LOG_DIR;

    public static final String GUARDIAN_DIR;

    @NonNull
    private WireIo io;

    static {
        // GUARDIAN_DIR is the text before the last "data" in the data dir. For example,
        // /opt/app/data/ gives /opt/app/. If "data" does not occur, Math.max turns -1 into 0 and
        // the result is empty.
        GUARDIAN_DIR = GUARDIAN_RECORDING_DATA_DIR.substring(0, Math.max(0, GUARDIAN_RECORDING_DATA_DIR.lastIndexOf("data")));
        GUARDIAN_RECORDING_LOG_DIR = GUARDIAN_DIR + File.separator + "log";
    }

    public RecordingTransfer(@NonNull WireIo io) {
        this.io = io;
    }

    /**
     * Check and get the recording file size.
     *
     * @param rid the id of the recording
     * @return file size in byte
     */
    public static Long checkAndGetRecordingFileSize(String rid) {
        // The data dir normally ends with a separator, so rid is appended as a plain file name.
        String source = GUARDIAN_RECORDING_DATA_DIR + rid;
        return checkAndGetRecordingFileSizeByPath(source);
    }

    /**
     * Check and get the recording file size.
     *
     * @param source file name
     * @return file size in byte
     */
    public static Long checkAndGetRecordingFileSizeByPath(String source) {
        Path path = Paths.get(source);
        File recordingFile = path.toFile();
        // Returns 0 for a missing, unreadable or non-regular file, so callers cannot tell that
        // case from an empty file.
        if (recordingFile.isFile() && recordingFile.canRead()) {
            return recordingFile.length();
        } else {
            log.warn("recording file for recording {} is not not found or readable", source);
            return 0L;
        }
    }

    /**
     * Looks for data beside the jar's parent directory. The canonical path resolves "..", so
     * lib/../data becomes the sibling data directory.
     */
    private static String locateRecordingDir() {
        File file = null;
        File jarDir = FileUtils.findJarDir(RecordingTransfer.class).orElse(null);
        if (jarDir != null) {
            try {
                file = Paths.get(jarDir.getPath(), File.separator, "..", File.separator, "data").toFile();
            } catch (InvalidPathException | UnsupportedOperationException e) {
                log.warn("failed to locate recording dir. stack trace : ", e);
            }
        }
        // fallback to tmp directory.
        try {
            if (file == null || !file.exists()) {
                // Falls back to a new temporary directory when no jar dir was found or the
                // candidate does not exist. exists() accepts any existing entry, not only a
                // directory.
                file = Files.createTempDirectory("thor_recording_data").toFile();
            }
            String path = file.getCanonicalPath();
            // Adds a trailing separator so that GUARDIAN_RECORDING_DATA_DIR + rid forms a path
            // inside the directory.
            if (!path.isEmpty() && !path.endsWith(File.separator)) {
                path += File.separator;
            }
            return path;
        } catch (IOException e) {
            log.error("failed to create tmp recording data path. stack trace : ", e);
            // An empty result makes every DATA_DIR + name path relative to the working directory.
            return "";
        }
    }

    /**
     * Package-private entry used by TransferSession.saveRecording. The future completes with true
     * once receiveFile returns, or exceptionally with a GuardianException carrying a generic
     * message when it throws IOException.
     */
    CompletableFuture<Boolean> receive(String dest) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        Path path = Paths.get(dest);
        log.info("going to save recording at path {}", dest);
        CompletableFuture.runAsync(() -> {
            try {
                io.receiveFile(path.toFile());
                future.complete(true);
            } catch (IOException e) {
                log.error("failed to save recording. stack trace : ", e);
                future.completeExceptionally(GuardianException.create(GuardianErrorCode.SAMPLING_DUMP_RECORDING_FAILED,
                    "failed to save recording file on server. see more details in the server log."));
            }
        });

        return future;
    }

    public CompletableFuture<Long> send(String rid) {
        CompletableFuture<Long> future = new CompletableFuture<>();
        String source = GUARDIAN_RECORDING_DATA_DIR + rid;
        // Resolves rid inside the data dir, then delegates to the two-argument send.
        return send(source, future);
    }

    /**
     * The caller supplies the future, so it can attach handlers before the send starts. The same
     * future is returned and completed with the byte count from sendFile, or with the IOException.
     */
    public CompletableFuture<Long> send(String source, CompletableFuture<Long> future) {
        Path path = Paths.get(source);
        // send the file asynchronously and complete the future with the result of sendFile
        CompletableFuture.runAsync(() -> {
            try {
                long total = io.sendFile(path.toFile());
                future.complete(total);
            } catch (IOException e) {
                log.error("Failed to send file {}. stack trace : ", source, e);
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    /**
     * 删除recording目录下的文件
     *
     * @param rid    文件名
     * @param suffix 文件后缀
     */
    public static void deleteRecordingRelatedFile(String rid, String suffix) {
        Objects.requireNonNull(rid, "rid is required");
        // A null suffix is treated as no suffix.
        String fileName = rid + (suffix == null ? "" : suffix);
        File recordingFile = new File(GUARDIAN_RECORDING_DATA_DIR + fileName);
        // File.delete returns false for a missing file or a non-empty directory; the outcome is
        // only logged, never thrown.
        boolean isAns = recordingFile.delete();
        log.info("recording file {} is {} deleted.", rid, (isAns ? "" : "NOT "));
    }

    /**
     * Deletes the given path as is, without prefixing the data dir.
     */
    public static void deleteRecordingRelatedFile(String path) {
        Objects.requireNonNull(path, "rid is required");
        File recordingFile = new File(path);
        boolean isAns = recordingFile.delete();
        log.info("recording file {} is {} deleted.", path, (isAns ? "" : "NOT "));
    }
}
