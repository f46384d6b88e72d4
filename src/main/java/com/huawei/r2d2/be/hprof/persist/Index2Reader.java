package com.huawei.r2d2.be.hprof.persist;

import java.io.IOException;

/**
 * index 2 reader
 *
 */
public interface Index2Reader {

    /**
     * get value by index from file
     * @param index index
     * @return value
     * @throws IOException IOException
     */
    long getValue(long index) throws IOException;

    /**
     * close
     * @throws IOException IOException
     */
    void close() throws IOException;
}
