/*
 * Looks up records in head.index and body.index under dirPath/dirName, the file pair written by
 * SimpleRandomIndexWriter. Both streams stay open across calls and only move forward, so ids must
 * be requested in the order they were written. Each lookup must use readValues or readIntValues to
 * match whether that record was written as longs or as ints.
 */
package com.huawei.r2d2.be.hprof.persist.impl;

import com.huawei.r2d2.be.hprof.io.HprofDataInputStream;
import com.huawei.r2d2.be.hprof.structure.LongList;
import com.huawei.r2d2.be.hprof.util.ReadWriteUtil;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

/**
 * 文件写入顺序 head.index body.index
 */
@Slf4j
public class SimpleRandomIndexReader {
    private static final String HEAD = "head.index";

    private static final String BODY = "body.index";

    private String infoDirPath;

    private HprofDataInputStream headRead;

    private HprofDataInputStream bodyRead;

    public SimpleRandomIndexReader(String dirPath, String dirName) throws IOException {
        this.infoDirPath = dirPath + File.separator + dirName;
        getInputStream();
    }

    public LongList readValues(int id) throws IOException {
        LongList valueList = new LongList(0);
        long position = readPosition(id);
        if (position >= 0) {
            // Skips only the gap between the target offset and what bodyRead has already consumed,
            // so bodies must be requested in ascending offset order.
            ReadWriteUtil.skip(bodyRead, position - bodyRead.getCount());
            int length = bodyRead.readInt();
            valueList = new LongList(length);
            for (int index = 0; index < length; index++) {
                valueList.add(bodyRead.readLong());
            }
        }
        return valueList;
    }

    public int[] readIntValues(int id) throws IOException {
        int[] valueArr = new int[0];
        long position = readPosition(id);
        if (position >= 0) {
            // Same forward-only skip as readValues, but the values are read as 4-byte ints, as
            // writeIntMap writes them.
            ReadWriteUtil.skip(bodyRead, position - bodyRead.getCount());
            int length = bodyRead.readInt();
            valueArr = new int[length];
            for (int index = 0; index < length; index++) {
                valueArr[index] = bodyRead.readInt();
            }
        }
        return valueArr;
    }

    /**
     * Head records are a 4-byte id and an 8-byte offset, scanned from wherever the previous lookup
     * stopped. Example: with ids 1, 2 and 3 written, readValues(2) consumes records 1 and 2, so a
     * later readValues(1) sees only record 3, reaches the end and gets -1.
     */
    private long readPosition(int index) throws IOException {
        long result = -1L;
        try {
            while (true) {
                if (headRead.readInt() == index) {
                    result = headRead.readLong();
                    break;
                } else {
                    headRead.readLong();
                }
            }
        } catch (EOFException eof) {
            log.warn("record not exist id:{}", index);
        }
        return result;
    }

    public void close() throws IOException {
        try {
            headRead.close();
        } finally {
            bodyRead.close();
        }
    }

    /**
     * open the head and body index files for reading
     */
    private void getInputStream() throws IOException {
        String headPath = this.infoDirPath + File.separator + HEAD;
        String bodyPath = this.infoDirPath + File.separator + BODY;
        headRead = new HprofDataInputStream(new BufferedInputStream(new FileInputStream(headPath)));
        bodyRead = new HprofDataInputStream(new BufferedInputStream(new FileInputStream(bodyPath)));
    }
}
