/*
 * Holds one long per index. Write mode fills an in-memory array, which closeWriter stores as
 * consecutive 8-byte values with no header. Read mode, chosen in the constructor, reads the values
 * back through Index2LongRead, which finds value i at byte i * 8. Reading needs an instance built
 * for reading, because longRead is only set by the constructor.
 */
package com.huawei.r2d2.be.hprof.persist.impl;

import com.huawei.r2d2.be.hprof.persist.IOClose;
import com.huawei.r2d2.be.hprof.util.NumberToByteUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

import lombok.Getter;

/**
 * Index2long utils
 *
 */
public class Index2LongRandomIOUtils implements IOClose {
    private static final int BUFFER_SIZE = 65536;
    @Getter
    private String filePath;
    private Index2LongRead longRead;
    private long[] valueArray;

    /**
     *  Index2long utils
     * @param dirPath dirPath
     * @param fileName fileName
     * @param size size
     * @param shouldWrite shouldWrite
     * @throws IOException IOException
     */
    public Index2LongRandomIOUtils(String dirPath, String fileName, int size, boolean shouldWrite) throws IOException {
        this.filePath = dirPath + File.separator + fileName;

        if (shouldWrite) {
            valueArray = new long[size];
        } else {
            longRead = new Index2LongRead(filePath);
        }
    }

    /**
     * write
     * @param index index
     * @param value value
     */
    public void write(int index, long value) {
        valueArray[index] = value;
    }

    /**
     * read value
     * @param index index
     * @return value
     * @throws IOException IOException
     */
    public long readValue(int index) throws IOException {
        // A negative index reads as 0 without touching the file.
        if (index < 0) {
            return 0L;
        }
        return longRead.readLong(index);
    }

    @Override
    public void closeWriter() throws IOException {
        if (Objects.isNull(valueArray)) {
            return;
        }
        // Entries go back to back in index order, so the file is exactly size * 8 bytes long.
        try (BufferedOutputStream write = new BufferedOutputStream(new FileOutputStream(filePath), BUFFER_SIZE)) {
            for (int i = 0; i < valueArray.length; i++) {
                write.write(NumberToByteUtils.longToBytes(valueArray[i]));
            }
        } finally {
            // Released in finally, so after a failed write there is nothing left to retry and a
            // second call returns early.
            valueArray = null;
        }
    }

    @Override
    public void closeReader() throws IOException {
        if (Objects.isNull(longRead)) {
            return;
        }
        try {
            longRead.close();
        } finally {
            longRead = null;
        }
    }
}
