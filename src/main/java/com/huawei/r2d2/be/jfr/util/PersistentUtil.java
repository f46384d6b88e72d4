/*
 * Restricts POSIX permissions on persisted output: directories, walked recursively, become owner
 * read, write and execute only, and listed files become owner read only. Both methods return at
 * once on Windows and log an IOException instead of throwing it.
 */
package com.huawei.r2d2.be.jfr.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PersistentUtil {
    /**
     * 设置控制文件夹权限
     *
     * @param dir 文件夹路径
     */
    public static void changeFolderPermission(String dir) {
        if (SystemUtil.isWindows()) {
            return;
        }

        File file = new File(dir);
        if (!file.isDirectory()) {
            return;
        }
        try {
            File[] files = file.listFiles();
            // Children are visited first, and a non-directory returns at once, so only
            // subdirectories change, from the bottom up.
            for (File data : files) {
                changeFolderPermission(data.getCanonicalPath());
            }
            Set<PosixFilePermission> perms = new HashSet<>();
            perms.add(PosixFilePermission.OWNER_READ);
            perms.add(PosixFilePermission.OWNER_WRITE);
            perms.add(PosixFilePermission.OWNER_EXECUTE);
            Files.setPosixFilePermissions(Paths.get(dir), perms);
        } catch (IOException e) {
            log.error("failed to change file permission.", e);
        }
    }

    /**
     * 为文件设置权限
     *
     * @param files 文件路径
     */
    public static void changeFilePermission(String[] files) {
        if (SystemUtil.isWindows()) {
            return;
        }

        if (files == null || files.length == 0) {
            return;
        }
        // Granting only OWNER_READ removes every group and other permission and also the owner's
        // write permission.
        Set<PosixFilePermission> perms = new HashSet<>();
        perms.add(PosixFilePermission.OWNER_READ);
        try {
            // One IOException ends the loop, so later files in the array keep their permissions.
            for (String filePath : files) {
                Path path = Paths.get(filePath);
                Files.setPosixFilePermissions(path, perms);
            }
        } catch (IOException e) {
            log.error("failed to change file permission.", e);
        }
    }

}
