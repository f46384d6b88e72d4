/*
 * Takes a snapshot of memory figures into fields that Lombok's @Data exposes through getters. The
 * snapshot covers JVM heap and non-heap usage from the platform MemoryMXBean, this process's
 * resident set size from the Linux /proc status file of the given pid, and host physical memory
 * from the com.sun.management OperatingSystemMXBean. Each collect call overwrites the fields its
 * steps set.
 */
package com.huawei.thor.profiler.agent;

import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

import lombok.Data;

@Data
public class MemoryUsageCollector {

    private static final String DIRECT_BUFFER_MBEAN = "java.nio:type=BufferPool,name=direct";
    private static final String MAPPED_BUFFER_MBEAN = "java.nio:type=BufferPool,name=mapped";

    private long heapCommittedSize;
    private long heapUsedSize;
    private long edenSpaceUsedSize;
    private long oldGenUsedSize;
    private long survivorSpaceUsedSize;


    private long nonHeapCommittedSize;
    private long nonHeapUsedSize;
    private long codeCacheSize;
    private long directBufferSize;
    private long metaspaceUsedSize;
    private long permGenUsedSize;
    private long compressedClassSpaceUsedSize;

    private long systemTotalPhysicalMemorySize;
    private long systemFreePhysicalMemorySize;
    private long systemPhysicalMemoryUsedSize;
    private long processPhysicalMemoryUsedSize;

    private final Path processStatusPath;

    /**
     * The pid is joined as /proc/<pid>/status, but the file is first opened in collect, so a wrong
     * pid only surfaces there as an IllegalStateException.
     */
    public MemoryUsageCollector(String pid) {
        processStatusPath = Paths.get("/proc", pid, "/status");
    }

    /**
     * The steps run in this order, so an exception from the process step skips the system step and
     * leaves the system fields at their previous values.
     */
    public void collect() {
        buildHeapAndNonHeapMemorySize();
        buildProcessMemorySize();
        buildSystemPhysicalMemorySize();
    }

    /**
     * Committed is memory the JVM has obtained from the OS, and used is the occupied part of it,
     * so used does not exceed committed.
     */
    private void buildHeapAndNonHeapMemorySize() {
        MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();

        MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
        MemoryUsage nonHeapMemoryUsage = memoryMXBean.getNonHeapMemoryUsage();

        heapCommittedSize = heapMemoryUsage.getCommitted();
        heapUsedSize = heapMemoryUsage.getUsed();

        nonHeapCommittedSize = nonHeapMemoryUsage.getCommitted();
        nonHeapUsedSize = nonHeapMemoryUsage.getUsed();

    }

    /**
     * Used memory is derived as total minus free, for example 16 GiB total and 4 GiB free give 12
     * GiB used.
     */
    private void buildSystemPhysicalMemorySize() {
        OperatingSystemMXBean mxBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
        systemTotalPhysicalMemorySize = mxBean.getTotalPhysicalMemorySize();
        systemFreePhysicalMemorySize = mxBean.getFreePhysicalMemorySize();
        systemPhysicalMemoryUsedSize = (mxBean.getTotalPhysicalMemorySize() - mxBean.getFreePhysicalMemorySize());
    }

    private void buildProcessMemorySize() {
        try {
            // Only the first line starting with VmRSS, in any letter case, is read. If no such
            // line exists, the field keeps its previous value, which is 0 before the first call.
            List<String> readAllLines = Files.readAllLines(processStatusPath);
            for (String data : readAllLines) {
                if (!data.toLowerCase(Locale.ENGLISH).startsWith("vmrss")) {
                    continue;
                }
                // "VmRSS:   20480 kB" splits into ["VmRSS:", "20480", "kB"], so the value is 20480
                // and is scaled to 20971520 bytes (kB here is 1024 bytes). A non-numeric value
                // throws NumberFormatException out of collect.
                String[] tmp = data.split("\\s+");
                if (tmp.length >= 2) {
                    processPhysicalMemoryUsedSize = Long.parseLong(tmp[1]);
                }

                // When no kB unit follows the number, the value is stored unscaled.
                if (tmp.length > 2 && tmp[2].toLowerCase(Locale.ENGLISH).contains("kb")) {
                    processPhysicalMemoryUsedSize *= 1024L;
                }
                break;
            }
        } catch (IOException e) {
            throw new IllegalStateException("an I/O error occurs while reading from the status file", e);
        }
    }

}
