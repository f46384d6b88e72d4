/*
 * Provides the power-of-two table lengths, resize thresholds and key mixing that IntSet and
 * Int2ObjectMap use for masking and linear probing.
 */
package com.huawei.r2d2.be.hprof.structure;

/**
 * Table sizing and key mixing shared by the open addressing maps and sets of this package.
 */
final class HashUtil {
    private static final float LOAD_FACTOR = 0.75f;

    static final int MAX_CAPACITY = 1 << 30;

    private HashUtil() {
    }

    /**
     * Power of two table length that holds the expected number of entries under the load factor.
     */
    static int tableSize(int expected) {
        // At least 2 entries are assumed, and the count is divided by the load factor. For
        // example, 16 gives ceil(21.33), which is 22.
        long needed = (long) Math.ceil(Math.max(expected, 2) / LOAD_FACTOR);
        if (needed >= MAX_CAPACITY) {
            return MAX_CAPACITY;
        }
        // Rounds up to the next power of two, and never below 4. For example, 22 gives
        // highestOneBit(21), which is 16, shifted to 32.
        return Math.max(4, Integer.highestOneBit((int) needed - 1) << 1);
    }

    static int threshold(int capacity) {
        // For example, 32 gives 24. At the cap the threshold is one below the capacity, since
        // doubling is no longer possible.
        return capacity >= MAX_CAPACITY ? MAX_CAPACITY - 1 : (int) (capacity * LOAD_FACTOR);
    }

    static int hash(int key) {
        // The multiply, followed by folding the high bits down, makes the low bits that the mask
        // keeps depend on the whole key.
        int h = key * 0x9E3779B9;
        return h ^ (h >>> 16);
    }

    static int hash(long key) {
        long h = key * 0x9E3779B97F4A7C15L;
        h ^= h >>> 32;
        return (int) (h ^ (h >>> 16));
    }
}
