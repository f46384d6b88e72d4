/*
 * Base for writers that store values in pages and finish with a trailer. openStream records the
 * first page start and calls init, subclasses fill pages and call addPage, and closeStream flushes
 * any partial page. closeStream then writes every page start as a long, the page size as an int
 * and the value count as a long.
 */
package com.huawei.r2d2.be.hprof.persist;

import com.huawei.r2d2.be.hprof.structure.LongList;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Index2Writer
 *
 */
public abstract class Index2Writer {

    protected DataOutputStream out;

    protected LongList pageStart;

    /**
     * A nonzero value means the current page holds values not yet written by addPage.
     */
    protected int left;

    protected int pageSize;

    protected long size;

    /**
     * open stream
     * @param out out
     * @param initPosition initPosition
     * @param pageSize pageSize
     */
    public void openStream(DataOutputStream out, long initPosition, int pageSize) {
        this.out = out;
        this.pageSize = pageSize;
        this.pageStart = new LongList();
        this.pageStart.add(initPosition);
        this.left = 0;
        init(pageSize);
    }

    /**
     * close stream
     * @return long
     * @throws IOException IOException
     */
    public long closeStream() throws IOException {
        if (this.left != 0) {
            addPage();
        }

        for (int i = 0; i < this.pageStart.size(); ++i) {
            this.out.writeLong(this.pageStart.get(i));
        }

        this.out.writeInt(this.pageSize);
        this.out.writeLong(this.size);
        out = null;
        clear();
        // Counts the bytes from the first recorded page start to the last, plus the trailer. For
        // example, starts 0, 100 and 250 give 250 + 3 * 8 + 8 + 4 = 286.
        return this.pageStart.get(this.pageStart.size() - 1) - this.pageStart.get(0) + this.pageStart.size() * 8L + 8L + 4L;
    }

    /**
     * size
     * @return long
     */
    public long size() {
        return this.size;
    }

    /**
     * clear
     */
    public void clear() {
    }

    /**
     * init
     * @param size size
     */
    public abstract void init(int size);

    public abstract void addPage() throws IOException;
}
