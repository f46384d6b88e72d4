/*
 * Combines garbage collection, per-level pause phase, heap summary and metaspace summary events
 * into per-collection GcStatistic objects keyed by GC id. Handlers fill gcs, record before and
 * after heap use per GC id, and keep raw heap and metaspace lists. buildData then sorts each
 * statistic's phases and copies the heap figures into its GarbageCollection. send emits the
 * statistics, then the heap and metaspace series through AggregateGcHeap and AggregateMetaspace,
 * then the suggestions. saveToFile and readDataFromFile persist gcs, heapData and metaspaceData in
 * that order.
 */
package com.huawei.r2d2.be.jfr;

import com.huawei.r2d2.be.hprof.io.SecureObjectInputStream;
import com.huawei.r2d2.be.jfr.dto.CPULoad;
import com.huawei.r2d2.be.jfr.dto.GarbageCollection;
import com.huawei.r2d2.be.jfr.dto.GcPhase;
import com.huawei.r2d2.be.jfr.dto.HeapSizeInformation;
import com.huawei.r2d2.be.jfr.dto.UnsignedLongFlag;
import com.huawei.r2d2.be.jfr.io.MultiObjectOutputStream;
import com.huawei.r2d2.be.jfr.suggestion.GcSuggestionCreator;
import com.huawei.r2d2.be.jfr.util.RecordParserUtils;
import com.huawei.r2d2.be.server.dto.GcStatistic;
import com.huawei.r2d2.be.server.websocket.event.JvmRecordEventType;
import com.huawei.r2d2.be.server.websocket.event.RecordType;
import com.huawei.thor.util.FileExtUtils;
import com.huawei.thor.util.RestrictedFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/**
 * 描述: 聚合需要计算后的gc事件，包含jdk.GarbageCollection，jdk.GCPhasePause，jdk.HeapSummary事件
 *
 */
@Slf4j
public class AggregateGc extends Aggregate<GcStatistic> {

    /**
     * TreeMap keeps statistics ordered by ascending GC id, which is the order collection returns
     * them in.
     */
    private TreeMap<Integer, GcStatistic> gcs = new TreeMap<>();
    /**
     * Holds only the heap figures taken from heap summaries, separate from the GarbageCollection
     * objects stored in gcs.
     */
    private Map<Integer, GarbageCollection> garbageCollectionMap = new HashMap<>();

    private ArrayList<HeapSizeInformation> heapData = new ArrayList<>();

    private ArrayList<MetaspaceSummary> metaspaceData = new ArrayList<>();

    private GcSuggestionCreator suggestionCreator;

    public AggregateGc(String recordingId) {
        super(recordingId);

        // These lambdas use suggestionCreator, which is assigned below; they run only when events
        // are consumed, after construction completes.
        addAggregate("jdk.GarbageCollection", GarbageCollection::new, gc -> {
            GcStatistic statistic = putIfAbsentAndReturn(gc.getGcId());
            statistic.setGcStatistic(gc);
            suggestionCreator.appendData(gc);
        });

        // Shared by all four pause levels, so every phase ends up in its collection's list
        // whatever its level.
        Consumer<GcPhase> consumer = str -> {
            GcStatistic statistic = putIfAbsentAndReturn(str.getGcId());
            statistic.getPhases().add(str);
        };

        addAggregate("jdk.GCPhasePauseLevel1", GcPhase::level1, consumer);
        addAggregate("jdk.GCPhasePauseLevel2", GcPhase::level2, consumer);
        addAggregate("jdk.GCPhasePauseLevel3", GcPhase::level3, consumer);
        addAggregate("jdk.GCPhasePauseLevel4", GcPhase::level4, consumer);

        addAggregate("jdk.GCHeapSummary", HeapSizeInformation::new, this::collectHeapData);
        addAggregate("jdk.MetaspaceSummary", MetaspaceSummary::new, data -> {
            metaspaceData.add(data);
            suggestionCreator.appendData(data);
        });

        suggestionCreator = new GcSuggestionCreator(recordingId);

        // Flag and CPU load events are handled only while the suggestion data is not yet saved.
        if (!suggestionCreator.isSavedToFile()) {
            addAggregate("jdk.UnsignedLongFlag", UnsignedLongFlag::new, suggestionCreator::appendData);

            addAggregate("jdk.CPULoad", CPULoad::new, suggestionCreator::appendData);
        }
    }

    private GcStatistic putIfAbsentAndReturn(int gcId) {
        // computeIfAbsent passes the GC id to the GcStatistic constructor, so a phase arriving
        // before its GarbageCollection event creates the entry first.
        return gcs.computeIfAbsent(gcId, GcStatistic::new);
    }

    private void collectHeapData(HeapSizeInformation heap) {
        heapData.add(heap);
        GarbageCollection gc = garbageCollectionMap.computeIfAbsent(heap.getGcId(), GarbageCollection::new);
        // Only the exact text "After GC" counts as after; any other when value is stored as the
        // before figure.
        if ("After GC".equals(heap.getWhen())) {
            gc.setAfterGcHeap(heap.getHeapUsed());
        } else {
            gc.setBeforeGcHeap(heap.getHeapUsed());
        }
    }

    @Override
    public JvmRecordEventType type() {
        return JvmRecordEventType.GC_STATISTIC;
    }

    @Override
    public RecordType recordType() {
        return RecordType.GC;
    }

    @Override
    Collection<GcStatistic> collection() {
        buildData();
        return gcs.values();
    }

    @Override
    void send(Consumer<Object> consumer) {
        super.send(consumer);

        // heapData itself is handed over, so AggregateGcHeap sorts and prunes this list in place.
        AggregateGcHeap aggregateGcHeap = new AggregateGcHeap(recordingId, heapData);
        aggregateGcHeap.send(consumer);

        AggregateMetaspace aggregateMetaspace = new AggregateMetaspace(recordingId, metaspaceData);
        aggregateMetaspace.send(consumer);

        suggestionCreator.send();
    }

    @SuppressWarnings("unchecked")
    @Override
    boolean readDataFromFile() {
        boolean hasFinishedStoring = RecordParserUtils.hasFinishedStoring(recordingId, this.recordType());
        if (!hasFinishedStoring) {
            return false;
        }
        String filePath = RecordParserUtils.getJFRDirectory() + recordingId + File.separator + recordType().name()
            + File.separator + type().name();
        try (ObjectInputStream oos = SecureObjectInputStream.getInstance(filePath)) {
            Object object = oos.readObject();
            // Objects are read in the order saveToFile writes them; an object of unexpected type
            // leaves that field as it was.
            if (object instanceof TreeMap) {
                gcs = (TreeMap<Integer, GcStatistic>) object;
            }
            object = oos.readObject();
            if (object instanceof ArrayList) {
                heapData = (ArrayList<HeapSizeInformation>) object;
            }
            object = oos.readObject();
            if (object instanceof ArrayList) {
                metaspaceData = (ArrayList<MetaspaceSummary>) object;
            }
        } catch (IOException | ClassNotFoundException e) {
            log.error("read aggregate GC in disk occur a error", e);
            // On any read error all three collections are reset to empty, so no half-loaded state
            // remains.
            gcs = new TreeMap<>();
            heapData = new ArrayList<>();
            metaspaceData = new ArrayList<>();
            return false;
        }
        return true;
    }

    @Override
    public void saveToFile() {
        String filePath = RecordParserUtils.getJFRDirectory() + recordingId + File.separator + recordType().name()
            + File.separator + type().name();
        FileExtUtils.createDirOrFile(filePath, false);
        // If send already ran, collection has run buildData; otherwise it runs here. Either way
        // the saved statistics carry sorted phases and heap figures, since garbageCollectionMap
        // itself is not written.
        if (!isExecuteSend) {
            buildData();
        }
        try (ObjectOutputStream oos = MultiObjectOutputStream.getInstance(new File(filePath))) {
            oos.writeObject(gcs);
            oos.writeObject(heapData);
            oos.writeObject(metaspaceData);
        } catch (IOException e) {
            log.error("store aggregate GC in disk occur a error", e);
        }
        RestrictedFileUtils.restrictReadOnlyFileAccess(filePath);

        suggestionCreator.saveToFile();
    }

    private void buildData() {
        // Each parallel task works within one statistic, and garbageCollectionMap is only read.
        // Example: phases of levels 2 and 1 become 1, 2, and GC 5 with before 300 and after 120
        // gets those two values.
        gcs.values().stream().parallel().forEach(gc -> {
            List<GcPhase> phases = gc.getPhases();
            if (!phases.isEmpty()) {
                phases.sort(Comparator.comparing(GcPhase::getLevel));
            }
            GarbageCollection garbageCollection = gc.getGcStatistic();
            GarbageCollection gcHeap = garbageCollectionMap.get(gc.getGcId());
            if (gcHeap != null) {
                garbageCollection.setBeforeGcHeap(gcHeap.getBeforeGcHeap());
                garbageCollection.setAfterGcHeap(gcHeap.getAfterGcHeap());
            }
        });
    }
}
