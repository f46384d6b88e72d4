/*
 * Checks on the host, before a hotspot analysis, that the target process exists and that the
 * kernel allows perf sampling for it, recording the first failure on the response builder. It
 * reads /proc/<pid>, the perf_event_paranoid sysctl and, when the sysctl is strict, the process's
 * effective uid from /proc/<pid>/status. fail sets the FAILED code and the error on the builder.
 */
package com.huawei.thor.guardian.util;

import com.huawei.thor.guardian.message.EnablerError;
import com.huawei.thor.guardian.message.EnablerResponse;
import com.huawei.thor.guardian.message.EnablerResponseCode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.extern.slf4j.Slf4j;

/**
 * Checks the host before a hotspot analysis, which samples with perf events inside the target vm.
 */
@Slf4j
public final class ValidateUtils {
    /**
     * Error reason the server turns into the "perf not supported" message.
     */
    private static final String PERF_NOT_SUPPORT = "perf not support";

    private static final String PERF_EVENT_PARANOID = "/proc/sys/kernel/perf_event_paranoid";

    /**
     * Highest perf_event_paranoid value that still lets a process sample its own user and kernel
     * stacks.
     */
    private static final int MAX_PERF_EVENT_PARANOID = 1;

    private ValidateUtils() {
    }

    /**
     * Marks the response FAILED with reason "perf not support" when the target process does not
     * exist, or perf events are not available to it; leaves it unchanged otherwise.
     *
     * @param builder response to fill
     * @param vid     target process id
     */
    public static void validateBeforeHotspotAnalysis(EnablerResponse.Builder builder, String vid) {
        // A process exists while /proc holds a directory named after its pid; a null id is
        // reported in the same way.
        if (vid == null || !Files.isDirectory(Paths.get("/proc", vid))) {
            fail(builder, "process " + vid + " does not exist");
            return;
        }
        Path paranoid = Paths.get(PERF_EVENT_PARANOID);
        if (!Files.isReadable(paranoid)) {
            fail(builder, PERF_EVENT_PARANOID + " is not found");
            return;
        }
        try {
            String value = new String(Files.readAllBytes(paranoid), StandardCharsets.UTF_8).trim();
            // A value above 1, such as 2, blocks kernel profiling for unprivileged users, so only
            // a process with effective uid 0 passes; a value of 1 or less, including -1, always
            // passes.
            if (Integer.parseInt(value) > MAX_PERF_EVENT_PARANOID && !"0".equals(processOwnerUid(vid))) {
                fail(builder, "kernel.perf_event_paranoid=" + value);
            }
        } catch (IOException | NumberFormatException e) {
            log.warn("failed to read {}. e.getMessage() : {}", PERF_EVENT_PARANOID, e.getMessage());
            fail(builder, PERF_EVENT_PARANOID + " cannot be read");
        }
    }

    private static String processOwnerUid(String vid) throws IOException {
        // If the process exits after the /proc check, this read throws IOException and the
        // caller's catch reports the sysctl file as unreadable.
        for (String line : Files.readAllLines(Paths.get("/proc", vid, "status"), StandardCharsets.UTF_8)) {
            if (line.startsWith("Uid:")) {
                String[] columns = line.substring("Uid:".length()).trim().split("\\s+");
                // The Uid line lists the real, effective, saved and filesystem uids, so column 1
                // is the effective uid; for example, "Uid: 1000 0 0 0" gives "0".
                return columns.length > 1 ? columns[1] : columns[0];
            }
        }
        // Without a Uid line the result never equals "0", so the process counts as unprivileged.
        return "";
    }

    private static void fail(EnablerResponse.Builder builder, String message) {
        // Every failure sets the same reason; only the message differs.
        builder.setCode(EnablerResponseCode.FAILED)
                .setError(EnablerError.newBuilder().setMessage(message).setReason(PERF_NOT_SUPPORT));
    }
}
