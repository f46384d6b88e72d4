package com.huawei.r2d2.be.hprof.persist;

/**
 * index file format
 *
 */
public final class IndexConstants {

    /**
     * Index-file marker. Its value -1 has all 32 bits set.
     */
    public static final int MAGIC_NUM = -1;

}
