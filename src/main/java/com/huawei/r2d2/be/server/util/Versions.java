/*
 * Tags three dump and log kinds with a version string; getCompose joins them, e.g. GC_LOG_1.0.
 */
package com.huawei.r2d2.be.server.util;

public enum Versions {
    /**
     * 版本号对应的具体值
     */

    THREAD_DUMP("1.0"),
    HEAP_DUMP("1.0"),
    GC_LOG("1.0");

    private String version;

    Versions(String version) {
        this.version = version;
    }

    public String getCompose() {
        return name() + "_" + version;
    }

}
