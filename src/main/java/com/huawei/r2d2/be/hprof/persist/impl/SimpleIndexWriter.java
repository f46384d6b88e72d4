/*
 * Writes the index file that SimpleIndexReader reads. Each writeMap call appends a length-prefixed
 * body to the main file at once, and its (id, offset) pair to a side temp file. The running byte
 * offset and the entry count are kept in fields. close() closes the temp stream, copies the pairs
 * after the bodies, adds the count and the marker, then deletes the temp file. It must be the last
 * call, since the trailer is written only there.
 */
package com.huawei.r2d2.be.hprof.persist.impl;

import com.huawei.r2d2.be.hprof.persist.IndexWriter;
import com.huawei.r2d2.be.hprof.structure.LongList;
import com.huawei.r2d2.be.hprof.util.NumberToByteUtils;
import com.huawei.thor.profiler.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

/**
 * simple index writer file is written as follows:
 * +-----------+--- | data bodies (length + values)
 * +-----------+--- | first id
 * +-----------+--- | first data body position
 * +-----------+--- | ...
 * +-----------+--- | last id
 * +-----------+--- | last data body position
 * +-----------+--- | the number of index entries (8 bytes)
 * +-----------+--- | magic number (4 bytes)
 * +-----------+---
 *
 * @see SimpleIndexReader
 */
public class SimpleIndexWriter implements IndexWriter {
    private static final int MAGIC_NUM = -1;

    private static final int BUFFER_SIZE = 64 * 1024;

    private static final int INT_LENGTH = 4;

    private static final int LONG_LENGTH = 8;

    private static final String TEMP = ".temp";

    /**
     * Byte offset in the main file where the next body starts; it is stored with each id so the
     * reader can skip to that body.
     */
    private long position;

    private OutputStream tempOutputStream;

    private OutputStream outputStream;

    /**
     * Number of pairs written, stored in the trailer as 8 bytes.
     */
    private long size;

    private String filePath;

    /**
     * Opens the index file and a temporary file for the id/position entries
     *
     * @param filePath index file path
     * @throws IOException if a file cannot be opened
     */
    public SimpleIndexWriter(String filePath) throws IOException {
        this.tempOutputStream = new BufferedOutputStream(new FileOutputStream(filePath + TEMP),
                BUFFER_SIZE);
        this.outputStream = new BufferedOutputStream(new FileOutputStream(new File(filePath)), BUFFER_SIZE);
        this.position = 0;
        this.filePath = filePath;
    }

    @Override
    public void writeMap(long id, LongList value) throws IOException {
        // Null or empty lists get no pair and no body and do not count toward size; the reader
        // then returns an empty list for that id.
        if (Objects.nonNull(value) && value.size() > 0) {
            // The pair is written before writeBody advances position, so it records this body's
            // start.
            writePosition(id, position);
            writeBody(value);
            size++;
        }
    }

    @Override
    public void close() throws IOException {
        try {
            // The temp stream is closed first so its buffered pairs reach the file before
            // processTempFile reads them back.
            tempOutputStream.close();
            processTempFile();
        } finally {
            // Runs even if copying fails, so the main file handle is still released.
            outputStream.close();
        }
    }

    private void processTempFile() throws IOException {
        File file = new File(filePath + TEMP);
        try (
                BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer, 0, buffer.length)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            // Trailer order must match SimpleIndexReader.init: the 8-byte count, then the 4-byte
            // marker last.
            writeLong(size, outputStream);
            outputStream.write(NumberToByteUtils.intToBytes(MAGIC_NUM));
        } finally {
            // The temp file is deleted whether or not the copy succeeded.
            FileUtils.deleteFile(filePath + TEMP);
        }
    }

    private void writeLong(long value, OutputStream outputStream) throws IOException {
        outputStream.write(NumberToByteUtils.longToBytes(value));
    }

    private void writePosition(long value, long position) throws IOException {
        writeLong(value, tempOutputStream);
        writeLong(position, tempOutputStream);
    }

    private void writeBody(LongList value) throws IOException {
        writeLongList(value, outputStream);
    }

    private void writeLongList(LongList value, OutputStream outputStream) throws IOException {
        int length = value.size();
        // One buffer per body: a 4-byte count, then each long at offset 4 + 8 * i. Example: three
        // values take 4 + 24 = 28 bytes, and position advances by 28.
        byte[] values = new byte[length * LONG_LENGTH + INT_LENGTH];
        byte[] bytes = NumberToByteUtils.intToBytes(length);
        System.arraycopy(bytes, 0, values, 0, INT_LENGTH);
        for (int index = 0; index < length; index++) {
            byte[] current = NumberToByteUtils.longToBytes(value.get(index));
            System.arraycopy(current, 0, values, index * LONG_LENGTH + INT_LENGTH, LONG_LENGTH);
        }
        outputStream.write(values);
        position += values.length;
    }
}
