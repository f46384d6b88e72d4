/*
 * Stores distinct longs in a key array beside a used-flag array, with linear probing from each
 * key's masked hash. add and contains walk the same probe path, stopping at the key or at the
 * first unused slot. add doubles the table through rehash once size passes threshold. No removal
 * exists, so probe runs only ever grow.
 */
package com.huawei.r2d2.be.hprof.structure;

import java.io.Serializable;
import java.util.Collection;

/**
 * A hash set of primitive longs, open addressing with linear probing on plain arrays.
 */
public class LongSet implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final int DEFAULT_EXPECTED = 16;

    private long[] keys;

    /**
     * Needed because 0 is a valid member and also what an unused key slot holds.
     */
    private boolean[] used;

    private int size;

    private int mask;

    private int threshold;

    public LongSet() {
        int capacity = HashUtil.tableSize(DEFAULT_EXPECTED);
        keys = new long[capacity];
        used = new boolean[capacity];
        mask = capacity - 1;
        threshold = HashUtil.threshold(capacity);
    }

    /**
     * 添加值
     *
     * @param key value
     * @return true when the value was not in the set
     */
    public boolean add(long key) {
        int pos = HashUtil.hash(key) & mask;
        while (used[pos]) {
            if (keys[pos] == key) {
                // A duplicate leaves the set and size unchanged and reports false.
                return false;
            }
            pos = (pos + 1) & mask;
        }
        used[pos] = true;
        keys[pos] = key;
        // For example, at length 32 the add that takes size one past threshold calls rehash(64).
        if (++size > threshold && keys.length < HashUtil.MAX_CAPACITY) {
            rehash(keys.length << 1);
        }
        return true;
    }

    /**
     * 添加集合中的全部值
     *
     * @param values values
     */
    public void addAll(Collection<Long> values) {
        // Each element is unboxed to long, so a null element throws NullPointerException. Elements
        // already added before it stay in the set.
        for (long value : values) {
            add(value);
        }
    }

    /**
     * 是否包含
     *
     * @param key value
     * @return true when the value is in the set
     */
    public boolean contains(long key) {
        int pos = HashUtil.hash(key) & mask;
        while (used[pos]) {
            if (keys[pos] == key) {
                return true;
            }
            pos = (pos + 1) & mask;
        }
        return false;
    }

    private void rehash(int capacity) {
        long[] oldKeys = keys;
        boolean[] oldUsed = used;
        keys = new long[capacity];
        used = new boolean[capacity];
        mask = capacity - 1;
        threshold = HashUtil.threshold(capacity);
        for (int i = 0; i < oldKeys.length; i++) {
            if (oldUsed[i]) {
                // Members are unique, so each one takes the first free slot from its home without
                // key comparisons.
                int pos = HashUtil.hash(oldKeys[i]) & mask;
                while (used[pos]) {
                    pos = (pos + 1) & mask;
                }
                used[pos] = true;
                keys[pos] = oldKeys[i];
            }
        }
    }
}
