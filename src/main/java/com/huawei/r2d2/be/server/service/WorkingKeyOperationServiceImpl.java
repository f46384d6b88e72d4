/*
 * Rotates the encryption working key on request, and allows at most one successful rotation per
 * calendar day. updateWorkingKey checks the date and success flag saved by the last run, then
 * takes the lock shared through RefreshKeyLockHelper. It then makes up to three attempts, each of
 * which re-encrypts everything with LayeredEncryptors, copies three new key files over their live
 * paths, and records the date and success flag in Settings. The .new path under the PKI directory
 * is deleted after every attempt, whether it succeeded or not.
 */
package com.huawei.r2d2.be.server.service;

import com.google.gson.JsonObject;
import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.r2d2.be.server.dto.SettingConfig;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.WorkingKeyException;
import com.huawei.r2d2.be.server.util.RefreshKeyLockHelper;
import com.huawei.r2d2.be.server.util.Translator;
import com.huawei.thor.crypto.LayeredEncryptors;
import com.huawei.thor.crypto.km.RootKeyManager;
import com.huawei.thor.crypto.km.WorkingKeyManager;
import com.huawei.thor.profiler.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 工作密钥更新
 *
 */
@Slf4j
@Service
public class WorkingKeyOperationServiceImpl implements WorkingKeyOperationService {
    /**
     * Name joined to the PKI directory to form the path that cyclicRefreshWorkingKey deletes after
     * each attempt.
     */
    private static final String NEW = ".new";

    /**
     * Message key that Translator turns into the localised success text.
     */
    private static final String UPDATE_WORKING_KEY_SUCCEED = "update.succeed";

    /**
     * The unpadded year-month-day pattern gives one string per calendar day, so verifyDate can
     * compare days by string equality.
     */
    private static final DateTimeFormatter DF = DateTimeFormatter.ofPattern("y-M-d");

    @Autowired
    private Settings settings;

    @Autowired
    private ThorServerProperties properties;

    @Override
    public String updateWorkingKey() {
        // Refuses before taking the lock when today's rotation has already succeeded.
        if (!verifyDate()) {
            throw WorkingKeyException.updateWorkingKeyFailed(ErrorCode.ALREADY_UPDATE_WORKING_KEY);
        }
        Lock lock = RefreshKeyLockHelper.getInstance().getLock();
        try {
            // tryLock waits up to two seconds. A timeout is reported as the old working key still
            // being in use.
            if (!lock.tryLock(2, TimeUnit.SECONDS)) { // 2 -> 两秒
                log.warn("Failed to obtain the cert lock during key update. ");
                throw WorkingKeyException.updateWorkingKeyFailed(ErrorCode.OLD_WORKING_KEY_USING);
            }
            try {
                log.info("Refresh working key start: date {}", DF.format(LocalDateTime.now()));
                cyclicRefreshWorkingKey();
            } finally {
                // Unlock runs only after tryLock has succeeded, so it never releases a lock this
                // thread does not hold.
                lock.unlock();
            }
        } catch (InterruptedException e) {
            log.error("Failed to obtain the cert lock during key update because the lock is abnormal.", e);
            throw WorkingKeyException.updateWorkingKeyFailed(ErrorCode.UPDATE_WORKING_KEY_FAILURE);
        }
        // Success reply, for example {"code":0,"message":"<localised text>"}. Failures never reach
        // this point, because they leave by exception.
        JsonObject result = new JsonObject();
        result.addProperty("code", 0);
        result.addProperty("message", Translator.toLocale(UPDATE_WORKING_KEY_SUCCEED));
        return result.toString();
    }

    /**
     * 判断工作密钥的更新时间
     *
     * @return Boolean
     */
    private Boolean verifyDate() {
        String date = DF.format(LocalDateTime.now());
        String operationDate = settings.getString(SettingConfig.REFRESH_WORKING_KEY_DATE);
        String succeed = settings.getString(SettingConfig.REFRESH_WORKING_KEY_IS_SUCCEED);
        // Returns false only when the stored date equals today and the stored flag is exactly
        // "true". A different date or any other flag value allows the update.
        return !date.equals(operationDate) || !"true".equals(succeed);
    }

    private void cyclicRefreshWorkingKey() {
        // 重试 3 次
        int count = 3;
        // count starts at 3 and drops before each attempt, so refreshWorkingKey is tried at most
        // three times.
        while (count != 0) {
            try {
                count--;
                refreshWorkingKey();
                return;
            } catch (IOException | IllegalArgumentException e) {
                log.error("Refresh workingKey failed. e.getMessage() : {}", e.getMessage());
            } finally {
                // Runs after a successful attempt as well, so the .new path never outlives an
                // attempt.
                FileUtils.deleteFile(Paths.get(LayeredEncryptors.getPkiDir(), NEW).toString());
            }
        }
        // Reached only after all three attempts have failed.
        throw WorkingKeyException.updateWorkingKeyFailed(ErrorCode.UPDATE_WORKING_KEY_FAILURE);
    }

    private void refreshWorkingKey() throws IOException {
        if (!LayeredEncryptors.reEncryptAll(properties)) {
            throw new IOException("failed to encrypt all again");
        }
        // The date and success flag are written only after re-encryption and all three copies
        // succeed, so a failed attempt leaves verifyDate still allowing a retry.
        copyFile();
        updateWorkingKeyLog();
    }

    private void copyFile() {
        log.info("The new key overwrites the old key. ");
        // The && chain stops at the first failed copy. Files copied before it stay overwritten,
        // and later ones are not touched.
        boolean copied = copyFile(new File(Paths.get(WorkingKeyManager.getFileInNewPath()).toString()),
                new File(Paths.get(WorkingKeyManager.getFilePath()).toString()))
                && copyFile(new File(Paths.get(RootKeyManager.getWorkFileInNewPath()).toString()),
                new File(Paths.get(RootKeyManager.getWorkFile()).toString()))
                && copyFile(new File(Paths.get(RootKeyManager.getConfFileInNewPath()).toString()),
                new File(Paths.get(RootKeyManager.getConfFile()).toString()));
        if (!copied) {
            log.error("Failed to copy the new key files to their live paths.");
            throw WorkingKeyException.updateWorkingKeyFailed(ErrorCode.UPDATE_WORKING_KEY_FAILURE);
        }
    }

    /**
     * Copies in 16 KiB chunks. Returns false on any IOException, including failure to open either
     * file, and true otherwise.
     */
    private boolean copyFile(File sourceFile, File destFile) {
        int bufferSize = 16384;
        byte[] buffer = new byte[bufferSize];
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileInputStream = new FileInputStream(sourceFile);
            // Opening the destination truncates it, so its old contents are gone even if the copy
            // then fails.
            fileOutputStream = new FileOutputStream(destFile);

            int len = fileInputStream.read(buffer);
            while (len != -1) {
                fileOutputStream.write(buffer, 0, len);
                len = fileInputStream.read(buffer);
            }
            fileInputStream.close();
            // Streams closed here are set to null so the finally block does not close them a
            // second time.
            fileInputStream = null;
            // The data is synced to disk before close, so the new key bytes are stored before the
            // success flag is recorded.
            fileOutputStream.getFD().sync();
            fileOutputStream.close();
            fileOutputStream = null;
        } catch (IOException e) {
            return false;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    log.error("copy file, close source file inputstream exception, ex: {}", e);
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    log.error("copy file, close source file inputstream exception, ex: {}", e);
                }
            }
        }
        return true;
    }

    private void updateWorkingKeyLog() {
        // Both values are read back by verifyDate on the next request.
        settings.setString(SettingConfig.REFRESH_WORKING_KEY_DATE, DF.format(LocalDateTime.now()));
        settings.setString(SettingConfig.REFRESH_WORKING_KEY_IS_SUCCEED, "true");
    }
}
