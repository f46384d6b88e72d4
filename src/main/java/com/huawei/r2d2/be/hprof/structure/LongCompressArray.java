/*
 * Packs a run of longs into a byte array as offsets from the page minimum. The values constructor
 * scans the range for min and max, subtracts the minimum from each value and hands the offsets,
 * count, base and width to BitPacking.encode. The byte constructor gets those three numbers back
 * from the encoded bytes, so both constructors yield pages that get reads the same way. get adds
 * the base back to the offset read at an index.
 */
package com.huawei.r2d2.be.hprof.structure;

/**
 * One page of a long index: the values are stored as offsets from the smallest one, packed in
 * just as many bits as the largest offset needs. {@link #getByteArray()} gives the form written
 * to the index file and the byte constructor reads it back.
 */
public class LongCompressArray {
    private final byte[] data;

    private final int length;

    private final long base;

    private final int width;

    /**
     * 压缩数组段
     *
     * @param values values
     * @param offset first value
     * @param length number of values
     */
    public LongCompressArray(long[] values, int offset, int length) {
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (int i = offset; i < offset + length; i++) {
            min = Math.min(min, values[i]);
            max = Math.max(max, values[i]);
        }
        this.length = length;
        // An empty page would leave min at Long.MAX_VALUE, so its base and width are forced to 0.
        this.base = length == 0 ? 0L : min;
        this.width = length == 0 ? 0 : BitPacking.width(min, max);
        long[] diffs = new long[length];
        for (int i = 0; i < length; i++) {
            // For example, values 100, 103 and 107 give base 100 and offsets 0, 3 and 7, and
            // get(2) returns 100 + 7 = 107.
            diffs[i] = values[offset + i] - base;
        }
        this.data = BitPacking.encode(diffs, length, base, width);
    }

    /**
     * 从压缩后的字节还原
     *
     * @param data bytes given by getByteArray
     */
    public LongCompressArray(byte[] data) {
        this.data = data;
        // The count, base and width are read back from the bytes, so encode must store them in the
        // array it returns.
        this.length = BitPacking.count(data);
        this.base = BitPacking.base(data);
        this.width = BitPacking.width(data);
    }

    /**
     * 获取值
     *
     * @param index position in the page
     * @return value
     */
    public long get(int index) {
        if (index < 0 || index >= length) {
            throw new IndexOutOfBoundsException("index " + index + ", length " + length);
        }
        return base + BitPacking.read(data, index, width);
    }

    /**
     * 压缩后的字节
     *
     * @return bytes for the index file
     */
    public byte[] getByteArray() {
        return data;
    }
}
