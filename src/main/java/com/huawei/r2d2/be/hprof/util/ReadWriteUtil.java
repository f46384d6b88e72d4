package com.huawei.r2d2.be.hprof.util;

import com.huawei.r2d2.be.hprof.io.HprofDataInputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Optional;

public class ReadWriteUtil {

    private static final long INT_MASK = 0xffffffffL;
    private static final int BYTE_MASK = 0xFF;
    private static final int LONG_LENGTH = 8;

    private ReadWriteUtil() {
    }

    /**
     * Byte width of one value for a type code. It must stay in step with readValueByType. Codes 1
     * and 2 take the id size, every other known code has a fixed width, and unknown codes such as
     * 3 throw.
     */
    public static int getSizeByType(byte type, int idSize) throws IOException {
        int valueSize;
        switch (type) {
            case 1:
            case 2:
                valueSize = idSize;
                break;
            case 4:
            case 8:
                valueSize = 1;
                break;
            case 5:
            case 9:
                valueSize = 2;
                break;
            case 6:
            case 10:
                valueSize = 4;
                break;
            case 7:
            case 11:
                valueSize = 8;
                break;
            default:
                throw new IOException("type error :" + type);
        }
        return valueSize;
    }

    /**
     * Reads getSizeByType(type, idSize) bytes starting at index; the caller advances the index
     * itself.
     */
    public static Optional<Object> readValueByType(byte type, int index, byte[] bytes, int idSize) throws IOException {
        Object instVal;
        switch (type) {
            case 1:
            case 2:
                instVal = readId(bytes, index, idSize);
                break;
            case 4:
                instVal = readBoolean(bytes, index);
                break;
            case 5:
                instVal = readChar(bytes, index);
                break;
            case 6:
                instVal = readFloat(bytes, index);
                break;
            case 7:
                instVal = readDouble(bytes, index);
                break;
            case 8:
                instVal = readByte(bytes, index);
                break;
            case 9:
                instVal = readShort(bytes, index);
                break;
            case 10:
                instVal = readInt(bytes, index);
                break;
            case 11:
                instVal = readLong(bytes, index);
                break;
            default:
                throw new IOException("data type not exist :" + type);
        }
        // Never empty: an unknown type throws instead.
        return Optional.of(instVal);
    }

    public static long readId(byte[] bytes, int index, int idSize) {
        long result;
        if (idSize == 4) {
            // The mask keeps a 4-byte id unsigned; e.g. FF FF FF FF becomes 4294967295, not -1.
            result = readInt(bytes, index) & INT_MASK;
        } else {
            // Any idSize other than 4 reads 8 bytes.
            result = readLong(bytes, index);
        }
        return result;
    }

    public static byte readByte(byte[] bytes, int index) {
        return bytes[index];
    }

    public static boolean readBoolean(byte[] bytes, int index) {
        return ((int) bytes[index] & BYTE_MASK) != 0;
    }

    public static char readChar(byte[] bytes, final int start) {
        int index = start;
        // Masking is required because Java bytes are signed; without it, 0x80 would sign-extend
        // into the high bits.
        int b1 = bytes[index++] & BYTE_MASK;
        int b2 = bytes[index] & BYTE_MASK;
        return (char) ((b1 << 8) + b2);
    }

    public static short readShort(byte[] bytes, final int start) {
        int index = start;
        return (short) (((bytes[index++] & BYTE_MASK) << 8) + (bytes[index] & BYTE_MASK));
    }

    public static int readInt(byte[] bytes, final int start) {
        int index = start;
        // Big-endian over bytes[start..start+3]; e.g. 00 00 01 00 gives 256.
        return ((bytes[index++] & BYTE_MASK) << 24) + ((bytes[index++] & BYTE_MASK) << 16) + ((bytes[index++] & BYTE_MASK) << 8) + (bytes[index] & BYTE_MASK);
    }

    public static long readLong(byte[] bytes, final int start) {
        int index = start;
        long val = 0;
        for (int j = 0; j < LONG_LENGTH; j++) {
            // Shifting before the OR builds the value big-endian, so bytes[start] ends up as the
            // most significant byte.
            val <<= 8;
            val |= bytes[index++] & BYTE_MASK;
        }

        return val;
    }

    public static long[] readLongArray(byte[] bytes) {
        // The length must be a multiple of 8, otherwise this throws. An empty array gives an empty
        // result.
        if (bytes.length % LONG_LENGTH != 0) {
            throw new UnsupportedOperationException();
        }
        int aryLength = bytes.length / LONG_LENGTH;
        long[] result = new long[aryLength];
        for (int i = 0; i < aryLength; i++) {
            result[i] = readLong(bytes, LONG_LENGTH * i);
        }
        return result;
    }

    public static float readFloat(byte[] bytes, int index) {
        int val = readInt(bytes, index);
        return Float.intBitsToFloat(val);
    }

    private static double readDouble(byte[] bytes, int index) {
        long val = readLong(bytes, index);
        return Double.longBitsToDouble(val);

    }

    /**
     * 计算偏移量
     *
     * @param heapSize  堆大小
     * @param alignSize 对齐大小
     * @return 偏移量
     */
    public static int alignHeap(int heapSize, int alignSize) {
        int alignHeapSize = heapSize;
        if (alignSize <= 0) {
            throw new IllegalStateException("align size mustn't be less than or equal to 0");
        }

        // Rounds up to the next multiple; e.g. heapSize 13 with alignSize 8 has remainder 5, adds
        // 3 and returns 16. Already aligned sizes are returned unchanged.
        int needAlignNum = heapSize % alignSize;
        // 如果存在对齐偏移量，则需要进行对齐
        if (needAlignNum != 0) {
            alignHeapSize += (alignSize - needAlignNum);
        }

        return alignHeapSize;
    }

    public static long readId(int idSize, DataInputStream in) throws IOException {
        long result;
        if (idSize == 4) {
            int val = in.readInt();
            result = val & INT_MASK;
        } else {
            result = in.readLong();
        }
        return result;
    }

    /**
     * Consumes the same number of bytes as getSizeByType reports for the type, and returns a boxed
     * value.
     */
    public static Optional<Object> readValueByType(DataInputStream in, int idSize, byte type) throws IOException {
        Object instVal;
        switch (type) {
            case 1:
            case 2:
                instVal = readId(idSize, in);
                break;
            case 4:
                // Only a byte equal to 1 yields true.
                instVal = in.readByte() == 1;
                break;
            case 5:
                instVal = in.readChar();
                break;
            case 6:
                instVal = in.readFloat();
                break;
            case 7:
                instVal = in.readDouble();
                break;
            case 8:
                instVal = in.readByte();
                break;
            case 9:
                instVal = in.readShort();
                break;
            case 10:
                instVal = in.readInt();
                break;
            case 11:
                instVal = in.readLong();
                break;
            default:
                throw new IOException("data type not exist :" + type);
        }
        return Optional.of(instVal);
    }

    /**
     * 跳过指定的字节数
     *
     * @param in        数据流
     * @param skipLength 需要跳过的字节
     * @throws IOException IO异常
     */
    public static void skip(HprofDataInputStream in, long skipLength) throws IOException {
        long unprocessed = skipLength;
        // Loops because a single skip may skip fewer bytes than requested. A zero or negative
        // length skips nothing.
        while (unprocessed > 0) {
            unprocessed = unprocessed - in.skip(unprocessed);
        }
    }
}
