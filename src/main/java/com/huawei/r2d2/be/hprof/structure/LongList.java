/*
 * Holds primitive longs in an array that grows by about half when full, with size marking how many
 * slots are in use. Values are added in any order. Callers then sort once and use getIndex, a
 * binary search over the first size values, to turn a value into its position. getValues returns a
 * trimmed copy, so later changes to the list don't show in it.
 */
package com.huawei.r2d2.be.hprof.structure;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A growable list of primitive longs. After {@link #sort()} the list can be searched with
 * {@link #getIndex(long)}, which is how object ids are turned into their dense indexes.
 */
public class LongList implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final int DEFAULT_CAPACITY = 10;

    private long[] values;

    private int size;

    public LongList() {
        this(DEFAULT_CAPACITY);
    }

    public LongList(int initialCapacity) {
        // A negative capacity becomes an empty array rather than failing, and the first add grows
        // it.
        values = new long[Math.max(initialCapacity, 0)];
    }

    /**
     * 添加值
     *
     * @param value value
     */
    public void add(long value) {
        ensureCapacity(size + 1);
        values[size++] = value;
    }

    /**
     * 添加另一个列表的全部值
     *
     * @param other other list
     */
    public void add(LongList other) {
        // Only the first size values of the other list are copied, not its spare capacity.
        addAll(other.values, 0, other.size);
    }

    private void addAll(long[] array, int offset, int length) {
        ensureCapacity(size + length);
        System.arraycopy(array, offset, values, size, length);
        size += length;
    }

    /**
     * 获取值
     *
     * @param index position
     * @return value
     */
    public long get(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
        return values[index];
    }

    /**
     * 在指定位置插入值, later values move up by one
     *
     * @param index position, at most size
     * @param value value
     */
    public void add(int index, long value) {
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
        ensureCapacity(size + 1);
        // Shifts the tail up by one before writing. When index equals size, nothing moves and the
        // value is appended.
        System.arraycopy(values, index, values, index + 1, size - index);
        values[index] = value;
        size++;
    }

    /**
     * 替换值
     *
     * @param index position
     * @param value new value
     * @return the old value
     */
    public long replace(int index, long value) {
        // Goes through get so that an index at or past size throws before the array is written.
        long old = get(index);
        values[index] = value;
        return old;
    }

    public int size() {
        return size;
    }

    /**
     * 升序排序
     */
    public void sort() {
        Arrays.sort(values, 0, size);
    }

    /**
     * Binary search on the list, which must be sorted ascending.
     *
     * @param value value to find
     * @return its position, or a negative number when it is not in the list
     */
    public int getIndex(long value) {
        // A missing value gives -(insertion point) - 1. For example, in 3, 7, 9 searching 8 gives
        // -3. With duplicates, any one matching position may be returned.
        return Arrays.binarySearch(values, 0, size, value);
    }

    /**
     * 获取全部值
     *
     * @return a copy holding exactly the values of the list
     */
    public long[] getValues() {
        return Arrays.copyOf(values, size);
    }

    private void ensureCapacity(int minCapacity) {
        if (minCapacity > values.length) {
            // For example, a full length of 10 grows to max(10 + 5 + 1, 11) = 16. The sum is done
            // in long so that large lengths don't overflow int, and the result is capped just
            // below Integer.MAX_VALUE.
            long newCapacity = Math.max((long) values.length + (values.length >> 1) + 1, minCapacity);
            values = Arrays.copyOf(values, (int) Math.min(newCapacity, Integer.MAX_VALUE - 8));
        }
    }
}
