/*
 * Keeps size ints at the front of a backing array that grows by about half again each time it is
 * full. Adds copy into that array; get and getValues read from it, with getValues returning an
 * exact copy. clear and removeLast only move size.
 */
package com.huawei.r2d2.be.hprof.structure;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A growable list of primitive ints, kept on one int array.
 */
public class IntList implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final int DEFAULT_CAPACITY = 10;

    private int[] values;

    private int size;

    public IntList() {
        this(DEFAULT_CAPACITY);
    }

    public IntList(int initialCapacity) {
        // A negative capacity becomes an empty array, which grows on the first add.
        values = new int[Math.max(initialCapacity, 0)];
    }

    public IntList(int[] values) {
        // Copies the array, so later changes to the caller's array do not affect the list.
        this.values = Arrays.copyOf(values, values.length);
        this.size = values.length;
    }

    /**
     * 添加值
     *
     * @param value value
     */
    public void add(int value) {
        ensureCapacity(size + 1);
        values[size++] = value;
    }

    /**
     * 添加另一个列表的全部值
     *
     * @param other other list
     */
    public void add(IntList other) {
        // Adding a list to itself works, because other.values is read as an argument before any
        // growth replaces the array.
        addAll(other.values, 0, other.size);
    }

    /**
     * 添加数组的全部值
     *
     * @param array values
     */
    public void addAll(int[] array) {
        addAll(array, 0, array.length);
    }

    private void addAll(int[] array, int offset, int length) {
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
    public int get(int index) {
        // Only the upper bound is checked here. A negative index is rejected by the array access
        // itself.
        if (index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
        return values[index];
    }

    /**
     * 删除最后一个值
     *
     * @return the removed value
     */
    public int removeLast() {
        if (size == 0) {
            throw new IndexOutOfBoundsException("list is empty");
        }
        // The value stays in the array and is overwritten by the next add.
        return values[--size];
    }

    /**
     * 清空, keeping the capacity
     */
    public void clear() {
        size = 0;
    }

    public int size() {
        return size;
    }

    /**
     * 获取全部值
     *
     * @return a copy holding exactly the values of the list
     */
    public int[] getValues() {
        return Arrays.copyOf(values, size);
    }

    private void ensureCapacity(int minCapacity) {
        if (minCapacity > values.length) {
            // Grows by half plus one, or to the requested size if that is larger. For example, 10
            // becomes 16 and 0 becomes 1.
            long newCapacity = Math.max((long) values.length + (values.length >> 1) + 1, minCapacity);
            values = Arrays.copyOf(values, (int) Math.min(newCapacity, Integer.MAX_VALUE - 8));
        }
    }
}
