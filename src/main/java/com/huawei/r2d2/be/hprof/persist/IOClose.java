package com.huawei.r2d2.be.hprof.persist;

import java.io.IOException;

/**
 * IO close
 *
 */
public interface IOClose {

    /**
     * close writer
     * @throws IOException IOException
     */
    void closeWriter() throws IOException;

    /**
     * close reader
     * @throws IOException IOException
     */
    void closeReader() throws IOException;

}
