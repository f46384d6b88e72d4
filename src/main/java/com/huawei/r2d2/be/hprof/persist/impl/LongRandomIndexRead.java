/*
 * Reads variable-length records, each an int count followed by that many longs, as
 * LongRandomIndexWriter writes them with writeLength and writeValue. Records are addressed by byte
 * offset. readInfo locates the 1-based 5 MiB page holding the offset and decodes the count there.
 * It then works out which pages the longs span and gathers them in order through readPageByte,
 * which keeps each page behind a soft reference in softBuffer. readLongArrayFromPage decodes the
 * longs across page boundaries. The file stays open until close.
 */
package com.huawei.r2d2.be.hprof.persist.impl;

import com.huawei.r2d2.be.hprof.io.BufferedRandomAccessFile;
import com.huawei.r2d2.be.hprof.util.ReadWriteUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * the index manager.
 */
public class LongRandomIndexRead {
    private static final String READ_ONLY = "r";
    private static final int LONG_LENGTH = 8;
    private static final int INT_LENGTH = 4;

    private static final int SOFT_BUFFER_SIZE = 5 * 1024 * 1024;

    private BufferedRandomAccessFile randomReader;
    private Map<Integer, SoftReference<byte[]>> softBuffer;
    private String bodyPath;

    /**
     * init method of manager.
     *
     * @param bodyPath 磁盘地址
     * @throws IOException IO
     */
    public LongRandomIndexRead(String bodyPath) throws IOException {
        this.bodyPath = bodyPath;
        softBuffer = new HashMap<>();
        init();
    }

    private void init() throws IOException {
        File file = new File(bodyPath);
        randomReader = new BufferedRandomAccessFile(new RandomAccessFile(file, READ_ONLY));
    }


    /**
     * read long array from file.
     * <p>
     * 先读int，再读长度为int值的long数组
     *
     * @param position startOffset
     * @return array
     * @throws IOException IO
     */
    public long[] readInfo(long position) throws IOException {
        // The +1 turns a 0-based offset into a 1-based byte count, so offset 0 is page 1 and
        // offset 5242880 is page 2.
        int startBufferPage = calculationPage(position + 1);
        byte[] startPage = readPageByte(startBufferPage);
        int length = readLength(startPage, position);
        // 获取值开始的偏移地址
        long valuePosition = position + INT_LENGTH;

        int valueStartPage = calculationPage(valuePosition + 1);
        // The last value byte sits at valuePosition + length * 8 - 1, so this 1-based count gives
        // the page holding that byte.
        int endBufferPage = calculationPage(valuePosition + (length * LONG_LENGTH));
        int valuePageCount = endBufferPage - valueStartPage + 1;

        List<byte[]> valuePages = new ArrayList<>();

        // Example: position 5242870 with length 2 gives value bytes 5242874 to 5242889 on pages 1
        // and 2. Page 1 is already loaded, so only page 2 is fetched.
        if (valueStartPage == startBufferPage) {
            valuePages.add(startPage);
            // 起始页第二次获取,节约system.arrayCopy
            valueStartPage++;
            valuePageCount--;
        }
        // After reusing the start page the remaining count can be 0, and then getPages is skipped.
        if (valuePageCount != 0) {
            valuePages.addAll(getPages(valueStartPage, valuePageCount));
        }
        long[] valueArray = new long[length];
        readLongArrayFromPage(valuePages, valuePosition, valueArray);
        return valueArray;
    }

    private int readLength(byte[] pages, long position) {
        long pagePosition = position % SOFT_BUFFER_SIZE;
        int absPosition = (int) (pagePosition % SOFT_BUFFER_SIZE);

        byte[] intBytes = new byte[INT_LENGTH];
        System.arraycopy(pages, absPosition, intBytes, 0, INT_LENGTH);

        return ReadWriteUtil.readInt(intBytes, 0);
    }

    private void readLongArrayFromPage(List<byte[]> pages, long position, long[] result) {
        int readLongCount = 0;
        // The list begins with the page holding valuePosition, so the offset within that page
        // addresses list entry 0, and later entries are consecutive pages.
        long pagePosition = position % SOFT_BUFFER_SIZE;
        while (readLongCount < result.length) {
            int readArrayIndex = (int) (pagePosition / SOFT_BUFFER_SIZE);
            int absPosition = (int) (pagePosition % SOFT_BUFFER_SIZE);

            byte[] longBytes = new byte[LONG_LENGTH];
            for (int i = 0; i < LONG_LENGTH; i++) {
                // A long that crosses the page end takes its remaining bytes from the start of the
                // next list entry. In the example above, the first long gets 6 bytes from page 1
                // and 2 from page 2.
                if (absPosition + i < SOFT_BUFFER_SIZE) {
                    longBytes[i] = pages.get(readArrayIndex)[absPosition + i];
                } else {
                    longBytes[i] = pages.get(readArrayIndex + 1)[(absPosition + i) % SOFT_BUFFER_SIZE];
                }
            }
            pagePosition += LONG_LENGTH;
            result[readLongCount++] = ReadWriteUtil.readLong(longBytes, 0);
        }
    }

    private List<byte[]> getPages(int pageNum, int pageCount) throws IOException {
        List<byte[]> result = new ArrayList<>();
        int readPageNum = pageNum;
        for (int i = 0; i < pageCount; i++) {
            result.add(readPageByte(readPageNum));
            readPageNum++;
        }
        return result;
    }

    private byte[] readPageByte(int pageNum) throws IOException {
        SoftReference<byte[]> softReference = softBuffer.get(pageNum);

        byte[] bytes = null;
        if (Objects.nonNull(softReference)) {
            bytes = softReference.get();
        }
        if (Objects.isNull(bytes)) {
            bytes = new byte[SOFT_BUFFER_SIZE];
            // Page n begins at file offset (n - 1) * 5242880, computed in long so the product does
            // not overflow int.
            long position = (pageNum - 1) * (long) SOFT_BUFFER_SIZE;
            randomReader.seek(position);
            randomReader.read(bytes, 0, SOFT_BUFFER_SIZE);
        }
        softBuffer.put(pageNum, new SoftReference<>(bytes));
        return bytes;
    }

    private int calculationPage(long dataPos) {
        int addPage = (dataPos % SOFT_BUFFER_SIZE > 0) ? 1 : 0;
        return (int) (dataPos / SOFT_BUFFER_SIZE) + addPage;
    }

    /**
     * close manager resource.
     *
     * @throws IOException IO
     */
    public void close() throws IOException {
        randomReader.close();
    }

}
