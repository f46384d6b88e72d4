/*
 * Runs as a standalone program whose statics are shared by main, two helper threads and spin. The
 * heap dump comes first, while only the kept builders exist. The recording then covers a window in
 * which "holder" owns LOCK, "waiter" blocks on it and main keeps working. The recording is stopped
 * and written only after both threads are joined.
 */
package com.huawei.r2d2.be.server.rest;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;

/**
 * Program run in a child JVM by {@link FileJobsRestTest}: it writes a heap dump of its live objects
 * ({@value #ITEMS} string builders in a list) to args[1], then records itself with the JDK's "profile"
 * settings (thread dumps every second) while it samples, allocates and contends on a lock, and writes
 * the recording to args[0].
 */
public final class FileJobsTarget {
    static final int ITEMS = 500;

    /**
     * Static, so the builders stay reachable when the dump is taken.
     */
    static final List<StringBuilder> KEPT = new ArrayList<>();

    static final Object LOCK = new Object();

    /**
     * Volatile, so the busy loop's writes can't be optimised away.
     */
    static volatile long sink;

    private FileJobsTarget() {
    }

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < ITEMS; i++) {
            KEPT.add(new StringBuilder("item" + i));
        }
        // The true flag dumps only reachable objects, which the kept list guarantees for the
        // builders.
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(args[1], true);
        try (Recording recording = new Recording(Configuration.getConfiguration("profile"))) {
            recording.enable("jdk.ThreadDump").withPeriod(Duration.ofSeconds(1));
            recording.start();
            Thread holder = new Thread(() -> {
                synchronized (LOCK) {
                    spin(800);
                }
            }, "holder");
            holder.start();
            // This head start lets holder take LOCK first, so waiter blocks for about 750 ms.
            Thread.sleep(50);
            Thread waiter = new Thread(() -> {
                synchronized (LOCK) {
                    sink++;
                }
            }, "waiter");
            waiter.start();
            // 2200 ms outlasts holder's 800 ms hold, so the joins return almost at once and about
            // two one-second thread dumps fall in the window.
            spin(2200);
            holder.join();
            waiter.join();
            recording.stop();
            recording.dump(Path.of(args[0]));
        }
    }

    private static void spin(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            int[] block = new int[64];
            // Each pass allocates an array and a string, giving allocation samples.
            sink += block.length + Long.toString(sink).length();
        }
    }
}
