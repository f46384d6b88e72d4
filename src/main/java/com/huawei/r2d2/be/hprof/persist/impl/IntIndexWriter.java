/*
 * Collects int values in a fixed-size page buffer. When the page is full and another value
 * arrives, it compresses the page with IntCompressArray, appends the bytes to the inherited output
 * stream and records where the next page begins. init must run before any add, because it
 * allocates the buffer. getReader then passes the written pages, their start offsets, the page
 * size and the entry count to an IntIndexReader opened on the file.
 */
package com.huawei.r2d2.be.hprof.persist.impl;

import com.huawei.r2d2.be.hprof.persist.Index2Writer;
import com.huawei.r2d2.be.hprof.structure.IntCompressArray;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * int索引写入器
 */
public class IntIndexWriter extends Index2Writer {
    /**
     * 序列化的索引对象
     */
    private int[] page;

    /**
     * 序列化索引页的列表
     */
    private List<SoftReference<IntCompressArray>> pages;

    /**
     * 获得索引读取器对象
     *
     * @param indexFile 索引文件
     * @return 索引读取器
     * @throws IOException IO异常
     */
    public IntIndexReader getReader(File indexFile) throws IOException {
        return new IntIndexReader(indexFile, pages.toArray(SoftReference[]::new), pageSize, pageStart.getValues(),
                size);
    }

    /**
     * 添加值
     *
     * @param value 添加的值
     * @throws IOException IO异常
     */
    public void add(int value) throws IOException {
        // A full page is flushed only when another value arrives, so the last page stays in the
        // buffer until addPage is called again.
        if (left == pageSize) {
            addPage();
        }
        page[left++] = value;
        size++;
    }

    /**
     * 添加数组
     *
     * @param values 添加的数组
     * @throws IOException IO异常
     */
    public void addAll(int[] values) throws IOException {
        addAll(values, 0, values.length);
    }

    /**
     * 添加数组段
     *
     * @param values 数组
     * @param offset 开始位置
     * @param length 长度
     * @throws IOException IO异常
     */
    public void addAll(int[] values, int offset, int length) throws IOException {
        int tempOffset = offset;
        for (int i = 0; i < length; ) {
            if (left == pageSize) {
                addPage();
            }
            // Copies as much as fits in the page. With pageSize 4, left 3 and length 6, the chunks
            // are 1, 4 and 1, with two page flushes between them.
            int sharding = Math.min(pageSize - left, length - i);
            System.arraycopy(values, tempOffset, page, left, sharding);
            left += sharding;
            size += sharding;
            i += sharding;
            tempOffset += sharding;
        }
    }

    /**
     * 初始化写入器
     *
     * @param pageSize 页大小
     */
    @Override
    public void init(int pageSize) {
        page = new int[pageSize];
        pages = new ArrayList<>(10000);
    }

    /**
     * 释放资源
     */
    @Override
    public void clear() {
        page = null;
    }

    /**
     * 添加一页序列化的数据
     *
     * @throws IOException IO异常
     */
    @Override
    public void addPage() throws IOException {
        IntCompressArray _int = new IntCompressArray(page, 0, left);

        byte[] buffer = _int.getByteArray();

        out.write(buffer);
        pages.add(new SoftReference<>(_int));
        // Each entry is the previous start plus this page's compressed length, so neighbouring
        // entries differ by the byte count a reader must fetch for that page.
        pageStart.add(pageStart.get(pageStart.size() - 1) + buffer.length);
        left = 0;
    }
}
