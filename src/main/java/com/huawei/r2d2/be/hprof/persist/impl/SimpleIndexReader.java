/*
 * Reads an index file made of length-prefixed long lists, followed by (id, body offset) pairs and
 * a 12-byte trailer holding the entry count and a marker. The constructor reads the trailer once
 * through init, which fixes the entry count and the offset where the pair region starts. Every
 * later lookup opens fresh streams from the file path, so no stream stays open between calls.
 * readValues finds one id by a linear scan of the pairs and then reads its body. readAllValue
 * loads all pairs into a softly cached map and walks the body region once, matching each body's
 * start offset back to its id.
 */
package com.huawei.r2d2.be.hprof.persist.impl;

import com.huawei.r2d2.be.hprof.io.HprofDataInputStream;
import com.huawei.r2d2.be.hprof.persist.IndexReader;
import com.huawei.r2d2.be.hprof.structure.Long2LongMap;
import com.huawei.r2d2.be.hprof.structure.Long2ObjectMap;
import com.huawei.r2d2.be.hprof.structure.LongList;
import com.huawei.r2d2.be.hprof.util.ReadWriteUtil;
import com.huawei.r2d2.be.server.util.NumberUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * simple index Reader file is written as follows:
 * +-----------+--- | data bodies (length + values)
 * +-----------+--- | first id
 * +-----------+--- | first data body position
 * +-----------+--- | ...
 * +-----------+--- | last id
 * +-----------+--- | last data body position
 * +-----------+--- | the number of index entries (8 bytes)
 * +-----------+--- | magic number (4 bytes)
 * +-----------+---
 *
 * @see SimpleIndexWriter
 */
@Slf4j
public class SimpleIndexReader implements IndexReader {
    private static final int MAGIC_NUM = -1;

    private static final int BUFFER_SIZE = 64 * 1024;

    private static final String READ_ONLY = "r";

    private static final int INT_LENGTH = 4;

    private static final int LONG_LENGTH = 8;

    /**
     * Total file length; the trailer and the pair region are located by counting back from it.
     */
    private Long maxPosition;

    /**
     * Offset where the body region ends and the (id, offset) pairs begin. Example: one entry with
     * two values has a 4 + 16 = 20-byte body, 16 bytes of pairs and a 12-byte trailer, so the file
     * is 48 bytes and this is 48 - 16 - 12 = 20.
     */
    private Long separatorPosition;

    private Integer size;

    /**
     * Cache of id to body offset, filled by readAllId2PositionMap; the soft reference lets the
     * collector drop it under memory pressure, after which the map is read from the file again.
     */
    private SoftReference<Long2LongMap> index2Position;

    private String filePath;

    /**
     * Opens the index file and reads its trailer
     *
     * @param filePath index file path
     * @throws IOException if the file cannot be read or is damaged
     */
    public SimpleIndexReader(String filePath) throws IOException {
        this.filePath = filePath;
        // Starts with an empty map, which readAllId2PositionMap treats as not yet loaded.
        index2Position = new SoftReference<Long2LongMap>(new Long2LongMap());
        File file = new File(filePath);
        maxPosition = file.length();
        init(file);
    }

    public static SimpleIndexReader getInstance(String filePath) throws IOException {
        return new SimpleIndexReader(filePath);
    }

    @Override
    public LongList readValues(long id) throws IOException {
        // Returned unchanged when the id has no pair.
        LongList valueList = new LongList(0);
        long position = readPosition(id);
        if (position >= 0) {
            try (
                    HprofDataInputStream in =
                            new HprofDataInputStream(new BufferedInputStream(new FileInputStream(filePath), BUFFER_SIZE))) {
                // The stored position is an absolute byte offset from the start of the file, so a
                // new stream skips straight to it.
                ReadWriteUtil.skip(in, position);
                int length = in.readInt();
                valueList = new LongList(length);
                for (int index = 0; index < length; index++) {
                    valueList.add(in.readLong());
                }
            }
        }

        return valueList;
    }

    @Override
    public Long2ObjectMap<LongList> readAllValue() throws IOException {
        Long2LongMap id2PositionMap = readAllId2PositionMap();
        Long2LongMap pos2IdMap = id2PositionMap.reverse();
        Long2ObjectMap<LongList> resultMap = new Long2ObjectMap<>(LongList.class, id2PositionMap.size());
        // Byte offset of the next body; it must advance by exactly the bytes read (4 for the
        // count, 8 per value) so that it equals the offsets stored in the pairs.
        long currentPos = 0L;
        try (
                HprofDataInputStream in =
                        new HprofDataInputStream(new BufferedInputStream(new FileInputStream(filePath)))) {
            while (currentPos < separatorPosition) {
                int length = in.readInt();
                long key = currentPos;
                currentPos += INT_LENGTH;
                LongList valueList = new LongList(length);
                for (int index = 0; index < length; index++) {
                    valueList.add(in.readLong());
                    currentPos += LONG_LENGTH;
                }
                // Finds the id whose pair points at this body's start; a body with no matching
                // pair is read past and dropped.
                Long pos = pos2IdMap.get(key);
                if (pos != null) {
                    resultMap.put(pos, valueList);
                }
            }
        }
        return resultMap;
    }

    private void init(File file) throws IOException {
        try (
                RandomAccessFile in = new RandomAccessFile(file, READ_ONLY)) {
            // The last 4 bytes must hold MAGIC_NUM, otherwise the file is rejected as damaged.
            in.seek(maxPosition - INT_LENGTH);
            long magic = in.readInt();
            if (magic != MAGIC_NUM) {
                throw new IOException(filePath + "文件已损坏");
            }
            in.seek(maxPosition - LONG_LENGTH - INT_LENGTH);
            // The entry count sits in the 8 bytes just before the marker and is narrowed to int.
            size = (int) in.readLong();
            separatorPosition = maxPosition - size * LONG_LENGTH * 2 - LONG_LENGTH - INT_LENGTH;
        }
    }

    private long readPosition(long id) throws IOException {
        long result = -1L;
        // Each pair is 16 bytes, so the pair region starts 16 * size + 12 bytes before the end of
        // the file, the same value as separatorPosition.
        long dataPosition = maxPosition - size * LONG_LENGTH * 2 - LONG_LENGTH - INT_LENGTH;
        try (
                HprofDataInputStream in =
                        new HprofDataInputStream(new BufferedInputStream(new FileInputStream(filePath)))) {
            ReadWriteUtil.skip(in, dataPosition);
            // Scans the pairs in file order and returns at the first matching id; a missing id
            // reads the whole region and yields -1.
            for (int i = 0; i < size; i++) {
                if (in.readLong() == id) {
                    result = in.readLong();
                    return result;
                } else {
                    in.readLong();
                }
            }
        }
        return result;
    }

    private Long2LongMap readAllId2PositionMap() throws IOException {
        Long2LongMap id2PosMap = index2Position.get();
        // An empty map counts as not loaded, so a file with zero entries re-reads its empty pair
        // region on each call.
        if (Objects.nonNull(id2PosMap) && id2PosMap.size() > 0) {
            return id2PosMap;
        }
        long dataPosition = maxPosition - size * LONG_LENGTH * 2 - LONG_LENGTH - INT_LENGTH;
        try (
                HprofDataInputStream in =
                        new HprofDataInputStream(new BufferedInputStream(new FileInputStream(filePath)))) {
            ReadWriteUtil.skip(in, dataPosition);
            // Both the int and the long form of the capacity size * 4 / 3 go to
            // NumberUtil.checkCalculationOverflow before the map is allocated.
            NumberUtil.checkCalculationOverflow(size * INT_LENGTH / 3, 1L * size * INT_LENGTH / 3);
            id2PosMap = new Long2LongMap(size * INT_LENGTH / 3);
            for (int i = 0; i < size; i++) {
                // Arguments are evaluated left to right, so the first long read is the id and the
                // second is its offset.
                id2PosMap.put(in.readLong(), in.readLong());
            }
            index2Position = new SoftReference<>(id2PosMap);
        }
        return id2PosMap;
    }
}
