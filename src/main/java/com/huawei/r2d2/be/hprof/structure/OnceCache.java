/*
 * Caches one value per numbered slot behind soft references, and keeps a short deque of recently
 * used values strongly reachable so the collector can't drop them. getCache and add both pass the
 * value through hold, which moves it to the front of the deque and trims the deque to keep
 * entries. Both methods are synchronized, because the slot array, the deque and keep are shared
 * state.
 */
package com.huawei.r2d2.be.hprof.structure;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Cache for values that are loaded once per slot (for example one page of an index file) and then
 * reused. Values are held softly, so the collector may drop them when memory runs short and the
 * caller loads them again; the most recently used ones are held strongly so the page in use is
 * not dropped between two reads.
 *
 * @param <T> value type
 */
public class OnceCache<T> {
    private final SoftReference<T>[] entries;

    private final Deque<T> recent = new ArrayDeque<>();

    /**
     * Set by each getCache call and also governs the trimming done by later add calls.
     */
    private int keep = 1;

    /**
     * 构造缓存
     *
     * @param size number of slots
     */
    @SuppressWarnings("unchecked")
    public OnceCache(int size) {
        entries = new SoftReference[size];
    }

    /**
     * 获取缓存
     *
     * @param index slot
     * @param keep how many of the most recently used values stay strongly held
     * @return the cached value, or null when it was never added or has been collected
     */
    public synchronized T getCache(int index, int keep) {
        // A negative count is treated as 0, and then no value stays strongly held.
        this.keep = Math.max(keep, 0);
        SoftReference<T> ref = entries[index];
        // null covers both a slot never filled and one whose value the collector has cleared, so
        // the caller loads the value again and calls add.
        T value = ref == null ? null : ref.get();
        if (value != null) {
            hold(value);
        }
        return value;
    }

    /**
     * 添加缓存
     *
     * @param index slot
     * @param value value
     */
    public synchronized void add(int index, T value) {
        entries[index] = new SoftReference<>(value);
        hold(value);
    }

    private void hold(T value) {
        // The first check compares by identity, but removeFirstOccurrence uses equals, so an equal
        // but distinct value is replaced by this one.
        if (recent.peekFirst() != value) {
            recent.removeFirstOccurrence(value);
            recent.addFirst(value);
        }
        // For example, with keep 2, adding A, B and C leaves C and B strongly held, and A survives
        // only through its soft reference.
        while (recent.size() > keep) {
            recent.removeLast();
        }
    }
}
