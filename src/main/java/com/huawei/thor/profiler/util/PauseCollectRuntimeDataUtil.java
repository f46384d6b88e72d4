/*
 * Coordinates the thread that starts an analysis with the collector thread through static state
 * guarded by one monitor. start sets the flag and end time, finish waits on the monitor until the
 * flag clears, and recover clears it and wakes the waiter. setVmCollector must be called first,
 * because start does nothing without a live registered collector.
 */
package com.huawei.thor.profiler.util;

/**
 * Pauses the JVM runtime state collector while a hotspot analysis runs, when the analysis asks
 * for it. start interrupts the collector thread; the collector then calls finish, which blocks
 * until recover is called or the analysis duration has passed.
 */
public final class PauseCollectRuntimeDataUtil {
    private static final Object LOCK = new Object();

    /**
     * Volatile because isPause() reads it without LOCK; every write happens while LOCK is held.
     */
    private static volatile boolean isPause = false;

    /**
     * End of the pause in epoch milliseconds; 0 means until recover.
     */
    private static long pauseEndTime = 0L;

    private static volatile Thread vmCollector;

    private PauseCollectRuntimeDataUtil() {
    }

    public static void setVmCollector(Thread collector) {
        vmCollector = collector;
    }

    /**
     * Starts a pause when asked to and a collector is running.
     *
     * @param shouldPause whether runtime data collection is paused
     * @param durationInSeconds longest pause in seconds; 0 or less pauses until recover
     */
    public static void start(boolean shouldPause, long durationInSeconds) {
        Thread collector = vmCollector;
        if (!shouldPause || collector == null || !collector.isAlive()) {
            return;
        }
        synchronized (LOCK) {
            isPause = true;
            // E.g. 30 seconds sets the end 30000 ms after now; flag and end time are set together
            // under LOCK, so finish never sees one without the other.
            pauseEndTime = durationInSeconds > 0 ? System.currentTimeMillis() + durationInSeconds * 1000L : 0L;
        }
        collector.interrupt();
    }

    public static boolean isPause() {
        return isPause;
    }

    /**
     * Called by the collector thread: waits while the pause lasts. An interrupt during the wait ends
     * the pause and is passed on to the collector thread.
     */
    public static void finish() {
        synchronized (LOCK) {
            try {
                while (isPause) {
                    // A zero end time means no deadline, so only recover's notifyAll ends this
                    // wait; continue rechecks the flag after any wake-up, including a spurious
                    // one.
                    if (pauseEndTime == 0L) {
                        LOCK.wait();
                        continue;
                    }
                    long remaining = pauseEndTime - System.currentTimeMillis();
                    // Checked before waiting because wait(0) would block with no time limit; a
                    // deadline already past ends the pause here.
                    if (remaining <= 0) {
                        isPause = false;
                        break;
                    }
                    LOCK.wait(remaining);
                }
            } catch (InterruptedException e) {
                isPause = false;
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Ends the pause, so the collector goes on sampling.
     */
    public static void recover() {
        synchronized (LOCK) {
            isPause = false;
            LOCK.notifyAll();
        }
    }
}
