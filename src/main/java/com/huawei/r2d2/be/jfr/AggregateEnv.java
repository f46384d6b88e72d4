/*
 * Collects the environment of a recorded JVM (OS version, CPU, physical memory, initial
 * environment variables and system properties) into one OperatingSystem object. The constructor
 * registers handlers that fill osBuilder and the two maps; collection assembles them, or returns
 * an object loaded by readDataFromFile. JVM information and flag events go to a
 * CommonSettingSuggestionCreator, which is sent and saved together with the environment. The data
 * is stored as one serialized object under the recording's ENV directory.
 */
package com.huawei.r2d2.be.jfr;

import com.huawei.r2d2.be.hprof.io.SecureObjectInputStream;
import com.huawei.r2d2.be.jfr.dto.BooleanFlag;
import com.huawei.r2d2.be.jfr.dto.JvmInformation;
import com.huawei.r2d2.be.jfr.dto.OperatingSystem;
import com.huawei.r2d2.be.jfr.dto.UnsignedLongFlag;
import com.huawei.r2d2.be.jfr.io.MultiObjectOutputStream;
import com.huawei.r2d2.be.jfr.suggestion.CommonSettingSuggestionCreator;
import com.huawei.r2d2.be.jfr.util.RecordParserUtils;
import com.huawei.r2d2.be.server.websocket.event.JvmRecordEventType;
import com.huawei.r2d2.be.server.websocket.event.RecordType;
import com.huawei.thor.util.FileExtUtils;
import com.huawei.thor.util.RestrictedFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AggregateEnv extends Aggregate<OperatingSystem> {

    private Map<String, String> envVariables = new HashMap<>();
    private Map<String, String> systemProperties = new HashMap<>();
    /**
     * Filled piece by piece as events arrive; the two maps are attached only when the object is
     * built.
     */
    private OperatingSystem.OperatingSystemBuilder osBuilder = OperatingSystem.builder();

    private CommonSettingSuggestionCreator suggestionCreator;

    /**
     * Set only by a successful readDataFromFile; when present it takes precedence over the
     * builder.
     */
    private OperatingSystem operatingSystem;

    public AggregateEnv(String recordingId) {
        super(recordingId);

        addAggregate("jdk.OSInformation", event -> event, event -> {
            String desc = event.getString("osVersion");
            osBuilder.os(desc);
        });

        addAggregate("jdk.CPUInformation", OperatingSystem.Cpu::new, cpu -> osBuilder.cpu(cpu));

        addAggregate("jdk.PhysicalMemory", event -> event, event -> {
            long totalSize = event.getLong("totalSize");
            osBuilder.totalPhysicalMemorySize(totalSize);
        });

        // For repeated keys the last event wins, as with system properties below.
        addAggregate("jdk.InitialEnvironmentVariable", event -> event, event -> {
            String key = event.getString("key");
            String value = event.getValue("value");
            envVariables.put(key, value);
        });

        addAggregate("jdk.InitialSystemProperty", event -> event, event -> {
            String key = event.getString("key");
            String value = event.getValue("value");
            systemProperties.put(key, value);
        });

        suggestionCreator = new CommonSettingSuggestionCreator(recordingId);
        // When the creator reports its data already saved, JVM information and flag events get no
        // handler, so test rejects them here.
        if (!suggestionCreator.isSavedToFile()) {
            addAggregate("jdk.JVMInformation", JvmInformation::new, jvm -> suggestionCreator.setJvmInformation(jvm));

            addAggregate("jdk.UnsignedLongFlag", UnsignedLongFlag::new, suggestionCreator::appendData);

            addAggregate("jdk.BooleanFlag", BooleanFlag::new, suggestionCreator::appendData);
        }
    }

    @Override
    public JvmRecordEventType type() {
        return JvmRecordEventType.SYSTEM_ENV;
    }

    @Override
    public RecordType recordType() {
        return RecordType.ENV;
    }

    @Override
    Collection<OperatingSystem> collection() {
        if (operatingSystem != null) {
            return Collections.singleton(operatingSystem);
        }

        osBuilder.environmentVariables(envVariables).systemProperties(systemProperties);

        return Collections.singleton(osBuilder.build());
    }

    @Override
    void send(Consumer<Object> consumer) {
        super.send(consumer);
        // Suggestions are sent after the environment message.
        suggestionCreator.send();
    }

    @Override
    boolean readDataFromFile() {
        boolean hasFinishedStoring = RecordParserUtils.hasFinishedStoring(recordingId, this.recordType());
        if (!hasFinishedStoring) {
            return false;
        }
        // Example path: the JFR directory, then the recording id, ENV and SYSTEM_ENV as nested
        // names.
        String filePath = RecordParserUtils.getJFRDirectory() + recordingId + File.separator + recordType().name()
            + File.separator + type().name();
        // Returns false when storing has not finished, when the first object is not an
        // OperatingSystem, or when reading fails (the error is logged); only success sets
        // operatingSystem.
        try (ObjectInputStream oos = SecureObjectInputStream.getInstance(new File(filePath))) {
            Object obj = oos.readObject();
            if (!(obj instanceof OperatingSystem)) {
                return false;
            }
            operatingSystem = (OperatingSystem) obj;
            return true;
        } catch (IOException | ClassNotFoundException e) {
            log.error("read env info from file occur a error", e);
        }

        return false;
    }

    @Override
    public void saveToFile() {
        // Built from the collected events even if data was loaded from file earlier.
        OperatingSystem operatingSystemInfo = osBuilder.environmentVariables(envVariables).systemProperties(systemProperties).build();
        String filePath = RecordParserUtils.getJFRDirectory() + recordingId + File.separator + recordType().name()
            + File.separator + type().name();
        FileExtUtils.createDirOrFile(filePath, false);
        try (ObjectOutputStream oos = MultiObjectOutputStream.getInstance(new File(filePath))) {
            oos.writeObject(operatingSystemInfo);
        } catch (IOException e) {
            log.error("store env info to file occur a error", e);
        }
        // Applied after the try block, so it runs whether or not the write succeeded.
        RestrictedFileUtils.restrictReadOnlyFileAccess(filePath);
        suggestionCreator.saveToFile();
    }

}
