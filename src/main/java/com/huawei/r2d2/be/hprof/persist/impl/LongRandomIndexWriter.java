package com.huawei.r2d2.be.hprof.persist.impl;

import com.huawei.r2d2.be.hprof.util.IndexFileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import lombok.Getter;

/**
 * the dynamic index writer.
 */
public class LongRandomIndexWriter {
    private static final int LONG_LENGTH = 8;
    private static final int INT_LENGTH = 4;
    private static final int BUFFER_SIZE = 1024 * 64;

    private BufferedOutputStream bodyWriter;
    /**
     * This is the byte offset of the next write. It is read before writeLength to get the record
     * start that LongRandomIndexRead.readInfo expects.
     */
    @Getter
    private long position;

    /**
     * init method. cache output stream.
     *
     * @param bodyPath index body path.
     * @throws IOException IOE
     */
    public LongRandomIndexWriter(String bodyPath) throws IOException {
        bodyWriter = new BufferedOutputStream(new FileOutputStream(new File(bodyPath)), BUFFER_SIZE);
        // It starts at 0 because the file is created or truncated here.
        position = 0;
    }

    /**
     * write one index value.
     *
     * @param value the value
     * @throws IOException output exception
     */
    public void writeValue(long[] value) throws IOException {
        byte[] bytes = new byte[value.length * LONG_LENGTH];
        IndexFileUtil.longArrayToBytes(value, bytes);
        bodyWriter.write(bytes);
        // The offset advances 8 bytes per value.
        position += bytes.length;
    }

    /**
     * close stream. to clear resource.
     *
     * @throws IOException stream close.
     */
    public void close() throws IOException {
        // Buffered bytes reach the file only on flush or close, so the file is complete only after
        // close.
        bodyWriter.close();
    }

    /**
     * write the length of one index value.
     *
     * @param size the size
     * @throws IOException output exception
     */
    public void writeLength(int size) throws IOException {
        // Each record must be written as writeLength followed by writeValue with exactly size
        // values, since the reader expects the count first.
        byte[] intBytes = new byte[INT_LENGTH];
        IndexFileUtil.int2Bytes(size, intBytes, 0);
        bodyWriter.write(intBytes);
        position += intBytes.length;
    }
}
