package com.huawei.r2d2.be.server.log.listener;

import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.nio.file.WatchEvent;

/**
 * log file listener.
 */
public interface FileWatchedListener {
    /**
     * onCreated function.
     *
     * @param event watch event
     * @throws FileNotFoundException exception
     */
    void onCreated(WatchEvent<Path> event) throws FileNotFoundException;

    /**
     * onDeleted function.
     *
     * @param event watch event
     * @throws FileNotFoundException exception
     */
    void onDeleted(WatchEvent<Path> event) throws FileNotFoundException;

    /**
     * onModified function.
     *
     * @param event watch event
     * @throws FileNotFoundException exception
     */
    void onModified(WatchEvent<Path> event) throws FileNotFoundException;

    /**
     * onOverflowed function.
     *
     * @param event watch event
     * @throws FileNotFoundException exception
     */
    void onOverflowed(WatchEvent<Path> event) throws FileNotFoundException;
}
