/*
 * Singleton for page arithmetic: the number of pages for a total, and the zero-based start offset
 * of a one-based page.
 */
package com.huawei.r2d2.be.server.helper;

public class PageHelper {
    public static PageHelper getInstance() {
        return Holder.instance;
    }

    public int getTotalPage(int totalSize, int size) {
        if (size == 0) {
            throw new IllegalStateException("size mustn't be equal to 0");
        }
        // Rounds up: 25 items in pages of 10 give 3 pages, and 20 items give 2.
        return totalSize % size == 0 ? totalSize / size : totalSize / size + 1;
    }

    public int getStart(int page, int size) {
        // A page below 1 or a negative size falls back to offset 0; page 3 of size 10 starts at
        // 20.
        if (page < 1 || size < 0) {
            return 0;
        }
        return (page - 1) * size;
    }

    private static class Holder {
        private static PageHelper instance = new PageHelper();
    }
}
