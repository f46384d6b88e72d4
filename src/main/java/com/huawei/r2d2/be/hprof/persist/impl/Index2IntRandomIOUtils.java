/*
 * Holds one int per index, first in an in-memory array and then in a paged file written through
 * IntIndexWriter. In write mode, write fills the array, and closeWriter stores it to the file and
 * then opens a reader on it. In read mode the constructor opens the existing file instead.
 * readValue needs the reader, so in write mode it works only after closeWriter.
 */
package com.huawei.r2d2.be.hprof.persist.impl;

import com.huawei.r2d2.be.hprof.persist.IOClose;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

import lombok.Getter;

/**
 * Index2int utils
 *
 */
public class Index2IntRandomIOUtils implements IOClose {
    /**
     * Page size handed to IntIndexWriter.
     */
    private static final int BUFFER_SIZE = 10240;
    @Getter
    private String filePath;
    private IntIndexReader intRead;
    private int[] valueArray;

    /**
     * int util
     * @param dirPath dirPath
     * @param fileName fileName
     * @param size size
     * @param shouldWrite shouldWrite
     * @throws IOException IOException
     */
    public Index2IntRandomIOUtils(String dirPath, String fileName, int size, boolean shouldWrite) throws IOException {
        this.filePath = dirPath + File.separator + fileName;
        // Exactly one of valueArray and intRead is set here, and which one decides the mode.
        if (shouldWrite) {
            valueArray = new int[size];
        } else {
            intRead = new IntIndexReader(new File(filePath));
        }
    }

    /**
     * write
     * @param index index
     * @param value value
     */
    public void write(int index, int value) {
        valueArray[index] = value;
    }

    /**
     * read value
     * @param index index
     * @return value
     * @throws IOException IOException
     */
    public int readValue(int index) throws IOException {
        return intRead.get(index);
    }

    @Override
    public void closeWriter() throws IOException {
        if (Objects.isNull(valueArray)) {
            return;
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(filePath))) {
            IntIndexWriter intIndexWriter = new IntIndexWriter();
            intIndexWriter.openStream(out, 0L, BUFFER_SIZE);
            intIndexWriter.addAll(valueArray);
            intIndexWriter.closeStream();
            // The reader comes from the writer, so the values can be read right after writing
            // without building a new instance.
            intRead = intIndexWriter.getReader(new File(filePath));
        } finally {
            // The array is released even when writing fails, so a second closeWriter returns
            // without writing.
            valueArray = null;
        }
    }

    @Override
    public void closeReader() throws IOException {
        if (Objects.isNull(intRead)) {
            return;
        }
        try {
            intRead.close();
        } finally {
            intRead = null;
        }
    }
}
