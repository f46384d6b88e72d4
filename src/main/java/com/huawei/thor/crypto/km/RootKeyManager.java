/*
 * Derives a 256-bit key, returned as a 64-character lowercase hex string, from two random
 * component files; no key is kept on disk. The live components sit under the directory from
 * LayeredEncryptors.getPkiDir. A refresh first writes components under the .new subtree with
 * createRandomForRoot and the new-path file names, then createRootKey derives from them.
 * getRootKey derives from the live pair on each call, so any change to either file changes the
 * key.
 */
package com.huawei.thor.crypto.km;

import com.huawei.thor.crypto.LayeredEncryptors;
import com.huawei.thor.crypto.RandomStringGenerator;
import com.huawei.thor.util.RestrictedFileUtils;
import com.huawei.thor.util.SaltUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import lombok.extern.slf4j.Slf4j;

/**
 * The root key is never stored: it is derived with PBKDF2 from two random components kept in two
 * files under the pki directory (<pki>/.conf/.r/.c and <pki>/.conf/.r/.w) and the default salt.
 * A refresh writes new components under <pki>/.new first.
 */
@Slf4j
public class RootKeyManager {
    private static final String WORK = ".conf";

    private static final String NEW = ".new";

    private static final String ROOT_DIR = ".r";

    private static final String CONF_FILE = ".c";

    private static final String WORK_FILE = ".w";

    private static final int COMPONENT_LENGTH = 128;

    private static final int ITERATIONS = 10000;

    private static final int KEY_BITS = 256;

    /**
     * The path is rebuilt on every call from LayeredEncryptors.getPkiDir, so it follows that
     * directory if it changes.
     */
    public static String getConfFile() {
        return Paths.get(LayeredEncryptors.getPkiDir(), WORK, ROOT_DIR, CONF_FILE).toString();
    }

    public static String getWorkFile() {
        return Paths.get(LayeredEncryptors.getPkiDir(), WORK, ROOT_DIR, WORK_FILE).toString();
    }

    /**
     * Same relative layout as the live files, placed under the .new subdirectory of the pki
     * directory.
     */
    public static String getConfFileInNewPath() {
        return Paths.get(LayeredEncryptors.getPkiDir(), NEW, WORK, ROOT_DIR, CONF_FILE).toString();
    }

    public static String getWorkFileInNewPath() {
        return Paths.get(LayeredEncryptors.getPkiDir(), NEW, WORK, ROOT_DIR, WORK_FILE).toString();
    }

    /**
     * Writes fresh random root key components into the two files.
     *
     * @param confFile first component file
     * @param workFile second component file
     * @return whether both files were written
     */
    public boolean createRandomForRoot(String confFile, String workFile) {
        // Short-circuit: if the first write fails, the second file is left untouched; if the
        // second fails, the first has already been replaced.
        return writeComponent(confFile) && writeComponent(workFile);
    }

    /**
     * Derives the root key from the components under the new path, written by createRandomForRoot.
     *
     * @return the new root key, null when the components cannot be read
     */
    public String createRootKey() {
        return deriveRootKey(getConfFileInNewPath(), getWorkFileInNewPath());
    }

    /**
     * Derives the root key from the live components.
     *
     * @return the root key, null when the components cannot be read
     */
    public String getRootKey() {
        return deriveRootKey(getConfFile(), getWorkFile());
    }

    /**
     * Creates the live components when either is missing.
     */
    public synchronized void initRootKeyIfNot() {
        // Both files must exist to skip. With only one present, both are rewritten, so the lone
        // existing component is replaced and the derived key changes.
        if (Files.exists(Paths.get(getConfFile())) && Files.exists(Paths.get(getWorkFile()))) {
            return;
        }
        if (!createRandomForRoot(getConfFile(), getWorkFile())) {
            log.error("failed to create the root key.");
        }
    }

    private boolean writeComponent(String filePath) {
        File file = new File(filePath);
        File parent = file.getParentFile();
        // Creates missing parent directories and fails only when they are absent and cannot be
        // made.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            log.error("failed to create the root key directory.");
            return false;
        }
        try {
            // An existing file that cannot be written is deleted first, so Files.write can create
            // it anew.
            if (file.exists() && !file.canWrite()) {
                Files.delete(file.toPath());
            }
            // Files.write creates or truncates, so each call replaces the component with a new
            // random string of COMPONENT_LENGTH.
            Files.write(file.toPath(), RandomStringGenerator.generate(COMPONENT_LENGTH)
                .getBytes(StandardCharsets.UTF_8));
            RestrictedFileUtils.restrictSecurityFileAccess(filePath);
            return true;
        } catch (IOException e) {
            log.error("failed to write the root key component. e.getMessage() : {}", e.getMessage());
            return false;
        }
    }

    private String deriveRootKey(String confFile, String workFile) {
        try {
            String first = readComponent(Paths.get(confFile));
            String second = readComponent(Paths.get(workFile));
            // The trimmed components are joined in conf-then-work order as the password, so
            // swapping the two files gives a different key.
            PBEKeySpec spec = new PBEKeySpec((first + second).toCharArray(),
                SaltUtils.getDefaultSalt().getBytes(StandardCharsets.UTF_8), ITERATIONS, KEY_BITS);
            try {
                byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
                // Each of the 32 key bytes becomes two hex digits, and %02x prints a negative byte
                // unsigned (for example, -1 as ff), giving 64 characters.
                StringBuilder hex = new StringBuilder(key.length * 2);
                for (byte b : key) {
                    hex.append(String.format("%02x", b));
                }
                return hex.toString();
            } finally {
                spec.clearPassword();
            }
        } catch (IOException | GeneralSecurityException e) {
            log.error("failed to get the root key. e.getMessage() : {}", e.getMessage());
            return null;
        }
    }

    private static String readComponent(Path path) throws IOException {
        // Trimming drops surrounding whitespace such as a trailing newline, so it does not enter
        // the password.
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8).trim();
    }
}
