/*
 * Answers outbound-edge queries from per-segment files built by OutBoundIndexWriter. A source id
 * is mapped to a segment with the same mask the writer uses, and each segment's reader is opened
 * on first use and kept until close. A segment reader loads its whole .header file into memory:
 * the key count, the page size and, for each page, the body offset, the sorted ids and their
 * target counts. A lookup binary-searches the pages by their largest id. It then decodes that page
 * from the .body file into a map once, caches the map, and returns the id's targets or an empty
 * array.
 */
package com.huawei.r2d2.be.hprof.persist.impl;

import com.huawei.r2d2.be.hprof.io.BufferedRandomAccessFile;
import com.huawei.r2d2.be.hprof.structure.Int2ObjectMap;
import com.huawei.r2d2.be.hprof.structure.OnceCache;
import com.huawei.r2d2.be.server.helper.PageHelper;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Objects;
import java.util.Optional;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * 出边内存索引读取器，用于读取出边，读取之后关闭读取器，即使文件为了释放资源
 *
 */
@Slf4j
public class OutBoundIndexReader implements Closeable {
    private static final String OUT_BOUND_INDEX = "outBound-";

    private static final String OUT_BOUND = "outBound";

    /**
     * Number of segment slots; the mask used in read can leave the higher slots unused.
     */
    private int segmentSize;

    private SegmentReader[] segmentReaders;

    @Getter
    private String directoryPath;

    public OutBoundIndexReader(int segmentSize, String directoryPath) {
        if (segmentSize <= 0) {
            throw new IllegalStateException("segment size mustn't be less than or equal to 0");
        }
        this.segmentSize = segmentSize;
        this.directoryPath = directoryPath + File.separator + OUT_BOUND;
        segmentReaders = new SegmentReader[segmentSize];
    }

    /**
     * 根据source获取能够被这个source到达的id的header集合
     *
     * @param source 源头节点的id
     * @return 能够从该source到达的节点id集合
     * @throws IOException 读取错误
     */
    public int[] read(int source) throws IOException {
        // 分段号的计算需与OutBoundIndexWriter保持一致
        int no = source & (Integer.MAX_VALUE % segmentSize);
        // The mask Integer.MAX_VALUE % segmentSize is below segmentSize, and the AND result never
        // exceeds the mask, so no is in range even for negative ids. With segmentSize 8 or 10 the
        // mask is 7.
        if (segmentReaders[no] == null) {
            segmentReaders[no] = new SegmentReader(directoryPath, no);
        }
        return segmentReaders[no].read(source);
    }

    @Override
    public void close() throws IOException {
        IOException e = null;
        // Every reader is closed even if an earlier one fails. The last failure is rethrown after
        // the loop, and the array is cleared only when all closes succeed.
        for (int i = 0; i < segmentReaders.length; i++) {
            try {
                if (Objects.nonNull(segmentReaders[i])) {
                    segmentReaders[i].close();
                }
            } catch (IOException exception) {
                log.error("an exception occurred when closing file " + OUT_BOUND_INDEX + "{} ", i, exception);
                e = exception;
            }
        }
        if (Objects.nonNull(e)) {
            throw e;
        }
        segmentReaders = null;
    }

    /**
     * 分段读取器
     */
    static class SegmentReader implements Closeable {
        private static final int[] NULL_ARRAY = new int[0];

        private BufferedRandomAccessFile inBody;

        private String directoryPath;

        private int segmentIndex;

        private int total;

        private int pageSize;

        /**
         * Byte offset in the body file where each page's target arrays begin.
         */
        private long[] positions;

        /**
         * Largest id of each page. The writer sorts ids, so this is the page's last id and the
         * array is ascending.
         */
        private int[] positionMaxScope;

        /**
         * For each page, the source ids in ascending order; lengths holds how many targets each of
         * them has.
         */
        private int[][] index;

        private int[][] lengths;

        private OnceCache<Int2ObjectMap<int[]>> cache;

        SegmentReader(String directoryPath, int segmentIndex) throws IOException {
            String bodyPath = directoryPath + File.separator + OUT_BOUND_INDEX + segmentIndex + ".body";
            inBody = new BufferedRandomAccessFile(new RandomAccessFile(new File(bodyPath), "r"));
            this.directoryPath = directoryPath;
            this.segmentIndex = segmentIndex;
            readHeader();
        }

        public int[] read(int topId) throws IOException {
            int no = findPage(topId);
            if (no == -1) {
                return NULL_ARRAY;
            }
            Int2ObjectMap<int[]> buffer = cache.getCache(no, 1);
            if (buffer == null) {
                buffer = readPage(no);
                cache.add(no, buffer);
            }
            // An id that falls inside a page's range but was never written misses in the page map
            // and gets the shared empty array.
            return Optional.ofNullable(buffer.get(topId)).orElse(NULL_ARRAY);
        }

        private void readHeader() throws IOException {
            String headPath = directoryPath + File.separator + OUT_BOUND_INDEX + segmentIndex + ".header";
            DataInputStream inHeader;
            try (InputStream inputStream = new FileInputStream(headPath); InputStream outBuffer = new BufferedInputStream(
                    inputStream); DataInputStream inDataStream = new DataInputStream(outBuffer)) {
                inHeader = inDataStream;
                this.total = inHeader.readInt();
                this.pageSize = inHeader.readInt();

                int totalPage = PageHelper.getInstance().getTotalPage(total, pageSize);
                positions = new long[totalPage];
                positionMaxScope = new int[totalPage];
                index = new int[totalPage][pageSize];
                lengths = new int[totalPage][pageSize];
                cache = new OnceCache<>(totalPage);
                // Every page but the last holds pageSize records; for example, total 2500 and
                // pageSize 1024 give pages of 1024, 1024 and 452.
                int pageRealLength = pageSize;
                for (int page = 0; page < totalPage; page++) {
                    if (totalPage == page + 1) {
                        pageRealLength = total - pageSize * page;
                    }
                    // Each page block starts with the page's body offset, followed by one (id,
                    // target count) pair per record.
                    positions[page] = inHeader.readLong();
                    index[page] = new int[pageSize];
                    lengths[page] = new int[pageSize];
                    for (int i = 0; i < pageRealLength; i++) {
                        index[page][i] = inHeader.readInt();
                        lengths[page][i] = inHeader.readInt();
                    }
                    positionMaxScope[page] = index[page][pageRealLength - 1];
                }
            }
        }

        private int findPage(int topId) {
            int start = 0;
            int end = positionMaxScope.length - 1;

            // 当id不大于第0页的最大值时，快速返回第0页
            if (topId <= positionMaxScope[0]) {
                // Negative ids also land here and then simply miss in the page map.
                return 0;
            }
            // 当id不在范围内是，快速返回-1
            if (topId < 0 || topId > positionMaxScope[end]) {
                return -1;
            }

            // 按照页码寻找，如果id在页码最小值和最大值之间，那么就返回对应页码
            // 比如 id 在第1页和第2页中间，那么将返回2
            int tempIndex = end >> 1;
            // Trace with maxima [100, 200, 300]: for id 150, 200 > 150 sets end to 1, start and
            // end are adjacent, and page 1 is returned. For id 250, 200 < 250 sets start to 1 and
            // page 2 is returned. Id 200 matches directly and returns 1.
            while (start < end) {
                int temp = positionMaxScope[tempIndex];
                if (temp > topId) {
                    end = tempIndex;
                } else if (temp < topId) {
                    start = tempIndex;
                } else {
                    return tempIndex;
                }
                if (end - start == 1) {
                    return end;
                }
                tempIndex = (start + end) >> 1;
            }
            return tempIndex;
        }

        private Int2ObjectMap<int[]> readPage(int no) throws IOException {
            long position = positions[no];
            // A page is full unless fewer than pageSize records remain after it; with total 2048
            // and pageSize 1024, page 1 gets 2048 - 1024 = 1024.
            int pageRealLength = total - (no + 1) * this.pageSize > 0 ? this.pageSize : total - no * this.pageSize;
            Int2ObjectMap<int[]> buff = new Int2ObjectMap<>(int[].class, pageRealLength);

            inBody.seek(position);
            // Arrays are read back in the order the writer stored them, one per record, each sized
            // from its header count.
            for (int j = 0; j < pageRealLength; j++) {
                int[] value = new int[lengths[no][j]];
                inBody.readIntArray(value);
                buff.put(index[no][j], value);
            }
            return buff;
        }

        /**
         * 关闭内部已打开的文件资源
         *
         * @throws IOException 关闭或者读取错误
         */
        @Override
        public void close() throws IOException {
            inBody.close();
        }
    }

}
