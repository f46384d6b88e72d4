package com.huawei.r2d2.be.hprof.persist;

import com.huawei.r2d2.be.hprof.structure.Long2ObjectMap;
import com.huawei.r2d2.be.hprof.structure.LongList;

import java.io.IOException;

/**
 * index reader
 *
 */
public interface IndexReader {
    /**
     * read general values
     * @param index search index
     * @return list
     * @throws IOException
     */
    LongList readValues(long index) throws IOException;

    /**
     * read all value
     * @return all value map
     * @throws IOException
     */
    Long2ObjectMap<LongList> readAllValue() throws IOException;
}
