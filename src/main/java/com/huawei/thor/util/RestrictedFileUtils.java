/*
 * Sets owner-only POSIX permissions on single files or on whole trees. The public methods pick a
 * permission set and whether the top directory is included, then call restrict, which walks a
 * directory, or setPermissions, which applies one set to one path. Both private methods give up
 * quietly when POSIX permissions are not supported.
 */
package com.huawei.thor.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * Narrows file permissions to the owner of the process. Directories keep rwx for the owner so
 * their content can still be managed; only files lose write access when made read-only. On file
 * systems without POSIX permissions nothing is changed. Failures are logged, not thrown.
 */
@Slf4j
public class RestrictedFileUtils {
    private static final Set<PosixFilePermission> DIR_PERMISSIONS = PosixFilePermissions.fromString("rwx------");

    private static final Set<PosixFilePermission> READ_WRITE_PERMISSIONS = PosixFilePermissions.fromString("rw-------");

    private static final Set<PosixFilePermission> READ_ONLY_PERMISSIONS = PosixFilePermissions.fromString("r--------");

    /**
     * Worked out once when the class loads; every public method does nothing when it is false.
     */
    private static final boolean IS_POSIX = FileSystems.getDefault().supportedFileAttributeViews().contains("posix");

    private RestrictedFileUtils() {
    }

    /**
     * A file becomes owner read-only; for a directory, every file below it becomes owner read-only
     * and every sub directory owner-only.
     *
     * @param path file or directory
     */
    public static void restrictReadOnlyFileAccess(String path) {
        restrict(path, READ_ONLY_PERMISSIONS, false);
    }

    /**
     * A file becomes owner read-write; for a directory, every file below it becomes owner
     * read-write and every sub directory owner-only.
     *
     * @param path file or directory
     */
    public static void restrictReadWriteFileAccess(String path) {
        restrict(path, READ_WRITE_PERMISSIONS, false);
    }

    /**
     * Like restrictReadWriteFileAccess, and a directory itself becomes owner-only too.
     *
     * @param path file or directory
     */
    public static void restrictReadWriteFileIncludeSelf(String path) {
        restrict(path, READ_WRITE_PERMISSIONS, true);
    }

    /**
     * Key stores and other secret files: owner read-write only.
     *
     * @param path file
     */
    public static void restrictSecurityFileAccess(String path) {
        if (path == null || !IS_POSIX) {
            return;
        }
        // Applied to the path itself, with no walk and no existence check, so a missing file only
        // produces a logged warning from setPermissions.
        setPermissions(Paths.get(path), READ_WRITE_PERMISSIONS);
    }

    /**
     * Owner read-write only.
     *
     * @param file file
     * @throws IOException when the permissions cannot be set
     */
    public static void setFileReadAndWrite(File file) throws IOException {
        if (IS_POSIX) {
            // Unlike the other methods, this one passes the IOException on to the caller.
            Files.setPosixFilePermissions(file.toPath(), READ_WRITE_PERMISSIONS);
        }
    }

    /**
     * Sets the given permissions, e.g. "rwx------", on the file or directory itself.
     *
     * @param file        file or directory
     * @param permissions permissions in "rwxrwxrwx" form
     */
    public static void setFilePermissions(File file, String permissions) {
        if (file == null || !IS_POSIX) {
            return;
        }
        // fromString runs outside any try, so a string not in the nine-character rwxrwxrwx form
        // throws IllegalArgumentException to the caller.
        setPermissions(file.toPath(), PosixFilePermissions.fromString(permissions));
    }

    private static void restrict(String path, Set<PosixFilePermission> filePermissions, boolean isIncludeSelf) {
        if (path == null || !IS_POSIX) {
            return;
        }
        Path root = Paths.get(path);
        // A missing path returns without a log entry, unlike a failure to set permissions.
        if (!Files.exists(root)) {
            return;
        }
        // A plain file gets the requested set whatever isIncludeSelf says.
        if (!Files.isDirectory(root)) {
            setPermissions(root, filePermissions);
            return;
        }
        // Files.walk yields the root first, and the filter drops it unless isIncludeSelf, so
        // restrictReadWriteFileAccess on a directory changes the entries but not the directory's
        // own mode. setPermissions handles each entry, so one failing entry is logged and the walk
        // goes on; try-with-resources closes the stream and its directory handles.
        try (Stream<Path> paths = Files.walk(root)) {
            paths.filter(item -> isIncludeSelf || !item.equals(root))
                .forEach(item -> setPermissions(item, Files.isDirectory(item) ? DIR_PERMISSIONS : filePermissions));
        } catch (IOException | SecurityException e) {
            log.warn("failed to restrict access of {}. e.getMessage() : {}", path, e.getMessage());
        }
    }

    private static void setPermissions(Path path, Set<PosixFilePermission> permissions) {
        try {
            Files.setPosixFilePermissions(path, permissions);
        } catch (IOException | UnsupportedOperationException | SecurityException e) {
            log.warn("failed to restrict access of {}. e.getMessage() : {}", path, e.getMessage());
        }
    }
}
