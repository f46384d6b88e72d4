/*
 * Puts Guava's CountingInputStream beneath DataInputStream, so callers can ask how many bytes have
 * passed through the stream so far.
 */
package com.huawei.r2d2.be.hprof.io;

import com.google.common.io.CountingInputStream;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * 计数流，记录已读取的字节数.
 *
 */
public class HprofDataInputStream extends DataInputStream {
    public HprofDataInputStream(InputStream in) {
        super(new CountingInputStream(in));
    }

    /**
     * 获得当前流读过的字节数量.
     *
     * @return 返回当前流读过的字节数量
     */
    public long getCount() {
        // -1 is returned only when the inner stream is not a CountingInputStream; the constructor
        // installs one.
        long result = -1L;
        if (in instanceof CountingInputStream) {
            result = ((CountingInputStream) in).getCount();
        }
        return result;
    }
}
