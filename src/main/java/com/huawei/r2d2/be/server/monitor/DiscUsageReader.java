/*
 * Builds a DiscUsage sample for the directory the server works in. It records the partition's
 * total and used space, the recursive size of that directory's files, and the configured needed
 * space and alarm thresholds, with all sizes in whole megabytes. read throws
 * ResourceNotFoundException when the chosen directory does not exist.
 */
package com.huawei.r2d2.be.server.monitor;

import com.huawei.r2d2.be.jfr.util.SystemUtil;
import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.r2d2.be.server.dto.ResourceType;
import com.huawei.r2d2.be.server.entity.DiscUsage;
import com.huawei.r2d2.be.server.exception.ResourceNotFoundException;
import com.huawei.thor.profiler.util.FileUtils;
import com.huawei.thor.profiler.util.Strings;

import java.io.File;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * DiscUsageReader
 */
@Component
@Slf4j
public class DiscUsageReader {
    /**
     * The SpEL expression multiplies the configured value by 1024, so a setting of 10 becomes
     * 10240 MB.
     */
    @Value("#{${thor.storage.needed} * 1024}")
    private long softNeededInMegabyte;

    @Value("${thor.storage.alarm-threshold-start}")
    private int startAlarmThreshold;

    @Value("${thor.storage.alarm-threshold-cancel}")
    private int cancelAlarmThreshold;

    @Autowired
    private ThorServerProperties thorServerProperties;

    /**
     * read disc usage info
     *
     * @return disc usage info
     */
    public DiscUsage read() {
        File processPath;
        // On Windows the JVM's user.dir is used after FileUtils.validatePath. Elsewhere the procfs
        // link to this process's working directory is used, unless a configured home directory
        // takes precedence.
        if (SystemUtil.isWindows()) {
            String path = System.getProperty("user.dir");
            FileUtils.validatePath(path);
            processPath = new File(path);
        } else {
            // use current process working directory.
            String processStartPath = "/proc/" + ProcessHandle.current().pid() + "/cwd";
            if (Strings.isNotEmpty(thorServerProperties.getHomeDir())) {
                processStartPath = thorServerProperties.getHomeDir();
            }
            processPath = new File(processStartPath);
        }

        if (!processPath.exists()) {
            throw new ResourceNotFoundException(ResourceType.DIRECTORY, processPath.getPath());
        }
        long total = processPath.getTotalSpace();
        // Used space is everything not usable by this JVM, so space the file system keeps back
        // also counts as used.
        long used = total - processPath.getUsableSpace();
        return DiscUsage.builder()
                .partitionTotalInMegabyte(byte2Megabyte(total))
                .partitionUsedInMegabyte(byte2Megabyte(used))
                .softUsedInMegabyte(byte2Megabyte(getWorkDirSpace(processPath)))
                .softNeededInMegabyte(softNeededInMegabyte)
                .startAlarmThreshold(startAlarmThreshold)
                .cancelAlarmThreshold(cancelAlarmThreshold)
                .build();
    }

    private long getWorkDirSpace(final File processPath) {
        // A path that exists but is not a directory counts as 0 MB of working-directory usage.
        if (!processPath.exists() || !processPath.isDirectory()) {
            return 0;
        }
        return calcTotalSizeOfFilesInDir(processPath);
    }

    /**
     * Recursively traverse to calculate the size of all files in the directory
     *
     * @param file    The path of the file
     */
    private long calcTotalSizeOfFilesInDir(final File file) {
        long total;
        if (file.isFile()) {
            return file.length(); // If it is a file, return the size directly
        } else {
            File[] allFiles = file.listFiles();
            total = 0;
            // listFiles returns null for a directory it cannot list; such a directory adds 0
            // instead of failing the whole sample.
            if (allFiles != null) { // Avoid file without permission and return empty
                for (File f : allFiles) {
                    total += calcTotalSizeOfFilesInDir(f); // Recursive point
                }
            }
            return total;
        }
    }

    private long byte2Megabyte(final long length) {
        // Shifting by 20 divides by 1048576 and truncates, so 1572864 bytes (1.5 MB) becomes 1.
        return length >> 20;
    }
}
