/*
 * Builds the one-to-many index file that One2ManyReader reads. initWrite opens one output stream
 * and starts the body with a count of 0. Each write records the body's current size as the key's
 * start, then appends a count and the values. closeWriter appends the header of start positions,
 * as ints or, if any position needed more than 32 bits, as longs. It then adds the body length and
 * a header-type byte and returns a reader over the result, after which the writer cannot be
 * reused.
 */
package com.huawei.r2d2.be.hprof.persist.impl;

import com.huawei.r2d2.be.hprof.persist.Index2Reader;
import com.huawei.r2d2.be.hprof.structure.IntList;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 用于一次获取多个值的索引创建对象
 * <p>
 * 文件结构：body 数据之后依次为 header 索引、long 类型的 body 长度以及 1 字节的 header 类型
 * <p>
 * 说明：1-M的索引文件是由头索引和总索引组成，header维护的是body的位置信息；
 * body的第一个 int 代表有多少个数，接着紧接着存放数据
 */
public class One2ManyWriter {

    private static final int BUFFER_SIZE = 1024 * 1000;

    private static final byte HEADER_TYPE_INT = 1;

    private static final byte HEADER_TYPE_LONG = 2;

    private IntIndexWriter body;

    /**
     * Low 32 bits of each key's body start position, indexed by key; keys never written stay 0.
     */
    private int[] position;

    /**
     * Bits 32 to 39 of the start positions; it is allocated only when some position needs more
     * than 32 bits.
     */
    private byte[] position2;

    private DataOutputStream out;

    private File file;

    public One2ManyWriter(String directory, String indexFilePrefix, int indexSize) throws IOException {
        this.file = new File(directory + File.separator + indexFilePrefix);
        initWrite(indexSize);
    }

    /**
     * 写出索引
     *
     * @param bodyIndex body-index
     * @param value 引用当前bodyIndex的数据列表
     */
    public void write(int bodyIndex, IntList value) throws IOException {
        write(bodyIndex, value.getValues());
    }

    public void write(int bodyIndex, int[] value) throws IOException {
        // Writing the same key again points its header entry at the new block, and the earlier
        // block stays in the body.
        setIndexPos(bodyIndex, body.size());
        body.add(value.length);
        body.addAll(value);
    }

    private void setIndexPos(int bodyIndex, long pos) {
        position[bodyIndex] = (int) pos;
        // Example: pos 0x100000005 stores 5 in position and 1 in position2. Keys written earlier
        // keep a high byte of 0, which matches them because body positions only grow.
        byte two = (byte) (pos >> 32);
        if (two != 0) {
            if (position2 == null) {
                position2 = new byte[position.length];
            }
            position2[bodyIndex] = two;
        }
    }

    public One2ManyReader closeWriter() throws IOException {
        try {
            long length = body.closeStream();
            Index2Reader header = writeHeader(length);
            IntIndexReader body = this.body.getReader(file);
            // The length and type come after the header so the reader can find them in the last 9
            // bytes of the file.
            out.writeLong(length);
            byte headType = position2 != null ? HEADER_TYPE_LONG : HEADER_TYPE_INT;
            out.writeByte(headType);
            return new One2ManyReader(header, body);
        } finally {
            out.close();
            body = null;
            position = null;
            position2 = null;
        }
    }

    private Index2Reader writeHeader(long headPos) throws IOException {
        if (position2 != null) {
            LongIndexWriter headerWriter = new LongIndexWriter();
            headerWriter.openStream(out, headPos, BUFFER_SIZE);
            for (int i = 0; i < position.length; i++) {
                headerWriter.add(getHeader(i));
            }
            headerWriter.closeStream();
            return headerWriter.getReader(file);
        } else {
            IntIndexWriter headerWriter = new IntIndexWriter();
            headerWriter.openStream(out, headPos, BUFFER_SIZE);
            headerWriter.addAll(position);
            headerWriter.closeStream();
            return headerWriter.getReader(file);
        }
    }

    private long getHeader(int domIndex) {
        // The masks stop sign extension: without 0xFFFFFFFFL, a low word with its top bit set
        // would fill the upper 32 bits with ones.
        return (position2[domIndex] & 0xFFL) << 32 | (position[domIndex] & 0xFFFFFFFFL);
    }

    private void initWrite(int indexSize) throws IOException {
        out = new DataOutputStream(new FileOutputStream(file));
        body = new IntIndexWriter();
        body.openStream(out, 0, BUFFER_SIZE);
        // This leading 0 makes position 0 an empty record, which is the default position of every
        // key never written.
        body.add(0);
        position = new int[indexSize];
    }
}
