/*
 * Environment translate that registers three JFR event names (active recording, CPU load and JVM
 * information), each with its event type and dto constructor, through AbstractTranslate.
 * readDataFromFile can restore the collected list from ENV_translates under the recording's ENV
 * directory. After a restore, flush replays that list to the consumer instead of using the parent
 * flush. saveToFile writes dataInDB to the same file and makes it read-only.
 */
package com.huawei.r2d2.be.jfr;

import com.huawei.r2d2.be.hprof.io.SecureObjectInputStream;
import com.huawei.r2d2.be.jfr.dto.CPULoad;
import com.huawei.r2d2.be.jfr.dto.JvmInformation;
import com.huawei.r2d2.be.jfr.dto.RecordingInfo;
import com.huawei.r2d2.be.jfr.io.MultiObjectOutputStream;
import com.huawei.r2d2.be.jfr.util.RecordParserUtils;
import com.huawei.r2d2.be.server.websocket.event.JvmRecordEventType;
import com.huawei.r2d2.be.server.websocket.event.JvmRecordEvents;
import com.huawei.r2d2.be.server.websocket.event.RecordType;
import com.huawei.thor.util.FileExtUtils;
import com.huawei.thor.util.RestrictedFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/**
 * environment information analysis parse JFR information
 *
 **/
@Slf4j
public class TranslateEnv extends AbstractTranslate {

    /**
     * Set only when readDataFromFile loads the list; it switches flush to replaying dataInDB.
     */
    private boolean isExistParseFile = false;

    public TranslateEnv(String recodingId, Consumer<Object> consumer) {
        super(recodingId, consumer);
        addTranslate("jdk.ActiveRecording", JvmRecordEventType.RECORDING_INFO, RecordingInfo::new);
        addTranslate("jdk.CPULoad", JvmRecordEventType.CPU_STATISTICS, CPULoad::new);
        addTranslate("jdk.JVMInformation", JvmRecordEventType.JVM_INFORMATION, JvmInformation::new);
    }

    @Override
    public void flush() {
        // Each restored object goes to the consumer unchanged.
        if (isExistParseFile) {
            for (Object obj : dataInDB) {
                consumer.accept(obj);
            }
        } else {
            super.flush();
        }
    }

    @Override
    public boolean readDataFromFile() {
        // Nothing is read until RecordParserUtils reports that ENV storing finished; false makes
        // the caller parse the recording instead.
        boolean hasFinishedStoring = RecordParserUtils.hasFinishedStoring(recordingId, RecordType.ENV);
        if (!hasFinishedStoring) {
            return false;
        }

        String filePath =
                RecordParserUtils.getJFRDirectory() + recordingId + File.separator + RecordType.ENV.name()
                        + File.separator + RecordType.ENV.name() + "_translates";

        try (SecureObjectInputStream oos = SecureObjectInputStream.getInstance(new File(filePath))) {
            Object object = oos.readObject();
            // Any other object, or a read error, leaves the flag false and returns false; the cast
            // to the list type is unchecked.
            if (object instanceof ArrayList) {
                dataInDB = (ArrayList<JvmRecordEvents<ArrayList<Object>>>) object;
                this.isExistParseFile = true;
                return true;
            }
        } catch (IOException | ClassNotFoundException e) {
            log.error("reading env translate info form file occur a error", e);
        }

        return false;
    }

    @Override
    public void saveToFile() {
        if (!isFinishedFlag) {
            flush();
        }

        String filePath =
                RecordParserUtils.getJFRDirectory() + recordingId + File.separator + RecordType.ENV.name()
                        + File.separator + RecordType.ENV.name() + "_translates";

        // The file is created before the stream opens. A write error is only logged, and the file
        // is still made read-only.
        FileExtUtils.createDirOrFile(filePath, false);
        try (ObjectOutputStream oos = MultiObjectOutputStream.getInstance(new File(filePath))) {
            oos.writeObject(dataInDB);
        } catch (IOException e) {
            log.error("store env translate info to file occur a error", e);
        }
        RestrictedFileUtils.restrictReadOnlyFileAccess(filePath);
    }
}
