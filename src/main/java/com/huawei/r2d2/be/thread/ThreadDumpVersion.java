/*
 * Maps the Java version of a thread dump to the reader class that the factory instantiates. All
 * five constants name the same reader class, which callers get through the Lombok-generated
 * getReaderClassName.
 */
package com.huawei.r2d2.be.thread;

import lombok.Getter;

/**
 * ThreadDumpVersion
 *
 */
public enum ThreadDumpVersion {
    /**
     * JAVA_1_8
     */
    JAVA_1_8("com.huawei.r2d2.be.thread.parse.ThreadDumpReader"),
    /**
     * JAVA_9
     */
    JAVA_9("com.huawei.r2d2.be.thread.parse.ThreadDumpReader"),
    /**
     * JAVA_11
     */
    JAVA_11("com.huawei.r2d2.be.thread.parse.ThreadDumpReader"),
    /**
     * JAVA_17
     */
    JAVA_17("com.huawei.r2d2.be.thread.parse.ThreadDumpReader"),
    /**
     * JAVA_21
     */
    JAVA_21("com.huawei.r2d2.be.thread.parse.ThreadDumpReader");

    @Getter
    private String readerClassName;

    ThreadDumpVersion(String readerClassName) {
        this.readerClassName = readerClassName;
    }
}
