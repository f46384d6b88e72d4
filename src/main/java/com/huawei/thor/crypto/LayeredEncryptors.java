package com.huawei.thor.crypto;

import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.thor.crypto.km.RootKeyManager;
import com.huawei.thor.crypto.km.WorkingKeyManager;
import com.huawei.thor.profiler.util.Strings;

import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/**
 * Two-layer scheme: data is encrypted with a working key, and that working key is stored encrypted
 * under the root key. All state is static and shared by the whole process.
 */
@Slf4j
public class LayeredEncryptors {

    /**
     * id of the default working key.
     */
    private static final String DEFAULT_WORKING_KEY_ID = "6SoY4Tz0bhaB4Weagv9eXSAVYffCK1yq";

    /**
     * length of clear text.
     */
    private static final int DEFAULT_CLEAR_TEXT_LENGTH = 15;

    /**
     * root key path
     */
    private static String pki;

    /**
     * Sets the directory that WorkingKeyManager resolves its key files against. It must be set
     * before any key file is read or written.
     */
    public static void initPki(final String pkiPath) {
        pki = pkiPath;
    }

    private static RootKeyManager rootKeyManager = new RootKeyManager();

    private static WorkingKeyManager workingKeyManager = new WorkingKeyManager();

    /**
     * Updating the rootKey file and re-encrypting all configured keys with it
     *
     * @param properties Configuration information
     * @return whether the update succeeded
     */
    public static boolean reEncryptAll(ThorServerProperties properties) {
        //Obtain the original clear key and store it in memory
        Map<String, String> plainInfo = workingKeyManager.decryptAll(properties.getWorkingkeyMapList());
        // With fewer than two decrypted keys, the method stops before any new root key files are
        // written.
        if (plainInfo.size() < 2) {
            return false;
        }

        // Generate a new RootKey file and save it to the new path
        boolean isSucceed =
                rootKeyManager.createRandomForRoot(RootKeyManager.getConfFileInNewPath(), RootKeyManager.getWorkFileInNewPath());
        if (!isSucceed) {
            log.error("Failed to manually update the rootKey");
            return false;
        }

        // The new root key is derived only after the new root files were written successfully.
        String rootKeyNew = rootKeyManager.createRootKey();
        return workingKeyManager.encryptAll(plainInfo, rootKeyNew, properties);
    }

    private static String encrypt(String clearText, String keyStr) {
        String rootKey = rootKeyManager.getRootKey();
        String workingKey = workingKeyManager.getOrCreateWorkingKey(keyStr, rootKey);
        // The working key is fetched or created even for empty text, so an empty call can still
        // add a key entry.
        if (Strings.isEmpty(clearText)) {
            return "";
        }

        return SymmetricEncryptors.getInstance()
                                  .encrypt(clearText, workingKey);
    }

    private static String decrypt(String cipherText, String keyStr) {
        String rootKey = rootKeyManager.getRootKey();
        String workingKey = workingKeyManager.getOrCreateWorkingKey(keyStr, rootKey);
        return SymmetricEncryptors.getInstance()
                                  .decrypt(cipherText, workingKey);
    }

    public static Optional<String> getKey(String id, String wid) {
        return workingKeyManager.getWorkingKeyCipherText(id)
                                .map(encrypted -> decrypt(encrypted, wid));
    }

    /**
     * Encrypt the data and save it to the prop file under id. If the key already exists, the key will be updated
     *
     * @param id   The key is used to obtain the value of the key in the prop file.
     * @param wid  wid info
     * @param data Password value
     */
    public static void saveWithKey(String id, String wid, String data) {
        // The root key is initialised even when data is empty and nothing gets saved.
        rootKeyManager.initRootKeyIfNot();

        if (Strings.isEmpty(data)) {
            return;
        }
        WorkingKeyManager.saveWorkingKeyCipherText(id, encrypt(data, wid));
    }

    private static String getOrGenerateKey(String id, String wid, int length) {
        return workingKeyManager.getWorkingKeyCipherText(id)
                                .map(encrypted -> decrypt(encrypted, wid))
                                .orElseGet(() -> {
                                        // A missing entry is generated and persisted on first use,
                                        // so later calls with the same id return the same value.
                                        String key = RandomStringGenerator.generate(length);
                                        WorkingKeyManager.saveWorkingKeyCipherText(id, encrypt(key, wid));
                                        return key;
                                });
    }

    /**
     * Generate key
     *
     * @param id   The key is used to obtain the value of the key in the prop file.
     * @param path root key path
     * @return the existing or newly generated key
     */
    public synchronized static String getOrGenerateKey(String id, String path) {
        // Overwrites the shared pki path before any file access. Because the method is
        // synchronized, callers cannot interleave the path change with the key creation.
        pki = path;
        rootKeyManager.initRootKeyIfNot();
        return getOrGenerateKey(id, DEFAULT_WORKING_KEY_ID, DEFAULT_CLEAR_TEXT_LENGTH);
    }

    public static String getPkiDir() {
        return pki;
    }
}
