/*
 * Runs as its own JVM: it fills a static list with HELD_COUNT objects that stay reachable, then
 * loops forever allocating byte arrays in batches and pausing between them, so a heap dump finds a
 * fixed count of held objects while the collector keeps working.
 */
package com.huawei.r2d2.be.guardian;

import java.util.ArrayList;
import java.util.List;

/**
 * The target JVM of {@link GuardianJobsIT}: it keeps a known number of {@link Held} objects, makes
 * garbage so that the GC log fills, and sleeps in between.
 */
public final class GuardianJobsTarget {
    /**
     * Number of {@link Held} objects the heap dump must show.
     */
    static final int HELD_COUNT = 1000;

    /**
     * Static, so every Held object stays reachable from the class for the life of the process.
     */
    private static final List<Held> HELD = new ArrayList<>();

    private GuardianJobsTarget() {
    }

    public static void main(String[] args) throws InterruptedException {
        for (int i = 0; i < HELD_COUNT; i++) {
            HELD.add(new Held(i));
        }
        List<byte[]> garbage = new ArrayList<>();
        // Each pass adds 100 arrays of 10 240 bytes; the list peaks at 2100 arrays (about 21 MB)
        // before it is cleared, and the loop never ends, so the process must be stopped from
        // outside.
        while (true) {
            for (int i = 0; i < 100; i++) {
                garbage.add(new byte[10240]);
            }
            if (garbage.size() > 2000) {
                garbage.clear();
            }
            Thread.sleep(50);
        }
    }

    /**
     * An object the target keeps alive.
     */
    static final class Held {
        private final int index;

        Held(int index) {
            this.index = index;
        }

        int getIndex() {
            return index;
        }
    }
}
