/*
 * Receives file watch events and handles all four kinds (create, delete, modify and overflow) the
 * same way. Each handler logs the file name from the event's context with a timestamp to the
 * millisecond, then passes that name to UpdateLevelService.handleLogConfigChange. Because every
 * event reaches that service, deciding which file names matter is left to it. Each handler builds
 * its own timestamp, so handlers share no mutable state.
 */
package com.huawei.r2d2.be.server.log.adapter;

import com.huawei.r2d2.be.server.log.listener.FileWatchedListener;
import com.huawei.r2d2.be.server.log.service.UpdateLevelService;

import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The file listener adapter.
 */
@Slf4j
@Component
public class FileWatchedAdapter implements FileWatchedListener {
    /**
     * The constant LOG_CREATE_FORMAT.
     */
    private static final String LOG_CREATE_FORMAT = "File【%s】 created, the time is %s";
    /**
     * The constant LOG_DELETE_FORMAT.
     */
    private static final String LOG_DELETE_FORMAT = "File【%s】 delete, the time is %s";
    /**
     * The constant LOG_MODIFY_FORMAT.
     */
    private static final String LOG_MODIFY_FORMAT = "File【%s】 updeate, the time is %s";
    /**
     * The constant LOG_OVERFLOWED_FORMAT.
     */
    private static final String LOG_OVERFLOWED_FORMAT = "File【%s】 covered, the time is %s";
    /**
     * The constant DATE_FORMAT_PATTERN.
     */
    private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss SSS";

    /**
     * The update level service.
     */
    @Autowired
    private UpdateLevelService updateLevelService;

    @Override
    public void onCreated(WatchEvent<Path> watchEvent) {
        Path fileName = watchEvent.context();
        // Formatting with Locale.ROOT keeps the log text the same whatever the default locale.
        log.info(String.format(Locale.ROOT, LOG_CREATE_FORMAT, fileName, now()));
        updateLevelService.handleLogConfigChange(fileName);
    }

    @Override
    public void onDeleted(WatchEvent<Path> watchEvent) {
        Path fileName = watchEvent.context();
        log.info(String.format(Locale.ROOT, LOG_DELETE_FORMAT, fileName, now()));
        updateLevelService.handleLogConfigChange(fileName);
    }

    @Override
    public void onModified(WatchEvent<Path> watchEvent) {
        Path fileName = watchEvent.context();
        log.info(String.format(Locale.ROOT, LOG_MODIFY_FORMAT, fileName, now()));
        updateLevelService.handleLogConfigChange(fileName);
    }

    @Override
    public void onOverflowed(WatchEvent<Path> watchEvent) {
        Path fileName = watchEvent.context();
        log.info(String.format(Locale.ROOT, LOG_OVERFLOWED_FORMAT, fileName, now()));
        // An overflow event is forwarded like any other, so it triggers the same handling as a
        // change.
        updateLevelService.handleLogConfigChange(fileName);
    }

    /**
     * A new SimpleDateFormat is built on each call because that class is not thread-safe. It uses
     * the default time zone and gives text such as 2020-01-31 13:05:09 042, with the milliseconds
     * after a space.
     */
    private String now() {
        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN);
        return dateFormat.format(Calendar.getInstance().getTime());
    }
}
