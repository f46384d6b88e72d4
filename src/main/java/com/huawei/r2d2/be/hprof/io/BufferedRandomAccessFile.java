/*
 * Reads a RandomAccessFile through an in-memory chunk, so single bytes and big-endian ints and
 * longs can be read without a file call each time. getByteToBuffer refills fileBuffer from the
 * file's current pointer. bufPosition and bufEndSize mark what is left of that chunk, and
 * realPosition is the file offset just past it. seek uses realPosition to move inside the current
 * chunk when the target lies in it; otherwise it repositions the file and discards the chunk.
 * Multi-byte reads that may run past the chunk copy through read(byte[],int,int), which refills as
 * needed.
 */
package com.huawei.r2d2.be.hprof.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 缓存读取类.
 *
 */
public class BufferedRandomAccessFile implements AutoCloseable {

    /**
     * 读取数据缓存.
     */
    private byte[] readBuffer = new byte[32];

    /**
     * 读取文件缓存.
     */
    private RandomAccessFile randomRead;

    /**
     * 文件缓存.
     */
    private byte[] fileBuffer;

    /**
     * 缓存大小.
     */
    private int bufEndSize;

    /**
     * 读取位置.
     */
    private int bufPosition;

    /**
     * 文件指针.
     */
    private long realPosition;

    /**
     * 构造函数.
     *
     * @param in 文件缓存对象
     * @throws IOException 异常信息
     */
    public BufferedRandomAccessFile(RandomAccessFile in) throws IOException {
        // Uses an 8192-byte chunk by default.
        this(in, 8192);
    }

    /**
     * 构造函数.
     *
     * @param in 文件缓存对象
     * @param bufSize 缓存大小
     * @throws IOException 异常信息
     */
    public BufferedRandomAccessFile(RandomAccessFile in, int bufSize) throws IOException {
        this.randomRead = in;
        // Reading starts at the file's current pointer, so realPosition is taken from it, and the
        // empty chunk forces a refill on the first read.
        initData();
        fileBuffer = new byte[bufSize];
    }

    /**
     * Marks the chunk empty and syncs realPosition with the file pointer. It runs at construction
     * and after any seek that leaves the chunk.
     */
    private void initData() throws IOException {
        bufEndSize = 0;
        bufPosition = 0;
        realPosition = randomRead.getFilePointer();
    }

    /**
     * 读取单个字节.
     *
     * @return 当次返回的数据
     * @throws IOException 异常信息
     */
    public final int read() throws IOException {
        // Refills when the chunk is used up; a negative count from the file means end of data.
        if (bufPosition >= bufEndSize && getByteToBuffer() < 0) {
            return -1;
        }
        // A fill that returned zero bytes is also treated as end of data.
        if (bufEndSize == 0) {
            return -1;
        } else {
            // Masking returns the byte as 0..255, so it cannot be confused with the -1 end marker.
            return fileBuffer[bufPosition++] & 0xFF;
        }
    }

    /**
     * 读取数组.
     *
     * @param readByte 返回的数组
     * @return 当次返回的大小
     * @throws IOException 异常信息
     */
    public int read(byte[] readByte) throws IOException {
        return read(readByte, 0, readByte.length);
    }

    /**
     * 读取数组.
     *
     * @param readByte 返回的数组
     * @param off 偏移量
     * @param len 长度
     * @return 当次返回的大小
     * @throws IOException 异常信息
     */
    public int read(byte[] readByte, int off, int len) throws IOException {
        // A zero-length request returns 0 without touching the file, even at end of data.
        if (len == 0) {
            return 0;
        }
        // Returns -1 only when not a single byte is available. Once some bytes have been copied,
        // end of data yields the partial count instead.
        if (bufPosition >= bufEndSize && getByteToBuffer() < 0) {
            return -1;
        }
        if (bufEndSize == 0) {
            return -1;
        }
        int length = 0;
        int count = 0;
        while (count < len) {
            if (bufPosition >= bufEndSize && getByteToBuffer() < 0) {
                return count;
            }
            // Copies as much as the chunk still holds. For example, a request for 100 bytes with
            // 40 left copies 40, refills, then copies the remaining 60.
            length = Math.min(len - count, bufEndSize - bufPosition);
            System.arraycopy(fileBuffer, bufPosition, readByte, off + count, length);
            count += length;
            bufPosition += length;
        }
        return count;
    }

    /**
     * Fills the whole chunk from the file's current pointer. At end of file (-1) the positions are
     * left untouched, so the chunk still reads as exhausted.
     */
    private int getByteToBuffer() throws IOException {
        int num = randomRead.read(fileBuffer);
        if (num >= 0) {
            realPosition += num;
            bufEndSize = num;
            bufPosition = 0;
        }
        return num;
    }

    @Override
    public void close() throws IOException {
        // The chunk is released along with the file, so this object cannot serve further reads.
        randomRead.close();
        fileBuffer = null;
    }

    /**
     * 设置开始读取位置.
     *
     * @param position 开始读取位置
     * @throws IOException 异常信息
     */
    public void seek(long position) throws IOException {
        // realPosition is the offset just past the chunk, so this difference is how far back from
        // the chunk end the target lies. For example, after one 8192-byte fill from offset 0,
        // seek(8000) gives 192 and sets bufPosition to 8000 without file access. seek(9000) gives
        // a negative value and repositions the file.
        long absPosition = realPosition - position;
        if (absPosition < 0 || absPosition > bufEndSize) {
            this.randomRead.seek(position);
            initData();
        } else {
            bufPosition = bufEndSize - (int) absPosition;
        }
    }

    /**
     * 读取int整型.
     *
     * @return int整型
     * @throws IOException 异常信息
     */
    public final int readInt() throws IOException {
        // The in-place path requires strictly more than four bytes left. Otherwise the bytes are
        // gathered through read, which refills across the chunk boundary, and a short read becomes
        // an IOException.
        int tmpPosition = bufPosition + 4;
        if (tmpPosition < bufEndSize) {
            int result = readInt(fileBuffer, bufPosition);
            bufPosition = tmpPosition;
            return result;
        }
        if (read(readBuffer, 0, 4) != 4) {
            throw new IOException();
        }
        return readInt(readBuffer, 0);
    }

    /**
     * 读取long整型.
     *
     * @return long整型
     * @throws IOException 异常信息
     */
    public final long readLong() throws IOException {
        // Same split as readInt: decoded in place when more than eight bytes remain, otherwise
        // copied through readBuffer, so a value spanning two fills is still read whole.
        if (bufEndSize > bufPosition + 8) {
            long result = readLong(fileBuffer, bufPosition);
            bufPosition = bufPosition + 8;
            return result;
        } else {
            if (read(readBuffer, 0, 8) != 8) {
                throw new IOException();
            }
            return readLong(readBuffer, 0);
        }
    }

    /**
     * 读取int数组.
     *
     * @param readIntArray 读取的int数组
     * @return 当次读取的长度
     * @throws IOException 异常信息
     */
    public int readIntArray(int[] readIntArray) throws IOException {
        // Decodes one int at a time through readInt, so each value may cross a refill boundary.
        for (int j = 0; j < readIntArray.length; j++) {
            readIntArray[j] = readInt();
        }
        return readIntArray.length;
    }

    /**
     * 读取long数组.
     *
     * @param readLongArray 读取的long数组
     * @return 当次读取的长度
     * @throws IOException 异常信息
     */
    public int readLongArray(long[] readLongArray) throws IOException {
        // Fetches all bytes for the array in one block (3 longs take 24 bytes), then decodes each
        // 8-byte slice.
        int len = readLongArray.length * 8;
        byte[] tmpBytArray = readByteArray(len);
        for (int j = 0; j < readLongArray.length; j++) {
            readLongArray[j] = readLong(tmpBytArray, j * 8);
        }
        return readLongArray.length;
    }

    /**
     * Returns len bytes starting at index 0, copied from the chunk when it holds them or read
     * through read otherwise. For len up to 32 the shared readBuffer itself is returned, so the
     * result is only valid until the next read.
     */
    private byte[] readByteArray(int len) throws IOException {
        byte[] tmpBytArray = null;
        if (bufPosition + len < bufEndSize) {
            // 返回的数据需从下标0开始
            tmpBytArray = len > readBuffer.length ? new byte[len] : readBuffer;
            System.arraycopy(fileBuffer, bufPosition, tmpBytArray, 0, len);
            bufPosition += len;
        } else {
            tmpBytArray = len > readBuffer.length ? new byte[len] : readBuffer;
            if (read(tmpBytArray, 0, len) != len) {
                throw new IOException();
            }
        }
        return tmpBytArray;
    }

    /**
     * Assembles four bytes big-endian with the first byte most significant; bytes 00 00 01 02 give
     * 258.
     */
    private static int readInt(byte[] byteArray, int offset) throws IOException {
        int char1 = byteArray[offset] & 0xFF;
        int char2 = byteArray[offset + 1] & 0xFF;
        int char3 = byteArray[offset + 2] & 0xFF;
        int char4 = byteArray[offset + 3] & 0xFF;
        if ((char1 | char2 | char3 | char4) < 0) {
            throw new EOFException();
        } else {
            return ((char1 << 24) + (char2 << 16) + (char3 << 8) + (char4 << 0));
        }
    }

    /**
     * The first byte stays signed, since shifting it to bit 56 places its sign in the top bits;
     * the remaining bytes are masked to 0..255 before shifting.
     */
    private static long readLong(byte[] byteArray, int offset) {
        return (((long) byteArray[offset]) << 56) + (((long) (byteArray[offset + 1] & 0xff)) << 48)
            + (((long) (byteArray[offset + 2] & 0xff)) << 40) + (((long) (byteArray[offset + 3] & 0xff)) << 32)
            + (((long) (byteArray[offset + 4] & 0xff)) << 24) + ((byteArray[offset + 5] & 0xff) << 16)
            + ((byteArray[offset + 6] & 0xff) << 8) + ((byteArray[offset + 7] & 0xff) << 0);
    }
}
