/*
 * Stores thread-dump data in two files, content and index, inside one directory, and validates
 * them when read back. A write-mode instance opens both files through preWrite in its constructor.
 * Callers then append bytes with saveContent and saveIndex, and closeChannel must come last to
 * close the channels and set file permissions. A read-mode instance only uses get, which returns
 * the first field of each index line once the last line agrees with the content file's size.
 */
package com.huawei.r2d2.be.jfr.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * ThreadDump use this to save data into files.
 */
@Slf4j
public class ThreadDumpPersistentUtil {
    public static final String CONTENT_FILE = "content";

    public static final String INDEX_FILE = "index";

    private String filePath;

    /**
     * Fixed at construction; when false, every write method returns at once and no channels are
     * opened.
     */
    private boolean isNeedWrite;

    private FileChannel threadDumpContentChannel = null;

    private FileChannel threadDumpIndexChannel = null;

    public ThreadDumpPersistentUtil(String filePath, boolean isNeedWrite) {
        this.filePath = filePath;
        this.isNeedWrite = isNeedWrite;
        if (this.isNeedWrite) {
            preWrite();
        }
    }

    /**
     * get threadDump data.
     *
     * @return if fail return empty list
     */
    public List<Long> get() {
        List<Long> indexes = new ArrayList<>();
        File indexFile = new File(filePath + File.separator + INDEX_FILE);
        File contentFile = new File(filePath + File.separator + CONTENT_FILE);

        if (!indexFile.exists() || !contentFile.exists()) {
            return Collections.emptyList();
        } else {
            try (BufferedReader br = new BufferedReader(new FileReader(indexFile))
            ) {
                Iterator<String> it = br.lines().iterator();
                String line = "";
                while (it.hasNext()) {
                    line = it.next();
                    // Each index line is split on commas and only its first field is parsed as a
                    // long into the result; the -1 limit keeps trailing empty fields so the field
                    // count below is exact.
                    indexes.add(Long.parseLong(line.split(",", -1)[0]));
                }
                // Only the last line is checked, and it must have exactly three fields. An empty
                // index file leaves line at its initial value, whose split yields one field, so
                // the result is empty.
                String[] split = line.split(",", -1);
                if (split.length != 3) {
                    return Collections.emptyList();
                }
                int offset = Integer.parseInt(line.split(",", -1)[1]);
                int length = Integer.parseInt(line.split(",", -1)[2]);
                if (contentFile.length() != offset + length) {
                    return Collections.emptyList();
                }
            } catch (IOException | NumberFormatException e) {
                log.error("unable read threadDump files. stack trace : ", e);
                return Collections.emptyList();
            }
        }
        return indexes;
    }

    /**
     * save threadDump data to content file.
     *
     * @param data bytes data
     */
    public void saveContent(byte[] data) {
        if (!isNeedWrite) {
            return;
        }
        // Null or empty data is ignored here, whereas saveIndex writes its data unchecked and
        // needs it non-null.
        if (data == null || data.length == 0) {
            return;
        }
        try {
            threadDumpContentChannel.write(ByteBuffer.wrap(data));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * save threadDump data to index file.
     *
     * @param data bytes data
     */
    public void saveIndex(byte[] data) {
        if (!isNeedWrite) {
            return;
        }
        try {
            threadDumpIndexChannel.write(ByteBuffer.wrap(data));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * close the file writing channel.
     */
    public void closeChannel() {
        if (!isNeedWrite) {
            return;
        }
        if (threadDumpContentChannel != null) {
            try {
                threadDumpContentChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (threadDumpIndexChannel != null) {
            try {
                threadDumpIndexChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String[] filenames = {
                filePath + File.separator + ThreadDumpPersistentUtil.CONTENT_FILE,
                filePath + File.separator + ThreadDumpPersistentUtil.INDEX_FILE
        };
        // Runs even if a close failed, over both file paths.
        PersistentUtil.changeFilePermission(filenames);
    }

    private void preWrite() {
        // create directory
        File fileFolder = new File(this.filePath);
        if (!fileFolder.exists()) {
            if (!fileFolder.mkdirs()) {
                log.warn("create file {} failed!", this.filePath);
            }
            // Folder permissions are changed on the parent only when this call created the
            // directory.
            PersistentUtil.changeFolderPermission(fileFolder.getParent());
        }

        // create channel
        try {
            // Both streams open without append, so write mode truncates existing content and index
            // files; an open failure is printed and leaves that channel null.
            threadDumpContentChannel = new FileOutputStream(this.filePath
                    + File.separator + CONTENT_FILE).getChannel();
            threadDumpIndexChannel = new FileOutputStream(this.filePath
                    + File.separator + INDEX_FILE).getChannel();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}
