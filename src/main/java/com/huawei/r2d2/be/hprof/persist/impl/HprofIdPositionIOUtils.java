/*
 * Stores a variable-length list of longs per int index across eight body files, picked by a hash
 * of the index, plus a head file giving each index's byte position in its body file. Writing is
 * set up in the constructor: write appends a length and the values to the chosen body file and
 * keeps the position in memory. closeWriter closes the body files and then writes every position
 * to the head file as one long each, using -1 for indexes never written. Reading opens the head
 * and body files lazily on the first readValue, and closeReader releases them.
 */
package com.huawei.r2d2.be.hprof.persist.impl;

import com.huawei.r2d2.be.hprof.persist.IOClose;
import com.huawei.r2d2.be.hprof.util.NumberToByteUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * id - pos
 *
 */
@Slf4j
public class HprofIdPositionIOUtils implements IOClose {
    private static final String BODY_FILE = ".body";
    private static final String HEAD_FILE = "head.index";
    private static final int BUFFER_SIZE = 65536;
    /**
     * getFileIndex masks with HASH_SIZE - 1, so this must stay a power of two, and files written
     * under one value cannot be read under another.
     */
    private static final int HASH_SIZE = 8;
    private String dirPath;
    private LongRandomIndexWriter[] fileWriterArray;
    private LongRandomIndexRead[] randomIndexReadArray;
    private IndexHeadPositionRead headRead;
    /**
     * Body file position per index; it is filled with -1 so that indexes never written read back
     * as empty.
     */
    private long[] positionArray;
    private int index2IdSize;

    /**
     * id - pos
     * @param dirPath dirPath
     * @param tempDir tempDir
     * @param index2IdSize size
     * @param isNeedWrite isNeedWrite
     * @throws IOException IOException
     */
    public HprofIdPositionIOUtils(String dirPath, String tempDir, int index2IdSize, boolean isNeedWrite)
                                                                                             throws IOException {
        this.dirPath = dirPath + File.separator + tempDir;
        this.index2IdSize = index2IdSize;
        if (isNeedWrite) {
            initWrite();
        }
    }

    /**
     * write
     * @param index index
     * @param valueList values
     * @throws IOException IOException
     */
    public void write(int index, long[] valueList) throws IOException {
        int fileIndex = getFileIndex(index);
        // The position is taken before writing, so it points at the length prefix; writing the
        // same index again keeps only the last position.
        positionArray[index] = fileWriterArray[fileIndex].getPosition();
        fileWriterArray[fileIndex].writeLength(valueList.length);
        fileWriterArray[fileIndex].writeValue(valueList);
    }

    /**
     * read value
     * @param index index
     * @return values
     * @throws IOException IOException
     */
    public long[] readValue(int index) throws IOException {
        if (Objects.isNull(randomIndexReadArray)) {
            initRead();
        }
        long position = headRead.readPosition(index);
        // -1 is the marker initWrite leaves for indexes never written.
        if (position == -1) {
            return new long[0];
        }
        return randomIndexReadArray[getFileIndex(index)].readInfo(position);
    }

    @Override
    public void closeWriter() throws IOException {
        if (Objects.isNull(fileWriterArray)) {
            return;
        }
        IOException ex = null;
        try {
            for (LongRandomIndexWriter longRandomIndexWriter : fileWriterArray) {
                try {
                    longRandomIndexWriter.close();
                } catch (IOException e) {
                    ex = e;
                }
            }
        } finally {
            // The head file is written even if a body writer failed to close, and the arrays are
            // released either way; the last writer exception is rethrown afterwards.
            try {
                writeHead();
            } finally {
                fileWriterArray = null;
                positionArray = null;
            }
        }
        if (Objects.nonNull(ex)) {
            throw ex;
        }
    }

    @Override
    public void closeReader() throws IOException {
        IOException ex = null;
        if (Objects.isNull(randomIndexReadArray)) {
            return;
        }
        try {
            for (int closeIndex = 0; closeIndex < randomIndexReadArray.length; closeIndex++) {
                try {
                    randomIndexReadArray[closeIndex].close();
                } catch (IOException e) {
                    ex = e;
                }
            }
        } finally {
            try {
                // The head reader is closed and both fields are cleared even if a body reader
                // failed; the last body-reader exception is rethrown afterwards.
                headRead.close();
            } finally {
                headRead = null;
                randomIndexReadArray = null;
            }
        }
        if (Objects.nonNull(ex)) {
            throw ex;
        }
    }

    private void writeHead() throws IOException {
        String headPath = dirPath + File.separator + HEAD_FILE;
        try (BufferedOutputStream write = new BufferedOutputStream(new FileOutputStream(headPath), BUFFER_SIZE)) {
            // Positions are written in index order, eight bytes each, with no header.
            for (int i = 0; i < positionArray.length; i++) {
                write.write(NumberToByteUtils.longToBytes(positionArray[i]));
            }
        }
    }

    private int getFileIndex(int hashKey) {
        // Integer.hashCode returns the index itself, and folding the high half into the low bits
        // spreads indexes that differ only above bit 16. For example, 13 goes to file 5, and 65539
        // (0x10003) becomes 0x10002 and goes to file 2.
        int hash = Integer.hashCode(hashKey);
        hash ^= (hash >>> 16);
        return HASH_SIZE - 1 & hash;
    }

    private void initWrite() throws IOException {
        fileWriterArray = new LongRandomIndexWriter[HASH_SIZE];
        File dir = new File(dirPath);
        // A failed mkdir is only logged; the body writers are still created.
        if (!dir.exists() && !dir.mkdir()) {
            log.warn("The directory {} does not exist.", dirPath);
        }
        for (int i = 0; i < HASH_SIZE; i++) {
            String bodyPath = dirPath + File.separator + i + BODY_FILE;
            fileWriterArray[i] = new LongRandomIndexWriter(bodyPath);
        }
        // Sized by index2IdSize, so write accepts indexes from 0 to index2IdSize - 1.
        positionArray = new long[index2IdSize];
        Arrays.fill(positionArray, -1);
    }

    private void initRead() throws IOException {
        randomIndexReadArray = new LongRandomIndexRead[HASH_SIZE];
        String headPath = dirPath + File.separator + HEAD_FILE;
        headRead = new IndexHeadPositionRead(headPath);
        for (int i = 0; i < HASH_SIZE; i++) {
            String bodyPath = dirPath + File.separator + i + BODY_FILE;
            randomIndexReadArray[i] = new LongRandomIndexRead(bodyPath);
        }
    }
}
