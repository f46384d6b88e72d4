/*
 * Stores variable-size records in a body file and keeps a map from each record key to its offset
 * and length, which is serialized as one object into a separate index file. The constructor builds
 * the paths under profileDir/jvmId/, creates the body file, loads any existing index map into
 * posMap and then deletes the index file. Subclasses write records and fill posMap in handleData,
 * which accept delegates to. They call savePosMap to write the whole map back out.
 */
package com.huawei.r2d2.be.profiling.consumer;

import com.huawei.r2d2.be.hprof.io.SecureObjectInputStream;
import com.huawei.r2d2.be.jfr.io.MultiObjectOutputStream;
import com.huawei.r2d2.be.profiling.session.ProfileSession;
import com.huawei.thor.profiler.util.FileUtils;
import com.huawei.thor.util.FileExtUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/**
 * The type Abstract hotspot analysis consumer.
 *
 * @param <T> the type parameter
 */
@Slf4j
public abstract class AbstractHotspotAnalysisConsumer<T> implements Consumer<T> {
    /**
     * The Status end.
     */
    static final int STATUS_END = 2;

    /**
     * The Session.
     */
    ProfileSession session;

    /**
     * The Position map.
     */
    Map<String, long[]> posMap = new HashMap<>(1000);

    /**
     * The Path.
     */
    String path;

    /**
     * The body path.
     */
    String bodyPath;

    /**
     * The Index path.
     */
    String indexPath;

    /**
     * Paths are plain concatenation. For example, profileDir "/data", jvmId "42" and index name
     * "a.index" give "/data/42/a.index" on a Unix separator. createFile runs last because it needs
     * both indexPath and bodyPath.
     */
    AbstractHotspotAnalysisConsumer(String jvmId, String profileDir, ProfileSession session, String indexFileName,
        String bodyFileName) {
        this.path = profileDir + File.separator + jvmId + File.separator;
        this.indexPath = path + indexFileName;
        this.bodyPath = path + bodyFileName;
        this.session = session;
        this.createFile();
    }

    /**
     * Hook that each subclass implements. It receives every value passed to accept.
     */
    abstract void handleData(T data);

    /**
     * Accept.
     *
     * @param info the data
     */
    @Override
    public void accept(T info) {
        this.handleData(info);
    }

    /**
     * Create index file.
     */
    private void createIndexFile() {
        // Removing the old file first means the new file holds only the map written below.
        if (FileUtils.exists(indexPath)) {
            FileUtils.deleteFile(indexPath);
        }
        FileExtUtils.createDirOrFile(indexPath, false);
    }

    /**
     * Save pos map.
     */
    void savePosMap() {
        createIndexFile();
        // The entire map is written as a single object each time, so the index always reflects all
        // of posMap. An IOException is only logged, and the caller is not told.
        try (ObjectOutputStream oos = MultiObjectOutputStream.getInstance(new File(indexPath))) {
            oos.writeObject(posMap);
        } catch (IOException e) {
            log.error("save hotspot data index failed.", e);
        }
    }

    /**
     * Create file.
     */
    private void createFile() {
        FileExtUtils.createDirOrFile(bodyPath, false);
        if (FileUtils.exists(indexPath)) {
            try (ObjectInputStream ois = SecureObjectInputStream.getInstance(indexPath)) {
                Object object = ois.readObject();
                // Any other object type is ignored, and posMap keeps its empty initial map. The
                // cast is unchecked, so the values are assumed to be long arrays.
                if (object instanceof Map) {
                    posMap = (Map) object;
                }
            } catch (IOException | ClassNotFoundException e) {
                log.error("createFile hotspot file failed.", e);
            }
            // The index is deleted even when loading failed. It reappears on disk only when
            // savePosMap runs.
            FileUtils.deleteFile(indexPath);
        }
    }
}
