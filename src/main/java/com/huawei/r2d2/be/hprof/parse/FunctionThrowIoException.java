package com.huawei.r2d2.be.hprof.parse;

import java.io.IOException;

/**
 * FunctionThrowIoException interface
 */
@FunctionalInterface
public interface FunctionThrowIoException {
    /**
     * apply
     *
     * @param arg arg
     * @return long
     * @throws IOException IOException
     */
    long apply(long arg) throws IOException;
}
