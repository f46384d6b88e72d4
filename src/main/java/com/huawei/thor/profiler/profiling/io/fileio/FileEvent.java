/*
 * Each constant carries the lowercase string returned by getValue; READ gives read.
 */
package com.huawei.thor.profiler.profiling.io.fileio;

/**
 * 文件IO操作类型
 */
public enum FileEvent {
    READ("read"),
    WRITE("write");

    private final String value;

    FileEvent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
