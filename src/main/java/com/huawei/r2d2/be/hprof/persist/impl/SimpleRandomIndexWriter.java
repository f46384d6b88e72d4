package com.huawei.r2d2.be.hprof.persist.impl;

import com.huawei.r2d2.be.hprof.structure.LongList;
import com.huawei.r2d2.be.hprof.util.NumberToByteUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * simple index writer: head.index holds (id, body position) pairs, body.index holds the length-prefixed values
 */
@Slf4j
public class SimpleRandomIndexWriter {
    private static final int BUFFER_SIZE = 64 * 1024;

    private static final int INT_LENGTH = 4;

    private static final int LONG_LENGTH = 8;

    private static final String HEAD = "head.index";

    private static final String BODY = "body.index";

    /**
     * Byte offset in body.index where the next body starts. It is stored in head.index before each
     * body is written.
     */
    private long position;

    private OutputStream headOutputStream;

    private OutputStream bodyOutputStream;

    private String infoDirPath;

    public SimpleRandomIndexWriter(String dirPath, String dirName) throws IOException {
        this.infoDirPath = dirPath + File.separator + dirName;
        File infoDir = new File(infoDirPath);
        // A failed mkdir is only logged. Opening the files below then fails with
        // FileNotFoundException.
        if (!infoDir.exists() && !infoDir.mkdir()) {
            log.warn("The directory {} does not exist.", infoDirPath);
        }
        this.buildOutPutStream();
    }

    /**
     * open the head and body index files for writing
     */
    private void buildOutPutStream() throws FileNotFoundException {
        String headPath = this.infoDirPath + File.separator + HEAD;
        String bodyPath = this.infoDirPath + File.separator + BODY;
        headOutputStream = new BufferedOutputStream(new FileOutputStream(new File(headPath)), BUFFER_SIZE);
        bodyOutputStream = new BufferedOutputStream(new FileOutputStream(new File(bodyPath)), BUFFER_SIZE);
    }

    /**
     * write content to index file
     *
     * @param value file_layer to be written, null will be processed according to an empty array
     * @throws IOException file read and write exception
     */
    public void writeMap(int index, LongList value) throws IOException {
        // Unlike SimpleIndexWriter, null still gets a head entry and a 4-byte body of length 0, so
        // every index written stays readable.
        LongList localValue = value;
        if (Objects.isNull(localValue)) {
            localValue = new LongList();
        }
        // Captured before the body advances position, so the entry points at this body's first
        // byte.
        this.writePosition(index, position);
        this.writeBody(localValue);
    }

    /**
     * write content to index file
     *
     * @param value file_layer to be written, null will be processed according to an empty array
     * @throws IOException file read and write exception
     */
    public void writeIntMap(int index, int[] value) throws IOException {
        // Bodies written here hold 4-byte values and must be read back with readIntValues, not
        // readValues.
        int[] localValue = value;
        if (Objects.isNull(localValue)) {
            localValue = new int[0];
        }
        this.writePosition(index, position);
        this.writeIntBody(localValue);
    }

    /**
     * write content to index file ,convert it to longList
     *
     * @param values record to be written, null will be processed according to an empty array
     * @throws IOException file read and write exception
     */
    public void writeMap(int index, long[] values) throws IOException {
        // Stays empty for null values, which still produces a head entry and a zero-length body.
        LongList localValue = new LongList();
        if (Objects.nonNull(values)) {
            localValue = new LongList(values.length + 1);
            for (long value : values) {
                localValue.add(value);
            }
        }
        this.writePosition(index, position);
        this.writeBody(localValue);
    }

    /**
     * close output
     *
     * @throws IOException file read and write exception
     */
    public void close() throws IOException {
        try {
            // Closing flushes the buffered bytes; the body stream is closed even if this throws.
            headOutputStream.close();
        } finally {
            bodyOutputStream.close();
        }
    }

    /**
     * write long
     *
     * @param number       value to be written
     * @param outputStream stream
     * @throws IOException file read and write exception
     */
    private void writeLong(long number, OutputStream outputStream) throws IOException {
        outputStream.write(NumberToByteUtils.longToBytes(number));
    }

    /**
     * write int
     *
     * @param number       value to be written
     * @param outputStream stream
     * @throws IOException file read and write exception
     */
    private void writeInt(int number, OutputStream outputStream) throws IOException {
        outputStream.write(NumberToByteUtils.intToBytes(number));
    }

    /**
     * write file_layer header
     *
     * @param id       record id to be written
     * @param position offset of the record in the body file
     * @throws IOException file read and write exception
     */
    private void writePosition(int id, long position) throws IOException {
        // A 12-byte head entry: the int id, then the long body offset. This must match the read
        // order in SimpleRandomIndexReader.readPosition.
        this.writeInt(id, headOutputStream);
        this.writeLong(position, headOutputStream);
    }

    /**
     * write file_layer body
     *
     * @param value file_layer to be written
     * @throws IOException file read and write exception
     */
    private void writeBody(LongList value) throws IOException {
        int length = value.size();
        // Length prefix plus 8 bytes per value. For example, 3 values take 4 + 24 = 28 bytes.
        byte[] values = new byte[length * LONG_LENGTH + INT_LENGTH];
        byte[] bytes = NumberToByteUtils.intToBytes(length);
        System.arraycopy(bytes, 0, values, 0, INT_LENGTH);
        for (int i = 0; i < length; i++) {
            byte[] current = NumberToByteUtils.longToBytes(value.get(i));
            System.arraycopy(current, 0, values, i * LONG_LENGTH + INT_LENGTH, LONG_LENGTH);
        }
        bodyOutputStream.write(values);
        // Keeps position equal to the bytes written to body.index so far.
        position += values.length;
    }

    /**
     * write file_layer body of int
     *
     * @param value file_layer to be written
     * @throws IOException file read and write exception
     */
    private void writeIntBody(int[] value) throws IOException {
        int length = value.length;
        // Length prefix plus 4 bytes per value. For example, 3 values take (3 + 1) * 4 = 16 bytes.
        byte[] values = new byte[(length + 1) * INT_LENGTH];
        byte[] bytes = NumberToByteUtils.intToBytes(length);
        System.arraycopy(bytes, 0, values, 0, INT_LENGTH);
        for (int i = 0; i < length; i++) {
            byte[] current = NumberToByteUtils.intToBytes(value[i]);
            // Slot i starts after the 4-byte length, so value 0 lands at byte 4.
            System.arraycopy(current, 0, values, (i + 1) * INT_LENGTH, INT_LENGTH);
        }
        bodyOutputStream.write(values);
        position += values.length;
    }
}
