package com.huawei.r2d2.be.hprof.persist;

import com.huawei.r2d2.be.hprof.structure.LongList;

import java.io.Closeable;
import java.io.IOException;

/**
 * index write
 *
 */
public interface IndexWriter extends Closeable {

    /**
     * put data to file
     * @param key key
     * @param value value
     * @throws IOException IOException
     */
    void writeMap(long key, LongList value) throws IOException;

}
