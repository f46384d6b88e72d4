/*
 * Provides both ends of a fragmented file transfer, plus general zip and file helpers. On the
 * guardian, compressFile slices a file into equal fragments on a pool thread, zips each one and
 * announces every zip to a listener. On the server, decompressFile hands each expected fragment to
 * a listener, blocks on a latch until the listener counts it down, then joins the unzipped
 * fragments in order. Another thread can end decompressFile between fragments through stopMap.
 * unZipFiles, fileRenameTo and deleteFile are independent helpers.
 */
package com.huawei.thor.guardian.util;

import com.huawei.thor.guardian.monitor.CompressListener;
import com.huawei.thor.guardian.recording.RecordingTransfer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

/**
 * Zip helpers for moving large files between guardian and server. A heap dump is cut on the
 * guardian into {@link #SPLIT_COUNT} fragments "&lt;sid&gt;_1" .. "&lt;sid&gt;_n", each sent as
 * "&lt;fragment&gt;.zip"; the server unzips them one after the other and joins them back into
 * "&lt;sid&gt;".
 */
@Slf4j
public final class CompressUtil {
    /**
     * Number of fragments a guardian cuts a heap dump into. The guardian reports it to the server
     * when it connects.
     */
    public static final int SPLIT_COUNT = 10;

    /**
     * Fragment count per connected guardian id, kept by the server.
     */
    public static final Map<String, Integer> guardianSplitCountMap = new ConcurrentHashMap<>();

    /**
     * Heap dump sids whose fragment receiving was stopped by the user.
     */
    public static final Map<String, Boolean> stopMap = new ConcurrentHashMap<>();

    /**
     * Appended to each fragment path to name its zip, and passed to the listener as the suffix.
     */
    private static final String ZIP_SUFFIX = ".zip";

    /**
     * Copy buffer for slicing; a fragment larger than the buffer takes several reads.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Upper bound on entries per unzip; the 1025th entry makes unZipFiles return false, which caps
     * the work a zip with very many entries can cause.
     */
    private static final int MAX_ZIP_ENTRIES = 1024;

    private CompressUtil() {
    }

    /**
     * Guardian side: cuts the recording data file checkName into fragments and zips each of them
     * on the guardian pool. The listener gets every fragment as soon as its zip is written, with
     * zipSid and zipFile both "&lt;sid&gt;_i" (relative to the recording data dir). The source file
     * is deleted once cut.
     */
    public static void compressFile(String checkName, String sid, CompressListener listener) {
        // All the work runs on the guardian pool, so the call returns at once, and failures are
        // only logged, never passed to the listener.
        GuardianThreadPoolUtils.getInstance().execute(() -> {
            Path source = Paths.get(RecordingTransfer.GUARDIAN_RECORDING_DATA_DIR + checkName);
            try {
                long size = Files.size(source);
                // Ceiling division lets SPLIT_COUNT parts cover the whole file: 95 bytes give
                // parts of 10 with 5 in the last, and 3 bytes give parts of 1 with parts 4 to 10
                // empty; the max keeps the part size at 1 for an empty file.
                long partSize = Math.max(1L, (size + SPLIT_COUNT - 1) / SPLIT_COUNT);
                // One stream serves all parts, so each copy continues where the previous one
                // stopped, and parts are written in order from 1 to SPLIT_COUNT.
                try (InputStream in = Files.newInputStream(source)) {
                    for (int i = 1; i <= SPLIT_COUNT; i++) {
                        String part = sid + "_" + i;
                        String partPath = RecordingTransfer.GUARDIAN_RECORDING_DATA_DIR + part;
                        // The plain fragment stays on disk next to its zip; only the source file
                        // is deleted here.
                        try (OutputStream out = Files.newOutputStream(Paths.get(partPath))) {
                            copy(in, out, partSize);
                        }
                        try (OutputStream zip = Files.newOutputStream(Paths.get(partPath + ZIP_SUFFIX))) {
                            compress(partPath, zip);
                        }
                        // The listener is called on the pool thread once per fragment, with a null
                        // latch, before the next part is cut.
                        listener.onCompress(CompressListener.CompressInfo.builder()
                                .zipSid(part)
                                .zipFile(part)
                                .splitCount(String.valueOf(SPLIT_COUNT))
                                .suffix(ZIP_SUFFIX)
                                .build(), null);
                    }
                }
                // Reached only when every fragment was written; an IOException leaves the source
                // and any finished fragments in place.
                Files.deleteIfExists(source);
            } catch (IOException e) {
                log.error("failed to compress file {}. e.getMessage() : {}", checkName, e.getMessage());
            }
        });
    }

    /**
     * Writes one zip entry, named after the file, holding the file at sourcePath.
     */
    public static void compress(String sourcePath, OutputStream out) throws IOException {
        // The entry name is just the file name, so unzipping puts the file straight under the
        // destination directory.
        Path source = Paths.get(sourcePath);
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry(source.getFileName().toString()));
        Files.copy(source, zip);
        zip.closeEntry();
        // finish completes the zip without closing out, so the caller's stream stays open for the
        // caller to close.
        zip.finish();
    }

    /**
     * Server side: hands the listener each expected fragment of sid in turn, as
     * "&lt;path&gt;/&lt;sid&gt;_i.zip" to be saved and unzipped into path, and waits on the latch
     * until that fragment is handled. Then joins the fragments into "&lt;path&gt;/&lt;sid&gt;" and
     * hands a done info. A stop of the sid ends the loop without the done info.
     */
    public static void decompressFile(String path, String sid, int splitCount, CompressListener listener)
            throws InterruptedException {
        // The finally clears the stop flag for sid however the method ends, so a later transfer of
        // the same sid does not start stopped.
        try {
            for (int i = 1; i <= splitCount; i++) {
                // The flag is checked before each fragment, so a stop set while the listener is
                // working takes effect at the next fragment.
                if (Boolean.TRUE.equals(stopMap.get(sid))) {
                    log.info("receiving fragments of {} is stopped.", sid);
                    return;
                }
                // A new latch for each fragment; the listener has to count it down after handling
                // the fragment, or await blocks this thread until it is interrupted.
                CountDownLatch latch = new CountDownLatch(1);
                listener.onCompress(CompressListener.CompressInfo.builder()
                        .zipSid(sid + "_" + i)
                        .zipFile(path + File.separator + sid + "_" + i + ZIP_SUFFIX)
                        .splitCount(String.valueOf(splitCount))
                        .suffix(ZIP_SUFFIX)
                        .destPath(path)
                        .build(), latch);
                // An interrupt propagates as InterruptedException, and the finally still runs.
                latch.await();
            }
            // A stop that arrives during the last fragment, or a failed join, ends the method
            // without the done info.
            if (Boolean.TRUE.equals(stopMap.get(sid)) || !joinFragments(path, sid, splitCount)) {
                return;
            }
            // The done info carries the joined file's path and no suffix; awaiting here makes the
            // listener finish with it before the stop flag is cleared.
            CountDownLatch latch = new CountDownLatch(1);
            listener.onCompress(CompressListener.CompressInfo.builder()
                    .zipSid(sid)
                    .zipFile(path + File.separator + sid)
                    .splitCount(String.valueOf(splitCount))
                    .destPath(path)
                    .isDone(true)
                    .build(), latch);
            latch.await();
        } finally {
            stopMap.remove(sid);
        }
    }

    /**
     * Joins fragments 1 to splitCount into one file, replacing any existing one, and deletes each
     * fragment once it is copied; a missing fragment returns false and leaves the partial target
     * and the later fragments on disk.
     */
    private static boolean joinFragments(String path, String sid, int splitCount) {
        Path target = Paths.get(path, sid);
        try (OutputStream out = Files.newOutputStream(target, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            for (int i = 1; i <= splitCount; i++) {
                Path fragment = Paths.get(path, sid + "_" + i);
                Files.copy(fragment, out);
                Files.delete(fragment);
            }
            return true;
        } catch (IOException e) {
            log.error("failed to join the fragments of {}. e.getMessage() : {}", sid, e.getMessage());
            return false;
        }
    }

    /**
     * Without a continue flag, only the entry count, the path checks or an I/O error can stop it.
     */
    public static boolean unZipFiles(File zipFile, String destPath) {
        return unZipFiles(zipFile, destPath, null);
    }

    /**
     * Unzips into destPath and deletes the zip when done. Entries leading outside destPath fail the
     * unzip; so does a continue flag turned false on the way. A null flag never stops it.
     */
    public static boolean unZipFiles(File zipFile, String destPath, AtomicBoolean continueFlag) {
        // A directory, a missing zip or a null destination is rejected before anything is created.
        if (zipFile == null || !zipFile.isFile() || destPath == null) {
            return false;
        }
        // The destination is normalized once so that the startsWith test below compares paths of
        // the same form.
        Path dest = Paths.get(destPath).toAbsolutePath().normalize();
        int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(zipFile.toPath()))) {
            Files.createDirectories(dest);
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Checked per entry, so a flag cleared partway leaves the entries already written
                // in place; the zip itself is kept on every false return.
                if (++entries > MAX_ZIP_ENTRIES || (continueFlag != null && !continueFlag.get())) {
                    return false;
                }
                // An entry named ../x normalizes to a sibling of dest and is refused, as is one
                // like ./ that resolves to dest itself; entries written before it stay.
                Path target = dest.resolve(entry.getName()).normalize();
                if (!target.startsWith(dest) || target.equals(dest)) {
                    log.warn("zip entry {} leads outside {}", entry.getName(), dest);
                    return false;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Creates missing parent directories, since an entry may arrive without its
                    // directory entry, and overwrites existing files.
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
                zip.closeEntry();
            }
        } catch (IOException e) {
            log.error("failed to unzip {}. e.getMessage() : {}", zipFile.getName(), e.getMessage());
            return false;
        }
        // Success also needs the zip to be deleted, so a zip that unpacked but cannot be deleted
        // returns false.
        return deleteFile(zipFile);
    }

    /**
     * Renames "&lt;dir&gt;/&lt;fileName&gt;" to "&lt;dir&gt;/&lt;number&gt;_&lt;fileName&gt;", so that
     * files received one after the other keep their order.
     */
    public static boolean fileRenameTo(String dir, String fileName, int number) {
        // For example, dir /tmp, fileName a.zip and number 3 rename the file to /tmp/3_a.zip;
        // File.renameTo reports failure only as false, which is logged here.
        File source = new File(dir, fileName);
        File target = new File(dir, number + "_" + fileName);
        boolean isRenamed = source.renameTo(target);
        if (!isRenamed) {
            log.warn("failed to rename {} in {}", fileName, dir);
        }
        return isRenamed;
    }

    /**
     * Deletes a file, or a directory with everything below it; symbolic links are removed, not
     * followed.
     */
    public static boolean deleteFile(File file) {
        // A dangling symlink fails exists() but is still removed, which is why isSymbolicLink is
        // also tested; a null or absent file returns false.
        if (file == null || !file.exists() && !Files.isSymbolicLink(file.toPath())) {
            return false;
        }
        // Recurses only into real directories, so a symlink to a directory is removed as a link
        // and its target's contents stay; child failures are ignored, but the directory delete
        // then fails and returns false.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * Copies at most length bytes and stops quietly at the end of input, which is how trailing
     * fragments of a small file come out empty.
     */
    private static void copy(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long remaining = length;
        while (remaining > 0) {
            // The min keeps the count within the buffer, so the int cast never truncates.
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (read < 0) {
                return;
            }
            out.write(buffer, 0, read);
            remaining -= read;
        }
    }
}
