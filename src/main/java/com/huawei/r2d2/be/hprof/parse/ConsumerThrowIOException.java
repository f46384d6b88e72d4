package com.huawei.r2d2.be.hprof.parse;

import java.io.IOException;

/**
 * 处理会抛出异常的接口.
 *
 */
@FunctionalInterface
public interface ConsumerThrowIOException {
    /**
     * 处理方法.
     *
     * @throws IOException 异常信息
     */
    void accept() throws IOException;
}
