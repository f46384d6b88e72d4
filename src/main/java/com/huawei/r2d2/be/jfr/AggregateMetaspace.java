/*
 * Serves a list of metaspace summaries handed in at construction, reported as metaspace statistics
 * under the GC record type. collection sorts the list in place by start time, then removes each
 * entry whose used size, element 1 of its data, equals that of the previous entry that had a Long
 * there, so only changes remain.
 */
package com.huawei.r2d2.be.jfr;

import com.huawei.r2d2.be.server.websocket.event.JvmRecordEventType;
import com.huawei.r2d2.be.server.websocket.event.RecordType;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * aggregate metaspace information
 */
public class AggregateMetaspace extends Aggregate<MetaspaceSummary> {
    private List<MetaspaceSummary> data;

    AggregateMetaspace(String recordingId, List<MetaspaceSummary> metaspaceData) {
        super(recordingId);
        data = metaspaceData;
    }

    @Override
    public JvmRecordEventType type() {
        return JvmRecordEventType.METASPACE_STATISTICS;
    }

    @Override
    public RecordType recordType() {
        return RecordType.GC;
    }

    @Override
    Collection<MetaspaceSummary> collection() {
        data.sort(Comparator.comparing(MetaspaceSummary::getStartTime));
        filterData();
        return data;
    }

    private void filterData() {
        long size = -1;
        Iterator<MetaspaceSummary> iterator = data.iterator();
        while (iterator.hasNext()) {
            MetaspaceSummary metaspaceSummary = iterator.next();
            // Entries whose element 1 is not a Long are kept and do not reset the comparison; used
            // sizes 10, 10, 12 leave 10 and 12.
            Object obj = metaspaceSummary.getData().get(1);
            if (obj instanceof Long) {
                long usedSize = (long) obj;
                if (size == usedSize) {
                    iterator.remove();
                }
                size = usedSize;
            }
        }
    }
}
