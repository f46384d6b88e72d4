/*
 * Static file-system helpers for three jobs: finding the directory of the jar a class was loaded
 * from, deleting single files or whole trees, and checking paths before they are used.
 * deleteFile(String) and checkWriteSafe call validatePath first, which rejects any path containing
 * "..". The check methods throw IllegalArgumentException, while a failed delete is only logged as
 * a warning. The shared logger is configured once by LogUtil in the static block.
 */
package com.huawei.thor.profiler.util;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.logging.Logger;

public class FileUtils {

    private static final Logger log = Logger.getLogger(FileUtils.class.getName());

    static {
        LogUtil.resetLogger(log, FileUtils.class);
    }

    /**
     * find jar dir and return.
     */
    public static Optional<File> findJarDir(Class<?> clz) {
        // Resolves the code-source URL of the class to a File. Only when its canonical path ends
        // in .jar is the parent directory returned, so a class loaded from a directory of class
        // files yields empty.
        File jarFilePath = null;
        try {
            jarFilePath = new File(clz.getProtectionDomain().getCodeSource().getLocation().toURI());
            String canonicalPath = jarFilePath.getCanonicalPath();
            if (!canonicalPath.endsWith(".jar")) {
                return Optional.empty();
            } else {
                return Optional.ofNullable(jarFilePath.getParentFile());
            }
        } catch (IOException | URISyntaxException e) {
            log.warning("failed to locate agent jar file path. e.getMessage() : " + e.getMessage());
            return Optional.ofNullable(jarFilePath);
        }
    }

    public static void deleteFile(String path) {
        if (Strings.isNullOrEmpty(path)) {
            return;
        }
        validatePath(path);
        File file = new File(path);
        deleteFile(file);
    }

    /**
     * Works depth-first: a directory's children are removed before the directory itself, because
     * File.delete fails on a non-empty directory. A failed delete is only logged, so a parent
     * whose child could not be removed stays as well.
     */
    public static void deleteFile(File file) {

        if (!file.exists()) {
            return;
        }

        if (!file.isDirectory()) {
            if (!file.delete()) {
                log.warning("delete " + file.getName() + " failed!");
            }
        } else {
            // listFiles returns null when the directory cannot be listed, and the code then goes
            // straight to the delete attempt.
            File[] subFiles = file.listFiles();
            if (subFiles != null) {
                for (File subFile : subFiles) {
                    deleteFile(subFile);
                }
            }
            if (!file.delete()) {
                log.warning("delete " + file.getName() + " failed!");
            }
        }
    }

    /**
     * An existing file must itself be writable. A missing file needs a writable parent directory,
     * since it will be created there; for example "out.log", given as a relative path, checks the
     * working directory.
     */
    public static void checkWriteSafe(String filepath) {
        validatePath(filepath);
        File file = new File(filepath);
        boolean canWrite;
        if (file.exists()) {
            canWrite = Files.isWritable(Paths.get(filepath));
        } else {
            canWrite = Files.isWritable(Paths.get(file.getAbsoluteFile().getParent()));
        }

        if (!canWrite) {
            throw new IllegalArgumentException(filepath + " can't be writable");
        }
    }

    public static void checkReadSafe(String filepath) {
        if (!Files.isReadable(Paths.get(filepath))) {
            throw new IllegalArgumentException(filepath + " can't be readable");
        }
    }

    public static void validatePath(String path) {
        // The regex matches two dots anywhere, so "a/../b" is rejected and so is a name like
        // "v1..2". Null and empty paths pass.
        if (Strings.isNotEmpty(path) && path.matches(".*\\.\\..*")) {
            throw new IllegalArgumentException("unsafe path: " + path);
        }
    }

    public static void deleteEmptyFolder(String folderPath) {
        File file = new File(folderPath);
        // Only an existing directory with no entries is removed; a non-empty or missing path is
        // left alone without a message.
        if (file.isDirectory() && file.listFiles().length == 0) {
            if (!file.delete()) {
                log.warning("delete " + folderPath + " failed!");
            }
        }
    }

    public static boolean exists(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

}
