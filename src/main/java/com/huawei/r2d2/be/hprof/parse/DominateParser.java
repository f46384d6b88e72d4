/*
 * Computes dominator-tree statistics for a parsed heap dump in stages run by resolveDom. An
 * iterative depth-first walk from the GC roots numbers every reachable instance (its dfn) and
 * records its walk parent in father. Instances left unnumbered are written as unreachable bits.
 * DomParser then turns father into immediate dominators, which getDomMap groups per dominator and
 * persists. A second iterative walk over that persisted tree sums shallow sizes bottom-up into
 * retained sizes, a per-class histogram and the total heap size. Each phase releases the arrays it
 * no longer needs, and the random-access index files are closed in one place at the end.
 */
package com.huawei.r2d2.be.hprof.parse;

import com.huawei.r2d2.be.hprof.entity.sub.GcClassDump;
import com.huawei.r2d2.be.hprof.listener.HprofParserListener;
import com.huawei.r2d2.be.hprof.persist.IOClose;
import com.huawei.r2d2.be.hprof.persist.impl.Index2IntRandomIOUtils;
import com.huawei.r2d2.be.hprof.persist.impl.Index2LongRandomIOUtils;
import com.huawei.r2d2.be.hprof.persist.impl.IndexRandomIOUtils;
import com.huawei.r2d2.be.hprof.structure.Int2ObjectMap;
import com.huawei.r2d2.be.hprof.structure.LongList;
import com.huawei.r2d2.be.hprof.util.IOCloseUtil;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * DominateParser class
 */
@Slf4j
public class DominateParser {
    /**
     * Dfn given to the virtual top node, and the step by which num hands out each new dfn.
     */
    private static final int TOP_NUM = 1;

    /**
     * Instance index of the virtual top node; every GC root hangs under it.
     */
    private static final int TOP_INDEX = 0;

    private static final int STEP = 1;

    /**
     * Retained size of the virtual top node, which is the sum of the shallow sizes of every node
     * in the dominator tree.
     */
    @Getter
    private long allHeapSize;

    /**
     * Highest dfn handed out, the top node's included; dfn2Index is sized from it.
     */
    private int reachableInstTotal;

    private int indexSize;

    private String dirPath;

    private Int2ObjectMap<int[]> gcRootIndexRef;

    private Map<Integer, GcClassDump> index2ClassDumpMap;

    /**
     * Inverse of index2Dfn, filled only for reachable instances.
     */
    private int[] dfn2Index;

    /**
     * Per instance index, its dfn, or -1 while the instance is unvisited or unreachable.
     */
    private int[] index2Dfn;

    /**
     * Bitset with one bit per instance index, set when that instance is unreachable.
     */
    private byte[] instReachableArr;

    private IndexRandomIOUtils domIOUtils;

    private Index2LongRandomIOUtils instRetainedIOUtils;

    private HeapDumpHandler heapDumpHandler;

    private Index2IntRandomIOUtils instShallowIOUtils;

    private Index2IntRandomIOUtils instClassIOUtils;

    private Int2ObjectMap<LongList> histogram;

    /**
     * Indexed by dfn, the dfn of the node that first reached it in the reference walk; roots point
     * to TOP_NUM.
     */
    private int[] father;

    /**
     * Immediate-dominator result from DomParser; getDomMap treats each value as the dfn of the
     * dominator of position i.
     */
    private int[] iDomInfo;

    /**
     * Stacks for the dominator-tree walk, one entry per level: whether that level's parent added
     * its class to classLink, its children, the position reached, the parent index and info, and
     * the running size sum.
     */
    private List<Boolean> classIndexAddList;

    private List<Integer> levelIndex;

    private List<Integer> levelPreIndex;

    private List<int[]> levelIndexItems;

    private List<Long> retainedSizeCountList;

    private List<int[]> levelPreInstInfo;

    /**
     * Class indices on the current dominator path; a descendant of the same class does not add its
     * retained size to the histogram again.
     */
    private Set<Integer> classLink;

    /**
     * Stacks for the reference walk: position reached, referenced indices, and the parent dfn at
     * each level.
     */
    private List<Integer> linkLevelIndex;

    private List<int[]> linkLevelItem;

    private List<Integer> linkPreNum;

    private AtomicInteger num;

    /**
     * Every IO helper listed here is closed in the finally block of resolveDom.
     */
    private List<IOClose> closableList = new ArrayList<>();

    private HprofParserListener listener;

    private DominateParser() {
    }

    /**
     * newInstance
     *
     * @param heapDumpHandler heapDumpHandler
     * @param index2ClassDumpMap index2ClassDumpMap
     * @param secondParser    secondParser
     * @param dirPath         dirPath
     * @param indexSize       indexSize
     * @return DominateParser
     */
    public static DominateParser newInstance(HeapDumpHandler heapDumpHandler,
                                             Map<Integer, GcClassDump> index2ClassDumpMap,
                                             HprofSecondParser secondParser, String dirPath, int indexSize) {
        // Only stores references, registers the two shallow/class readers for closing and calls
        // heapDumpHandler.clear(); gcRootIndexRef is captured before that call.
        DominateParser newInst = new DominateParser();
        newInst.dirPath = dirPath;
        newInst.gcRootIndexRef = heapDumpHandler.getGcRootIndexRef();
        newInst.heapDumpHandler = heapDumpHandler;
        newInst.instShallowIOUtils = secondParser.getInstShallowIOUtils();
        newInst.instClassIOUtils = secondParser.getInstClassIOUtils();
        newInst.closableList.add(newInst.instShallowIOUtils);
        newInst.closableList.add(newInst.instClassIOUtils);
        newInst.index2ClassDumpMap = index2ClassDumpMap;
        newInst.indexSize = indexSize;
        heapDumpHandler.clear();
        return newInst;
    }

    /**
     * init
     *
     * @param listener listener
     */
    public void init(HprofParserListener listener) {
        this.listener = listener;
    }

    /**
     * resolveDom
     *
     * @throws IOException IOException
     */
    public void resolveDom() throws IOException {
        // Phases run in order, and each depends on arrays built by the previous one; cancellation
        // is checked between them.
        try {
            log.info("domTree resolve start");
            resolveInstDesc();
            HprofParserListener.isCanceled(listener);
            long mills = System.currentTimeMillis();
            heapDumpHandler.getAllRefIOUtils().getOutBoundIndexWriter().ensureUsed();
            log.info("ensureUsed mill:{}", System.currentTimeMillis() - mills);
            indexDfnReverse();
            saveInstReachableInfo();
            HprofParserListener.isCanceled(listener);
            DomParser domParser = new DomParser(reachableInstTotal, dfn2Index, index2Dfn, dirPath, listener);
            iDomInfo = domParser.parse(father);
            HprofParserListener.isCanceled(listener);
            // Released as soon as the dominators are known, to lower peak memory.
            father = null;
            log.info("dom heap calculation begin");
            domIOUtils = new IndexRandomIOUtils(dirPath, "dominate.index",
                    indexSize);
            closableList.add(domIOUtils);
            getDomMap();
            HprofParserListener.isCanceled(listener);
            iDomInfo = null;
            log.info("Inst base calculation begin");
            instRetainedIOUtils =
                    new Index2LongRandomIOUtils(dirPath, "instRetained.index", indexSize, true);
            closableList.add(instRetainedIOUtils);
            histogram = new Int2ObjectMap<LongList>(LongList.class, index2ClassDumpMap.size());
            resolveInstBaseInfo();
            log.info("Save baseInfo over");
            heapDumpHandler.persistHistogram(histogram);
        } finally {
            // Runs on both success and exception, so files opened by any phase are closed.
            IOCloseUtil.close(closableList);
        }
    }

    /**
     * indexDfnReverse
     */
    private void indexDfnReverse() {
        // Sized by the highest dfn; one pass fills the inverse map for reachable indices and marks
        // every index still at -1 as unreachable.
        dfn2Index = new int[reachableInstTotal + 1];
        for (int i = 0; i < index2Dfn.length; i++) {
            if (index2Dfn[i] >= 0) {
                dfn2Index[index2Dfn[i]] = i;
                continue;
            }

            calculateAndSaveUnreachable(i);
        }
    }

    /**
     * calculateAndSaveUnreachable
     *
     * @param instIndex instIndex
     */
    private void calculateAndSaveUnreachable(int instIndex) {
        // Bit remainder of byte instIndex / 8 is set; for example index 13 sets mask 32 (bit 5) in
        // byte 1.
        int instSaveIndex = instIndex / 8;
        int remainder = instIndex % 8;
        byte resultTmp = instReachableArr[instSaveIndex];
        byte result;
        switch (remainder) {
            case 0:
                result = (byte) (resultTmp | (byte) 1);
                break;
            case 1:
                result = (byte) (resultTmp | (byte) 2);
                break;
            case 2:
                result = (byte) (resultTmp | (byte) 4);
                break;
            case 3:
                result = (byte) (resultTmp | (byte) 8);
                break;
            case 4:
                result = (byte) (resultTmp | (byte) 16);
                break;
            case 5:
                result = (byte) (resultTmp | (byte) 32);
                break;
            case 6:
                result = (byte) (resultTmp | (byte) 64);
                break;
            default:
                result = (byte) (resultTmp | (byte) 128);
                break;
        }

        instReachableArr[instSaveIndex] = result;
    }

    /**
     * saveInstReachableInfo
     *
     * @throws IOException IOException
     */
    private void saveInstReachableInfo() throws IOException {
        // Persists the bitset produced by indexDfnReverse, so that method must run first.
        String instReachableFilePath = dirPath + File.separator
                + "instReachable.index";
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream(instReachableFilePath), 8192))) {
            out.write(instReachableArr);
        }

        instReachableArr = null;
    }

    /**
     * resolveInstDesc
     *
     * @throws IOException IOException
     */
    private void resolveInstDesc() throws IOException {
        // Indices run from 0 to indexSize, with 0 reserved for the virtual top.
        int createBaseSize = indexSize + 1;
        index2Dfn = new int[createBaseSize];

        // one bit per instance index, set when the instance is unreachable
        instReachableArr = new byte[(createBaseSize / 8) + 1];
        Arrays.fill(instReachableArr, (byte) 0);

        Arrays.fill(index2Dfn, -1);
        father = new int[createBaseSize];
        // Starts at 1 so the top node holds dfn 1 and the first new root gets dfn 2.
        num = new AtomicInteger(TOP_NUM);
        index2Dfn[TOP_INDEX] = TOP_NUM;
        // Roots already reached from an earlier root are skipped inside linkInit, so each instance
        // gets exactly one dfn.
        for (int root : gcRootIndexRef.getAllKeys()) {
            linkInit(root);
        }

        // The reference reader is not needed after the walk; reachableInstTotal then equals the
        // last dfn handed out.
        heapDumpHandler.getAllRefIOUtils().closeReader();
        reachableInstTotal = num.get();
        gcRootIndexRef = null;
        log.info("ref dfs resolve over");
    }

    /**
     * Groups all positions i by their dominator iDomInfo[i]; example: [0,0,1,1,2] gives counts
     * 2,2,1, and key 0's group {0,1} is written once i reaches 1.
     */
    private void getDomMap() throws IOException {
        int[] domCountInfo = new int[iDomInfo.length];
        // First pass counts children per dominator so each group array can be allocated at its
        // exact size.
        for (int key : iDomInfo) {
            domCountInfo[key] += STEP;
        }

        HprofParserListener.isCanceled(listener);
        int[] indexInfo = new int[iDomInfo.length];
        int[][] domNumInfo = new int[iDomInfo.length][];
        try {
            for (int i = 0; i < iDomInfo.length; i++) {
                int key = iDomInfo[i];
                int[] domPoint = domNumInfo[key];
                if (domPoint == null) {
                    domPoint = new int[domCountInfo[key]];
                    domNumInfo[key] = domPoint;
                    indexInfo[key] = 0;
                }

                // A group is written and dropped the moment its count is met, so only partially
                // filled groups stay in memory.
                domPoint[indexInfo[key]] = i;
                indexInfo[key] += STEP;
                if (indexInfo[key] == domCountInfo[key]) {
                    // Insert and save the Dom relationship to the disk, and then clear its data.
                    saveDominateInfo(key, domPoint);
                    domNumInfo[key] = null;
                }
            }
        } finally {
            // The dominator writer is closed even on failure, which lets resolveInstBaseInfo read
            // the same file afterwards.
            domIOUtils.closeWriter();
        }

        dfn2Index = null;
        log.info("pares dom over");
    }

    /**
     * Iterative depth-first walk of the persisted dominator tree from the top node; each level's
     * running sum becomes its parent's retained size on pop.
     */
    private void resolveInstBaseInfo() throws IOException {
        classIndexAddList = new ArrayList<>();
        // Level 0 describes the top node: no instance info, no class added, children read from the
        // dominator file.
        classIndexAddList.add(false);
        levelPreInstInfo = new ArrayList<>();
        levelPreInstInfo.add(null);
        levelIndex = new ArrayList<>();
        levelIndex.add(0);
        levelPreIndex = new ArrayList<>();
        levelPreIndex.add(TOP_INDEX);
        levelIndexItems = new ArrayList<>();
        levelIndexItems.add(domIOUtils.readValue(TOP_INDEX));
        retainedSizeCountList = new ArrayList<>();
        retainedSizeCountList.add(0L);
        int level = 0;
        classLink = new HashSet<>();
        while (level >= 0) {
            int[] indexItems = levelIndexItems.get(level);
            int indexItemPosition = levelIndex.get(level);
            // All children of this level are done, so the level is popped and its parent is
            // finalized.
            if (indexItemPosition >= indexItems.length) {
                // re push the dominant tree of dfs, when it exits (re push the data of the previous level)
                level = resolveBaseInfoLevelPop(level);
                continue;
            }

            int instIndex = indexItems[indexItemPosition++];
            levelIndex.set(level, indexItemPosition);
            int instClassIndex = instClassIOUtils.readValue(instIndex);
            int shallowHeapSize = readShallowHeapSize(instIndex, instClassIndex);
            int[] instInfo = new int[] {shallowHeapSize, instClassIndex};
            // The child's shallow size joins this level's running sum, which already includes its
            // finished siblings' subtrees.
            Long retainedHeapSize = retainedSizeCountList.get(level) + shallowHeapSize;
            retainedSizeCountList.set(level, retainedHeapSize);
            int[] nextLevelIndexItems = domIOUtils.readValue(instIndex);

            // Determine that there is the domain object. First, push the value of the previous level,
            // then push the value of the current level
            if (nextLevelIndexItems != null) {
                level = resolveBaseInfoLevelAdd(level, nextLevelIndexItems, instIndex, instInfo);
                continue;
            }

            // A leaf adds its retained size to its class only when no dominator above it has the
            // same class.
            boolean isClassIndexExist = classLink.contains(instClassIndex);
            saveInstBaseInfo(instIndex, instInfo, 0L, !isClassIndexExist);
        }
    }

    /**
     * Order of size sources: a class object's own shallow size, then the class's fixed instance
     * size when positive, then the per-instance stored value.
     */
    private int readShallowHeapSize(int instIndex, int instClassIndex) throws IOException {
        GcClassDump gcClassDump = index2ClassDumpMap.get(instClassIndex);
        int result;
        if (Objects.nonNull(index2ClassDumpMap.get(instIndex))) {
            result = index2ClassDumpMap.get(instIndex).getShallowHeapSize();
        } else if (Objects.nonNull(gcClassDump) && gcClassDump.getInstanceRealSize() > 0) {
            result = gcClassDump.getInstanceRealSize();
        } else {
            result = instShallowIOUtils.readValue(instIndex);
        }

        return result;
    }

    /**
     * classIndexAddList records whether this level newly put the class on the path, so the pop
     * removes only what this level added.
     */
    private int resolveBaseInfoLevelAdd(int level, int[] nextDfnItems, int instIndex,
                                        int[] instInfo) {
        int classIndex = instInfo[1];
        classIndexAddList.add(classLink.add(classIndex));
        // A class object also goes on the path, so instances of that class below it do not add
        // their retained size again.
        if (index2ClassDumpMap.containsKey(instIndex)) {
            classLink.add(instIndex);
        }

        levelIndex.add(0);
        levelPreIndex.add(instIndex);
        levelPreInstInfo.add(instInfo);
        levelIndexItems.add(nextDfnItems);
        retainedSizeCountList.add(0L);
        return level + 1;
    }

    /**
     * Example: top, then A (shallow 10), then leaf B (shallow 5); B is saved with 5, this pop adds
     * 5 to level 0, making 15, and A is saved with 10 + 5 = 15.
     */
    private int resolveBaseInfoLevelPop(int level) {
        Integer preInstIndex = levelPreIndex.remove(level);
        levelIndex.remove(level);
        Long retainedCount = retainedSizeCountList.remove(level);
        // Level 0 is the top node and has no parent level to receive its sum.
        if (level > 0) {
            retainedSizeCountList.set(level - STEP,
                    retainedSizeCountList.get(level - STEP) + retainedCount);
        }

        int[] preInstInfo = levelPreInstInfo.remove(level);
        boolean isClassIndexAdd = classIndexAddList.remove(level);
        levelIndexItems.remove(level);
        classLink.remove(preInstIndex);
        if (isClassIndexAdd) {
            int instClassIndex = preInstInfo[1];
            classLink.remove(instClassIndex);
        }

        saveInstBaseInfo(preInstIndex, preInstInfo, retainedCount, isClassIndexAdd);
        return level - STEP;
    }

    /**
     * saveInstHistogramInfo
     *
     * @param classIndex        classIndex
     * @param shallowHeapSource shallowHeapSource
     * @param retainedHeapSource retainedHeapSource
     * @param isClassInst        isClassInst
     * @param isAddRetained        isAddRetained
     */
    private void saveInstHistogramInfo(int classIndex, long shallowHeapSource, long retainedHeapSource,
                                       boolean isClassInst, boolean isAddRetained) {
        // Record layout is [instance count, shallow sum, retained sum]; for a class object only
        // the retained sum changes.
        LongList record = histogram.get(classIndex);
        int instNumAdd = isClassInst ? 0 : STEP;
        long shallowHeap = isClassInst ? 0 : shallowHeapSource;
        long retainedHeap = isAddRetained ? retainedHeapSource : 0;
        if (Objects.isNull(record)) {
            record = new LongList(3);
            record.add(instNumAdd);
            record.add(shallowHeap);
            record.add(retainedHeap);
        } else {
            record.replace(0, record.get(0) + instNumAdd);
            record.replace(1, record.get(1) + shallowHeap);
            record.replace(2, record.get(2) + retainedHeap);
        }

        histogram.put(classIndex, record);
    }

    /**
     * Rewrites the child dfns in place into instance indices and stores them under the dominator's
     * instance index.
     */
    private void saveDominateInfo(int preDfn, int[] subNodeDfn) throws IOException {
        for (int i = 0; i < subNodeDfn.length; i++) {
            subNodeDfn[i] = dfn2Index[subNodeDfn[i]];
        }

        domIOUtils.write(dfn2Index[preDfn], subNodeDfn);
    }

    private void saveInstBaseInfo(int preIndex, int[] preInstInfo, long childrenDomRetainedSize,
                                  boolean isAddRetained) {
        // The top node has no info, so its shallow size counts as 0 and only its children's total
        // remains.
        long shallowSize = Objects.isNull(preInstInfo) ? 0L : preInstInfo[0];
        long retainedSize = shallowSize + childrenDomRetainedSize;
        if (preIndex == TOP_INDEX) {
            allHeapSize = retainedSize;
            return;
        }

        Optional.ofNullable(preInstInfo).ifPresent(info -> {
            int classIndex = info[1];
            saveInstHistogramInfo(classIndex, shallowSize, retainedSize, Boolean.FALSE, isAddRetained);
        });
        // When the instance is itself a class object, its retained size is also added to its own
        // histogram row.
        if (index2ClassDumpMap.containsKey(preIndex)) {
            saveInstHistogramInfo(preIndex, shallowSize, retainedSize, Boolean.TRUE, Boolean.TRUE);
        }

        instRetainedIOUtils.write(preIndex, retainedSize);
    }

    /**
     * A root that already has a dfn was reached from an earlier root and is not walked again.
     */
    private void linkInit(int instIndex) throws IOException {
        boolean isExist = initNum(instIndex);
        if (!isExist) {
            convertRef2Dfs(instIndex);
        }
    }

    private void convertRef2Dfs(int idIndex) throws IOException {
        // Every root's walk parent is the virtual top, dfn 1.
        father[index2Dfn[idIndex]] = TOP_NUM;
        int[] refList = getRefInfo(idIndex);
        if (refList != null) {
            linkLevelIndex = new ArrayList<>();
            linkLevelIndex.add(0);
            linkLevelItem = new ArrayList<>();
            linkLevelItem.add(refList);
            linkPreNum = new ArrayList<>();
            linkPreNum.add(index2Dfn[idIndex]);
            // Empty loop: getDfsLevel advances one step per call and returns -1 once the root's
            // level is popped.
            for (int level = 0; level >= 0; level = getDfsLevel(level)) {
            }
        }
    }

    /**
     * Each call either pops an exhausted level or visits one reference; only a first visit records
     * a parent and may push a deeper level.
     */
    private int getDfsLevel(int dfsLevel) throws IOException {
        int levelTemp = dfsLevel;
        int[] forItem = linkLevelItem.get(levelTemp);
        int forItemIndex = linkLevelIndex.get(levelTemp);
        if (linkLevelIndex.get(levelTemp) >= linkLevelItem.get(levelTemp).length) {
            // re push the result set of dfs (re push the data of the previous level)
            linkLevelItem.remove(levelTemp);
            linkPreNum.remove(levelTemp);
            linkLevelIndex.remove(levelTemp);
            levelTemp -= STEP;
            return levelTemp;
        }

        // A reference already numbered is skipped, so father holds one walk-tree parent per dfn
        // even when the graph has cycles.
        int forItemI = forItem[forItemIndex++];
        linkLevelIndex.set(levelTemp, forItemIndex);
        boolean isExist = initNum(forItemI);
        if (!isExist) {
            father[index2Dfn[forItemI]] = linkPreNum.get(levelTemp);
            int[] forItemIRef = getRefInfo(forItemI);
            if (Objects.nonNull(forItemIRef)) {
                levelTemp += STEP;
                linkLevelItem.add(forItemIRef);
                linkPreNum.add(index2Dfn[forItemI]);
                linkLevelIndex.add(0);
            }
        }

        return levelTemp;
    }

    /**
     * Root references come from the in-memory root map; any other index falls back to the outbound
     * reference file.
     */
    private int[] getRefInfo(int idIndex) throws IOException {
        int[] refIndexArray = gcRootIndexRef.get(idIndex);
        if (Objects.isNull(refIndexArray)) {
            refIndexArray = heapDumpHandler.getAllRefIOUtils().readValue(idIndex);
        }

        return refIndexArray;
    }

    /**
     * Returns true when the index already has a dfn; otherwise it hands out the next dfn in visit
     * order and returns false.
     */
    private boolean initNum(int idIndex) {
        boolean isPassResult = true;
        int dfn = index2Dfn[idIndex];
        if (dfn == -1) {
            dfn = num.addAndGet(TOP_NUM);
            index2Dfn[idIndex] = dfn;
            isPassResult = false;
        }

        return isPassResult;
    }
}
