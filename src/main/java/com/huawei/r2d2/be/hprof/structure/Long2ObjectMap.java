/*
 * Maps long keys to objects using parallel key, value and used-flag arrays with linear probing.
 * Unlike the primitive maps, it supports remove: removeAt closes the hole by shifting later
 * entries of the probe run back, because an unused slot in the middle of a run would end lookups
 * early and hide keys past it. The value array is created with the reflected class given to the
 * constructor, and rehash keeps that array type when it doubles the table. forEach walks slots in
 * table order.
 */
package com.huawei.r2d2.be.hprof.structure;

import java.io.Serializable;
import java.lang.reflect.Array;

/**
 * A hash map from primitive long keys to objects, open addressing with linear probing on plain
 * arrays. The value array is made from the value class given to the constructor. A missing key
 * reads as null.
 *
 * @param <V> value type
 */
public class Long2ObjectMap<V> implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final int DEFAULT_EXPECTED = 16;

    private long[] keys;

    /**
     * Its runtime component type is the constructor's value class, so storing a value of another
     * type fails with an ArrayStoreException.
     */
    private V[] values;

    private boolean[] used;

    private int size;

    private int mask;

    private int threshold;

    public Long2ObjectMap(Class<? super V> valueClass) {
        this(valueClass, DEFAULT_EXPECTED);
    }

    @SuppressWarnings("unchecked")
    public Long2ObjectMap(Class<? super V> valueClass, int expected) {
        int capacity = HashUtil.tableSize(expected);
        keys = new long[capacity];
        values = (V[]) Array.newInstance(valueClass, capacity);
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
    public V get(long key) {
        int pos = find(key);
        // A key stored with a null value also reads as null, so get alone can't tell it from an
        // absent key.
        return pos < 0 ? null : values[pos];
    }

    /**
     * 放入值
     *
     * @param key key
     * @param value value
     * @return the previous value, or null when the key was absent
     */
    public V put(long key, V value) {
        int pos = HashUtil.hash(key) & mask;
        while (used[pos]) {
            if (keys[pos] == key) {
                V old = values[pos];
                values[pos] = value;
                return old;
            }
            pos = (pos + 1) & mask;
        }
        used[pos] = true;
        keys[pos] = key;
        values[pos] = value;
        if (++size > threshold && keys.length < HashUtil.MAX_CAPACITY) {
            rehash(keys.length << 1);
        }
        return null;
    }

    /**
     * 删除键
     *
     * @param key key
     * @return the removed value, or null when the key was absent
     */
    public V remove(long key) {
        // find returns a slot only on an exact key match, so an absent key leaves size untouched.
        int pos = find(key);
        if (pos < 0) {
            return null;
        }
        V old = values[pos];
        removeAt(pos);
        return old;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * 遍历全部键值对
     *
     * @param action action
     */
    public void forEach(EntryConsumer<? super V> action) {
        // Order follows slot positions, not insertion order, and changes whenever the table is
        // rehashed.
        for (int i = 0; i < keys.length; i++) {
            if (used[i]) {
                action.accept(keys[i], values[i]);
            }
        }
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

    private void removeAt(int removed) {
        // last is the current hole. pos scans forward through the rest of the probe run, which
        // ends at the first unused slot.
        size--;
        int last = removed;
        int pos = removed;
        while (true) {
            pos = (pos + 1) & mask;
            if (!used[pos]) {
                break;
            }
            // An entry may move back into the hole only if its home slot does not lie
            // cyclically in (last, pos].
            int home = HashUtil.hash(keys[pos]) & mask;
            // For example, with mask 7 and a hole at 2: an entry at 3 whose home is 3 lies in (2,
            // 3], so it stays. An entry at 4 whose home is 2 moves into slot 2, which makes 4 the
            // new hole. The second branch handles a run that wraps past the end of the table.
            if (last <= pos ? (home <= last || home > pos) : (home <= last && home > pos)) {
                keys[last] = keys[pos];
                values[last] = values[pos];
                last = pos;
            }
        }
        used[last] = false;
        // Clearing the reference lets the collector free the removed value. keys[last] is left as
        // it is, because the used flag alone marks the slot as empty.
        values[last] = null;
    }

    @SuppressWarnings("unchecked")
    private void rehash(int capacity) {
        long[] oldKeys = keys;
        V[] oldValues = values;
        boolean[] oldUsed = used;
        keys = new long[capacity];
        // The new array takes the element type of the old one rather than V, which the generic
        // code can't know.
        values = (V[]) Array.newInstance(oldValues.getClass().getComponentType(), capacity);
        used = new boolean[capacity];
        mask = capacity - 1;
        threshold = HashUtil.threshold(capacity);
        for (int i = 0; i < oldKeys.length; i++) {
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

    /**
     * Receives one entry of the map.
     *
     * @param <V> value type
     */
    @FunctionalInterface
    public interface EntryConsumer<V> {
        /**
         * 处理键值对
         *
         * @param key key
         * @param value value
         */
        void accept(long key, V value);
    }
}
