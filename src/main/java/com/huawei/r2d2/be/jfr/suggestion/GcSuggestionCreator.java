/*
 * Turns garbage collection events, metaspace samples and selected JVM flags from a recording into
 * GC tuning suggestions. Callers push data through the appendData overloads; GC and metaspace data
 * are skipped if the suggestion file already existed when the creator was built. createSuggestion
 * then runs five checks over the collected lists and flags, each adding at most one localized
 * entry to reportContents, and returns a suggestion even when no entry was added.
 */
package com.huawei.r2d2.be.jfr.suggestion;

import com.google.common.collect.Sets;
import com.huawei.r2d2.be.jfr.MetaspaceSummary;
import com.huawei.r2d2.be.jfr.dto.CPULoad;
import com.huawei.r2d2.be.jfr.dto.GarbageCollection;
import com.huawei.r2d2.be.jfr.dto.UnsignedLongFlag;
import com.huawei.r2d2.be.jfr.util.RecordSuggestionCreatorUtil;
import com.huawei.r2d2.be.server.websocket.event.RecordSuggestion;
import com.huawei.r2d2.be.server.websocket.event.RecordType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class GcSuggestionCreator extends AbstractSuggestionCreator {

    /**
     * Only these flags are stored; a check whose flag was never recorded is skipped.
     */
    private static final Set<String> PARAM_NAMES = Sets.newHashSet(
        "G1HeapRegionSize", "MetaspaceSize", "MaxGCPauseMillis", "GCTimeRatio");

    /**
     * GC cause texts; the humongous cause is compared exactly, the metadata cause by substring.
     */
    private static final String G1_HUMONGOUS_ALLOCATION = "G1 Humongous Allocation";

    private static final String METADATA_GC = "Metadata GC";

    private final Map<String, UnsignedLongFlag> unsignedLongFlagMap = new HashMap<>();

    ///////////////////////////////////////////data//////////////////////////////////////////////

    private final List<GarbageCollection> gcStatistics = new ArrayList<>();

    private final List<MetaspaceSummary> metaspaceDataList = new ArrayList<>();

    ///////////////////////////max data////////////////////////////

    private long maxMetaspaceUsedSize;

    ///////////////////////////////////////////pause time//////////////////////////////////////////////

    private final List<Long> pauseList = new ArrayList<>();

    ////////////////////////////////////////// cpu load///////////////////////////////////////

    private long startTime;

    private long endTime;

    public GcSuggestionCreator(String recordingId) {
        super(recordingId, RecordSuggestionCreatorUtil.SuggestionFileName.GC);
    }

    ////////////////////////////////////////// append data/////////////////////////////////////////

    public void appendData(UnsignedLongFlag unsignedLongFlag) {
        if (PARAM_NAMES.contains(unsignedLongFlag.getName())) {
            // The first value recorded per name is kept.
            unsignedLongFlagMap.putIfAbsent(unsignedLongFlag.getName(), unsignedLongFlag);
        }
    }

    public void appendData(GarbageCollection gc) {
        if (isSavedToFile()) {
            return;
        }
        // Only full, humongous-allocation and metadata-triggered collections are kept for the
        // cause checks, but every collection's pause sum feeds the pause-time check.
        if (gc.getName().contains("Full") || G1_HUMONGOUS_ALLOCATION.equals(gc.getCause())
            || gc.getCause().contains(METADATA_GC)) {
            gcStatistics.add(gc);
        }
        pauseList.add(gc.getSumOfPauses());
    }

    public void appendData(MetaspaceSummary data) {
        if (isSavedToFile()) {
            return;
        }
        // Samples are kept only while nothing is saved; calculateMaxMetaspace later scans them
        // all.
        metaspaceDataList.add(data);
    }

    public void appendData(CPULoad cpuLoad) {
        long current = cpuLoad.getStartTime();
        // A zero start time means unset, so the first load sample sets it; both ends then widen to
        // the earliest and latest sample.
        if (this.startTime == 0 || current < this.startTime) {
            this.startTime = current;
        }
        if (current > this.endTime) {
            this.endTime = current;
        }
    }

    ////////////////////////////////////////// create suggestion/////////////////////////////////////////

    @Override
    Optional<RecordSuggestion> createSuggestion() {
        // Entries appear in this fixed order; each build method reads only data collected before
        // this call.
        buildMetaspaceSuggestion();
        buildSystemGcSuggestion();
        buildFullGcSuggestion();
        buildHeapRegionSizeSuggestion();
        buildPauseTimeSuggestion();
        return Optional.of(new RecordSuggestion(RecordType.SUGGESTION,
            RecordSuggestionCreatorUtil.SuggestionLabel.GC.name(), "", reportContents));
    }

    ////////////////////////////////////////// build suggestion/////////////////////////////////////////

    private void buildMetaspaceSuggestion() {
        calculateMaxMetaspace();
        // Zero means no metaspace samples or no Long value, so no entry is made.
        if (maxMetaspaceUsedSize == 0) {
            return;
        }
        long gcSize = gcStatistics.stream()
            .filter(gc -> gc.getCause().contains(METADATA_GC))
            .count();
        // A MetaspaceSize flag that was not recorded skips the suggestion.
        UnsignedLongFlag metaspaceSize = this.unsignedLongFlagMap.get("MetaspaceSize");
        if (gcSize > 0 && metaspaceSize != null) {
            // Arguments are the MetaspaceSize flag and the peak used size, both converted from
            // bytes to MB text.
            addSuggestion("suggestion.title.metaspace.gc", "suggestion.metaspace.gc",
                new String[] {RecordSuggestionCreatorUtil.byteToMb(metaspaceSize.getValue()),
                    RecordSuggestionCreatorUtil.byteToMb(maxMetaspaceUsedSize)});
        }
    }

    private void calculateMaxMetaspace() {
        if (metaspaceDataList.isEmpty()) {
            return;
        }

        // Compares element 1 of each sample's data when both are Long; any other pair counts as
        // equal.
        MetaspaceSummary max = Collections.max(metaspaceDataList, (t0, t1) -> {
            Object obj0 = t0.getData().get(1);
            Object obj1 = t1.getData().get(1);

            if (obj0 instanceof Long && obj1 instanceof Long) {
                Long size0 = (Long) obj0;
                Long size1 = (Long) obj1;
                return size0.compareTo(size1);
            }
            return 0;
        });

        // If the winning sample's element is not a Long, maxMetaspaceUsedSize keeps its previous
        // value.
        if (max.getData().get(1) instanceof Long) {
            maxMetaspaceUsedSize = (Long) max.getData().get(1);
        }
    }

    private void buildSystemGcSuggestion() {
        // Only full collections caused by System.gc() count; gcStatistics already holds only full,
        // humongous and metadata ones.
        long fullGcSize = gcStatistics.stream()
            .filter(gc -> "System.gc()".equals(gc.getCause()) && gc.getName().contains("Full"))
            .count();

        if (fullGcSize > 0) {
            addSuggestion("suggestion.title.system.gc", "suggestion.system.gc");
        }
    }

    private void buildFullGcSuggestion() {
        // Full collections with causes other than those given their own checks count here.
        long fullGcSize = gcStatistics.stream()
            .filter(this::checkIsOrdinaryFullGc)
            .count();

        if (fullGcSize > 0) {
            addSuggestion("suggestion.title.full.gc", "suggestion.full.gc");
        }
    }

    private void buildHeapRegionSizeSuggestion() {
        // Example: three young humongous-allocation GCs give gcSize 3 and the entry; two young
        // ones give gcSize 2, oldSize 0, fullSize 0 and none.
        long gcSize = gcStatistics.stream()
            .filter(gc -> G1_HUMONGOUS_ALLOCATION.equals(gc.getCause()))
            .count();
        long oldSize = gcStatistics.stream()
            .filter(gc -> G1_HUMONGOUS_ALLOCATION.equals(gc.getCause()) && gc.getName().contains("Old"))
            .count();
        long fullSize = gcStatistics.stream()
            .filter(gc -> G1_HUMONGOUS_ALLOCATION.equals(gc.getCause()) && gc.getName().contains("Full"))
            .count();

        // More than two humongous allocation GCs, or any such GC in an old or full collection,
        // triggers the suggestion, unless the G1HeapRegionSize flag was not recorded.
        UnsignedLongFlag regionSize = this.unsignedLongFlagMap.get("G1HeapRegionSize");
        if ((gcSize > 2 || oldSize > 0 || fullSize > 0) && regionSize != null) {
            // The single argument is the region size in MB.
            addSuggestion("suggestion.title.humongous.allocation.gc", "suggestion.humongous.allocation.gc",
                new String[] {RecordSuggestionCreatorUtil.byteToMb(regionSize.getValue())});
        }
    }

    private void buildPauseTimeSuggestion() {
        if (pauseList.size() < 15) {
            return;
        }

        UnsignedLongFlag maxGCPauseMillis = this.unsignedLongFlagMap.get("MaxGCPauseMillis");
        // An unrecorded flag becomes 0 and ends the check like a non-positive limit.
        long value = maxGCPauseMillis == null ? 0 : maxGCPauseMillis.getValue();
        if (value <= 0) {
            return;
        }

        // pauses are in nanoseconds, the limit in milliseconds
        long size = pauseList.stream()
            .filter((time) -> time / Math.pow(10, 6) <= value)
            .count();
        // Example: a 200 ms limit counts a 150000000 ns pause (150 ms) as within it; with 17 of 20
        // pauses within, the ratio is 0.85.
        BigDecimal ratio = RecordSuggestionCreatorUtil.calculateDivide(size, pauseList.size());
        // A ratio under 0.9 adds the entry with the limit, the pause count and the percentage,
        // e.g. "200", "20", "85%".
        if (ratio.compareTo(BigDecimal.valueOf(0.9)) < 0) {
            addSuggestion("suggestion.title.max.pause.time", "suggestion.max.pause.time",
                new String[] {String.valueOf(value), String.valueOf(pauseList.size()), getPercentage(ratio)});
        }
    }

    /**
     * An ordinary full GC is a full collection whose cause is not metadata, humongous allocation,
     * System.gc() or a heap inspection.
     */
    private boolean checkIsOrdinaryFullGc(GarbageCollection gc) {
        String cause = gc.getCause();
        return !cause.contains(METADATA_GC)
            && !G1_HUMONGOUS_ALLOCATION.equals(cause)
            && gc.getName().contains("Full")
            && !"System.gc()".equals(cause)
            && !"Heap Inspection Initiated GC".equals(cause);
    }

    private String getPercentage(BigDecimal num) {
        // Scales a fraction to percent and drops trailing zeros, so 0.8500 becomes "85%" and 0.125
        // becomes "12.5%".
        return num.multiply(BigDecimal.valueOf(100))
            .stripTrailingZeros()
            .toPlainString()
            + "%";
    }
}
