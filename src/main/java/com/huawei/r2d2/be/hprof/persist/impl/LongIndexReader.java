package com.huawei.r2d2.be.hprof.persist.impl;

import com.huawei.r2d2.be.hprof.io.BufferedRandomAccessFile;
import com.huawei.r2d2.be.hprof.persist.Index2Reader;
import com.huawei.r2d2.be.hprof.structure.LongCompressArray;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;

/**
 * long索引读取器
 */
public class LongIndexReader implements Index2Reader {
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
    @SuppressWarnings("unchecked")
    private SoftReference<LongCompressArray>[] pages;

    /**
     * 初始化索引读取器
     *
     * @param indexFile 索引文件
     * @param pages     索引页
     * @param size      条目数
     * @param pageSize  每页的数据条目数
     * @param pageStart 页的起始位置
     * @throws IOException IO异常
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public LongIndexReader(File indexFile, SoftReference<LongCompressArray>[] pages, long size, int pageSize,
                           long[] pageStart) throws IOException {
        // Unlike IntIndexReader, this constructor takes size before pageSize.
        this.in = new BufferedRandomAccessFile(new RandomAccessFile(indexFile, "r"));
        init(pages, size, pageSize, pageStart);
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
    public LongIndexReader(BufferedRandomAccessFile in, long start, long length) throws IOException {
        this.in = in;
        init(start, length);
    }

    /**
     * 初始化索引
     *
     * @param start  开始读取的位置
     * @param length 读取的长度
     * @throws IOException 读取操作异常
     */
    @SuppressWarnings("unchecked")
    private void init(long start, long length) throws IOException {
        // The trailer is the last 12 bytes: int pageSize followed by long size.
        this.in.seek(start + length - 12); // read -12 ( int + long )
        pageSize = this.in.readInt();
        size = this.in.readLong();
        // Checked before any division by pageSize.
        if (pageSize == 0) {
            throw new IllegalStateException("page size mustn't be equal to 0");
        }
        // One slot per page. For example, size 10 and pageSize 4 give 3 slots.
        pages = new SoftReference[(int) (size / pageSize) + 1];
        // one more in array.
        int pageStartLength =
                (int) (size / pageSize) + (size % pageSize > 0 ? 2 : 1);
        pageStart = new long[pageStartLength];
        // The pageStart table lies directly before the trailer, 8 bytes per entry.
        this.in.seek(start + length - 12 - (pageStart.length * 8L)); // ( int + long + pageStart.length * long )
        this.in.readLongArray(pageStart);
    }

    /**
     * 构造索引
     *
     * @param pages     索引页对象
     * @param size      条目数
     * @param pageSize  每页的数据条目数
     * @param pageStart 每页起始位置
     */
    private void init(SoftReference<LongCompressArray>[] pages, long size, int pageSize, long[] pageStart) {
        this.size = size;
        this.pageSize = pageSize;
        this.pages = pages;
        this.pageStart = pageStart;
    }

    @Override
    public void close() throws IOException {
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
    private LongCompressArray getPage(int page) throws IOException {
        // Lock-free fast path. The reference is rechecked under the lock so that only one thread
        // loads a given page.
        SoftReference<LongCompressArray> ref = pages[page];
        LongCompressArray _long = ref == null ? null : ref.get();
        if (_long == null) {
            synchronized (lock) {
                ref = pages[page];
                _long = ref == null ? null : ref.get();
                if (_long == null) {
                    _long = getLongCompressArray(page);
                }
            }
        }
        return _long;
    }

    /**
     * 从文件获取页面
     *
     * @param page 页面位置
     * @return 对象数组
     * @throws IOException IO操作异常
     */
    private LongCompressArray getLongCompressArray(int page) throws IOException {
        in.seek(pageStart[page]);

        // The compressed length of a page is the gap between its start and the next page's start.
        byte[] buffer = new byte[(int) (pageStart[page + 1] - pageStart[page])];

        // A short read fails the lookup instead of decoding a partial page.
        if (in.read(buffer) != buffer.length) {
            throw new IOException();
        }
        LongCompressArray _long = new LongCompressArray(buffer);
        synchronized (LongIndexReader.class) {
            pages[page] = new SoftReference<>(_long);
        }
        return _long;
    }

    @Override
    public long getValue(long index) throws IOException {
        // Key to page and slot. For example, key 9 with pageSize 4 is page 2, slot 1.
        int page = page(index);
        int pageIndex = offset(index);
        LongCompressArray _long = getPage(page);
        return _long.get(pageIndex);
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
