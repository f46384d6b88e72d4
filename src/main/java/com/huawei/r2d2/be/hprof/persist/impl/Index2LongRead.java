/*
 * Reads the long at a given index from a flat file of 8-byte values, loading the file in pages of
 * 5,242,880 bytes held through soft references. readLong turns the index into a byte position and
 * a page number counted from 1. It then takes the page from the cache or the file and decodes the
 * eight bytes at the position's offset within that page.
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
 * reads long values by index from a file, cached in soft-referenced pages
 */
public class Index2LongRead {
    private static final String READ_ONLY = "r";
    private static final int LONG_LENGTH = 8;
    /**
     * The page size is a multiple of 8, so a value never spans two pages.
     */
    private static final int SOFT_BUFFER_SIZE = 5242880;
    private BufferedRandomAccessFile randomReader;
    /**
     * Maps page number to page bytes; a page cleared by the garbage collector is read from the
     * file again.
     */
    private Map<Integer, SoftReference<byte[]>> softBuffer;
    private String filePath;

    /**
     * Index2LongRead
     * @param filePath filePath
     * @throws IOException IOException
     */
    public Index2LongRead(String filePath) throws IOException {
        this.filePath = filePath;
        this.softBuffer = new HashMap<>();
        init();
    }

    private void init() throws IOException {
        File file = new File(filePath);
        this.randomReader = new BufferedRandomAccessFile(new RandomAccessFile(file, READ_ONLY));
    }

    /**
     * read long
     * @param index index
     * @return position
     * @throws IOException IOException
     */
    public long readLong(int index) throws IOException {
        int filePosition = index * LONG_LENGTH;
        // Adding 1 makes pages count from 1: index 0 is byte 0 on page 1, and index 655360 is byte
        // 5242880 on page 2 at offset 0.
        int startBufferPage = calculationPage(filePosition + 1);
        byte[] startPage = readPageByte(startBufferPage);
        return readLength(startPage, filePosition);
    }

    private long readLength(byte[] pages, long position) {
        // Offset within the page, since every page starts at a multiple of the page size.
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
            // Page n starts at byte (n - 1) times the page size, matching the numbering from 1
            // used by calculationPage.
            long position = (pageNum - 1) * (long) SOFT_BUFFER_SIZE;
            randomReader.seek(position);
            randomReader.read(bytes, 0, SOFT_BUFFER_SIZE);
        }
        // The map entry is replaced on every access, whether the page came from the cache or the
        // file.
        softBuffer.put(pageNum, new SoftReference<>(bytes));
        return bytes;
    }

    private int calculationPage(long dataPos) {
        // Rounds up, so a position that is an exact multiple of the page size stays on the lower
        // page: 5242880 is page 1 and 5242881 is page 2.
        int addPage = dataPos % SOFT_BUFFER_SIZE > 0 ? 1 : 0;
        return (int) dataPos / SOFT_BUFFER_SIZE + addPage;
    }

    /**
     * close
     * @throws IOException IOException
     */
    public void close() throws IOException {
        randomReader.close();
    }
}
