/*
 * Closes the writer side and then the reader side of every IOClose in a list. It keeps going past
 * failures so that every close is attempted, and a null or empty list does nothing.
 */
package com.huawei.r2d2.be.hprof.util;

import com.huawei.r2d2.be.hprof.persist.IOClose;

import java.io.IOException;
import java.util.List;

import org.springframework.util.CollectionUtils;

public class IOCloseUtil {

    private IOCloseUtil() {
    }

    /**
     * 对流通道执行关闭操作
     *
     * @param closeList 可关闭流列表
     * @throws IOException 流关闭异常
     *
     */
    public static void close(List<IOClose> closeList) throws IOException {
        if (CollectionUtils.isEmpty(closeList)) {
            return;
        }
        try {
            closeWriter(closeList);
        } finally {
            closeReader(closeList);
        }
    }

    /**
     * 关闭遍历写流关闭
     *
     * @param closeList 可关闭流列表
     * @throws IOException 流关闭异常
     *
     */
    public static void closeWriter(List<IOClose> closeList) throws IOException {
        IOException ex = null;
        if (!CollectionUtils.isEmpty(closeList)) {
            for (IOClose closable : closeList) {
                try {
                    closable.closeWriter();
                } catch (IOException e) {
                    // Only the last failure is kept and earlier exceptions from other entries are
                    // dropped, but every entry still gets its closeWriter call before anything is
                    // thrown.
                    ex = e;
                }
            }
        }

        if (ex != null) {
            throw ex;
        }
    }

    /**
     * 关闭遍历读流关闭
     *
     * @param closeList 可关闭流列表
     * @throws IOException 流关闭异常
     *
     */
    public static void closeReader(List<IOClose> closeList) throws IOException {
        IOException ex = null;
        if (!CollectionUtils.isEmpty(closeList)) {
            for (IOClose closable : closeList) {
                try {
                    closable.closeReader();
                } catch (IOException e) {
                    // The same last-failure-wins rule as in closeWriter applies: every closeReader
                    // is attempted, then only the final exception is rethrown.
                    ex = e;
                }
            }
        }

        if (ex != null) {
            throw ex;
        }
    }
}
