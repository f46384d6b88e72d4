/*
 * Merges five JFR GC configuration events (basic, heap, young generation, TLAB and survivor) into
 * a single GcConfiguration and emits it as one GC_CONFIGURATION item. Each event's DTO is passed
 * to the matching setter, so a later event of the same kind overwrites the earlier one. The result
 * is persisted as one serialized object under the recording's GC directory, in a file named
 * GC_CONFIGURATION beside the GC_STATISTIC file of AggregateGc.
 */
package com.huawei.r2d2.be.jfr;

import com.huawei.r2d2.be.hprof.io.SecureObjectInputStream;
import com.huawei.r2d2.be.jfr.dto.GcBasicConfiguration;
import com.huawei.r2d2.be.jfr.dto.GcHeapConfiguration;
import com.huawei.r2d2.be.jfr.dto.GcSurvivorConfiguration;
import com.huawei.r2d2.be.jfr.dto.GcTlabConfiguration;
import com.huawei.r2d2.be.jfr.dto.GcYoungConfiguration;
import com.huawei.r2d2.be.jfr.io.MultiObjectOutputStream;
import com.huawei.r2d2.be.jfr.util.RecordParserUtils;
import com.huawei.r2d2.be.server.dto.GcConfiguration;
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

import lombok.extern.slf4j.Slf4j;

/**
 * 描述 gc 配置项的聚合，需要存在的日志，有GCConfiguration，GCHeapConfiguration，YoungGenerationConfiguration， GCTLABConfiguration，
 * GCSurvivorConfiguration，因此需要聚合在一起
 *
 */
@Slf4j
public class AggregateGcConfiguration extends Aggregate<GcConfiguration> {

    /**
     * One shared instance; every registered setter writes into it.
     */
    private GcConfiguration gcConfiguration = new GcConfiguration();

    public AggregateGcConfiguration(String recordingId) {
        super(recordingId);

        // The method references capture the instance held in gcConfiguration when the constructor
        // runs.
        addAggregate("jdk.GCConfiguration", GcBasicConfiguration::new, gcConfiguration::setBasicConfig);

        addAggregate("jdk.GCHeapConfiguration", GcHeapConfiguration::new, gcConfiguration::setHeapConfig);

        addAggregate("jdk.YoungGenerationConfiguration", GcYoungConfiguration::new, gcConfiguration::setYoungGenConfig);

        addAggregate("jdk.GCTLABConfiguration", GcTlabConfiguration::new, gcConfiguration::setTlabConfig);

        addAggregate("jdk.GCSurvivorConfiguration", GcSurvivorConfiguration::new, gcConfiguration::setSurvivorConfig);
    }

    @Override
    public JvmRecordEventType type() {
        return JvmRecordEventType.GC_CONFIGURATION;
    }

    @Override
    public RecordType recordType() {
        return RecordType.GC;
    }

    @Override
    Collection<GcConfiguration> collection() {
        // Always a single element, even if no configuration event was seen; unset parts stay as
        // the default constructor left them.
        return Collections.singleton(gcConfiguration);
    }

    @Override
    boolean readDataFromFile() {
        // Reading is skipped until storing for the GC record type has finished.
        boolean hasFinishedStoring = RecordParserUtils.hasFinishedStoring(recordingId, this.recordType());
        if (!hasFinishedStoring) {
            return false;
        }
        String filePath = RecordParserUtils.getJFRDirectory() + recordingId + File.separator + recordType().name()
            + File.separator + type().name();
        try (ObjectInputStream ois = SecureObjectInputStream.getInstance(filePath)) {
            Object obj = ois.readObject();
            // A first object of another type, or a read error (logged), gives false and keeps the
            // current configuration.
            if (!(obj instanceof GcConfiguration)) {
                return false;
            }
            gcConfiguration = (GcConfiguration) obj;
            return true;
        } catch (IOException | ClassNotFoundException e) {
            log.error("reading GC config from file occur a error", e);
        }
        return false;
    }

    @Override
    public void saveToFile() {
        String filePath = RecordParserUtils.getJFRDirectory() + recordingId + File.separator + recordType().name()
            + File.separator + type().name();
        FileExtUtils.createDirOrFile(filePath, false);
        try (ObjectOutputStream oos = MultiObjectOutputStream.getInstance(new File(filePath))) {
            oos.writeObject(gcConfiguration);
        } catch (IOException e) {
            log.error("store GC config to file occur a error", e);
        }
        // Runs after the try block whether or not the write succeeded.
        RestrictedFileUtils.restrictReadOnlyFileAccess(filePath);
    }
}
