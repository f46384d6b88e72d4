/*
 * Stores working-key ciphertexts in a Properties file under the directory returned by
 * LayeredEncryptors.getPkiDir(), and reads them back. getOrCreateWorkingKey reads a ciphertext
 * through getWorkingKeyCipherText and decrypts it with the caller's cipher key. If there is none,
 * it makes a random 256-character key, encrypts it and saves it. decryptAll and encryptAll serve a
 * rotation: decryptAll collects clear keys through LayeredEncryptors.getKey, then encryptAll
 * encrypts each under a fresh working key. It wraps that working key under the new root key and
 * writes the result in one batch to a copy under ".new". Every path starts from the pki directory,
 * so it has to be set before any file method runs.
 */
package com.huawei.thor.crypto.km;

import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.thor.crypto.LayeredEncryptors;
import com.huawei.thor.crypto.RandomStringGenerator;
import com.huawei.thor.crypto.SymmetricEncryptors;
import com.huawei.thor.profiler.util.Strings;
import com.huawei.thor.util.RestrictedFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

/**
 * Holds no fields, so separate instances share all state only through the files on disk.
 */
@Slf4j
public class WorkingKeyManager {
    /**
     * Working key length
     */
    private static final int KEY_LENGTH = 256;

    /**
     * Cipher text file
     */
    private static final String FILENAME = ".p";

    private static final String KEY_STORE = ".s";

    /**
     * With pki directory "/opt/pki", the segments form the live file "/opt/pki/.conf/.s/.p".
     */
    private static final String WORK = ".conf";

    /**
     * Inserted right after the pki directory, so rotated keys go to "/opt/pki/.new/.conf/.s/.p"
     * and the live file is not written by the batch save.
     */
    private static final String NEW = ".new";
    private static final String DEFAULT_ENCODING_TYPE = "UTF-8";

    /**
     * Wraps a working key under a cipher key, using the same symmetric engine that encrypts stored
     * values.
     */
    private static String encryptWorkingKey(String clearText, String cipherKey) {
        return SymmetricEncryptors.getInstance()
                                  .encrypt(clearText, cipherKey);
    }

    /**
     * Reverses encryptWorkingKey, so the cipher key must be the one used when the ciphertext was
     * written.
     */
    private static String decryptWorkingKey(String cipherText, String cipherKey) {
        return SymmetricEncryptors.getInstance()
                                  .decrypt(cipherText, cipherKey);
    }

    public static String getFileInNewPath() {
        return Paths.get(LayeredEncryptors.getPkiDir(), NEW, WORK, KEY_STORE, FILENAME).toString();
    }

    /**
     * Live file, read by getWorkingKeyCipherText and updated one entry at a time by
     * saveWorkingKeyCipherText.
     */
    public static String getFilePath() {
        return Paths.get(LayeredEncryptors.getPkiDir(), WORK, KEY_STORE, FILENAME).toString();
    }

    /**
     * Writes the whole rotated map to the ".new" file, replacing its entries rather than merging.
     * Returns false if the file can't be created, if the map is null or empty, or on an I/O error.
     */
    private static boolean saveWorkingKeyCipherTextBatch(Map<String, String> cipherKeyMap) {
        String filepath = getFileInNewPath();
        File file = Paths.get(getFileInNewPath()).toFile();
        // The file is created and restricted before any key material is written to it.
        if (!Files.exists(Paths.get(filepath))) {
            try {
                touch(file);
                RestrictedFileUtils.restrictSecurityFileAccess(filepath);
            } catch (IOException e) {
                log.warn("failed to get working key. The certificate file does not exist.");
                return false;
            }
        }
        // This check runs after the file is created, so an empty map can still leave an empty file
        // behind.
        if (cipherKeyMap == null || cipherKeyMap.isEmpty()) {
            return false;
        }
        Properties prop = new Properties();
        try (InputStream inputStream = new FileInputStream(filepath);
             OutputStream outputStream = new FileOutputStream(filepath);
             OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, DEFAULT_ENCODING_TYPE)) {
            prop.load(inputStream);
            //Clear the entire file first before writing.
            prop.clear();
            // Each kid and each wid becomes its own property in the same file.
            for (Map.Entry<String, String> entry : cipherKeyMap.entrySet()) {
                prop.setProperty(entry.getKey(), entry.getValue());
            }
            prop.store(outputStreamWriter, "Update value");
            return true;
        } catch (IOException e) {
            log.error("failed to save working keys. e.getMessage() : {}", e.getMessage());
            return false;
        }
    }

    /**
     * Save key cipher text to property file
     *
     * @param keyStr           Key string used to retrieve values from the properties file
     * @param workingKeyCipher Working key ciphertext
     * @return save or not
     */
    public static boolean saveWorkingKeyCipherText(String keyStr, String workingKeyCipher) {
        // Updates one entry: it loads every property, sets or replaces keyStr and rewrites the
        // whole file. A duplicate keyStr overwrites the old ciphertext.
        String filePath = getFilePath();
        File file = Paths.get(filePath).toFile();
        if (!Files.exists(Paths.get(filePath))) {
            try {
                touch(file);
                RestrictedFileUtils.restrictSecurityFileAccess(filePath);
            } catch (IOException e) {
                log.warn("failed to get working key. The certificate file does not exist.");
                return false;
            }
        }
        try (InputStream inputStream = new FileInputStream(filePath)){
            Properties prop = new Properties();
            prop.load(inputStream);
            prop.setProperty(keyStr, workingKeyCipher);
            // The output stream is opened only after load has read the existing entries, because a
            // FileOutputStream truncates the file and would otherwise drop them.
            try (OutputStream outputStream = new FileOutputStream(filePath);
                 OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
                prop.store(outputStreamWriter, "Update value");
            }
            log.info("success to save the cipher text of working key.");
            return true;
        } catch (IOException e) {
            log.error("failed to save the cipher text of working key. e.getMessage() : {}", e.getMessage());
            return false;
        }
    }

    /**
     * mkdirs returns false when the directories already exist, so isDirectory tells an existing
     * parent apart from a real failure.
     */
    private static void touch(File file) throws IOException {
        File parentFile = file.getParentFile();
        if (parentFile != null) {
            if (!parentFile.mkdirs()) {
                if (!parentFile.isDirectory()) {
                    throw new IOException();
                }
            }
        }

        // Opening and closing the stream leaves a zero-length file, which Properties.load reads as
        // having no entries.
        new FileOutputStream(file).close();
    }

    /**
     * Get the working key. If the working key does not exist, the working key will be created and returned.
     *
     * @param keyStr    Working key ID
     * @param cipherKey key used to encrypt the working key
     * @return the working key
     */
    public String getOrCreateWorkingKey(String keyStr, String cipherKey) {
        // first get working key cipher text, if working key does not exist, create it.
        String cipherText = getWorkingKeyCipherText(keyStr).orElse(null);

        String clearWorkingKey = "";
        // A null and an empty ciphertext are both treated as absent, so an empty property value
        // leads to a new key that overwrites it.
        if (cipherText == null || cipherText.isEmpty()) {
            clearWorkingKey = createWorkingKey();

            // second save working key cipher text
            if (!saveWorkingKeyCipherText(keyStr, encryptWorkingKey(clearWorkingKey, cipherKey))) {
                // A key that could not be stored is not returned: a later call would find no
                // ciphertext and create a different key. The caller gets an empty string instead.
                return "";
            }
        } else {
            // decrypt the working key
            clearWorkingKey = decryptWorkingKey(cipherText, cipherKey);
        }

        return clearWorkingKey;
    }

    /**
     * invoke by reEncryptAll, get all clear keys.
     * @param workingKeyMapList List of working key mapping tables stored in yml
     * @return results
     */
    public Map<String, String> decryptAll(List<Map<String, String>> workingKeyMapList) {
        // Keyed by kid. An entry is skipped when getKey finds nothing or decrypts to an empty
        // string, so the map can be smaller than the list; reEncryptAll stops when it has fewer
        // than two.
        Map<String, String> resultMap = new HashMap<>();
        for (Map<String, String> map : workingKeyMapList) {
            String kid = map.get("kid");
            String wid = map.get("wid");
            LayeredEncryptors.getKey(kid, wid)
                             .filter(Strings::isNotEmpty)
                             .ifPresent(val -> resultMap.put(kid, val));
        }
        // Logged whatever the number of keys recovered, including zero.
        log.info("success to get all cipher text of working keys.");
        return resultMap;
    }

    /**
     * invoke by reEncryptAll, Save all key cipher texts in batches
     * @param clearKeyMap Clear key mapping table
     * @param rootKey root key
     * @param properties Configuration information
     * @return save or not
     */
    public boolean encryptAll(Map<String, String> clearKeyMap, String rootKey, ThorServerProperties properties) {
        // Holds both kid→value ciphertext and wid→wrapped working key, written together in one
        // batch.
        Map<String, String> resultMap = new HashMap<>();
        List<Map<String, String>> workingKeyMapList = properties.getWorkingkeyMapList();
        for (Map<String, String> map : workingKeyMapList) {
            String keyId = map.get("kid");
            String wid = map.get("wid");
            // A fresh working key for each entry, so no two kids share one after rotation.
            String workingKey = createWorkingKey();
            String cipherTmpStr = SymmetricEncryptors.getInstance().encrypt(clearKeyMap.get(keyId), workingKey);
            // A null result returns before the batch save, so nothing is written to the ".new"
            // file.
            if (cipherTmpStr == null) {
                return false;
            }
            resultMap.put(keyId, cipherTmpStr);
            // Wrapped under the rootKey argument, the newly created root key, not the one
            // rootKeyManager currently returns.
            String workingCipherTxt = encryptWorkingKey(workingKey, rootKey);
            if (workingCipherTxt == null) {
                return false;
            }
            resultMap.put(wid, workingCipherTxt);
        }
        if (saveWorkingKeyCipherTextBatch(resultMap)) {
            resultMap.clear();
            return true;
        }
        return false;
    }

    /**
     * Get working key cipher text by working key ID
     *
     * @param keyStr working key id
     * @return working key cipher text.
     */
    public Optional<String> getWorkingKeyCipherText(String keyStr) {
        // Reads the live file on every call with no cache, so a save is visible to the next
        // lookup.
        String filepath = getFilePath();
        Properties prop = new Properties();
        String cipherText = null;
        try (FileInputStream fileInputStream = new FileInputStream(filepath);
             InputStreamReader reader = new InputStreamReader(fileInputStream, StandardCharsets.UTF_8)) {
            prop.load(reader);
            cipherText = prop.getProperty(keyStr);
        } catch (IOException e) {
            // A missing or unreadable file gives an empty Optional, the same as a missing key, so
            // getOrCreateWorkingKey then creates and saves a new key.
            log.warn("failed to get working key. The prop file does not exist.", e);
        }
        return Optional.ofNullable(cipherText);
    }

    private String createWorkingKey() {
        // RandomStringGenerator puts a digit at every index divisible by 3. For 256 characters,
        // indices 0, 3, …, 255 give 86 digits and 170 letters.
        String workingKey = RandomStringGenerator.generate(KEY_LENGTH);
        log.info("success to create working key.");
        return workingKey;
    }
}
