/*
 * Writes a histogram that maps int keys to lists of longs into a histogram.index file inside a
 * given directory, using SimpleIndexWriter. The directory path is checked once in the constructor
 * and stored with a trailing separator, so file names can be appended directly.
 */
package com.huawei.r2d2.be.hprof.io;

import com.huawei.r2d2.be.hprof.persist.impl.SimpleIndexWriter;
import com.huawei.r2d2.be.hprof.structure.Int2ObjectMap;
import com.huawei.r2d2.be.hprof.structure.LongList;
import com.huawei.thor.profiler.util.Strings;

import java.io.File;
import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

/**
 * 索引文件写入封装.
 */
@Slf4j
public class IndexWriterWrapper {
    private static final String HISTOGRAM_INDEX = "histogram.index";

    private String path;

    public IndexWriterWrapper(String path) throws IOException {
        assertIsNotEmpty(path);
        // With the separator appended, a directory such as /tmp/dump yields
        // /tmp/dump/histogram.index on Unix.
        this.path = path + File.separator;
    }

    /**
     * 写入对象直方图数据.
     *
     * @param histogram 对象直方图数据.
     * @throws IOException 异常信息
     */
    public void writeHistogram(Int2ObjectMap<LongList> histogram) throws IOException {
        // try-with-resources closes the writer even when writing one of the keys throws.
        try (SimpleIndexWriter histogramIndexWriter = new SimpleIndexWriter(path + HISTOGRAM_INDEX)) {
            writeMap(histogram, histogramIndexWriter);
        }
    }

    private void writeMap(Int2ObjectMap<LongList> map, SimpleIndexWriter simpleIndexWriter) throws IOException {
        // Keys are written in the order getAllKeys returns them, with one writeMap call per key.
        int[] allValues = map.getAllKeys();
        for (int key : allValues) {
            simpleIndexWriter.writeMap(key, map.get(key));
        }
    }

    /**
     * A null or empty directory is rejected as an IOException before any file is opened.
     */
    private void assertIsNotEmpty(String path) throws IOException {
        if (Strings.isNullOrEmpty(path)) {
            throw new IOException("path must not null");
        }
    }
}
