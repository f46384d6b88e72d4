/*
 * Answers one-to-many lookups from an index built by One2ManyWriter: a header index maps each key
 * to a start position in an int body, and the body holds a count followed by that many values at
 * that position. A reader either wraps header and body readers handed over by the writer, or is
 * opened from files by reading the trailing body length and header-type byte and building the
 * matching header reader. getValue resolves a key through the header and then reads the count and
 * the values from the body, and checkExist is built on getValue.
 */
package com.huawei.r2d2.be.hprof.persist.impl;

import com.huawei.r2d2.be.hprof.io.BufferedRandomAccessFile;
import com.huawei.r2d2.be.hprof.persist.Index2Reader;
import com.huawei.r2d2.be.hprof.structure.IntList;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 用于一次获取多个值的索引查询对象
 * <p>
 * 文件结构：body 数据之后依次为 header 索引、long 类型的 body 长度以及 1 字节的 header 类型
 * <p>
 * 说明：1-M的索引文件是由头索引和总索引组成，header维护的是body的位置信息；
 * body的第一个 int 代表有多少个数，接着紧接着存放数据
 */
public class One2ManyReader {

    private static final byte HEADER_TYPE_INT = 1;

    private IntIndexReader body;

    private Index2Reader header;

    public One2ManyReader(Index2Reader header, IntIndexReader body) throws IOException {
        this(header, body, null, null, 0);
    }

    public One2ManyReader(BufferedRandomAccessFile inHeader, BufferedRandomAccessFile inBody, long fileLength)
            throws IOException {
        this(null, null, inHeader, inBody, fileLength);
    }

    private One2ManyReader(Index2Reader header, IntIndexReader body, BufferedRandomAccessFile inHeader,
            BufferedRandomAccessFile inBody, long fileLength) throws IOException {
        if (inHeader != null) {
            // The trailer is the last 9 bytes, an 8-byte body length followed by a 1-byte header
            // type; the header index lies between the end of the body and this trailer.
            inHeader.seek(fileLength - 9);
            long bodyLen = inHeader.readLong();
            int type = inHeader.read();
            // A read of -1 at end of file stays -1, which is not HEADER_TYPE_INT, so the long
            // header reader is chosen.
            byte headerType = type != -1 ? (byte) type : -1;
            if (headerType == HEADER_TYPE_INT) {
                this.header = new IntIndexReader(inHeader, bodyLen, fileLength - 9 - bodyLen);
            } else {
                this.header = new LongIndexReader(inHeader, bodyLen, fileLength - 9 - bodyLen);
            }
            this.body = new IntIndexReader(inBody, 0, bodyLen);
        } else {
            this.header = header;
            this.body = body;
        }
    }

    /**
     * 获取引用当前domIndex的持有对象
     *
     * @param domIndex 被引用节点的索引
     * @return 引用该节点的对象索引数组
     * @throws IOException io错误时抛出
     */
    public int[] getValue(int domIndex) throws IOException {
        // Keys that were never written keep header position 0, where the writer stored a count of
        // 0, so they return an empty array.
        long start = header.getValue(domIndex);
        int length = body.get(start);
        return body.getMany(start + 1, length);
    }

    /**
     * 关闭资源
     *
     * @throws IOException io发生错误
     */
    public void close() throws IOException {
        try {
            // The finally block closes the body even when closing the header throws.
            header.close();
        } finally {
            body.close();
        }
    }

    /**
     * 检查给定节点的值是否在索引中存在
     *
     * @param domIndexList 要检查的节点的索引
     * @return 节点索引与检查结果的映射
     * @throws IOException 读取错误
     */
    public Map<Integer, Boolean> checkExist(IntList domIndexList) throws IOException {
        Map<Integer, Boolean> map = new HashMap<>();
        for (int i = 0; i < domIndexList.size(); i++) {
            int[] ints = getValue(domIndexList.get(i));
            // A key listed twice gives the same result both times, so the map keeps one entry for
            // it.
            map.put(domIndexList.get(i), ints.length != 0);
        }
        return map;
    }
}
