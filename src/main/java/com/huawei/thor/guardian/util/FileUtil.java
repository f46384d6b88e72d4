/*
 * Creates a single empty file, making any missing parent directories first, and reports problems
 * only through the log so that callers never see an exception.
 */
package com.huawei.thor.guardian.util;

import java.io.File;
import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

/**
 * File helpers of the guardian.
 */
@Slf4j
public final class FileUtil {
    private FileUtil() {
    }

    /**
     * Creates the file, and its missing parent directories, when it does not exist yet. Failures
     * are only logged.
     *
     * @param path file path
     */
    public static void createDirOrFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            return;
        }
        File parent = file.getParentFile();
        // A null parent means a bare file name in the working directory; when mkdirs fails the
        // method stops here, so createNewFile is never tried.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            log.warn("failed to create directory {}", parent.getPath());
            return;
        }
        try {
            // A false result means the file appeared between the exists check and this call.
            if (!file.createNewFile()) {
                log.warn("file {} is not created", path);
            }
        } catch (IOException e) {
            log.warn("failed to create file {}. e.getMessage() : {}", path, e.getMessage());
        }
    }
}
