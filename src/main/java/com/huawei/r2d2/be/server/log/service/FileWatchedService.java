/*
 * Watches the configured logging directory and passes changes to the shared log configuration file
 * on to the injected listener. init must run first: it creates the watch service and registers the
 * directory from logging.config.path for create, modify, delete and overflow events at high
 * sensitivity. watch then blocks on that service and dispatches each matching event by its kind.
 * It does so only while the level cached in UpdateLevelService equals the level of
 * ValidLogLevel.FOLLOW_GENERAL_CONFIGURATION.
 */
package com.huawei.r2d2.be.server.log.service;

import com.huawei.r2d2.be.server.entity.ValidLogLevel;
import com.huawei.r2d2.be.server.log.listener.FileWatchedListener;
import com.sun.nio.file.SensitivityWatchEventModifier;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * log file service.
 */
@Slf4j
@Component
public class FileWatchedService {
    /**
     * Log configuration file name.
     */
    public static final String LOG_CONFIG_FILE_NAME = "common_cfg.json";

    /**
     * Set by init; watch dereferences it, so calling watch before init fails with a
     * NullPointerException.
     */
    private WatchService watchService;

    @Autowired
    private FileWatchedListener listener;

    @Autowired
    private Environment env;

    @Autowired
    private UpdateLevelService updateLevelService;

    /**
     * file service init function.
     *
     * @throws IOException exception
     */
    public void init() throws IOException {
        watchService = FileSystems.getDefault().newWatchService();
        String path = env.getProperty("logging.config.path");
        // Only the directory is registered, so each event's context is the changed entry's name
        // relative to it, not a full path.
        Paths.get(path).register(watchService, new WatchEvent.Kind[] {StandardWatchEventKinds.ENTRY_MODIFY,
                StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
                StandardWatchEventKinds.OVERFLOW},
                SensitivityWatchEventModifier.HIGH);
    }

    /**
     * watch function.
     *
     * @throws InterruptedException exception
     * @throws IOException exception
     */
    public void watch() throws InterruptedException, IOException {
        WatchKey watchKey;
        // The loop runs until reset returns false, which happens once the key is no longer valid;
        // watch then returns normally.
        do {
            // take blocks until a key is signalled; an interrupt here ends the loop with
            // InterruptedException to the caller.
            watchKey = watchService.take();
            List<WatchEvent<?>> watchEventList = watchKey.pollEvents();
            for (WatchEvent<?> watchEvent : watchEventList) {
                WatchEvent.Kind<?> kind = watchEvent.kind();
                WatchEvent<Path> curEvent = (WatchEvent<Path>) watchEvent;
                Path fileName = curEvent.context();
                // Events for any other file name, and all events while the cached level differs
                // from the follow-general level, are dropped without reaching the listener.
                if (!LOG_CONFIG_FILE_NAME.equals(String.valueOf(fileName))
                        || !ValidLogLevel.FOLLOW_GENERAL_CONFIGURATION.getLevel()
                        .equals(updateLevelService.getLogLevelCache())) {
                    continue;
                }
                if (kind == StandardWatchEventKinds.OVERFLOW) {
                    listener.onOverflowed(curEvent);
                } else if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                    listener.onCreated(curEvent);
                } else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                    listener.onModified(curEvent);
                } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                    listener.onDeleted(curEvent);
                } else {
                    log.warn("{} change type unknown!", LOG_CONFIG_FILE_NAME);
                }
            }
        }
        while (watchKey.reset());
    }
}
