/*
 * Holds distinct ints in a key array and a used array, using the same probing as Int2ObjectMap but
 * with no removal, so every used slot holds a key that was added. add and contains walk from the
 * hash slot to the first free slot. add doubles the table once size exceeds the threshold. values
 * copies out the used slots.
 */
package com.huawei.r2d2.be.hprof.structure;

import java.io.Serializable;

/**
 * A hash set of primitive ints, open addressing with linear probing on plain arrays.
 */
public class IntSet implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final int DEFAULT_EXPECTED = 16;

    private int[] keys;

    private boolean[] used;

    private int size;

    private int mask;

    private int threshold;

    public IntSet() {
        this(DEFAULT_EXPECTED);
    }

    public IntSet(int expected) {
        int capacity = HashUtil.tableSize(expected);
        keys = new int[capacity];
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
    public boolean add(int key) {
        // Probes from the key's hash slot until it finds the key or a free slot.
        int pos = HashUtil.hash(key) & mask;
        while (used[pos]) {
            if (keys[pos] == key) {
                return false;
            }
            pos = (pos + 1) & mask;
        }
        used[pos] = true;
        keys[pos] = key;
        // Only a newly added key counts toward the threshold, so adding duplicates never causes a
        // resize.
        if (++size > threshold && keys.length < HashUtil.MAX_CAPACITY) {
            rehash(keys.length << 1);
        }
        return true;
    }

    /**
     * 添加另一个集合的全部值
     *
     * @param other other set
     */
    public void addAll(IntSet other) {
        // Reads other's raw slots directly, so the values are added in other's slot order.
        for (int i = 0; i < other.keys.length; i++) {
            if (other.used[i]) {
                add(other.keys[i]);
            }
        }
    }

    /**
     * 是否包含
     *
     * @param key value
     * @return true when the value is in the set
     */
    public boolean contains(int key) {
        int pos = HashUtil.hash(key) & mask;
        while (used[pos]) {
            if (keys[pos] == key) {
                return true;
            }
            pos = (pos + 1) & mask;
        }
        // A free slot ends the probe chain, because with no removals there are no gaps inside a
        // cluster.
        return false;
    }

    /**
     * 获取全部值
     *
     * @return the values, in no particular order
     */
    public int[] values() {
        // Exactly size slots are marked used, so the result array is filled completely.
        int[] result = new int[size];
        int index = 0;
        for (int i = 0; i < keys.length; i++) {
            if (used[i]) {
                result[index++] = keys[i];
            }
        }
        return result;
    }

    public int size() {
        return size;
    }

    private void rehash(int capacity) {
        int[] oldKeys = keys;
        boolean[] oldUsed = used;
        keys = new int[capacity];
        used = new boolean[capacity];
        mask = capacity - 1;
        threshold = HashUtil.threshold(capacity);
        for (int i = 0; i < oldKeys.length; i++) {
            if (oldUsed[i]) {
                // The keys are already unique, so reinsertion only needs the first free slot after
                // the home slot.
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
