/*
 * Holds one process-wide ReentrantLock behind a lazily created singleton; the holder class
 * initializes on the first getInstance call, which the JVM makes thread-safe, so every caller gets
 * the same lock.
 */
package com.huawei.r2d2.be.server.util;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RefreshKeyLockHelper {
    private final Lock lock = new ReentrantLock();

    private RefreshKeyLockHelper() {
    }

    private static class LazyHolder {
        private static final RefreshKeyLockHelper INSTANCE = new RefreshKeyLockHelper();
    }

    public static RefreshKeyLockHelper getInstance() {
        return LazyHolder.INSTANCE;
    }

    public Lock getLock() {
        return lock;
    }
}
