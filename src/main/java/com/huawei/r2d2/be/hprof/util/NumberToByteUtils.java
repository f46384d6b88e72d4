/*
 * Splits long and int values into new big-endian byte arrays, with the most significant byte
 * first.
 */
package com.huawei.r2d2.be.hprof.util;

public class NumberToByteUtils {

    private NumberToByteUtils() {
    }

    /**
     * 将long值转换拆分8个字节并放入8个长度的新数组
     *
     * @param sourceValue 源数据，需要被拆分的元数据
     * @return 拆分后的字节数组
     *
     */
    public static byte[] longToBytes(long sourceValue) {
        byte[] result = new byte[8];

        // Each shift moves the wanted byte into the low 8 bits and the cast keeps only those, so
        // 0x0102030405060708L yields {1,2,3,4,5,6,7,8}.
        result[0] = (byte) (sourceValue >> 56);
        result[1] = (byte) (sourceValue >> 48);
        result[2] = (byte) (sourceValue >> 40);
        result[3] = (byte) (sourceValue >> 32);
        result[4] = (byte) (sourceValue >> 24);
        result[5] = (byte) (sourceValue >> 16);
        result[6] = (byte) (sourceValue >> 8);
        result[7] = (byte) (sourceValue);

        return result;
    }

    /**
     * 将int值转换拆分为4个字节并放入4长度的新数组
     *
     * @param sourceValue 源数据，需要被拆分的元数据
     * @return 拆分后的字节数组
     *
     */
    public static byte[] intToBytes(int sourceValue) {
        byte[] result = new byte[4];

        // The arithmetic shift keeps the sign, but the cast drops the upper bits, so -1 gives four
        // bytes of 0xFF.
        result[0] = (byte) (sourceValue >> 24);
        result[1] = (byte) (sourceValue >> 16);
        result[2] = (byte) (sourceValue >> 8);
        result[3] = (byte) (sourceValue);

        return result;
    }
}
