/*
 * A buffered file stream that reports the byte offset at which each write begins, counting from
 * the file's length when it is opened, so callers can record where their data lands in the file.
 */
package com.huawei.r2d2.be.profiling.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DataPositionOutputStream extends BufferedOutputStream {
    private long currentLength = 0;

    public DataPositionOutputStream(File file, boolean isAppend) throws IOException {
        super(new FileOutputStream(file, isAppend));
        // The file is opened before its length is read, so without append the truncated file
        // reports 0.
        currentLength = file.length();
    }

    public long writeBytes(byte[] data, int off, int len) throws IOException {
        super.write(data, off, len);
        // Returns the offset before this write; with length 100 and len 20 it returns 100 and
        // moves the counter to 120.
        long result = this.currentLength;
        longCount(len);
        return result;
    }

    public long writeBytes(byte[] data) throws IOException {
        super.write(data, 0, data.length);
        long result = this.currentLength;
        longCount(data.length);
        return result;
    }

    private void longCount(int value) {
        long temp = this.currentLength + value;
        // A sum that wraps negative is clamped to Long.MAX_VALUE.
        if (temp < 0) {
            temp = Long.MAX_VALUE;
        }
        this.currentLength = temp;
    }
}
