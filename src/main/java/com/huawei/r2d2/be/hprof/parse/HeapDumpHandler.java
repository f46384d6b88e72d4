/*
 * Builds the object reference index for a heap dump during its second parse pass.
 * beforeSecondParse must run first: it opens the random-access reference writer, runs
 * ClazzDumpParser over the class dumps, and records the primitive-array class indexes and the
 * soft, weak and phantom Reference class id sets. Each add method then writes one record per
 * object: its class id plus its nonzero referenced ids. GC roots from addGcRoot wait in a buffer
 * until their object's record arrives. afterSecondParse then writes the synthetic records 0 and
 * -1, the Reference pair files, and closes the writer.
 */
package com.huawei.r2d2.be.hprof.parse;

import com.huawei.r2d2.be.hprof.code.IndexFileCodes;
import com.huawei.r2d2.be.hprof.code.ReferenceEnum;
import com.huawei.r2d2.be.hprof.entity.GcRootDump;
import com.huawei.r2d2.be.hprof.entity.HField;
import com.huawei.r2d2.be.hprof.entity.sub.GcClassDump;
import com.huawei.r2d2.be.hprof.entity.sub.GcInstanceDump;
import com.huawei.r2d2.be.hprof.entity.sub.GcObjArrayDump;
import com.huawei.r2d2.be.hprof.entity.sub.GcPrimArrayDump;
import com.huawei.r2d2.be.hprof.io.IndexWriterWrapper;
import com.huawei.r2d2.be.hprof.parse.policy.ClazzDumpParser;
import com.huawei.r2d2.be.hprof.persist.impl.IntIndexWriter;
import com.huawei.r2d2.be.hprof.persist.impl.RefIndexRandomIOUtils;
import com.huawei.r2d2.be.hprof.structure.Int2ObjectMap;
import com.huawei.r2d2.be.hprof.structure.IntList;
import com.huawei.r2d2.be.hprof.structure.Long2ObjectMap;
import com.huawei.r2d2.be.hprof.structure.LongList;
import com.huawei.r2d2.be.hprof.structure.LongSet;
import com.huawei.r2d2.be.hprof.util.IndexFileUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.CollectionUtils;

@Slf4j
public class HeapDumpHandler {
    /**
     * Roots whose object record has already been seen, keyed by object id; filled only by
     * moveRealGcRoot and read by convertGcRootId2Index.
     */
    private Long2ObjectMap<GcRootDump> gcRootDumpMap = new Long2ObjectMap<>(GcRootDump.class);

    /**
     * Built in afterSecondParse: maps each root's index to the indexes of its inbound ids, keeping
     * only ids whose index is not negative.
     */
    @Getter
    private Int2ObjectMap<int[]> gcRootIndexRef;

    /**
     * Translates object ids to dense indexes through getIndex; a negative index is treated as an
     * object that is not alive.
     */
    private LongList index2Id;

    /**
     * Roots reported by addGcRoot whose object record has not arrived yet; moveRealGcRoot removes
     * an entry when the matching id is written, and entries never matched are never persisted.
     */
    private Long2ObjectMap<GcRootDump> gcRootDumpMapBuffer = new Long2ObjectMap<>(GcRootDump.class);

    /**
     * 把实例的in-bound存储到硬盘上，方便检索.
     * 提供按照索引id从对应文件中读取引用关系.
     */
    @Getter
    private RefIndexRandomIOUtils allRefIOUtils;

    /**
     * 基础数据类型对应的类索引.
     */
    @Getter
    private int[][] primClassIndexMap;

    /**
     * Thread serial number to that thread's root, so later roots carrying the same serial can be
     * attached to the thread's inbound list.
     */
    private Long2ObjectMap<GcRootDump> threadObjMap = new Long2ObjectMap<>(GcRootDump.class);

    private long javaClassLoaderId;
    private IndexWriterWrapper indexWriterWrapper;
    private String dirPath;

    /**
     * Reference subclass ids from ClazzDumpParser; an instance of one of these classes gets its
     * referent pair recorded.
     */
    private LongSet softRefClassIdSet;
    private LongSet weakRefClassIdSet;
    private LongSet phantomRefClassIdSet;

    /**
     * Flat pair lists laid out as reference index, referent index, reference index, referent index
     * and so on; the constructor sizes are only initial capacities.
     */
    private IntList softReferenceMap;
    private IntList weakReferenceMap;
    private IntList phantomReferenceMap;


    /**
     * The path is the output directory, used by the histogram writer and for the Reference files.
     */
    public HeapDumpHandler(String path) throws IOException {
        this.indexWriterWrapper = new IndexWriterWrapper(path);
        this.dirPath = path;
        this.softReferenceMap = new IntList(10000);
        this.weakReferenceMap = new IntList(1000);
        this.phantomReferenceMap = new IntList(100);
    }

    /**
     * Must run before any add method, since those read allRefIOUtils, the Reference class sets and
     * primClassIndexMap. The parser gets both root maps and the writer, so it can record
     * class-level data before instances arrive.
     */
    public void beforeSecondParse(Map<Long, GcClassDump> classDumpMap, LongList index2Id) throws IOException {
        this.allRefIOUtils = new RefIndexRandomIOUtils(dirPath, "instRef.index", index2Id);
        this.index2Id = index2Id;
        ClazzDumpParser clazzDumpParser = new ClazzDumpParser(classDumpMap, gcRootDumpMap, gcRootDumpMapBuffer, allRefIOUtils);
        clazzDumpParser.parse();

        this.javaClassLoaderId = clazzDumpParser.getJavaLangClassLoader();

        // Twelve slots indexed by the primitive type code; slot k holds a one-element array with
        // the index of that primitive's class, so a primitive array's record is only its class.
        primClassIndexMap = new int[12][];
        clazzDumpParser.getPrimClassDescriptorMap().forEach((k, v) -> {
            primClassIndexMap[k.byteValue()] = new int[]{index2Id.getIndex(v)};
        });

        softRefClassIdSet = clazzDumpParser.getSoftRefClassIdSet();
        weakRefClassIdSet = clazzDumpParser.getWeakRefClassIdSet();
        phantomRefClassIdSet = clazzDumpParser.getPhantomRefClassIdSet();
    }

    /**
     * Needs every add call finished, because the root conversion reads the complete gcRootDumpMap.
     * clearReference nulls the Reference sets and lists, so no instance dumps can follow.
     */
    public void afterSecondParse() throws IOException {
        addSystemLoaderClass();
        convertGcRootId2Index();

        writeReference();
        allRefIOUtils.closeWriter();
    }

    /**
     * A positive serial number ties the root to a thread. A THREAD root reuses any buffered root
     * with the same id, so a thread object reported twice keeps one record. Any other typed root
     * is appended to its thread root's inbound list instead of becoming a root itself. Without a
     * serial, the id is buffered once, and a repeat report only overwrites the type, so the last
     * type wins.
     */
    public void addGcRoot(long id, GcRootDump.GcRootEnum gcRootEnum, long serialNumber) {
        GcRootDump gcRoot = GcRootDump.builder().id(id).type(gcRootEnum).build();

        if (serialNumber > 0) {
            if (Objects.equals(gcRootEnum, GcRootDump.GcRootEnum.THREAD)) {
                GcRootDump oldGcRoot = gcRootDumpMapBuffer.get(id);
                if (oldGcRoot == null) {
                    threadObjMap.put(serialNumber, gcRoot);
                    gcRootDumpMapBuffer.put(id, gcRoot);
                } else {
                    gcRoot = oldGcRoot;
                    threadObjMap.put(serialNumber, gcRoot);
                }
            } else {
                gcRoot = threadObjMap.get(serialNumber);
                gcRoot.addInBoundRefList(id);
            }
            return;
        }

        if (Objects.isNull(gcRootDumpMapBuffer.get(id))) {
            gcRootDumpMapBuffer.put(id, gcRoot);
        } else {
            gcRootDumpMapBuffer.get(id).setType(gcRootEnum);
        }
    }


    /**
     * The record starts with the class id, followed by each positive field reference. For example,
     * class 7 with fields [12, 0, 30] gives [7, 12, 30]; the extra capacity slot is for the class
     * id.
     */
    public void addGcInstanceDump(GcInstanceDump gcInstanceDump) throws IOException {
        LongList refFieldIds = gcInstanceDump.getRefFieldIds();
        int initSize = refFieldIds == null ? 1 : refFieldIds.size() + 1;
        LongList lowerRef = new LongList(initSize);
        lowerRef.add(gcInstanceDump.getClassId());

        if (!Objects.isNull(refFieldIds)) {
            addElementsToInBoundRefList(refFieldIds, lowerRef);
        }

        // 单独处理Reference 的referent
        handleReferenceRelation(gcInstanceDump);

        // If this object is a buffered root, the record written is the merged list returned by the
        // root's addInBoundRefList rather than lowerRef alone.
        LongList totalFloorRef = moveRealGcRoot(gcInstanceDump.getId(), lowerRef);
        allRefIOUtils.write(gcInstanceDump.getId(), totalFloorRef);
    }

    private void handleReferenceRelation(GcInstanceDump gcInstanceDump) {
        if (softRefClassIdSet.contains(gcInstanceDump.getClassId())) {
            filledReferenceRelation(gcInstanceDump, softReferenceMap);
        } else if (weakRefClassIdSet.contains(gcInstanceDump.getClassId())) {
            filledReferenceRelation(gcInstanceDump, weakReferenceMap);
        } else if (phantomRefClassIdSet.contains(gcInstanceDump.getClassId())) {
            filledReferenceRelation(gcInstanceDump, phantomReferenceMap);
        }
    }

    /**
     * Only the first field named referent is used, and only when its id is positive. Both the
     * Reference object and its referent are stored as indexes.
     */
    private void filledReferenceRelation(GcInstanceDump gcInstanceDump, IntList referenceMap) {
        List<HField> instFields = gcInstanceDump.getInstFields();
        instFields.stream()
                .filter(item -> "referent".equals(item.getName()))
                .findAny()
                .filter(item -> item.getId() > 0)
                .ifPresent(item -> {
                    referenceMap.add(index2Id.getIndex(gcInstanceDump.getId()));
                    referenceMap.add(index2Id.getIndex(item.getId()));
                });
    }

    /**
     * 如果在gcRootDumpMapBuffer中,就是真正的GCRoot,移入gcRootDumpMap并合并FloorRef.
     * 否则原样返回FloorRef.
     */
    private LongList moveRealGcRoot(long id, LongList floorRef) {
        // The isEmpty check skips the lookup once every root has been matched. remove also
        // guarantees each root moves at most once.
        if (!gcRootDumpMapBuffer.isEmpty()) {
            GcRootDump realGcRoot = gcRootDumpMapBuffer.remove(id);
            if (realGcRoot != null) {
                gcRootDumpMap.put(id, realGcRoot);
                return realGcRoot.addInBoundRefList(floorRef);
            }
        }
        return floorRef;
    }

    private void addElementsToInBoundRefList(LongList refFieldIds, LongList lowerRef) {
        for (int i = 0; i < refFieldIds.size(); i++) {
            long value = refFieldIds.get(i);
            if (value > 0) {
                lowerRef.add(value);
            }
        }
    }

    /**
     * Same layout as instance records: the class id, then the array elements with zero (null)
     * slots dropped.
     */
    public void addGcObjArrayDump(GcObjArrayDump gcObjArrayDump) throws IOException {
        List<Long> objIds = gcObjArrayDump.getObjIds();
        int initSize = objIds == null ? 1 : objIds.size() + 1;
        LongList lowerRef = new LongList(initSize);
        lowerRef.add(gcObjArrayDump.getClassId());

        if (!CollectionUtils.isEmpty(objIds)) {
            LongList finalLowerRef = lowerRef;
            objIds.stream().filter(address -> address > 0L).forEach(finalLowerRef::add);
        }

        LongList floorRef = moveRealGcRoot(gcObjArrayDump.getId(), lowerRef);
        allRefIOUtils.write(gcObjArrayDump.getId(), floorRef);
    }

    /**
     * Called with null only to move a matching root out of the buffer; the returned list is
     * discarded. The record is the shared class-index array for the array's type code, which must
     * be a slot filled in beforeSecondParse.
     */
    public void addGcPrimArrayDump(GcPrimArrayDump gcPrimArrayDump) throws IOException {
        moveRealGcRoot(gcPrimArrayDump.getId(), null);
        allRefIOUtils.write(gcPrimArrayDump.getId(), primClassIndexMap[gcPrimArrayDump.getType()]);
    }

    /**
     * Releases the parse-time maps for garbage collection; call it only after afterSecondParse,
     * because the add and finishing methods read these fields.
     */
    public void clear() {
        gcRootDumpMap = null;
        primClassIndexMap = null;
        threadObjMap = null;
        gcRootDumpMapBuffer = null;
        index2Id = null;
    }

    public void persistHistogram(Int2ObjectMap<LongList> classInstanceMap) throws IOException {
        indexWriterWrapper.writeHistogram(classInstanceMap);
    }

    /**
     * Record 0 holds the class loader class id found by the parser.
     */
    private void addSystemLoaderClass() throws IOException {
        // 使用0作为id,-1已被gcRoot索引占用.
        LongList lowerRefList = new LongList(2);
        lowerRefList.add(javaClassLoaderId);
        allRefIOUtils.write(0, lowerRefList);
    }

    /**
     * Gives each real root its index, converts its inbound ids to live indexes, and stores the
     * root under that index. floorRefCount sums the inbound ids before filtering, and it is an
     * AtomicInteger only so the lambda can update it. The method then writes record -1 listing
     * every root index and saves the index-keyed root map.
     */
    private void convertGcRootId2Index() throws IOException {
        this.gcRootIndexRef = new Int2ObjectMap<>(int[].class);
        AtomicInteger floorRefCount = new AtomicInteger();

        Int2ObjectMap<GcRootDump> gcRootWithIndexMap = new Int2ObjectMap<>(GcRootDump.class);
        gcRootDumpMap.forEach((root, gcRootDump) -> {
            int rootIndex = index2Id.getIndex(root);

            gcRootDump.setIndex(rootIndex);

            LongList inBoundRefList = gcRootDump.getInBoundRefList();
            IntList refIndexList = new IntList(inBoundRefList.size());
            if (Objects.nonNull(inBoundRefList)) {
                inBoundRefConvert(inBoundRefList, refIndexList);
                floorRefCount.addAndGet(inBoundRefList.size());
            }

            gcRootWithIndexMap.put(rootIndex, gcRootDump);
            gcRootIndexRef.put(rootIndex, refIndexList.getValues());
        });

        allRefIOUtils.write(-1, gcRootIndexRef.getAllKeys());
        IndexFileUtil.saveGcRootDumpMap(gcRootWithIndexMap, dirPath);

        log.info("convertGcRootId2Index over total:{}", floorRefCount.get());
    }

    private void inBoundRefConvert(LongList inBoundRefList, IntList refIndexList) {
        for (int i = 0; i < inBoundRefList.size(); i++) {
            int index = index2Id.getIndex(inBoundRefList.get(i));
            // 只保存存活的
            if (index >= 0) {
                refIndexList.add(index2Id.getIndex(inBoundRefList.get(i)));
            }
        }
    }

    /**
     * The three files are written in a fixed order (soft, weak, phantom), and each gets its own
     * file name from ReferenceEnum.
     */
    private void writeReference() throws IOException {
        writeRefRelation(ReferenceEnum.SOFT_REFERENCE, softReferenceMap);
        writeRefRelation(ReferenceEnum.WEAK_REFERENCE, weakReferenceMap);
        writeRefRelation(ReferenceEnum.PHANTOM_REFERENCE, phantomReferenceMap);
        clearReference();
    }

    private void clearReference() {
        softRefClassIdSet = null;
        weakRefClassIdSet = null;
        phantomRefClassIdSet = null;
        softReferenceMap = null;
        weakReferenceMap = null;
        phantomReferenceMap = null;
    }

    /**
     * Writes the pair list as ints to the type's file; try-with-resources closes the file stream
     * even if the writer throws.
     */
    private void writeRefRelation(ReferenceEnum referenceEnum, IntList reference) throws IOException {
        String refFilePath = IndexFileCodes.getFilePath(dirPath, referenceEnum.getFileName());
        try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(refFilePath)))) {
            IntIndexWriter refWriter = new IntIndexWriter();
            refWriter.openStream(dos, 0, 1024);
            refWriter.addAll(reference.getValues());
            refWriter.closeStream();
        }
    }


}
