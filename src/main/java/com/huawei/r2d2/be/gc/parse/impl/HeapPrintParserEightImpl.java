/*
 * Rebuilds per-generation heap usage from the heap printouts that surround each collection, for
 * the G1, CMS and PS collectors. A "{Heap before" line opens a HeapInfo on the collector. A "Heap
 * after GC" line either turns that HeapInfo into its after half or drops it when the invocation
 * counts don't match. The indented lines in between store young, old, eden, survivor and metaspace
 * figures as raw strings. The metaspace line closes each block, and at the close of an after block
 * the strings are converted into the attached GcLogMemoryInfo by the branch matching the
 * collector's garbage name.
 */
package com.huawei.r2d2.be.gc.parse.impl;

import com.huawei.r2d2.be.gc.code.GarbageEnum;
import com.huawei.r2d2.be.gc.dto.GcLogMemoryInfo;
import com.huawei.r2d2.be.gc.dto.HeapInfo;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * 前后信息打印，g1/cms/ps
 */
@Slf4j
public class HeapPrintParserEightImpl implements GcLogEventParser {

    public static final String HEAP_BEFORE_GC_START = "{Heap before";

    public static final String HEAP_AFTER_GC_START = "Heap after GC ";

    public static final String METASPACE_USED_START = " Metaspace       used";

    public static final String G1_YOUNG_START = "  region size";

    public static final String CMS_YOUNG_START = " par new generation   total";

    public static final String CMS_OLD_START = " concurrent mark-sweep generation";

    public static final String CMS_EDEN_START = "  eden space";

    public static final String PS_YOUNG_START = " PSYoungGen      total";

    public static final String PS_OLD_START = " ParOldGen       total";

    public static final String PS_EDEN_START = "  eden space";

    @Override
    public void parseGcLogLine(String line, GcLogEventCollector collector) {
        // A before line always starts a fresh HeapInfo, which discards any block that never
        // reached its after half.
        if (line.startsWith(HEAP_BEFORE_GC_START)) {
            heapBeforeInfoRead(line, collector);
            return;
        }

        // Every line after this point matters only inside an open block, so lines outside one are
        // ignored.
        if (Objects.isNull(collector.getCurrentHeapPrintInfo())) {
            return;
        }

        // Returning here keeps the after header from also being tested against the sub-line
        // prefixes below.
        if (line.startsWith(HEAP_AFTER_GC_START)) {
            heapAfterInfoRead(line, collector);
            return;
        }
        // These prefix checks are independent ifs, not else-ifs, so one line may run several
        // readers.
        if (line.startsWith(G1_YOUNG_START)) {
            youngInfoG1Read(line, collector);
        }
        if (line.startsWith(CMS_YOUNG_START)) {
            youngInfoCmsRead(line, collector);
        }
        if (line.startsWith(CMS_OLD_START)) {
            oldInfoCmsRead(line, collector);
        }
        // CMS_EDEN_START and PS_EDEN_START hold the same text, so an eden line runs both eden
        // readers, and they store the same fields.
        if (line.startsWith(CMS_EDEN_START)) {
            edenInfoCmsRead(line, collector);
        }
        if (line.startsWith(PS_YOUNG_START)) {
            youngInfoPsRead(line, collector);
        }
        if (line.startsWith(PS_OLD_START)) {
            oldInfoPsRead(line, collector);
        }
        if (line.startsWith(PS_EDEN_START)) {
            edenInfoPsRead(line, collector);
        }
        // The metaspace line is the last one read in a block, so saving happens here. For a before
        // block, saveHeapInfo returns at once because isAfter is still false.
        if (line.startsWith(METASPACE_USED_START)) {
            metaspaceRead(line, collector);
            saveHeapInfo(collector);
        }
    }

    /**
     * Keeps tokens ending in "K,", "K)," or "K)" and strips brackets and commas, so "1024K,",
     * "(6144K)," and "(1024K)" become [1024K, 6144K, 1024K]. Index 1 is taken as young and index 2
     * as survivors. Before the collection both are stored; after it, only survivors.
     */
    private void youngInfoG1Read(String line, GcLogEventCollector collector) {
        HeapInfo heapInfo = collector.getCurrentHeapPrintInfo();
        List<String> youngMemStr = Arrays.stream(line.split(" "))
                .filter(item -> item.endsWith("K,")
                        || item.endsWith("K),")
                        || item.endsWith("K)"))
                .map(item -> item.replace("(", "").replace(")", "").replace(",", ""))
                .collect(Collectors.toList());
        // Any other count means the line is not in the expected shape, and nothing is recorded.
        if (youngMemStr.size() != 3) {
            return;
        }
        if (heapInfo.isAfter()) {
            heapInfo.setSurvivorsAfterGc(youngMemStr.get(2));
        } else {
            heapInfo.setYoungBeforeGc(youngMemStr.get(1));
            heapInfo.setSurvivorsBeforeGc(youngMemStr.get(2));
        }
    }

    /**
     * Keeps tokens ending in "K," or "K" with commas removed, so "9216K," and "8192K" give [9216K,
     * 8192K]. Index 0 is stored as the young commit on both halves, so the after value overwrites
     * the before one. Index 1 is the used size for the current half.
     */
    private void youngInfoCmsRead(String line, GcLogEventCollector collector) {
        HeapInfo heapInfo = collector.getCurrentHeapPrintInfo();
        List<String> youngMemStr = Arrays.stream(line.split(" "))
                .filter(item -> item.endsWith("K,") || item.endsWith("K"))
                .map(item -> item.replace(",", ""))
                .collect(Collectors.toList());
        if (youngMemStr.size() != 2) {
            return;
        }
        heapInfo.setYoungAfterCommit(youngMemStr.get(0));
        if (heapInfo.isAfter()) {
            heapInfo.setYoungAfterGc(youngMemStr.get(1));
        } else {
            heapInfo.setYoungBeforeGc(youngMemStr.get(1));
        }
    }

    /**
     * Follows the same two-value rule as the young line: index 0 is the old commit, overwritten by
     * the after block, and index 1 is the used size.
     */
    private void oldInfoCmsRead(String line, GcLogEventCollector collector) {
        List<String> oldMemStr = Arrays.stream(line.split(" "))
                .filter(item -> item.endsWith("K,") || item.endsWith("K"))
                .map(item -> item.replace(",", ""))
                .collect(Collectors.toList());
        if (oldMemStr.size() != 2) {
            return;
        }
        HeapInfo heapInfo = collector.getCurrentHeapPrintInfo();
        heapInfo.setOldAfterCommit(oldMemStr.get(0));
        if (heapInfo.isAfter()) {
            heapInfo.setOldAfterGc(oldMemStr.get(1));
        } else {
            heapInfo.setOldBeforeGc(oldMemStr.get(1));
        }
    }

    /**
     * Keeps the "K," size token and the "%" fill token, so "8192K," and "45%" give [8192K, 45%].
     * Before the collection both are stored; after it, only the size, which later becomes the eden
     * commit.
     */
    private void edenInfoCmsRead(String line, GcLogEventCollector collector) {
        HeapInfo heapInfo = collector.getCurrentHeapPrintInfo();

        List<String> edenMemStr = Arrays.stream(line.split(" "))
                .filter(item -> item.endsWith("K,") || item.endsWith("%"))
                .map(item -> item.replace(",", ""))
                .collect(Collectors.toList());

        if (edenMemStr.size() != 2) {
            return;
        }
        if (heapInfo.isAfter()) {
            heapInfo.setEdenAfterCommit(edenMemStr.get(0));
        } else {
            heapInfo.setEdenBeforeCommit(edenMemStr.get(0));
            heapInfo.setEdenBeforeGcPercent(edenMemStr.get(1));
        }
    }

    /**
     * Uses the same parsing and storage as youngInfoCmsRead, applied to the PSYoungGen line.
     */
    private void youngInfoPsRead(String line, GcLogEventCollector collector) {
        HeapInfo heapInfo = collector.getCurrentHeapPrintInfo();

        List<String> youngMemStr = Arrays.stream(line.split(" "))
                .filter(item -> item.endsWith("K,") || item.endsWith("K"))
                .map(item -> item.replace(",", ""))
                .collect(Collectors.toList());

        if (youngMemStr.size() != 2) {
            return;
        }
        heapInfo.setYoungAfterCommit(youngMemStr.get(0));
        if (heapInfo.isAfter()) {
            heapInfo.setYoungAfterGc(youngMemStr.get(1));
        } else {
            heapInfo.setYoungBeforeGc(youngMemStr.get(1));
        }
    }

    /**
     * Uses the same parsing and storage as oldInfoCmsRead, applied to the ParOldGen line.
     */
    private void oldInfoPsRead(String line, GcLogEventCollector collector) {
        List<String> oldMemStr = Arrays.stream(line.split(" "))
                .filter(item -> item.endsWith("K,") || item.endsWith("K"))
                .map(item -> item.replace(",", ""))
                .collect(Collectors.toList());
        if (oldMemStr.size() != 2) {
            return;
        }
        HeapInfo heapInfo = collector.getCurrentHeapPrintInfo();

        heapInfo.setOldAfterCommit(oldMemStr.get(0));
        if (heapInfo.isAfter()) {
            heapInfo.setOldAfterGc(oldMemStr.get(1));
        } else {
            heapInfo.setOldBeforeGc(oldMemStr.get(1));
        }
    }

    private void edenInfoPsRead(String line, GcLogEventCollector collector) {
        HeapInfo heapInfo = collector.getCurrentHeapPrintInfo();

        List<String> edenMemStr = Arrays.stream(line.split(" "))
                .filter(item -> item.endsWith("K,") || item.endsWith("%"))
                .map(item -> item.replace(",", ""))
                .collect(Collectors.toList());

        if (edenMemStr.size() != 2) {
            return;
        }
        if (heapInfo.isAfter()) {
            heapInfo.setEdenAfterCommit(edenMemStr.get(0));
        } else {
            heapInfo.setEdenBeforeCommit(edenMemStr.get(0));
            heapInfo.setEdenBeforeGcPercent(edenMemStr.get(1));
        }
    }

    /**
     * Acts only on an after block that has a GcLogMemoryInfo attached. Metaspace values are
     * converted for every collector, but heap values are converted only by the branch whose
     * GarbageEnum name equals the collector's garbage name.
     */
    private void saveHeapInfo(GcLogEventCollector collector) {
        HeapInfo heapInfo = collector.getCurrentHeapPrintInfo();

        if (!heapInfo.isAfter() || Objects.isNull(heapInfo.getMemoryInfo())) {
            return;
        }
        GcLogMemoryInfo memory = heapInfo.getMemoryInfo();
        memory.setMetaspaceBeforeGcUsed(memory.parseMemory2B(heapInfo.getMetaspaceBeforeGc()));
        memory.setMetaspaceCommit(memory.parseMemory2B(heapInfo.getMetaspaceCommit()));
        memory.setMetaspaceAfterGcUsed(memory.parseMemory2B(heapInfo.getMetaspaceAfterGc()));

        if (Objects.equals(collector.getSysMetrics().getGarbageName(), GarbageEnum.G1.name())) {
            saveG1Heap(heapInfo, memory);
        }
        if (Objects.equals(collector.getSysMetrics().getGarbageName(), GarbageEnum.CMS.name())) {
            saveCmsHeap(heapInfo, memory);
        }
        if (Objects.equals(collector.getSysMetrics().getGarbageName(), GarbageEnum.PS.name())) {
            savePsHeap(heapInfo, memory);
        }

        // Clearing the block makes later sub-lines ignored until the next before line. When no
        // memory info is attached, the early return above leaves the block pending.
        collector.setCurrentHeapPrintInfo(null);
    }

    /**
     * Old usage is derived here from heap totals already on the memory info. Eden before is young
     * before minus survivors before; for example, 6144K minus 1024K gives 5120K. Old before is
     * heap before minus young before, and old after is heap after minus survivors after, each
     * clamped at zero. None of this runs unless isHeapOnly is set.
     */
    private void saveG1Heap(HeapInfo heapInfo, GcLogMemoryInfo memoryInfo) {
        if (memoryInfo.isHeapOnly()) {
            long youngBeforeGc = memoryInfo.parseMemory2B(heapInfo.getYoungBeforeGc());
            memoryInfo.setSurvivorBeforeGcUsed(
                    memoryInfo.parseMemory2B(heapInfo.getSurvivorsBeforeGc()));
            memoryInfo.setSurvivorAfterGcUsed(
                    memoryInfo.parseMemory2B(heapInfo.getSurvivorsAfterGc()));

            memoryInfo.setEdenBeforeGcUsed(
                    memoryInfo.parseMemory2B(heapInfo.getYoungBeforeGc()) - memoryInfo.getSurvivorBeforeGcUsed());
            // Eden commit is set to the eden used before the collection.
            memoryInfo.setEdenCommit(memoryInfo.getEdenBeforeGcUsed());

            long oldBeforeGcUsed = memoryInfo.getHeapBeforeGcUsed() - youngBeforeGc;
            long oldAfterGcUsed = memoryInfo.getHeapAfterGcUsed() - memoryInfo.getSurvivorAfterGcUsed();
            memoryInfo.setOldBeforeGcUsed(oldBeforeGcUsed < 0 ? 0 : oldBeforeGcUsed);
            memoryInfo.setOldAfterGcUsed(oldAfterGcUsed < 0 ? 0 : oldAfterGcUsed);
        }
        // The flag is cleared unconditionally, so a later save on the same memory info skips the
        // derivation.
        memoryInfo.setHeapOnly(false);
    }

    /**
     * Young and old values come straight from the printed used and commit strings. Eden used
     * before is eden size times its fill fraction, and survivor before is the rest of young.
     */
    private void saveCmsHeap(HeapInfo heapInfo, GcLogMemoryInfo memoryInfo) {
        memoryInfo.setYoungBeforeGcUsed(
                memoryInfo.parseMemory2B(heapInfo.getYoungBeforeGc()));
        memoryInfo.setYoungAfterGcUsed(
                memoryInfo.parseMemory2B(heapInfo.getYoungAfterGc()));
        memoryInfo.setYoungCommit(
                memoryInfo.parseMemory2B(heapInfo.getYoungAfterCommit()));

        double edenPercent = 0D;
        try {
            // getPercentInstance uses the default locale and turns "45%" into 0.45. If parsing
            // fails, the fraction stays 0 and eden before is recorded as 0.
            edenPercent = NumberFormat.getPercentInstance().parse(heapInfo.getEdenBeforeGcPercent()).doubleValue();
        } catch (ParseException e) {
            log.warn("Eden before use percent parse warn");
        }
        // For example, an eden size of 8192K at 45% gives 0.45 times parseMemory2B's result,
        // truncated by the long cast.
        memoryInfo.setEdenBeforeGcUsed((long) (memoryInfo.parseMemory2B(heapInfo.getEdenBeforeCommit()) * edenPercent));
        memoryInfo.setEdenCommit(memoryInfo.parseMemory2B(heapInfo.getEdenAfterCommit()));

        memoryInfo.setSurvivorBeforeGcUsed(memoryInfo.getYoungBeforeGcUsed() - memoryInfo.getEdenBeforeGcUsed());
        // After the collection, all of young used is booked as survivor.
        memoryInfo.setSurvivorAfterGcUsed(memoryInfo.getYoungAfterGcUsed());

        memoryInfo.setOldBeforeGcUsed(memoryInfo.parseMemory2B(heapInfo.getOldBeforeGc()));
        memoryInfo.setOldAfterGcUsed(memoryInfo.parseMemory2B(heapInfo.getOldAfterGc()));
        memoryInfo.setOldCommit(memoryInfo.parseMemory2B(heapInfo.getOldAfterCommit()));

        memoryInfo.setHeapOnly(false);
    }

    /**
     * Applies the same derivation as saveCmsHeap to the PSYoungGen and ParOldGen values.
     */
    private void savePsHeap(HeapInfo heapInfo, GcLogMemoryInfo memoryInfo) {
        memoryInfo.setYoungBeforeGcUsed(
                memoryInfo.parseMemory2B(heapInfo.getYoungBeforeGc()));
        memoryInfo.setYoungAfterGcUsed(
                memoryInfo.parseMemory2B(heapInfo.getYoungAfterGc()));
        memoryInfo.setYoungCommit(
                memoryInfo.parseMemory2B(heapInfo.getYoungAfterCommit()));

        double edenPercent = 0D;
        try {
            edenPercent = NumberFormat.getPercentInstance().parse(heapInfo.getEdenBeforeGcPercent()).doubleValue();
        } catch (ParseException e) {
            log.warn("Eden before use percent parse warn");
        }
        memoryInfo.setEdenBeforeGcUsed((long) (memoryInfo.parseMemory2B(heapInfo.getEdenBeforeCommit()) * edenPercent));
        memoryInfo.setEdenCommit(memoryInfo.parseMemory2B(heapInfo.getEdenAfterCommit()));

        memoryInfo.setSurvivorBeforeGcUsed(memoryInfo.getYoungBeforeGcUsed() - memoryInfo.getEdenBeforeGcUsed());
        memoryInfo.setSurvivorAfterGcUsed(memoryInfo.getYoungAfterGcUsed());

        memoryInfo.setOldBeforeGcUsed(memoryInfo.parseMemory2B(heapInfo.getOldBeforeGc()));
        memoryInfo.setOldAfterGcUsed(memoryInfo.parseMemory2B(heapInfo.getOldAfterGc()));
        memoryInfo.setOldCommit(memoryInfo.parseMemory2B(heapInfo.getOldAfterCommit()));

        memoryInfo.setHeapOnly(false);
    }

    /**
     * Starts a block holding only the invocation count; every other field is filled in from later
     * lines.
     */
    private void heapBeforeInfoRead(String line, GcLogEventCollector collector) {
        collector.setCurrentHeapPrintInfo(HeapInfo.builder().currentInvocations(readInvocations(line)).build());
    }

    /**
     * For PS the counts must be equal; for other collectors the after count must be one higher.
     * For example, before 5 pairs with PS after 5 or G1 after 6. A match flips the same HeapInfo
     * to its after half, so its before values stay on it.
     */
    private void heapAfterInfoRead(String line, GcLogEventCollector collector) {
        HeapInfo currentHeapPrintInfo = collector.getCurrentHeapPrintInfo();

        if (Objects.equals(collector.getSysMetrics().getGarbageName(), GarbageEnum.PS.name())) {
            if (readInvocations(line) == currentHeapPrintInfo.getCurrentInvocations()) {
                currentHeapPrintInfo.setAfter(true);
            } else {
                collector.setCurrentHeapPrintInfo(null);
            }
        } else if (readInvocations(line) == (currentHeapPrintInfo.getCurrentInvocations() + 1)) {
            currentHeapPrintInfo.setAfter(true);
        } else {
            collector.setCurrentHeapPrintInfo(null);
        }
    }

    /**
     * Takes the text between "invocations=" and the next space, so "invocations=12 (full 1):"
     * gives 12. It returns -1 unless the line splits into exactly two parts around the marker. A
     * non-integer value makes parseInt throw NumberFormatException.
     */
    private int readInvocations(String line) {
        int invocations = -1;
        String[] split = line.split("invocations=");
        if (split.length == 2) {
            String invocationsStr = split[1].split(" ")[0];
            invocations = Integer.parseInt(invocationsStr);
        }
        return invocations;
    }

    /**
     * Needs exactly four tokens ending in "K," or "K" and drops the last character of each. The
     * first token is the used size, stored on the current half. The rest are capacity, committed
     * and reserved, which the after block overwrites.
     */
    private void metaspaceRead(String line, GcLogEventCollector collector) {
        List<String> memory = Arrays.stream(line.split(" "))
                .filter(item -> item.endsWith("K,") || item.endsWith("K"))
                .map(item -> item.substring(0, item.length() - 1))
                .collect(Collectors.toList());
        if (memory.size() == 4) {
            HeapInfo heapInfo = collector.getCurrentHeapPrintInfo();
            if (heapInfo.isAfter()) {
                heapInfo.setMetaspaceAfterGc(memory.get(0));
            } else {
                heapInfo.setMetaspaceBeforeGc(memory.get(0));
            }
            heapInfo.setMetaspaceCapacity(memory.get(1));
            heapInfo.setMetaspaceCommit(memory.get(2));
            heapInfo.setMetaspaceReserved(memory.get(3));
        }
    }
}
