/*
 * Compares MemoryUsageCollector's resident size for its own process with the VmRSS line of
 * /proc/self/status, so the test depends on a Linux proc file system.
 */
package com.huawei.thor.profiler.agent;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The agent's memory sample of its own process.
 */
class MemoryUsageCollectorTest {
    private static final Path STATUS = Path.of("/proc/self/status");

    /**
     * The resident size is reported in bytes: the status file's kB are 1024 bytes each. The size
     * is read directly before and after the collection, until the two reads agree.
     */
    @Test
    void residentSizeIsTheStatusFileKbTimes1024() throws IOException {
        MemoryUsageCollector collector = new MemoryUsageCollector("self");
        for (int attempt = 0; attempt < 100; attempt++) {
            long before = vmRssKb();
            collector.collect();
            long after = vmRssKb();
            // Compares only a sample bracketed by equal reads, for example 5120 kB before and
            // after must give 5,242,880 bytes; after 100 unequal attempts the test fails.
            if (before == after) {
                assertThat(collector.getProcessPhysicalMemoryUsedSize()).isEqualTo(before * 1024L);
                return;
            }
        }
        throw new AssertionError("the resident size did not hold still over a collection");
    }

    private static long vmRssKb() throws IOException {
        String line = Files.readAllLines(STATUS).stream().filter(l -> l.startsWith("VmRSS:")).findFirst()
            .orElseThrow();
        // The line splits on whitespace into "VmRSS:", the number and the unit "kB".
        String[] parts = line.split("\\s+");
        assertThat(parts[2]).isEqualTo("kB");
        return Long.parseLong(parts[1]);
    }
}
