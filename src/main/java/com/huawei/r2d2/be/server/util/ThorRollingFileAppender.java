/*
 * Extends the logback rolling file appender so that setting the log file path also tightens
 * permissions on every entry in that file's parent directory. On non-Windows systems each entry
 * gets owner read and write only; on Windows the readable and writable flags are set instead.
 * Nothing changes when the configured file does not yet exist, and a failure on one entry is
 * reported without stopping the others.
 */
package com.huawei.r2d2.be.server.util;

import ch.qos.logback.core.rolling.RollingFileAppender;

import com.huawei.r2d2.be.jfr.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * 修改配置的日志文件名时，修改日志目录下各文件的读写属性，非Windows下设置为 600
 *
 */
public class ThorRollingFileAppender<E> extends RollingFileAppender<E> {

    @Override
    public void setFile(String file) {
        super.setFile(file);
        File logFile = new File(file);

        if (logFile.exists()) {
            File[] logs = logFile.getAbsoluteFile().getParentFile().listFiles();
            Optional.ofNullable(logs).ifPresent(notNullLogs -> {
                for (File log : notNullLogs) {
                    changeFoldersPermission(log);
                }
            });
        }
    }

    private void changeFoldersPermission(File file) {
        if (SystemUtil.isWindows()) {
            file.setReadable(true);
            file.setWritable(true);
            super.addInfo("file is read allow.");
        } else {
            try {
                Set<PosixFilePermission> set = new HashSet<>();
                set.add(PosixFilePermission.OWNER_READ);
                set.add(PosixFilePermission.OWNER_WRITE);
                // This replaces the whole permission set rather than adding to it, so group and
                // other bits are removed, leaving mode 600.
                Files.setPosixFilePermissions(file.toPath(), set);
            } catch (IOException e) {
                super.addError("change file permission error", e);
            }
        }
    }
}
