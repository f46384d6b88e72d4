/*
 * Builds the outbound-edge index that OutBoundIndexReader serves, in two phases. During
 * collection, write sends each (source, target) edge to a segment chosen by masking the source id.
 * The segment buffers the edge in an in-memory map and appends that map to its .log file each time
 * 50000 edges collect; close flushes the rest. reBuild then runs one task per segment that
 * received edges on a thread pool. Each task reads the log back, merges the batches for each id,
 * writes the sorted keys in pages of 1024 to .header and .body files, and deletes the log.
 * ensureUsed waits for the tasks, shuts the pool down and reports failure, so the calls run as
 * write, close, reBuild, then ensureUsed.
 */
package com.huawei.r2d2.be.hprof.persist.impl;

import com.huawei.r2d2.be.hprof.structure.Int2ObjectMap;
import com.huawei.r2d2.be.hprof.structure.IntList;
import com.huawei.r2d2.be.hprof.util.IndexFileUtil;
import com.huawei.r2d2.be.server.util.NumberUtil;
import com.huawei.thor.profiler.util.CommonThreadFactory;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * 创建出边索引
 * <p>
 * 出边生成：
 * 1.根据outBound的id计算分段号，获取id对应的{@link OutBoundIndexWriter.SegmentWriter}.
 * 2.{@link OutBoundIndexWriter.SegmentWriter}收集outBound，如果超过5w个结果就进行一次flush.(此处就是一个落盘操作)
 * <p>
 * 出边重整：
 * 1.等待所有的出边收集完成之后({@link OutBoundIndexWriter#close()}), 创建线程池.
 * 2.使用线程池对按段重新读取出边日志文件中的内容，并且计算页码有几页，每页有多少个元素(默认1024)，
 *   及开始索引位置，数据长度等内容进行索引创建.{@link OutBoundIndexWriter.SegmentResizeWriter}
 * 3.根据{@link OutBoundIndexWriter.SegmentResizeWriter}中record index创建页内索引
 *
 */
@Slf4j
public class OutBoundIndexWriter implements Closeable {

    private static final String OUT_BOUND_INDEX = "outBound-";

    private static final String OUT_BOUND = "outBound";

    private int segmentSize;

    private OutBoundIndexWriter.SegmentWriter[] segmentWriters;

    /**
     * Marks which segments got a writer. It outlives close, which discards segmentWriters, and
     * tells reBuild which log files exist.
     */
    private boolean[] isExistWriter;

    private String directoryPath;

    /**
     * Number of edges a segment buffers before appending them to its log.
     */
    private int limit;

    private ExecutorService poolExecutor;

    private List<Future<Boolean>> futureList;

    /**
     * Count of segments rebuilt without error; pool threads update it concurrently, hence atomic.
     */
    private AtomicInteger overSegment = new AtomicInteger(0);

    public OutBoundIndexWriter(int segmentSize, String directoryPath) {
        if (segmentSize <= 0) {
            throw new IllegalStateException("segment size mustn't be less than or equal to 0");
        }
        this.segmentSize = segmentSize;
        this.directoryPath = directoryPath + File.separator + OUT_BOUND;
        this.limit = 50000;
        segmentWriters = new OutBoundIndexWriter.SegmentWriter[segmentSize];
        isExistWriter = new boolean[segmentSize];
        createDir();
    }

    private void createDir() {
        File dir = new File(directoryPath);
        // A failed mkdir is only logged; the error shows up later when a segment file cannot be
        // opened.
        if (!dir.exists() && !dir.mkdir()) {
            log.warn("The directory {} does not exist.", directoryPath);
        }
    }

    /**
     * 写出引出边
     *
     * @param sourceId 引出方
     * @param targetId 被引用方
     * @throws IOException 日志写入错误
     */
    public void write(int sourceId, int targetId) throws IOException {
        // 分段号的计算需与OutBoundIndexReader保持一致
        int no = sourceId & (Integer.MAX_VALUE % segmentSize);
        // Integer.MAX_VALUE % segmentSize is below segmentSize, so no is a valid slot for any
        // sourceId, negative ones included. The reader must compute the same value, or lookups go
        // to the wrong segment.
        if (segmentWriters[no] == null) {
            String filePath = directoryPath + File.separator + OUT_BOUND_INDEX + no + ".log";
            segmentWriters[no] = new OutBoundIndexWriter.SegmentWriter(filePath, limit);
            isExistWriter[no] = true;
        }
        segmentWriters[no].write(sourceId, targetId);
    }

    @Override
    public void close() throws IOException {
        IOException e = null;
        // Every writer is flushed and closed even if one fails. The last IOException is rethrown
        // afterwards, and segmentWriters is cleared only on success.
        for (int i = 0; i < segmentWriters.length; i++) {
            try {
                if (Objects.nonNull(segmentWriters[i])) {
                    segmentWriters[i].close();
                }
            } catch (IOException exception) {
                log.error("an exception occurred when closing file " + OUT_BOUND_INDEX + "{} ", i, exception);
                e = exception;
            }
        }
        if (Objects.nonNull(e)) {
            throw e;
        }
        segmentWriters = null;
    }

    private int getThreadNum() {
        int processor = Runtime.getRuntime().availableProcessors();
        // One thread on up to two processors, otherwise one fewer than the processor count, capped
        // at 5; for example, 4 processors give 3 and 16 give 5.
        return processor > 2 ? Math.min(processor - 1, 5) : 1;
    }

    /**
     * 创建线程池，完成索引创建流程中的"出边重整"这个步骤
     */
    public void reBuild() {
        // A pool left by an earlier call is shut down before the new one is created.
        if (poolExecutor != null) {
            poolExecutor.shutdownNow();
        }
        int nThreads = getThreadNum();
        poolExecutor = new ThreadPoolExecutor(nThreads, nThreads, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), new CommonThreadFactory("backend", "indexWriter"));
        futureList = new ArrayList<>();
        // Only segments that received edges have a log file, so only they are submitted.
        for (int i = 0; i < segmentSize; ++i) {
            if (isExistWriter[i]) {
                Future<Boolean> submit = poolRunRebuild(i);
                futureList.add(submit);
            }
        }
    }

    private Future<Boolean> poolRunRebuild(int i) {
        // An IOException is logged and turned into a false result, which ensureUsed counts as a
        // failure.
        return poolExecutor.submit(() -> {
            OutBoundIndexWriter.SegmentResizeWriter segmentResizeWriter = new SegmentResizeWriter(this.directoryPath,
                    i);
            try {
                segmentResizeWriter.reBuild();
                int overSegmentInt = overSegment.addAndGet(1);
                if (overSegmentInt == segmentSize) {
                    log.info("finished resize file " + OUT_BOUND);
                }
            } catch (IOException e) {
                log.error("an exception occurred when resize " + OUT_BOUND_INDEX + "{} ", i, e);
                return false;
            }
            return true;
        });
    }

    /**
     * 统一验证线程池结果，并且关闭线程池
     */
    public void ensureUsed() throws IOException {
        boolean isError = false;
        // futureList is created in reBuild, so reBuild must run first; each get blocks until its
        // segment's task ends.
        for (int i = 0; i < futureList.size(); i++) {
            try {
                boolean isPassResult = futureList.get(i).get();
                if (!isPassResult) {
                    isError = true;
                }
            } catch (ExecutionException | InterruptedException e) {
                log.error("an exception occurred when resize " + OUT_BOUND_INDEX + "{} ", i, e);
                isError = true;
            }
        }
        // The pool is shut down before the error is thrown, so its threads are released on both
        // paths.
        closePool();
        if (isError) {
            throw new IOException();
        }
    }

    /**
     * 如果线程池存在，则关闭线程池
     */
    public void closePool() {
        if (poolExecutor != null) {
            // shutdownNow interrupts running tasks, and clearing the field makes a later call do
            // nothing.
            poolExecutor.shutdownNow();
            poolExecutor = null;
        }
    }

    /**
     * 分段重整写出器
     */
    static class SegmentResizeWriter {

        private String directoryPath;

        private int segmentIndex;

        private int pageSize;

        SegmentResizeWriter(String directoryPath, int segmentIndex) {
            // Records per page. The reader takes the page size from the header rather than
            // assuming this value.
            this.pageSize = 1024;
            this.directoryPath = directoryPath;
            this.segmentIndex = segmentIndex;
        }

        /**
         * 执行重整流程
         *
         * @throws IOException 读写过程出错
         */
        public void reBuild() throws IOException {
            Int2ObjectMap<IntList> all = readAll();
            write(all);
        }

        private void write(Int2ObjectMap<IntList> buffer) throws IOException {
            String headerPath = directoryPath + File.separator + OUT_BOUND_INDEX + segmentIndex + ".header";
            String bodyPath = directoryPath + File.separator + OUT_BOUND_INDEX + segmentIndex + ".body";
            try (OutputStream outHeader = new FileOutputStream(headerPath); OutputStream outBody = new FileOutputStream(
                    bodyPath)) {
                // Keys are sorted so each page's last id is its largest, which the reader's page
                // search relies on.
                int[] allKeys = buffer.getAllKeys();
                Arrays.sort(allKeys);

                filledPageAndSize(outHeader, allKeys);

                IntList[] bodyTemp = new IntList[pageSize];
                // pos is the byte offset in the body where the next page starts, and it grows by 4
                // bytes per target.
                long pos = 0;
                int recordIndex = 0;
                // Room for one long page offset plus an (id, count) int pair for each of pageSize
                // records.
                byte[] header = new byte[8 * pageSize + 8];
                int headerPos = IndexFileUtil.long2Bytes(pos, header, 0);
                int bodyPageLength = 0;
                for (int i = 0; i < allKeys.length; i++) {
                    IntList value = buffer.get(allKeys[i]);
                    headerPos = IndexFileUtil.int2Bytes(allKeys[i], header, headerPos);
                    headerPos = IndexFileUtil.int2Bytes(value.size(), header, headerPos);

                    bodyTemp[recordIndex] = value;
                    bodyPageLength += value.size();
                    pos += value.size() * 4;
                    recordIndex++;

                    // A page is written when it fills or at the last key; for example, 2500 keys
                    // give pages of 1024, 1024 and 452, which matches the reader's arithmetic.
                    if (recordIndex == pageSize || allKeys.length == i + 1) {
                        byte[] bodyBytes = getBodyBytes(bodyTemp, recordIndex, bodyPageLength);
                        writePage(outHeader, outBody, bodyBytes, header, headerPos);
                        recordIndex = 0;
                        bodyPageLength = 0;
                        // The next page block starts with the current body offset, where that
                        // page's targets will begin.
                        headerPos = IndexFileUtil.long2Bytes(pos, header, 0);
                    }
                }
            }
        }

        /**
         * Only the first index entries are read, so stale lists left in the reused array by an
         * earlier page are ignored. length counts ints, hence 4 bytes each.
         */
        private byte[] getBodyBytes(IntList[] arr, int index, int length) {
            byte[] bytes = new byte[length * 4];
            int pos = 0;
            for (int i = 0; i < index; i++) {
                pos = IndexFileUtil.filledBytes(arr[i], bytes, pos);
            }
            return bytes;
        }

        private void writePage(OutputStream outHeader, OutputStream outBody, byte[] bodybyte, byte[] header,
                int headerPos) throws IOException {
            outHeader.write(header, 0, headerPos);
            outBody.write(bodybyte);
        }

        private void filledPageAndSize(OutputStream outHeader, int[] allKeys) throws IOException {
            byte[] header = new byte[8];
            // These 8 bytes, the key count then the page size, are read back by the reader's first
            // two readInt calls.
            IndexFileUtil.int2Bytes(allKeys.length, header, 0);
            IndexFileUtil.int2Bytes(pageSize, header, 4);
            outHeader.write(header);
        }

        private Int2ObjectMap<IntList> readAll() throws IOException {
            String filePath = directoryPath + File.separator + OUT_BOUND_INDEX + segmentIndex + ".log";
            File file = new File(filePath);
            Int2ObjectMap<IntList> buffer = new Int2ObjectMap<>(IntList.class, 10000);
            try (InputStream inputStream = new FileInputStream(file);
                    InputStream outBuffer = new BufferedInputStream(inputStream);
                    DataInputStream inDataStream = new DataInputStream(outBuffer)) {
                readAll(buffer, inDataStream);
            }
            // The log is deleted only after it has been read completely; a read error throws
            // before this line and leaves the log in place.
            Files.deleteIfExists(Path.of(filePath));
            return buffer;
        }

        private void readAll(Int2ObjectMap<IntList> buffer, DataInputStream inDataStream) throws IOException {
            boolean isPassFlag = true;
            // The log holds no record count, so reading stops at the EOFException raised at end of
            // file.
            while (isPassFlag) {
                try {
                    int id = inDataStream.readInt();
                    int length = inDataStream.readInt();
                    IntList value = new IntList(length);
                    while (length-- > 0) {
                        value.add(inDataStream.readInt());
                    }
                    addRef(id, value, buffer);
                } catch (EOFException ex) {
                    isPassFlag = false;
                }
            }
        }

        /**
         * An id appears once in each flushed batch, so later batches for the same id are added to
         * the list stored from the first one.
         */
        private void addRef(int id, IntList value, Int2ObjectMap<IntList> buffer) {
            IntList refTopList = buffer.get(id);
            if (refTopList == null) {
                buffer.put(id, value);
                return;
            }
            refTopList.add(value);
        }
    }

    /**
     * 分段内存索引写出器，用于写入出边，写入完成关闭即可，只有一次写入分批落盘的过程和一次最终落盘的过程
     */
    static class SegmentWriter implements Closeable {
        private OutputStream outputStream;

        private Int2ObjectMap<IntList> buffer;

        private int size;

        private int limit;

        SegmentWriter(String filePath, int limit) throws FileNotFoundException {
            this.outputStream = new FileOutputStream(filePath);
            this.limit = limit;
            // The capacity is computed in both int and long arithmetic for the overflow check.
            NumberUtil.checkCalculationOverflow(limit * 4 / 3, 1L * limit * 4 / 3);
            // With the default limit of 50000, the map is sized for about 66666 source ids; there
            // is at most one new source per buffered edge.
            this.buffer = new Int2ObjectMap<>(IntList.class, limit * 4 / 3);
        }

        /**
         * 写入引出边
         *
         * @param sourceId 引出方
         * @param targetId 被引用方
         * @throws IOException 缓存文件写入错误
         */
        public void write(int sourceId, int targetId) throws IOException {
            // size counts edges, not distinct sources, so a flush happens after every limit edges
            // however they are grouped.
            size++;
            addTopId(sourceId, targetId);
            if (size >= limit) {
                flush();
            }
        }

        private void addTopId(int id, int topId) {
            IntList refTopList = buffer.get(id);
            if (refTopList == null) {
                refTopList = new IntList();
                buffer.put(id, refTopList);
            }
            refTopList.add(topId);
        }

        private void flush() throws IOException {
            OutBoundIndexWriter.SegmentWriter.Buffer temp = new OutBoundIndexWriter.SegmentWriter.Buffer(
                    new byte[12 * size + 8], 0);
            // The lambda cannot assign local variables, so the write position is kept in the
            // Buffer holder.
            buffer.forEach((k, v) -> {
                temp.setPos(IndexFileUtil.int2Bytes(k, temp.getBytes(), temp.getPos()));
                temp.setPos(IndexFileUtil.int2Bytes(v.size(), temp.getBytes(), temp.getPos()));
                for (int i = 0; i < v.size(); i++) {
                    temp.setPos(IndexFileUtil.int2Bytes(v.get(i), temp.getBytes(), temp.getPos()));
                }
            });
            // Each record is the source id, the target count, then the targets, the format readAll
            // parses.
            outputStream.write(temp.getBytes(), 0, temp.getPos());
            buffer.clear();
            size = 0;
        }

        @Override
        public void close() throws IOException {
            // With nothing buffered, the flush writes zero bytes.
            flush();
            outputStream.close();
        }

        @AllArgsConstructor
        @Getter
        @Setter
        private class Buffer {
            private byte[] bytes;

            private int pos;
        }
    }
}
