/*
 * Looks up fixed-width 8-byte long entries in a file by entry number. The file is read in 5 MiB
 * pages that sit behind soft references, so the garbage collector may reclaim them. readPosition
 * turns an index into a byte offset, calculationPage maps that offset to a 1-based page number,
 * readPageByte returns the cached or freshly read page, and readLength decodes the long from it.
 * The file stays open from construction until close.
 */
package com.huawei.r2d2.be.hprof.persist.impl;

import com.huawei.r2d2.be.hprof.io.BufferedRandomAccessFile;
import com.huawei.r2d2.be.hprof.util.ReadWriteUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * the index manager.
 */
public class IndexHeadPositionRead {
    private static final String READ_ONLY = "r";
    private static final int LONG_LENGTH = 8;

    /**
     * The page size is a multiple of 8, so an entry starting at a multiple of 8 never straddles
     * two pages, and readLength can copy it from a single page.
     */
    private static final int SOFT_BUFFER_SIZE = 5 * 1024 * 1024;
    private BufferedRandomAccessFile randomReader;
    private Map<Integer, SoftReference<byte[]>> softBuffer;

    private String filePath;


    /**
     * @param filePath 磁盘地址
     * @throws IOException IOE
     */
    public IndexHeadPositionRead(String filePath) throws IOException {
        this.filePath = filePath;
        softBuffer = new HashMap<>();
        init();
    }

    private void init() throws IOException {
        File file = new File(filePath);
        randomReader = new BufferedRandomAccessFile(new RandomAccessFile(file, READ_ONLY));
    }

    /**
     * 获取指定索引所在body文件中的起始指针位置
     *
     * @param index index
     * @return long
     * @throws IOException IO
     */
    public long readPosition(int index) throws IOException {
        int filePosition = index * LONG_LENGTH;

        // Pages are 1-based: index 0 gives offset 0 and calculationPage(1) = 1, while offset
        // 5242880 gives page 2.
        int startBufferPage = calculationPage(filePosition + 1);
        byte[] startPage = readPageByte(startBufferPage);

        return readLength(startPage, filePosition);
    }

    private long readLength(byte[] pages, long position) {
        // The offset within the page follows from the absolute offset alone, because page n covers
        // bytes (n - 1) * SOFT_BUFFER_SIZE up to the next multiple.
        long pagePosition = position % SOFT_BUFFER_SIZE;
        int absPosition = (int) (pagePosition % SOFT_BUFFER_SIZE);

        byte[] intBytes = new byte[LONG_LENGTH];
        System.arraycopy(pages, absPosition, intBytes, 0, LONG_LENGTH);

        return ReadWriteUtil.readLong(intBytes, 0);
    }


    private byte[] readPageByte(int pageNum) throws IOException {
        SoftReference<byte[]> softReference = softBuffer.get(pageNum);

        byte[] bytes = null;
        if (Objects.nonNull(softReference)) {
            bytes = softReference.get();
        }
        if (Objects.isNull(bytes)) {
            bytes = new byte[SOFT_BUFFER_SIZE];
            // The long cast keeps the page start from overflowing int for page numbers past about
            // 400.
            long position = (pageNum - 1) * (long) SOFT_BUFFER_SIZE;
            randomReader.seek(position);
            randomReader.read(bytes, 0, SOFT_BUFFER_SIZE);
        }
        // The soft reference is replaced on every call, whether the page came from the cache or
        // from the file.
        softBuffer.put(pageNum, new SoftReference<>(bytes));
        return bytes;
    }

    private int calculationPage(long dataPos) {
        int addPage = (dataPos % SOFT_BUFFER_SIZE > 0) ? 1 : 0;
        return (int) dataPos / SOFT_BUFFER_SIZE + addPage;
    }

    /**
     * 关闭索引
     *
     * @throws IOException IO
     */
    public void close() throws IOException {
        randomReader.close();
    }

}
