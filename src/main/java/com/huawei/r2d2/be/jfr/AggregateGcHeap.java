/*
 * Emits heap usage samples as HEAP_STATISTICS, sorted by start time, with consecutive duplicate
 * readings dropped.
 */
package com.huawei.r2d2.be.jfr;

import com.huawei.r2d2.be.jfr.dto.HeapSizeInformation;
import com.huawei.r2d2.be.server.websocket.event.JvmRecordEventType;
import com.huawei.r2d2.be.server.websocket.event.RecordType;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * 描述 用于聚合GcHeapSize信息
 *
 */
public class AggregateGcHeap extends Aggregate<HeapSizeInformation> {

    private List<HeapSizeInformation> data;

    AggregateGcHeap(String recordingId, List<HeapSizeInformation> data) {
        super(recordingId);
        // Keeps the caller's list, not a copy, so collection sorts and prunes that same list.
        this.data = data;
    }

    @Override
    public JvmRecordEventType type() {
        return JvmRecordEventType.HEAP_STATISTICS;
    }

    @Override
    public RecordType recordType() {
        return RecordType.GC;
    }

    @Override
    Collection<HeapSizeInformation> collection() {
        // Sorting first means the duplicate check compares neighbours in time.
        data.sort(Comparator.comparing(HeapSizeInformation::getStart));
        filterData();
        return data;
    }

    private void filterData() {
        // Starting at -1 keeps the first sample. Example: used sizes 10, 10, 12, 10 become 10, 12,
        // 10; only adjacent repeats after sorting are removed.
        long size = -1;
        Iterator<HeapSizeInformation> iterator = data.iterator();
        while (iterator.hasNext()) {
            HeapSizeInformation information = iterator.next();
            long usedSize = information.getHeapUsed();
            if (size == usedSize) {
                iterator.remove();
            }
            size = usedSize;
        }
    }
}
