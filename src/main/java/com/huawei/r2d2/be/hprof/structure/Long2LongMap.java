/*
 * Maps long keys to long values using parallel key, value and used-flag arrays with linear
 * probing. put and find start at the key's masked hash and walk forward until they find the key or
 * an unused slot, so every stored key lies on an unbroken run of used slots from its home. put
 * doubles the table through rehash when size passes threshold. reverse builds a second map by
 * walking the slots and putting each value as a key.
 */
package com.huawei.r2d2.be.hprof.structure;

import java.io.Serializable;

/**
 * A hash map from primitive long keys to primitive long values, open addressing with linear probing on
 * plain arrays. A missing key reads as null.
 */
public class Long2LongMap implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final int DEFAULT_EXPECTED = 16;

    private long[] keys;

    private long[] values;

    /**
     * Needed because a slot's key and value may both be 0, which is also what an unused slot
     * holds.
     */
    private boolean[] used;

    private int size;

    private int mask;

    private int threshold;

    public Long2LongMap() {
        this(DEFAULT_EXPECTED);
    }

    public Long2LongMap(int expected) {
        int capacity = HashUtil.tableSize(expected);
        keys = new long[capacity];
        values = new long[capacity];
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
    public Long get(long key) {
        int pos = find(key);
        // The long is boxed on return, and null means only that find reached an unused slot first.
        return pos < 0 ? null : values[pos];
    }

    /**
     * 放入值
     *
     * @param key key
     * @param value value
     * @return the previous value, or null when the key was absent
     */
    public Long put(long key, long value) {
        int pos = HashUtil.hash(key) & mask;
        while (used[pos]) {
            if (keys[pos] == key) {
                long old = values[pos];
                values[pos] = value;
                return old;
            }
            pos = (pos + 1) & mask;
        }
        used[pos] = true;
        keys[pos] = key;
        values[pos] = value;
        // The size check runs only after a new key is stored. A replaced value returned earlier
        // and leaves size and the table unchanged.
        if (++size > threshold && keys.length < HashUtil.MAX_CAPACITY) {
            rehash(keys.length << 1);
        }
        return null;
    }

    public int size() {
        return size;
    }

    /**
     * 键值互换
     *
     * @return a new map from each value to its key; of keys sharing a value, one is kept
     */
    public Long2LongMap reverse() {
        // Sized from this map's entry count, which is also the most keys the result can hold,
        // since equal values collapse into one key.
        Long2LongMap result = new Long2LongMap(size);
        for (int i = 0; i < keys.length; i++) {
            // Slots are visited in table order, and a later put of an equal value replaces the
            // earlier one. For example, with entries 5→9 and 7→9 the result maps 9 to whichever of
            // 5 and 7 sits in the higher slot.
            if (used[i]) {
                result.put(values[i], keys[i]);
            }
        }
        return result;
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
        long[] oldValues = values;
        boolean[] oldUsed = used;
        keys = new long[capacity];
        values = new long[capacity];
        used = new boolean[capacity];
        mask = capacity - 1;
        threshold = HashUtil.threshold(capacity);
        for (int i = 0; i < oldKeys.length; i++) {
            // Only used slots are copied, and each is placed at its home in the doubled table or
            // the next free slot after it.
            if (oldUsed[i]) {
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
