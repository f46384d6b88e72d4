/*
 * Maps long keys to int values using three parallel arrays indexed by slot: keys, values and used
 * flags. put and find both start at the slot that HashUtil.hash gives for the key, masked into the
 * table, and step forward one slot at a time until they reach the key or an unused slot. Both must
 * probe the same way, or a stored key could not be found again. Once size passes threshold, put
 * doubles the table, and rehash reinserts every used slot into fresh arrays.
 */
package com.huawei.r2d2.be.hprof.structure;

import java.io.Serializable;

/**
 * A hash map from primitive long keys to primitive int values, open addressing with linear probing on
 * plain arrays. A missing key reads as null.
 */
public class Long2IntMap implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final int DEFAULT_EXPECTED = 16;

    private long[] keys;

    private int[] values;

    /**
     * A slot holds an entry only when its flag is set. keys[pos] alone can't tell, since 0 is a
     * valid key and is also the default of an empty slot.
     */
    private boolean[] used;

    private int size;

    /**
     * Always the table length minus one, so a hash and'ed with it never points past the last slot.
     */
    private int mask;

    private int threshold;

    public Long2IntMap() {
        this(DEFAULT_EXPECTED);
    }

    public Long2IntMap(int expected) {
        int capacity = HashUtil.tableSize(expected);
        keys = new long[capacity];
        values = new int[capacity];
        used = new boolean[capacity];
        mask = capacity - 1;
        threshold = HashUtil.threshold(capacity);
    }

    /**
     * 获取值
     *
     * @param key key
     * @return the value, or null when the key is absent
     */
    public Integer get(long key) {
        int pos = find(key);
        // Absence is decided by find, not by the stored value, so a stored 0 comes back as 0,
        // never as null.
        return pos < 0 ? null : values[pos];
    }

    /**
     * 放入值
     *
     * @param key key
     * @param value value
     * @return the previous value, or null when the key was absent
     */
    public Integer put(long key, int value) {
        int pos = HashUtil.hash(key) & mask;
        while (used[pos]) {
            if (keys[pos] == key) {
                int old = values[pos];
                values[pos] = value;
                return old;
            }
            pos = (pos + 1) & mask;
        }
        used[pos] = true;
        keys[pos] = key;
        values[pos] = value;
        // Only a new key counts toward size, because an existing key has already returned above.
        // For example, with length 32 the insert that lifts size one past threshold calls
        // rehash(64).
        if (++size > threshold && keys.length < HashUtil.MAX_CAPACITY) {
            rehash(keys.length << 1);
        }
        return null;
    }

    private int find(long key) {
        int pos = HashUtil.hash(key) & mask;
        while (used[pos]) {
            if (keys[pos] == key) {
                return pos;
            }
            pos = (pos + 1) & mask;
        }
        return -1;
    }

    private void rehash(int capacity) {
        long[] oldKeys = keys;
        int[] oldValues = values;
        boolean[] oldUsed = used;
        keys = new long[capacity];
        values = new int[capacity];
        used = new boolean[capacity];
        mask = capacity - 1;
        threshold = HashUtil.threshold(capacity);
        for (int i = 0; i < oldKeys.length; i++) {
            if (oldUsed[i]) {
                // The new arrays hold no duplicate keys, so each entry takes the first free slot
                // from its home without comparing keys.
                int pos = HashUtil.hash(oldKeys[i]) & mask;
                while (used[pos]) {
                    pos = (pos + 1) & mask;
                }
                used[pos] = true;
                keys[pos] = oldKeys[i];
                values[pos] = oldValues[i];
            }
        }
    }
}
