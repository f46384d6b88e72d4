/*
 * Finds, for each instance in refInstArr, a shortest reference path from a GC root by
 * breadth-first search over the instance reference index, then totals per-instance counts and
 * shallow sizes along those paths and writes them out. parse sizes its per-instance arrays from
 * instCount, so setInstCount must be called first. It then loads the target shallow sizes and the
 * edges to skip, walks level by level through calculateShortestPath, and finally calls
 * saveRefObjects2File. The search state (visited flags, parent links, counters) lives in instance
 * fields shared by these methods, so one parser object serves a single parse run.
 */
package com.huawei.r2d2.be.hprof.parse;

import com.huawei.r2d2.be.hprof.code.IndexFileCodes;
import com.huawei.r2d2.be.hprof.code.ReferenceEnum;
import com.huawei.r2d2.be.hprof.entity.GcRootDump;
import com.huawei.r2d2.be.hprof.io.BufferedRandomAccessFile;
import com.huawei.r2d2.be.hprof.persist.impl.IntIndexWriter;
import com.huawei.r2d2.be.hprof.persist.impl.One2ManyReader;
import com.huawei.r2d2.be.hprof.persist.impl.SimpleRandomIndexWriter;
import com.huawei.r2d2.be.hprof.structure.Int2ObjectMap;
import com.huawei.r2d2.be.hprof.structure.IntList;
import com.huawei.r2d2.be.hprof.structure.IntSet;
import com.huawei.r2d2.be.hprof.util.ArrayUtil;
import com.huawei.r2d2.be.hprof.util.InstResolveUtil;
import com.huawei.thor.util.RestrictedFileUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class InstanceRefParser {

    public static final String MERGE_SHORTEST_INST_FILE = "instanceInfo";

    public static final String MERGE_SHORTEST_REF_FILE = "shortestRefInfo.index";

    public static final String MERGE_SHORTEST_BASE = "mergeShortest";

    /**
     * Slots in the two-element long record written per instance to MERGE_SHORTEST_INST_FILE: the
     * referenced-object count first, then the summed shallow size.
     */
    public static final int PATH_INST_REF_OBJECTS_SEQ = 0;
    public static final int PATH_INST_REF_SHALLOW_SEQ = 1;

    private static final String FILE_INST_REF = "instRef.index";

    private static final int DEFAULT_SIZE = 2048;

    private static final int PAGE_SIZE = 1024;

    @Setter
    private int instCount;

    private int existRefInstCount;

    private boolean isExcludeSoftRef;

    private boolean isExcludeWeakRef;

    private boolean isExcludePhantomRef;

    /**
     * Visited flags indexed by instance. An instance is marked when first queued, so it is
     * expanded at most once and the path it keeps has the fewest edges from a root.
     */
    private boolean[] existInst;

    /**
     * Target instances; a subscript into this array also indexes refInstShallowArr.
     */
    private int[] refInstArr;

    private int[] refInstShallowArr;

    /**
     * Parent link per instance on the merged paths: -2 means not on any path, -1 marks a root that
     * starts a path, and any other value is the previous instance on the path.
     */
    private int[] outBoundRefArr;
    /** index is the inst, value is the count of ref insts reached through it */
    private int[] refObjectsCountArr;

    /**
     * Sum of the shallow sizes of the targets whose paths pass through each instance, kept in step
     * with refObjectsCountArr.
     */
    private int[] instRefShallowCountArr;

    private String dirPath;
    private String histogramRefFolder;

    /**
     * Edges to skip, keyed by the referenced instance and holding the set of referring instances;
     * filled by initExcludeRef from the enabled reference kinds.
     */
    private Int2ObjectMap<IntSet> excludeRef;

    private Int2ObjectMap<GcRootDump> gcRootDumpMap;

    private One2ManyReader instRefReader;

    /**
     * constructor.
     *
     * @param dirPath dir
     * @param histogramRefFolder histogramRef folder name
     * @param refInstArr refInstList to cal short path
     * @param gcRootDumpMap gcRootMap to cal object refCount
     * @param excludeRefFlags exclude Ref
     */
    public InstanceRefParser(String dirPath, String histogramRefFolder, int[] refInstArr,
            Int2ObjectMap<GcRootDump> gcRootDumpMap, boolean[] excludeRefFlags) {
        this.dirPath = dirPath;
        this.refInstArr = refInstArr;
        // excludeRefFlags must hold at least three entries, read as soft, weak and phantom in that
        // order.
        this.isExcludeSoftRef = excludeRefFlags[0];
        this.isExcludeWeakRef = excludeRefFlags[1];
        this.isExcludePhantomRef = excludeRefFlags[2];
        this.excludeRef = new Int2ObjectMap<>(IntSet.class);
        this.histogramRefFolder = histogramRefFolder;
        this.gcRootDumpMap = gcRootDumpMap;
    }

    /**
     * parse.
     *
     * @throws IOException e
     */
    public void parse() throws IOException {

        // All arrays are indexed directly by instance number, hence the extra slot so that index
        // instCount is valid.
        this.existInst = new boolean[this.instCount + 1];
        this.outBoundRefArr = new int[this.instCount + 1];
        Arrays.fill(this.outBoundRefArr, -2);
        this.refObjectsCountArr = new int[this.instCount + 1];
        this.instRefShallowCountArr = new int[this.instCount + 1];

        log.info("start parse shortest2GcRoot");

        // Shallow sizes come back in the same order as refInstArr, so subscript k gives the
        // shallow size of refInstArr[k].
        this.refInstShallowArr = InstResolveUtil.findShallowByIndexArray(this.dirPath, this.refInstArr);
        log.info("refInst shallow find over");

        this.initExcludeRef();

        File file = new File(dirPath + File.separator + FILE_INST_REF);
        // Two separate handles on the same index file go to One2ManyReader, one for header reads
        // and one for body reads, so each keeps its own file position.
        try (BufferedRandomAccessFile headerIn = new BufferedRandomAccessFile(new RandomAccessFile(file, "r"));
                BufferedRandomAccessFile bodyIn = new BufferedRandomAccessFile(new RandomAccessFile(file, "r"))) {

            this.instRefReader = new One2ManyReader(headerIn, bodyIn, file.length());

            int[] gcRootInst = gcRootDumpMap.getAllKeys();
            List<int[]> levelPathList = new ArrayList<>();

            // Each root starts level zero with a one-element path and is marked visited, so no
            // later edge re-enters it.
            for (int item : gcRootInst) {
                this.existInst[item] = true;
                levelPathList.add(new int[] {item});
            }

            IntList nextLevelList = new IntList(DEFAULT_SIZE);

            IntList itemList = new IntList(gcRootInst);
            // itemList and levelPathList are parallel: the i-th path ends at the i-th item. The
            // loop ends when a level yields no new instance, or when calculateShortestPath returns
            // an empty list once the count limit is reached.
            while (!(levelPathList.isEmpty())) {
                levelPathList = this.calculateShortestPath(itemList, levelPathList, nextLevelList);
                itemList = nextLevelList;
                nextLevelList = new IntList(DEFAULT_SIZE);
            }
        } finally {
            if (Objects.nonNull(instRefReader)) {
                this.instRefReader.close();
            }
        }

        log.info("shortestPath2Root over");
        this.saveRefObjects2File();
        log.info("save ref Objects to file over ");
        RestrictedFileUtils.restrictReadOnlyFileAccess(this.dirPath);
    }

    /**
     * Merges the reference relations of each enabled kind into excludeRef; a key found under
     * several kinds gets a single set holding the union of their values.
     */
    private void initExcludeRef() throws IOException {

        if (this.isExcludeSoftRef) {
            InstResolveUtil.findReferenceRelation(this.dirPath,
                ReferenceEnum.SOFT_REFERENCE).forEach((key, value) -> {
                    IntSet excludeSet = this.excludeRef.get(key);
                    if (Objects.isNull(excludeSet)) {
                        excludeSet = new IntSet(value.size());
                        this.excludeRef.put(key, excludeSet);
                    }
                    for (int item : value.values()) {
                        excludeSet.add(item);
                    }
                });
        }
        if (this.isExcludeWeakRef) {
            InstResolveUtil.findReferenceRelation(this.dirPath,
                ReferenceEnum.WEAK_REFERENCE).forEach((key, value) -> {
                    IntSet excludeSet = this.excludeRef.get(key);
                    if (Objects.isNull(excludeSet)) {
                        excludeSet = new IntSet(value.size());
                        this.excludeRef.put(key, excludeSet);
                    }
                    for (int item : value.values()) {
                        excludeSet.add(item);
                    }
                });
        }
        if (this.isExcludePhantomRef) {
            InstResolveUtil.findReferenceRelation(this.dirPath,
                ReferenceEnum.PHANTOM_REFERENCE).forEach((key, value) -> {
                    IntSet excludeSet = this.excludeRef.get(key);
                    if (Objects.isNull(excludeSet)) {
                        excludeSet = new IntSet(value.size());
                        this.excludeRef.put(key, excludeSet);
                    }
                    for (int item : value.values()) {
                        excludeSet.add(item);
                    }
                });
        }
    }

    /**
     * Writes one long[2] record per instance with a positive count, so instances that lie on no
     * path are omitted. It then writes the whole outBoundRefArr, -2 entries included, as an int
     * index in histogramRefFolder.
     */
    private void saveRefObjects2File() throws IOException {
        SimpleRandomIndexWriter writer = null;
        try {
            writer = new SimpleRandomIndexWriter(this.histogramRefFolder,
                    MERGE_SHORTEST_INST_FILE);
            long[] infos = new long[2];
            for (int i = 0; i < this.refObjectsCountArr.length; i++) {
                if (this.refObjectsCountArr[i] > 0) {
                    infos[PATH_INST_REF_OBJECTS_SEQ] = this.refObjectsCountArr[i];
                    infos[PATH_INST_REF_SHALLOW_SEQ] = this.instRefShallowCountArr[i];
                    writer.writeMap(i, infos);
                }
            }
        } finally {
            if (Objects.nonNull(writer)) {
                writer.close();
            }
        }

        String histogramRefFile = IndexFileCodes.getFilePath(
                this.histogramRefFolder, MERGE_SHORTEST_REF_FILE);

        try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(histogramRefFile)))) {
            IntIndexWriter histogramRefWriter = new IntIndexWriter();
            histogramRefWriter.openStream(dos, 0, PAGE_SIZE);
            histogramRefWriter.addAll(this.outBoundRefArr);
            histogramRefWriter.closeStream();
        }
    }

    /**
     * Expands one breadth-first level. It records the path of each item that is a target, then
     * queues every unvisited, non-excluded neighbour with its path extended by one. New items and
     * new paths are appended together, so the returned list stays parallel to nextLevelItem.
     */
    private List<int[]> calculateShortestPath(IntList levelItem,
            List<int[]> levelPathList, IntList nextLevelItem) throws IOException {

        List<int[]> nextLevelPathList = new ArrayList<>(DEFAULT_SIZE);

        for (int i = 0; i < levelItem.size(); i++) {
            int inst = levelItem.get(i);
            // A non-negative result means inst is a target and gives its subscript into refInstArr
            // and refInstShallowArr.
            int instIndex = ArrayUtil.getIndex(inst, this.refInstArr);

            // contain inst, need merge shortestPath and count;
            if (instIndex >= 0) {
                levelPathList.get(i);
                this.existRefInstCount++;
                this.mergePathsAndCountRefObjs(levelPathList.get(i), instIndex);
            }

            // Once existRefInstCount reaches instCount, the rest of the level is skipped, and the
            // empty list returned below ends the loop in parse.
            if (this.existRefInstCount == this.instCount) {
                break;
            }

            int[] levelPath = levelPathList.get(i);
            int[] toInstArr = this.instRefReader.getValue(inst);
            for (int item : toInstArr) {
                // An excluded edge does not mark its target visited, so the target can still be
                // reached later through another referrer.
                if (!this.existInst[item]) {
                    if (!this.checkNeedExcludeRef(inst, item)) {
                        this.existInst[item] = true;
                        nextLevelItem.add(item);
                        // Each child gets its own copy of the path, e.g. [3, 8] extended by 14
                        // gives [3, 8, 14]. Without the copy, all children of one item would write
                        // into the same parent array.
                        int[] nextLevelPath = new int[levelPath.length + 1];
                        System.arraycopy(levelPath, 0, nextLevelPath, 0, levelPath.length);
                        nextLevelPath[nextLevelPath.length - 1] = item;
                        nextLevelPathList.add(nextLevelPath);
                    }
                }
            }
        }
        if (this.existRefInstCount == this.instCount) {
            return new ArrayList<>();
        }
        return nextLevelPathList;
    }

    /**
     * True when the edge from -> to is listed for exclusion, that is when excludeRef holds from in
     * the set stored under to.
     */
    private boolean checkNeedExcludeRef(int from, int to) {
        IntSet excludeSet = this.excludeRef.get(to);
        if (Objects.nonNull(excludeSet)) {
            return excludeSet.contains(from);
        }
        return false;
    }

    /**
     * Adds one target to every instance on its path and records parent links. For path [5, 9, 12]
     * with target shallow size 40: outBoundRefArr[5] = -1, [9] = 5 and [12] = 9, and instances 5,
     * 9 and 12 each gain 1 in refObjectsCountArr and 40 in instRefShallowCountArr. Paths are built
     * by extending the parent's path, so shared prefixes write identical links.
     */
    private void mergePathsAndCountRefObjs(int[] path, int refInstSubscript) {

        // the path starts at a gc root, which has no outbound ref, always -1;
        this.outBoundRefArr[path[0]] = -1;

        int refInstShallow = this.refInstShallowArr[refInstSubscript];

        for (int i = 0; i < path.length - 1; i++) {
            int fromInstIndex = path[i];
            this.refObjectsCountArr[fromInstIndex]++;
            this.instRefShallowCountArr[fromInstIndex] += refInstShallow;
            this.outBoundRefArr[path[i + 1]] = fromInstIndex;
        }
        // The loop stops one short so it can read path[i + 1], so the target at the end of the
        // path is counted here.
        this.refObjectsCountArr[path[path.length - 1]]++;
        this.instRefShallowCountArr[path[path.length - 1]] += refInstShallow;
    }
}
