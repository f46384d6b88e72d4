package com.huawei.r2d2.be.hprof.persist.impl;

import com.huawei.r2d2.be.hprof.persist.IOClose;

import java.io.IOException;
import java.util.Objects;

/**
 * wrap the one-to-many index writer and one-to-many index reader
 */
public class IndexRandomIOUtils implements IOClose {
    /**
     * Present only until closeWriter; after that, reads go through indexReader.
     */
    private One2ManyWriter indexWriter;

    private One2ManyReader indexReader;

    /**
     * Write Constructor Methods
     *
     * @param dirPath  The index file is saved in a directory on the disk
     * @param fileName index file name
     * @param size     index count
     * @throws IOException IOE
     */
    public IndexRandomIOUtils(String dirPath, String fileName, int size) throws IOException {
        indexWriter = new One2ManyWriter(dirPath, fileName, size);
    }

    /**
     * write the values of one index
     *
     * @param index      index
     * @param valueArray values
     * @throws IOException IOE
     */
    public void write(int index, int[] valueArray) throws IOException {
        indexWriter.write(index, valueArray);
    }

    /**
     * get Value from sorted index
     *
     * @param index IndexId
     * @return ParentId
     * @throws IOException IOE
     */
    public int[] readValue(int index) throws IOException {
        // Works only after closeWriter has produced indexReader, and until closeReader.
        return indexReader.getValue(index);
    }

    @Override
    public void closeWriter() throws IOException {
        if (Objects.isNull(indexWriter)) {
            return;
        }
        // The writer is dropped even if closing it throws, so a repeated call returns at once. In
        // that case indexReader stays null.
        try {
            indexReader = indexWriter.closeWriter();
        } finally {
            indexWriter = null;
        }
    }

    @Override
    public void closeReader() throws IOException {
        if (Objects.isNull(indexReader)) {
            return;
        }
        try {
            indexReader.close();
        } finally {
            // Cleared in finally so that a second closeReader is a no-op.
            indexReader = null;
        }
    }
}
