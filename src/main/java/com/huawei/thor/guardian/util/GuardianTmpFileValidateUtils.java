/*
 * Detects changes to the guardian's pki and lib directories by comparing fingerprints taken at
 * class load with fresh ones. The lib fingerprint is fixed for the life of the process. The pki
 * fingerprint can be replaced through setHashOfPki, and the instance lock serialises that
 * replacement with validateGuardianTmpFile so a check never compares new files against the old
 * hash. Both fingerprints come from hashOf, which takes the guardian home to be the parent of the
 * directory holding the guardian jar.
 */
package com.huawei.thor.guardian.util;

import com.huawei.thor.guardian.GuardianWorker;
import com.huawei.thor.profiler.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

/**
 * Watches the files the guardian trusts: its pki directory (root certificate) and its lib directory
 * (jars and native libraries loaded into target vms). Their hashes are taken when the guardian
 * starts; any later change means the guardian home was tampered with.
 */
@Slf4j
public final class GuardianTmpFileValidateUtils {
    private static final String PKI_DIR = "pki";

    private static final String LIB_DIR = "lib";

    /**
     * Computed once, when the class is first used; it is volatile so that a reset through
     * setHashOfPki is seen by threads running checks.
     */
    private static volatile String hashOfPki = getHashOfPki();

    /**
     * Fixed at class load, so any later change to lib, even a deliberate one, fails validation
     * until the process restarts.
     */
    private static final String HASH_OF_LIB = hashOf(LIB_DIR, false);

    private final Lock lock = new ReentrantLock();

    private GuardianTmpFileValidateUtils() {
    }

    public static GuardianTmpFileValidateUtils getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Held while the pki files are rewritten and their hash reset, so no check runs in between.
     */
    public Lock getLock() {
        return lock;
    }

    /**
     * The setter itself takes no lock; holding getLock around the file rewrite and this reset is
     * what keeps a validation from running between the two steps.
     */
    public static void setHashOfPki(String hash) {
        hashOfPki = hash;
    }

    /**
     * Current hash of the pki directory.
     */
    public static String getHashOfPki() {
        return hashOf(PKI_DIR, true);
    }

    /**
     * Returns true while the pki and lib directories are unchanged since they were last hashed.
     */
    public boolean validateGuardianTmpFile() {
        lock.lock();
        try {
            // Both sides are recomputed on every call, so each check rereads every pki file and
            // stats every lib file; because of the short-circuit, the lib scan is skipped once pki
            // differs.
            return hashOfPki.equals(getHashOfPki()) && HASH_OF_LIB.equals(hashOf(LIB_DIR, false));
        } finally {
            lock.unlock();
        }
    }

    /**
     * SHA-256 over the regular files in &lt;guardian home&gt;/dir, in name order: their names and
     * contents, or, for the large lib files checked every few seconds, their names, sizes and
     * modification times. A missing directory hashes as empty.
     */
    private static String hashOf(String dir, boolean isContent) {
        // When the guardian home cannot be found, files stays null and the digest covers nothing,
        // the same result as a missing directory.
        File home = FileUtils.findJarDir(GuardianWorker.class).map(File::getParentFile).orElse(null);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            File[] files = home == null ? null : new File(home, dir).listFiles(File::isFile);
            if (files != null) {
                // The order of listFiles is unspecified, so sorting by name keeps the hash stable
                // between runs.
                Arrays.sort(files, Comparator.comparing(File::getName));
                for (File file : files) {
                    // Names are hashed too, so renaming a file changes the hash even when its
                    // bytes do not.
                    digest.update(file.getName().getBytes(StandardCharsets.UTF_8));
                    if (!isContent) {
                        // For example, a 2048-byte file adds the text "2048:" followed by its
                        // modification time in milliseconds.
                        digest.update((file.length() + ":" + file.lastModified()).getBytes(StandardCharsets.UTF_8));
                        continue;
                    }
                    // DigestInputStream feeds every byte it reads into the shared digest; copying
                    // to a null stream only drives the reads.
                    try (InputStream in = new DigestInputStream(Files.newInputStream(file.toPath()), digest)) {
                        in.transferTo(OutputStream.nullOutputStream());
                    }
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException | IOException e) {
            log.warn("failed to hash guardian {} files. e.getMessage() : {}", dir, e.getMessage());
            // The empty result never equals a 64-character hex hash, so a failure on one side of a
            // comparison counts as a change.
            return "";
        }
    }

    private static class Holder {
        private static final GuardianTmpFileValidateUtils INSTANCE = new GuardianTmpFileValidateUtils();
    }
}
