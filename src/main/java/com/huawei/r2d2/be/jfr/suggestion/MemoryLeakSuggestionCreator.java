/*
 * Collects old-object samples, the G1 heap region size flag and whether any GC had the cause "G1
 * Humongous Allocation", then turns them into up to two HTML suggestions when createSuggestion
 * runs. For the leak suggestion, it drops samples whose last referrer is a JDK class and sorts
 * them by group. It then splits the groups into leak candidates (heap usage rising over time) and
 * the rest, prunes overlapping candidates by comparing reference chains from the tail, and swaps
 * in shorter matching chains from the other groups. The referPool map, which turns referrer keys
 * into text, is shared by every step. Data must be appended before createSuggestion, and it is
 * ignored once isSavedToFile is true.
 */
package com.huawei.r2d2.be.jfr.suggestion;

import com.google.common.collect.Lists;
import com.huawei.r2d2.be.jfr.dto.BasicDto;
import com.huawei.r2d2.be.jfr.dto.GarbageCollection;
import com.huawei.r2d2.be.jfr.dto.OldObjectInfo;
import com.huawei.r2d2.be.jfr.dto.UnsignedLongFlag;
import com.huawei.r2d2.be.jfr.util.RecordSuggestionCreatorUtil;
import com.huawei.r2d2.be.server.websocket.event.RecordSuggestion;
import com.huawei.r2d2.be.server.websocket.event.RecordType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MemoryLeakSuggestionCreator extends AbstractSuggestionCreator {

    /**
     * Keys are the Integer at index 0 of each refer entry; pools from successive calls are merged
     * with putAll, so a later pool overwrites an equal key.
     */
    private Map<Integer, String> referPool = new HashMap<>();

    private List<OldObjectInfo> dataList = new ArrayList<>();

    /**
     * Stays 0 until a G1HeapRegionSize flag arrives, and 0 turns the humongous suggestion off.
     */
    private long heapRegionSize;

    private boolean isGcHumongousAllocationFlag;

    public MemoryLeakSuggestionCreator(String recordingId) {
        super(recordingId, RecordSuggestionCreatorUtil.SuggestionFileName.MEMORY_OLD_OBJECT);
    }

    public void appendData(HashMap<Integer, String> referPool, BasicDto dto) {
        // Once the report is saved to file, new data is dropped so the saved content is not
        // changed.
        if (isSavedToFile()) {
            return;
        }
        this.referPool.putAll(referPool);
        if (dto instanceof OldObjectInfo) {
            dataList.add((OldObjectInfo) dto);
        } else if (dto instanceof UnsignedLongFlag) {
            var unsignedLongFlag = (UnsignedLongFlag) dto;
            if ("G1HeapRegionSize".equals(unsignedLongFlag.getName())) {
                heapRegionSize = unsignedLongFlag.getValue();
            }
        } else if (dto instanceof GarbageCollection) {
            var gc = (GarbageCollection) dto;
            if (!isGcHumongousAllocationFlag && "G1 Humongous Allocation".equals(gc.getCause())) {
                isGcHumongousAllocationFlag = true;
            }
        } else {
            log.error("error type dto:{}", dto);
        }
    }

    @Override
    Optional<RecordSuggestion> createSuggestion() {
        // Without old-object samples nothing is reported, even if a humongous-allocation GC was
        // seen.
        if (dataList.isEmpty()) {
            return Optional.empty();
        }
        // Both builders append to reportContents through addSuggestion; a suggestion is returned
        // even if neither of them added anything.
        buildMemoryLeakSuggestion();
        buildHumongousAllocationSuggestion();
        return Optional.of(new RecordSuggestion(RecordType.SUGGESTION,
            RecordSuggestionCreatorUtil.SuggestionLabel.MEMORY.name(), RecordSuggestionCreatorUtil.SuggestionLabel.OLD_OBJECT.name(), reportContents));
    }

    private void buildMemoryLeakSuggestion() {
        // Keeps only samples with a nonempty chain whose last referrer is not a JDK class, so
        // buildData always gets at least one element.
        List<OldObjectInfo> filteredData = dataList.stream().filter(this::checkDataValid).collect(Collectors.toList());
        if (filteredData.size() == 0) {
            return;
        }
        // Sort by group
        filteredData.sort(Comparator.comparingInt(OldObjectInfo::getGroup));
        // Memory Leak Candidate List
        List<OldObjectInfo> leakList = new ArrayList<>();
        // Runs parallel to leakList: entry i is the sample count of the group represented by
        // leakList entry i.
        List<Integer> leakDataCount = new ArrayList<>();
        // Remaining List
        List<OldObjectInfo> otherList = new ArrayList<>();

        // buildData relies on the sort above so that each group is contiguous.
        buildData(filteredData, leakList, leakDataCount, otherList);
        if (leakList.isEmpty()) {
            return;
        } else if (leakList.size() > 1) {
            leakList = getFilteredLeakList(leakList, leakDataCount);
        }
        leakList = getShortReferListData(leakList, otherList);
        if (leakList.isEmpty()) {
            return;
        }
        buildMemoryLeakSuggestion(leakList);
    }

    private void buildHumongousAllocationSuggestion() {
        if (!isGcHumongousAllocationFlag || heapRegionSize == 0) {
            return;
        }

        // Half a region is the threshold; for example, with a 1048576-byte region, objects of
        // 524288 bytes or more are listed.
        List<OldObjectInfo> humongousData = dataList.stream().filter(gc -> gc.getSize() >= heapRegionSize / 2)
            .collect(Collectors.toList());
        if (humongousData.isEmpty()) {
            return;
        }

        StringBuilder humongousObjectStr = new StringBuilder();
        humongousData.forEach(obj -> {
            String data = obj.getObjectName() + "(" + obj.getSize() + "byte)";
            // Entries with the same name and size are listed only once, checked by a substring
            // search on the text built so far.
            if (humongousObjectStr.toString().contains(data)) {
                return;
            }
            if (humongousObjectStr.length() > 0) {
                humongousObjectStr.append("、");
            }
            humongousObjectStr.append(data);
        });
        addSuggestion("suggestion.title.humongous.allocation", "suggestion.humongous.allocation",
            new String[] {RecordSuggestionCreatorUtil.byteToMb(heapRegionSize),
                humongousObjectStr.toString()});
    }

    /**
     * Checking data before Grouping
     */
    private boolean checkDataValid(OldObjectInfo data) {
        List<List<Object>> referList = data.getReferList();
        if (referList.isEmpty()) {
            return false;
        }
        // The last refer entry is taken as the root referrer, and its index 0 is cast to int as
        // the referPool key.
        int referrerKey = (int) referList.get(referList.size() - 1).get(0);
        String content = referPool.get(referrerKey);
        return !content.startsWith("java.") && !content.startsWith("jdk.") && !content.startsWith("com.oracle")
            && !content.startsWith("javax.") && !content.startsWith("com.sun");
    }

    /**
     * Group the data and determine whether memory leakage exists.
     */
    private void buildData(List<OldObjectInfo> filteredData, List<OldObjectInfo> leakList, List<Integer> leakDataCount,
        List<OldObjectInfo> otherList) {
        List<OldObjectInfo> tmp = new ArrayList<>();
        // Safe to read index 0 because the caller returns early on an empty list.
        int group = filteredData.get(0).getGroup();
        int index = 0;
        // Runs one step past the end, where newGroup stays -1, so the final group is flushed; the
        // null added to tmp on that step is never read.
        while (index <= filteredData.size()) {
            int newGroup = -1;
            OldObjectInfo data = null;
            if (index < filteredData.size()) {
                data = filteredData.get(index);
                newGroup = data.getGroup();
            }
            // Start the next group
            if (group != newGroup) {
                // judgeMemoryLeak sorts tmp in place when it has three or more samples, so the
                // representative is then the earliest-allocated sample.
                if (judgeMemoryLeak(tmp)) {
                    leakList.add(tmp.get(0));
                    leakDataCount.add(tmp.size());
                } else {
                    otherList.add(tmp.get(0));
                }
                tmp.clear();
                group = newGroup;
            }
            index++;
            // Added after any flush, so the element that changed the group starts the new tmp.
            tmp.add(data);
        }
    }

    private void buildMemoryLeakSuggestion(List<OldObjectInfo> leakList) {
        StringBuilder content = new StringBuilder();
        String referenceChainTitle = suggestion.getValue("suggestion.title.candidate.reference.chain");
        for (OldObjectInfo data : leakList) {
            content.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;·&nbsp;")
                .append(data.getObjectName()).append("<br/>");
            content.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append(referenceChainTitle).append(": ")
                .append("<br/>");
            List<List<Object>> referList = data.getReferList();
            // Each referrer is printed in stored order after an up arrow, so the root referrer
            // (the last entry) appears at the bottom.
            referList.forEach(refer -> {
                int referrerKey = (int) refer.get(0);
                content.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;↑&nbsp;")
                    .append(referPool.get(referrerKey)).append("<br/>");
            });
            content.append("<br/>");
        }

        addSuggestion("suggestion.title.memory.leak", "suggestion.memory.leak",
            new String[] {String.valueOf(leakList.size()), content.toString()});
    }

    /**
     * Replace each leak candidate with a remaining object whose shorter reference chain matches its tail.
     */
    private List<OldObjectInfo> getShortReferListData(List<OldObjectInfo> leakList, List<OldObjectInfo> otherList) {
        List<OldObjectInfo> result = new ArrayList<>();
        // Each candidate is tried against every other object in turn, so a replacement can itself
        // be replaced by a later object with a still shorter matching tail.
        for (OldObjectInfo leak : leakList) {
            for (OldObjectInfo other : otherList) {
                leak = getShortReferList(leak, other);
            }
            result.add(leak);
        }
        return result;
    }

    private OldObjectInfo getShortReferList(OldObjectInfo leak, OldObjectInfo other) {
        List<List<Object>> fromReferList = leak.getReferList();
        List<List<Object>> toReferList = other.getReferList();
        int fromReferSize = fromReferList.size();
        int toReferSize = toReferList.size();
        // Only a strictly shorter, nonempty chain can take a candidate's place.
        if (fromReferSize <= toReferSize || toReferSize == 0) {
            return leak;
        }
        // For example, leak keys [5,7,9] and other keys [7,9] match 9 with 9 and then 7 with 7, so
        // other is returned.
        for (int index = 1; index <= toReferSize; index++) {
            int fromReferrerKey = (int) fromReferList.get(fromReferSize - index).get(0);
            int toReferrerKey = (int) toReferList.get(toReferSize - index).get(0);
            if (fromReferrerKey != toReferrerKey) {
                return leak;
            }
        }
        return other;
    }

    /**
     * Remove the most peripheral and least correlated ones
     */
    private List<OldObjectInfo> getFilteredLeakList(List<OldObjectInfo> leakList, List<Integer> leakDataCount) {
        int size = leakList.size();
        Set<Integer> removeIndexSet = new HashSet<>();
        // Every pair of candidates is compared, and each pair can mark at most one index for
        // removal.
        for (int from = 0; from < size - 1; from++) {
            // Checked only before each outer pass, so marks added inside the inner loop can still
            // reach every index.
            if (removeIndexSet.size() == size - 1) {
                break;
            }
            for (int to = from + 1; to < size; to++) {
                int removedIndex = getRemovedIndex(from, to, leakList, leakDataCount);
                if (removedIndex != -1) {
                    removeIndexSet.add(removedIndex);
                }
            }
        }
        // Filter Data
        List<OldObjectInfo> result = new ArrayList<>();
        for (int index = 0; index < size; index++) {
            if (!removeIndexSet.contains(index)) {
                OldObjectInfo data = leakList.get(index);
                // Survivors take their shortest shared tail as their chain; these are the same
                // objects held in dataList, so the change also shows there.
                if (data.getCommonReferList() != null && !data.getCommonReferList().isEmpty()) {
                    data.setReferList(leakList.get(index).getCommonReferList());
                }
                result.add(data);
            }
        }
        return result;
    }

    /**
     * Returns the index of the candidate to drop from this pair, or -1 to keep both.
     */
    private int getRemovedIndex(int from, int to, List<OldObjectInfo> leakList, List<Integer> leakDataCount) {
        List<List<Object>> fromReferList = leakList.get(from).getReferList();
        List<List<Object>> toReferList = leakList.get(to).getReferList();
        int fromReferSize = fromReferList.size();
        int toReferSize = toReferList.size();
        int index = 1;
        List<List<Object>> commonReferList = new ArrayList<>();

        // Compare the data from the last to the first one by one.
        do {
            int fromReferrerKey = (int) fromReferList.get(fromReferSize - index).get(0);
            int toReferrerKey = (int) toReferList.get(toReferSize - index).get(0);
            // Different root referrers mean there is no shared tail, so the chains are compared
            // from the head instead.
            if (fromReferrerKey != toReferrerKey && index == 1) {
                // When the first reference fails, it may be a parent-child relationship. Return the child object data.
                return getChildReferIndex(from, to, leakList);
            } else if (fromReferrerKey != toReferrerKey && index > 1) {
                break;
            }
            // Stored as a one-element list to keep the refer entry shape, where index 0 is the
            // key.
            commonReferList.add(Lists.newArrayList(fromReferrerKey));
        } while (++index <= fromReferSize && index <= toReferSize);

        // Build the common reference list.
        buildCommonReferList(from, to, leakList, commonReferList);
        // If one reference list was compared to its end, the longer one is removed. Otherwise, the one with fewer samples is removed.
        if (index > fromReferSize || index > toReferSize) {
            // For example, keys [1,2,3,4] against [3,4] match 4 and 3, and index stops at 3. The
            // common list becomes [3,4] and `from`, the longer chain, is removed.
            return fromReferSize >= toReferSize ? from : to;
        }
        // The chains share only part of their tail, so the candidate with more samples stays and
        // ties keep from; for example, counts 5 and 3 remove to.
        return leakDataCount.get(from) >= leakDataCount.get(to) ? to : from;
    }

    private void buildCommonReferList(int from, int to, List<OldObjectInfo> leakList,
        List<List<Object>> commonReferList) {
        // Reverse
        Collections.reverse(commonReferList);
        // Each candidate keeps the shortest nonempty common list it has been given, and both may
        // end up holding the same list instance.
        int size = leakList.get(from).getCommonReferList() == null ? 0 : leakList.get(from).getCommonReferList().size();
        if (size == 0 || size > commonReferList.size()) {
            leakList.get(from).setCommonReferList(commonReferList);
        }
        size = leakList.get(to).getCommonReferList() == null ? 0 : leakList.get(to).getCommonReferList().size();
        if (size == 0 || size > commonReferList.size()) {
            leakList.get(to).setCommonReferList(commonReferList);
        }
    }

    /**
     * Returns the index whose chain is a prefix of the other, or -1 if the heads differ; for
     * example, from [2,4] against to [2,4,6] stops at index 2 and returns from.
     */
    private int getChildReferIndex(int from, int to, List<OldObjectInfo> leakList) {
        List<List<Object>> fromReferList = leakList.get(from).getReferList();
        List<List<Object>> toReferList = leakList.get(to).getReferList();
        int fromReferSize = fromReferList.size();
        int toReferSize = toReferList.size();
        int index = 0;

        // Compare the data from the first one by one.
        do {
            int fromReferrerKey = (int) fromReferList.get(index).get(0);
            int toReferrerKey = (int) toReferList.get(index).get(0);
            if (fromReferrerKey != toReferrerKey) {
                return -1;
            }
        } while (++index != fromReferSize && index != toReferSize);
        return index == fromReferSize ? from : to;
    }

    /**
     * A group needs three or more elements and counts as a leak when its heap usage keeps rising over allocation time.
     */
    private boolean judgeMemoryLeak(List<OldObjectInfo> dataList) {
        // Fewer than three samples cannot show a rising trend.
        if (dataList.size() < 3) {
            return false;
        }
        // This sort reorders the caller's group list too.
        dataList.sort((t0, t1) -> Long.compare(t0.getAllocationTime(), t1.getAllocationTime()));
        int creasedCount = 0;
        // A rise adds one, and a fall takes one away only while the count is positive. For
        // example, usages 10,20,15,30 end at 1 and are not a leak, while 10,20,30 end at 2 and
        // are.
        for (int index = 0; index < dataList.size() - 1; index++) {
            long size0 = dataList.get(index).getLastKnownHeapUsage();
            long size1 = dataList.get(index + 1).getLastKnownHeapUsage();
            if (size1 > size0) {
                creasedCount++;
            }
            if (size1 < size0 && creasedCount != 0) {
                creasedCount--;
            }
        }
        return creasedCount > 1;
    }
}
