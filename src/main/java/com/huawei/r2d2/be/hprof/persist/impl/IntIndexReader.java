package com.huawei.r2d2.be.hprof.persist.impl;

import com.huawei.r2d2.be.hprof.io.BufferedRandomAccessFile;
import com.huawei.r2d2.be.hprof.persist.Index2Reader;
import com.huawei.r2d2.be.hprof.structure.IntCompressArray;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;

/**
 * int索引读取器
 */
public class IntIndexReader implements Index2Reader {
    /**
     * 锁对象
     */
    private final Object lock = new Object();

    /**
     * 输入流
     */
    private BufferedRandomAccessFile in;

    /**
     * 每页的条目数
     */
    private int pageSize;

    /**
     * 映射中的条目数
     */
    private long size;

    /**
     * 文件每页的起始位置
     */
    private long[] pageStart;

    /**
     * 页对象的引用
     */
    private SoftReference<IntCompressArray>[] pages;

    /**
     * 初始化索引读取器
     *
     * @param indexFile 索引文件
     * @param pages     索引页
     * @param pageSize  每页的数据条目数
     * @param pageStart 页的起始位置
     * @param size      条目数
     * @throws IOException IO异常
     */
    @SuppressWarnings("rawtypes")
    public IntIndexReader(File indexFile, SoftReference<IntCompressArray>[] pages, int pageSize, long[] pageStart,
                          long size) throws IOException {
        // Reuses the writer's page objects, so pages still softly reachable need no reload.
        // Cleared entries are read back from the file.
        initBuffer(new BufferedRandomAccessFile(new RandomAccessFile(indexFile, "r")), pages, pageSize, pageStart,
                size);
    }

    /**
     * 构造索引读取器
     *
     * @param indexFile 索引文件
     * @throws IOException 文件为空
     */
    public IntIndexReader(File indexFile) throws IOException {
        // Reads the whole file: page data, then the pageStart table, then the 12-byte trailer.
        this(new BufferedRandomAccessFile(new RandomAccessFile(indexFile, "r")), 0, indexFile.length());
    }

    /**
     * 从输入流读取索引
     *
     * @param in     输入流
     * @param start  开始读取的位置
     * @param length 读取的长度
     * @throws IOException 读取操作异常
     */
    @SuppressWarnings("rawtypes")
    public IntIndexReader(BufferedRandomAccessFile in, long start, long length) throws IOException {
        init(in, start, length);
    }

    /**
     * 构造索引
     *
     * @param in        索引输入流
     * @param pages     索引页对象
     * @param pageSize  每页的数据条目数
     * @param pageStart 每页起始位置
     * @param size      条目数
     */
    @SuppressWarnings("rawtypes")
    private void initBuffer(BufferedRandomAccessFile in, SoftReference<IntCompressArray>[] pages, int pageSize,
                            long[] pageStart, long size) {
        this.pageSize = pageSize;
        this.pages = pages;
        this.pageStart = pageStart;
        this.size = size;
        this.in = in;
    }

    /**
     * 初始化索引
     *
     * @param in     索引输入流
     * @param start  开始读取的位置
     * @param length 读取的长度
     * @throws IOException 读取操作异常
     */
    @SuppressWarnings("unchecked")
    private void init(BufferedRandomAccessFile in, long start, long length) throws IOException {
        this.in = in;
        // The trailer is the last 12 bytes: int pageSize followed by long size.
        this.in.seek(start + length - 12); // read -12 ( int + long )
        pageSize = this.in.readInt();
        size = this.in.readLong();
        // Checked before any division by pageSize.
        if (pageSize == 0) {
            throw new IllegalStateException("page size mustn't be equal to 0");
        }
        // One slot per page. For example, size 10 and pageSize 4 give 3 slots; size 8 gives 3
        // slots with the last one unused.
        pages = new SoftReference[(int) (size / pageSize) + 1];

        // one more in array.
        int pageLength =
                (int) (size / pageSize) + (size % pageSize > 0 ? 2 : 1);
        pageStart = new long[pageLength];
        // The pageStart table lies directly before the trailer, 8 bytes per entry.
        this.in.seek(start + length - 12 - (pageStart.length * 8L)); // ( int + long + pageStart.length * long )
        this.in.readLongArray(pageStart);
    }

    @Override
    public synchronized void close() throws IOException {
        if (in != null) {
            try {
                in.close();
            } finally {
                in = null;
            }
        }
    }

    /**
     * 从指定页获取页面
     *
     * @param page 页面位置
     * @return 页面对象
     * @throws IOException IO异常
     */
    private IntCompressArray getPage(int page) throws IOException {
        // Lock-free fast path. The lock is taken only on a miss, and the reference is rechecked
        // inside it so that only one thread loads a given page.
        SoftReference<IntCompressArray> ref = pages[page];
        IntCompressArray _int = ref == null ? null : ref.get();
        if (_int == null) {
            synchronized (lock) {
                ref = pages[page];
                _int = ref == null ? null : ref.get();
                if (_int == null) {
                    _int = getIntCompressArray(page);
                }
            }
        }
        return _int;
    }

    /**
     * 从文件获取页面
     *
     * @param page 页面位置
     * @return 对象数组
     * @throws IOException IO操作异常
     */
    private IntCompressArray getIntCompressArray(int page) throws IOException {
        in.seek(pageStart[page]);

        // The compressed length of a page is the gap between its start and the next page's start.
        byte[] buffer = new byte[(int) (pageStart[page + 1] - pageStart[page])];

        // A short read fails the lookup instead of decoding a partial page.
        if (in.read(buffer) != buffer.length) {
            throw new IOException();
        }
        IntCompressArray _int = new IntCompressArray(buffer);
        synchronized (IntIndexReader.class) {
            pages[page] = new SoftReference<>(_int);
        }
        return _int;
    }

    @Override
    public long getValue(long index) throws IOException {
        return get(index);
    }

    /**
     * 获取映射值
     *
     * @param index 映射键
     * @return 映射值
     * @throws IOException IO异常
     */
    public int get(long index) throws IOException {
        // Key to page and slot. For example, key 9 with pageSize 4 is page 2, slot 1.
        int page = page(index);
        int pageIndex = offset(index);
        IntCompressArray _int = getPage(page);
        return _int.get(pageIndex);
    }

    /**
     * 获取多个映射
     *
     * @param index  开始的索引键
     * @param length 获取的映射个数
     * @return 映射值的数组
     * @throws IOException IO异常
     */
    public int[] getMany(long index, int length) throws IOException {
        int[] answer = new int[length];
        // A zero length returns without touching the file.
        if (length == 0) {
            return answer;
        }

        int page = page(index);
        int pageIndex = offset(index);
        IntCompressArray _int = getPage(page);

        for (int ii = 0; ii < length; ii++) {
            answer[ii] = _int.get(pageIndex++);
            // The next page is loaded only if another value is still needed, so a run ending
            // exactly at a page end reads no page beyond it.
            if (pageIndex >= pageSize && length > ii + 1) {
                page++;
                _int = getPage(page);
                pageIndex = 0;
            }
        }
        return answer;
    }

    /**
     * 获取所有映射
     *
     * @return 映射数组
     * @throws IOException IO异常
     */
    public int[] getAll() throws IOException {
        // The result must fit in one int array.
        if (size > Integer.MAX_VALUE) {
            throw new UnsupportedOperationException();
        }
        if (size == 0) {
            return new int[0];
        }
        int maxPageIndex = page(size - 1);
        int[] allValue = new int[(int) size];
        IntCompressArray pageCompress;
        int cursor = 0;

        for (int pageIndex = 0; pageIndex <= maxPageIndex; pageIndex++) {
            pageCompress = getPage(pageIndex);
            int loopLength;

            // Every page is full except the last, which holds the remainder. For example, size 10
            // and pageSize 4 copy 4, 4 and 2 values.
            if (allValue.length > cursor + pageSize) {
                loopLength = pageSize;
            } else {
                loopLength = allValue.length - cursor;
            }

            for (int i = 0; i < loopLength; i++) {
                allValue[cursor++] = pageCompress.get(i);
            }
        }
        return allValue;
    }

    /**
     * 计算键所在的页的位置
     *
     * @param index 键
     * @return 页的位置
     */
    private int page(long index) {
        if (pageSize == 0) {
            throw new IllegalStateException("page size mustn't be equal to 0");
        }
        return (int) (index / pageSize);
    }

    /**
     * 计算键关于页的位置
     *
     * @param index 键
     * @return 页的位置
     */
    private int offset(long index) {
        if (pageSize == 0) {
            throw new IllegalStateException("page size mustn't be equal to 0");
        }
        return (int) (index % pageSize);
    }
}
