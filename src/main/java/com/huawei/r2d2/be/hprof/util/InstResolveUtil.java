/*
 * Resolves heap-dump instances through index files kept in a parse directory. It maps class
 * indexes to instance indexes filtered by a reachability bitmap, fills per-instance base-info
 * arrays, rebuilds referrer sets and decodes java/lang/String values. It also finds reference
 * paths to GC roots. String decoding relies on base-info arrays laid out as fillInstBaseInfo fills
 * them, selects String instances by their class slot and then makes two forward-only passes over
 * the heap file. Path search runs a level-by-level walk in the private CalculatePath2GcRoot
 * helper, which keeps each chain as linked Path nodes.
 */
package com.huawei.r2d2.be.hprof.util;

import com.google.common.io.CountingInputStream;
import com.huawei.r2d2.be.hprof.code.IndexFileCodes;
import com.huawei.r2d2.be.hprof.code.ReferenceEnum;
import com.huawei.r2d2.be.hprof.entity.GcRootDump;
import com.huawei.r2d2.be.hprof.entity.HField;
import com.huawei.r2d2.be.hprof.entity.sub.GcClassDump;
import com.huawei.r2d2.be.hprof.entity.sub.GcInstanceDump;
import com.huawei.r2d2.be.hprof.entity.sub.GcPrimArrayDump;
import com.huawei.r2d2.be.hprof.io.BufferedRandomAccessFile;
import com.huawei.r2d2.be.hprof.io.HprofDataInputStream;
import com.huawei.r2d2.be.hprof.parse.policy.SubHeapDumpRead;
import com.huawei.r2d2.be.hprof.persist.impl.HprofIdPositionIOUtils;
import com.huawei.r2d2.be.hprof.persist.impl.Index2IntRandomIOUtils;
import com.huawei.r2d2.be.hprof.persist.impl.Index2LongRandomIOUtils;
import com.huawei.r2d2.be.hprof.persist.impl.IntIndexReader;
import com.huawei.r2d2.be.hprof.persist.impl.One2ManyReader;
import com.huawei.r2d2.be.hprof.persist.impl.OutBoundIndexReader;
import com.huawei.r2d2.be.hprof.structure.Int2ObjectMap;
import com.huawei.r2d2.be.hprof.structure.IntList;
import com.huawei.r2d2.be.hprof.structure.IntSet;
import com.huawei.r2d2.be.hprof.structure.Long2ObjectMap;
import com.huawei.r2d2.be.hprof.structure.LongList;
import com.huawei.r2d2.be.server.dto.hprof.GcPath2RootInfo;
import com.huawei.r2d2.be.server.util.NumberUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

public class InstResolveUtil {

    /**
     * 实例基础长度
     */
    public static final int INST_BASE_LENGTH = 5;

    /**
     * 实例浅大小的索引位置
     */
    public static final int INST_SHALLOW_SEQ = 0;

    /**
     * 实例保留大小的索引位置
     */
    public static final int INST_RETAINED_SEQ = 1;

    /**
     * 实例类的索引位置
     */
    public static final int INST_CLASS_SEQ = 2;

    /**
     * 实例地址的索引位置
     */
    public static final int INST_ADDRESS_SEQ = 3;

    /**
     * 实例在堆文件的索引位置
     */
    public static final int INST_POSITION_SEQ = 4;

    /**
     * 字符串类名
     */
    private static final String STR_CLASS_NAME = "java/lang/String";

    /**
     * STR_UTF16 类名
     */
    private static final String STR_UTF16_CLASS_NAME = "java/lang/StringUTF16";

    /**
     * Holds only static helpers and is never instantiated.
     */
    private InstResolveUtil() {
    }

    /**
     * 根据Class的索引值类查找实例的索引值
     *
     * @param dirPath 文件目录
     * @param classIndex classIndex
     * @param totalRecords totalRecords
     * @param reachableInfoArr reachableInfoArr
     * @return int[]
     * @throws IOException IOException
     */
    public static int[] findInstIndexByClassIndex(String dirPath, int classIndex, int totalRecords,
            byte[] reachableInfoArr) throws IOException {
        // instClass.index stores each instance's class index, read here by instance index.
        Index2IntRandomIOUtils instClassIOUtils = new Index2IntRandomIOUtils(dirPath, "instClass.index", -1,
                false);
        // Sized from the caller's expected count and filled in ascending instance-index order.
        int[] refInstArray = new int[totalRecords];
        try {
            int instCount = 0;
            int instIndex = 0;
            // Instance indexes start at 1 because of the pre-increment, and the scan stops as soon
            // as totalRecords matches are collected, so totalRecords must not exceed the reachable
            // instances of the class.
            while (totalRecords > instCount) {
                instIndex++;
                int itemClassIndex = instClassIOUtils.readValue(instIndex);
                // An instance counts only when its class matches and its reachability bit is
                // clear, e.g. classIndex 7 and instance 10, whose bit 2 of byte 1 is 0.
                if (itemClassIndex == classIndex && checkReachable(instIndex, reachableInfoArr)) {
                    refInstArray[instCount] = instIndex;
                    instCount++;
                }
            }
        } finally {
            instClassIOUtils.closeReader();
        }
        return refInstArray;
    }

    /**
     * 查找Inst的索引
     *
     * @param dirPath 文件路径
     * @param classIndex2Inst 类Id对应得Inst数组
     */
    private static void findInstIndex(String dirPath, Int2ObjectMap<int[]> classIndex2Inst,
            byte[] reachableInfoArr) throws IOException {
        // Per-class fill cursor: how many slots of that class's array have already been written.
        Map<Integer, Integer> instCountMap = new HashMap<>();
        Index2IntRandomIOUtils instClassIOUtils = new Index2IntRandomIOUtils(dirPath, "instClass.index", -1,
                false);
        AtomicInteger atomicTotalRecords = new AtomicInteger();
        // Each preallocated array's length is that class's expected count, and the sum sets when
        // the scan ends, e.g. arrays of 3 and 2 stop it after the fifth match.
        classIndex2Inst.forEach((key, value) -> {
            atomicTotalRecords.addAndGet(value.length);
            instCountMap.put(key, 0);
        });
        int totalRecords = atomicTotalRecords.get();

        try {
            int instCount = 0;
            int instIndex = 0;
            while (totalRecords > instCount) {
                instIndex++;
                int itemClassIndex = instClassIOUtils.readValue(instIndex);
                // Classes that were not requested give null and are passed over.
                int[] classInstArr = classIndex2Inst.get(itemClassIndex);
                if (Objects.nonNull(classInstArr) && checkReachable(instIndex, reachableInfoArr)) {
                    // Writing at the class's cursor and then advancing it keeps each class's
                    // instances in ascending index order.
                    int instSubCount = instCountMap.get(itemClassIndex);
                    classInstArr[instSubCount++] = instIndex;
                    instCountMap.put(itemClassIndex, instSubCount);
                    instCount++;
                }
            }
        } finally {
            instClassIOUtils.closeReader();
        }
    }

    /**
     * 查询类的索引集合的实例的索引
     *
     * @param dirPath 文件路径
     * @param classIdSet 类索引
     * @param total total
     * @param reachableInfoArr reachableInfoArr
     * @return inst索引集合
     * @throws IOException IOException
     */
    public static int[] findInstIndex(String dirPath, IntSet classIdSet, int total, byte[] reachableInfoArr)
            throws IOException {
        String filePath = IndexFileCodes.getFilePath(dirPath, "instClass.index");

        IntIndexReader reader = null;
        try {
            reader = new IntIndexReader(new File(filePath));
            // Loads the whole class-index file, where the array position is the instance index;
            // slot 0 is skipped.
            int[] all = reader.getAll();
            // The result length is capped by both file size and total, e.g. total 4 over 10
            // entries gives 4 slots, and if only 3 match, the last slot stays 0.
            int length = Math.min(all.length, total);
            int[] instanceIdArr = new int[length];
            int j = 0;
            for (int i = 1; i < all.length; i++) {
                // Stops once every slot is filled.
                if (instanceIdArr.length <= j) {
                    break;
                }
                int classIndex = all[i];
                if (classIdSet.contains(classIndex) && checkReachable(i, reachableInfoArr)) {
                    instanceIdArr[j++] = i;
                }
            }
            return instanceIdArr;
        } finally {
            if (Objects.nonNull(reader)) {
                reader.close();
            }
        }
    }

    /**
     * 查询实例可达性信息
     *
     * @param instIndex instIndex
     * @param reachableInfoArr 实例可达性数组
     * @return true表示可达，false表示不可达
     */
    private static boolean checkReachable(int instIndex, byte[] reachableInfoArr) {
        // The bit for an instance is bit instIndex % 8 of byte instIndex / 8, counted from the
        // least significant bit, e.g. index 10 reads mask 0x04 of byte 1 and shifts it down by 2.
        int remainder = instIndex % 8;
        // 与instIndex对应的位置
        byte result;
        byte resultTmp = reachableInfoArr[instIndex / 8];
        switch (remainder) {
            case 0:
                result = (byte) (resultTmp & 0x01);
                break;
            case 1:
                result = (byte) ((resultTmp & 0x02) >> 1);
                break;
            case 2:
                result = (byte) ((resultTmp & 0x04) >> 2);
                break;
            case 3:
                result = (byte) ((resultTmp & 0x08) >> 3);
                break;
            case 4:
                result = (byte) ((resultTmp & 0x10) >> 4);
                break;
            case 5:
                result = (byte) ((resultTmp & 0x20) >> 5);
                break;
            case 6:
                result = (byte) ((resultTmp & 0x40) >> 6);
                break;
            default:
                result = (byte) ((resultTmp & 0x80) >> 7);
        }
        // A cleared bit means reachable, so a zero byte marks all eight of its instances as
        // reachable.
        return result == 0;
    }

    /**
     * getReachableInfoArr
     *
     * @param dirPath dirPath
     * @return byte[]
     * @throws IOException IOException
     */
    public static byte[] getReachableInfoArr(String dirPath) throws IOException {
        // instReachable.index is the bitmap that checkReachable decodes, one bit per instance
        // index.
        File file = new File(dirPath + File.separator + "instReachable.index");
        // The bitmap is held in one byte array, so a file longer than Integer.MAX_VALUE bytes is
        // rejected.
        if (file.length() > Integer.MAX_VALUE) {
            throw new IllegalStateException("File length greater than the maximum value of int");
        }
        byte[] result = new byte[(int) file.length()];
        try (CountingInputStream inputStream = new CountingInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            inputStream.read(result);
        }
        return result;
    }

    /**
     * 查询实例在对应索引下的浅大小
     *
     * @param dirPath 文件路径
     * @param indexArray 实例的索引数组
     * @return 对应inst的索引的浅大小
     * @throws IOException 读取索引文件异常
     */
    public static int[] findShallowByIndexArray(String dirPath, int[] indexArray) throws IOException {
        Index2IntRandomIOUtils shallowIOUtils = new Index2IntRandomIOUtils(dirPath, "instShallow.index",
                -1, false);
        try {
            // The output keeps the order of indexArray with one shallow size per entry; an empty
            // input gives an empty array.
            int[] instShallowArray = new int[indexArray.length];
            for (int i = 0; i < indexArray.length; i++) {
                instShallowArray[i] = shallowIOUtils.readValue(indexArray[i]);
            }
            return instShallowArray;
        } finally {
            shallowIOUtils.closeReader();
        }
    }

    /**
     * 计算实例基础信息
     *
     * @param dirPath 文件路径
     * @param instInfoMap 返回值Map的key为inst的索引，Map的value[0]为inst的浅大小
     */
    public static void fillInstBaseInfo(String dirPath, Int2ObjectMap<long[]> instInfoMap) throws IOException {
        // Four index files are opened for random reads by instance index: class, shallow size,
        // retained size, and id/position pairs.
        Index2IntRandomIOUtils classIndexIOUtils = new Index2IntRandomIOUtils(dirPath, "instClass.index", -1,
                false);
        Index2IntRandomIOUtils shallowIOUtils = new Index2IntRandomIOUtils(dirPath, "instShallow.index", -1,
                false);
        Index2LongRandomIOUtils retainedIOUtils = new Index2LongRandomIOUtils(dirPath, "instRetained.index",
                -1, false);
        HprofIdPositionIOUtils idPositionIOUtils = new HprofIdPositionIOUtils(dirPath, "instIdPosition", -1,
                false);
        try {
            // Each value array must already exist with INST_BASE_LENGTH slots; only its contents
            // are overwritten.
            for (int key : instInfoMap.getAllKeys()) {
                // Key -1 is skipped and no index file is read for it.
                if (key == -1) {
                    continue;
                }
                // Element 0 of the pair is the object address and element 1 is its position in the
                // heap file; they go into the address and position slots.
                long[] idPositionArray = idPositionIOUtils.readValue(key);
                instInfoMap.get(key)[INST_SHALLOW_SEQ] = shallowIOUtils.readValue(key);
                instInfoMap.get(key)[INST_CLASS_SEQ] =
                        classIndexIOUtils.readValue(key);
                instInfoMap.get(key)[INST_RETAINED_SEQ] = retainedIOUtils.readValue(key);
                instInfoMap.get(key)[INST_ADDRESS_SEQ] = idPositionArray[0];
                instInfoMap.get(key)[INST_POSITION_SEQ] = idPositionArray[1];
            }
        } finally {
            classIndexIOUtils.closeReader();
            shallowIOUtils.closeReader();
            retainedIOUtils.closeReader();
            idPositionIOUtils.closeReader();
        }
    }

    /**
     * 根据类名搜索索引id
     *
     * @param className className
     * @param classDumpMap classDumpMap
     * @return List<Integer>
     */
    public static List<Integer> findClassIndexByName(String className, Map<Integer, GcClassDump> classDumpMap) {
        // Names must match exactly; several class dumps can carry the same name, so all their
        // indexes are returned, or an empty list if none match.
        return classDumpMap.values().stream().filter(item -> item.getName().equals(className))
                .map(GcClassDump::getIndex).collect(Collectors.toList());
    }

    /**
     * 查询className分组下的实例索引
     *
     * @param className className
     * @param classDumpMap classDumpMap
     * @param histogram histogram
     * @param reachableInfoArr reachableInfoArr
     * @return 实例的索引。int[]
     * @throws IOException IOException
     */
    public static int[] findAllGroupIndexByClassName(String dirPath, String className,
            Map<Integer, GcClassDump> classDumpMap,
            Long2ObjectMap<LongList> histogram, byte[] reachableInfoArr) throws IOException {
        IntList result = new IntList();
        // classId
        List<Integer> classIdxList = findClassIndexByName(className, classDumpMap);
        if (histogram != null && Objects.nonNull(classIdxList) && !classIdxList.isEmpty()) {
            Int2ObjectMap<int[]> classIndex2Inst = new Int2ObjectMap<>(int[].class);
            // 查询索引值集合下的实例索引
            for (int classId : classIdxList) {
                // The first histogram entry of each class index is used as that class's instance
                // count and sizes its output array.
                int total = (int) histogram.get(classId).get(0);
                classIndex2Inst.put(classId, new int[total]);
            }
            // Fills every preallocated array in a single scan of instClass.index rather than one
            // scan per class.
            findInstIndex(dirPath, classIndex2Inst, reachableInfoArr);
            // Concatenates the per-class arrays in the map's iteration order.
            classIndex2Inst.forEach((key, val) -> result.addAll(val));
        }
        // Without a histogram or a matching class, the result is empty.
        return result.getValues();
    }

    /**
     * calculateAllPath2GcRoot  直接到GcRoot的可达路径
     *
     * @param inst inst
     * @param reader reader
     * @param excludeInfo excludeInfo
     * @param excludeRef excludeRef
     * @param gcRootDumpMap gcRootDumpMap
     * @return List<GcPath2RootInfo>
     * @throws IOException IOException
     */
    public static List<GcPath2RootInfo> calculateAllPath2GcRoot(int inst, OutBoundIndexReader reader,
            byte[] excludeInfo, Int2ObjectMap<IntSet> excludeRef,
            Int2ObjectMap<GcRootDump> gcRootDumpMap) throws IOException {
        CalculatePath2GcRoot calculatePath2GcRoot = new CalculatePath2GcRoot(reader, excludeInfo,
                excludeRef, gcRootDumpMap);
        return calculatePath2GcRoot.calculateAllPath2GcRoot(inst);
    }

    /**
     * findReferenceRelation 计算引用关系
     *
     * @param dirPath 文件路径。
     * @param ref ref
     * @return Int2ObjectMap<IntSet>
     */
    public static Int2ObjectMap<IntSet> findReferenceRelation(String dirPath, ReferenceEnum ref)
            throws IOException {
        // The file named by ref holds a flat sequence of int pairs.
        String filePath = IndexFileCodes.getFilePath(dirPath, ref.getFileName());

        IntIndexReader reader = null;
        try {
            reader = new IntIndexReader(new File(filePath));
            int[] all = reader.getAll();
            // Initial capacity is one map slot per pair.
            Int2ObjectMap<IntSet> result = new Int2ObjectMap<>(IntSet.class, all.length / 2);
            // For the pair (all[i-1], all[i]), the second value is the key and the first is added
            // to its set, e.g. [5, 9, 7, 9] gives 9 -> {5, 7}; a trailing unpaired value is
            // ignored.
            for (int i = 1; i < all.length; i += 2) {
                IntSet intSet = new IntSet();
                // put returns the previous set, and its members are copied into the new one so
                // earlier pairs for the same key are kept.
                IntSet oldSet = result.put(all[i], intSet);
                if (oldSet != null) {
                    intSet.addAll(oldSet);
                }
                intSet.add(all[i - 1]);
            }
            return result;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * 读取字符串的值
     *
     * @param dirPath 读取字符串目录
     * @param fileName 读取字符串本地文件名
     * @param classDumpMap class信息
     * @param readParam 读取参数
     * @param inst2BaseInfo 需要解析字符串的实例基础信息
     * @return Map<Integer, String>，key值为字符串的实例索引值，value为字符串的值
     * @throws IOException IOException
     */
    public static Map<Integer, String> readStrVal(String dirPath, String fileName,
            Map<Integer, GcClassDump> classDumpMap, Map<String, Integer> readParam,
            Map<Integer, LongList> inst2BaseInfo) throws IOException {
        // Passes both the int and the long result of size * 4 / 3 so the int capacity used below
        // can be checked for overflow, e.g. 300 entries give 400.
        NumberUtil.checkCalculationOverflow(inst2BaseInfo.size() * 4 / 3, (inst2BaseInfo.size() * 4L) / 3);
        Int2ObjectMap<long[]> convertMap = new Int2ObjectMap<>(long[].class, inst2BaseInfo.size() * 4 / 3);
        // Each LongList becomes a long[] so the INST_*_SEQ slot layout applies unchanged.
        inst2BaseInfo.forEach((key, value) -> convertMap.put(key, value.getValues()));
        return readStrVal(dirPath, fileName, classDumpMap, readParam, convertMap);
    }

    /**
     * 读取字符串的值
     *
     * @param dirPath 读取字符串目录
     * @param fileName 读取字符串本地文件名
     * @param classDumpMap class信息
     * @param readParam 读取参数
     * @param inst2BaseInfo 需要解析字符串的实例基础信息
     * @return Map<Integer, String>，key值为字符串的实例索引值，value为字符串的值
     * @throws IOException IOException
     */
    public static Map<Integer, String> readStrVal(String dirPath, String fileName,
            Map<Integer, GcClassDump> classDumpMap, Map<String, Integer> readParam,
            Int2ObjectMap<long[]> inst2BaseInfo) throws IOException {
        Map<Integer, String> result = new HashMap<>();// 查询结果返回的Map
        AtomicReference<GcClassDump> stringClassRef = new AtomicReference<>();
        AtomicReference<GcClassDump> stringUTF16ClassRef = new AtomicReference<>();
        // If several class dumps share a name, the last one visited wins.
        classDumpMap.forEach((key, value) -> {
            if (Objects.equals(value.getName(), STR_CLASS_NAME)) {
                stringClassRef.set(value);
            }
            if (Objects.equals(value.getName(), STR_UTF16_CLASS_NAME)) {
                stringUTF16ClassRef.set(value);
            }
        });
        // Without a String class there is nothing to decode, so an empty map is returned.
        if (Objects.isNull(stringClassRef.get())) {
            return result;
        }
        List<Integer> strIndexList = new ArrayList<>();// 存放的是需要读取的string对象的索引集合
        Map<Long, Integer> skip2StrIndex = new HashMap<>();// 存放的是string对象在堆文件中的位置和索引
        List<Long> strSkipList = new ArrayList<>();// 存放的是string对象的需要跳过的字节集合

        // Selects the entries whose INST_CLASS_SEQ slot equals the String class index and records
        // their heap positions.
        resolveStrSkipAndClass(inst2BaseInfo, stringClassRef, strIndexList, skip2StrIndex, strSkipList); // 找出属于字符串类的实例
        if (strIndexList.isEmpty()) {
            return result; // 没有需要解析的字符串实例
        }
        // Capacity is three quarters of the String count, rounded down per quarter, e.g. 10 gives
        // 6.
        Int2ObjectMap<GcInstanceDump> index2StrInst = new Int2ObjectMap<>(GcInstanceDump.class,
                (strSkipList.size() / 4) * 3);// 字符串实例索引到字符串实例的映射
        // 初始化文件对象
        String heapDumpFilePath = dirPath + File.separator + fileName;
        // First pass: streams forward through the heap file, reading each String instance record
        // at its stored position.
        try (HprofDataInputStream in = new HprofDataInputStream(
                new BufferedInputStream(new FileInputStream(heapDumpFilePath), 1024))) {
            // readParam must supply globalIdSize, refSize, fieldAlign and alignSize; they are
            // handed to the record parser.
            SubHeapDumpRead subHeapDumpRead = new SubHeapDumpRead(in, readParam.get("globalIdSize"),
                    readParam.get("refSize"), readParam.get("fieldAlign"), readParam.get("alignSize"));

            getStringInst(subHeapDumpRead, stringClassRef, skip2StrIndex, strSkipList, index2StrInst);
        }

        Map<Long, Integer> valAddress2StrIndex = new HashMap<>();// 存放的是字符串value字段对应的地址和位置
        List<Long> strArrSkipList = new ArrayList<>();// 存放的是string value 对象的需要跳过的字节集合
        // Uses the stored outbound references to queue the position of each String's value array
        // and to map that array's address back to the String index.
        resolveStrValArrInst(dirPath, classDumpMap, index2StrInst, valAddress2StrIndex, strArrSkipList);
        // 准备读取Value的值
        try (HprofDataInputStream in = new HprofDataInputStream(
                new BufferedInputStream(new FileInputStream(heapDumpFilePath), 1024))) {
            SubHeapDumpRead subHeapDumpRead = new SubHeapDumpRead(in, readParam.get("globalIdSize"),
                    readParam.get("refSize"), readParam.get("fieldAlign"), readParam.get("alignSize"));
            result = strValResolve(valAddress2StrIndex, strArrSkipList, index2StrInst, stringUTF16ClassRef.get(),
                    subHeapDumpRead);
        }
        return result;
    }

    /**
     * 获取String实例
     *
     * @param subHeapDumpRead subHeapDumpRead
     * @param stringClassRef  stringClassRef
     * @param skip2StrIndex   skip2StrIndex
     * @param strSkipList     strSkipList
     * @param index2StrInst   index2StrInst
     */
    private static void getStringInst(SubHeapDumpRead subHeapDumpRead, AtomicReference<GcClassDump> stringClassRef,
            Map<Long, Integer> skip2StrIndex, List<Long> strSkipList,
            Int2ObjectMap<GcInstanceDump> index2StrInst) throws IOException {
        // Sorting lets one stream reach every record by skipping forward the distance from its
        // current byte count.
        strSkipList.sort(Long::compareTo);
        for (long skip : strSkipList) {
            // Non-positive positions are treated as absent and skipped.
            if (skip <= 0) {
                continue;
            }
            // Skips to the absolute position skip; unlike strValResolve, no tag byte is read
            // first.
            ReadWriteUtil.skip(subHeapDumpRead.getIn(), skip - subHeapDumpRead.getIn().getCount());
            HashMap<Long, GcClassDump> classDumpMapTmp = new HashMap<>();
            // A map holding only the String class supplies readGcInstance with the class used to
            // parse these records.
            classDumpMapTmp.put(stringClassRef.get().getId(), stringClassRef.get());
            GcInstanceDump instanceDump = subHeapDumpRead.readGcInstance(classDumpMapTmp, true);
            // The parsed instance is stored under its String instance index, looked up by
            // position.
            index2StrInst.put(skip2StrIndex.get(skip), instanceDump);
        }
    }

    /**
     * For each parsed String instance, queues the heap positions of its referenced non-class
     * objects and maps its value field's address to the String index.
     */
    private static void resolveStrValArrInst(String dirPath, Map<Integer, GcClassDump> classDumpMap,
            Int2ObjectMap<GcInstanceDump> index2StrInst, Map<Long, Integer> valAddress2StrIndex,
            List<Long> strArrSkipList) throws IOException {
        HprofIdPositionIOUtils idPositionIOUtils = null;
        try {
            // instRef.index is read as a one-to-many table through two handles on the same file,
            // one for headers and one for bodies.
            File file = new File(dirPath + File.separator + "instRef.index");
            idPositionIOUtils = new HprofIdPositionIOUtils(dirPath, "instIdPosition", -1, false);
            try (BufferedRandomAccessFile headerIn = new BufferedRandomAccessFile(new RandomAccessFile(file, "r"));
                    BufferedRandomAccessFile bodyIn = new BufferedRandomAccessFile(new RandomAccessFile(file, "r"))) {
                One2ManyReader instRefReader = new One2ManyReader(headerIn, bodyIn, file.length());
                for (int key : index2StrInst.getAllKeys()) {
                    GcInstanceDump value = index2StrInst.get(key);
                    // 获取strInst中的Value字段对应的堆地址
                    int[] refArr = instRefReader.getValue(key);
                    getStrArrSkip(classDumpMap, strArrSkipList, idPositionIOUtils, refArr);
                    // The value field holds the array's address, which later links a parsed array
                    // back to this String.
                    resolveValue("value", value.getInstFields())
                            .ifPresent(item -> valAddress2StrIndex.put((long) item, key));
                }
            }
        } finally {
            if (Objects.nonNull(idPositionIOUtils)) {
                idPositionIOUtils.closeReader();
            }
        }
    }

    /**
     * References whose index is a key of classDumpMap are class objects and are left out; every
     * other referenced object has its heap position, element 1 of its id/position pair, queued,
     * and queued records that are not primitive arrays are dropped later by the tag check.
     */
    private static void getStrArrSkip(Map<Integer, GcClassDump> classDumpMap, List<Long> strArrSkipList,
            HprofIdPositionIOUtils finalIdPositionIOUtils, int[] refArr) throws IOException {
        for (int i = 0; i < refArr.length; i++) {
            if (Objects.isNull(classDumpMap.get(refArr[i]))) {
                long[] idPositionArr = finalIdPositionIOUtils.readValue(refArr[i]);
                strArrSkipList.add(idPositionArr[1]);
            }
        }
    }

    /**
     * The INST_CLASS_SEQ slot is compared as an int with the String class index; each match
     * contributes its instance index and its INST_POSITION_SEQ position to the list and to the
     * position map.
     */
    private static void resolveStrSkipAndClass(Int2ObjectMap<long[]> inst2BaseInfo,
            AtomicReference<GcClassDump> stringClassRef, List<Integer> strIndexList,
            Map<Long, Integer> skip2StrIndex, List<Long> strSkipList) {
        inst2BaseInfo.forEach((key, value) -> {
            if (Objects.equals(stringClassRef.get().getIndex(), (int) (value[INST_CLASS_SEQ]))) {
                strIndexList.add(key);
                skip2StrIndex.put(value[INST_POSITION_SEQ], key);
                strSkipList.add(value[INST_POSITION_SEQ]);
            }
        });
    }

    /**
     * Second pass: parses primitive arrays at sorted positions, then decodes each one into the
     * String that points to it; result keys are String instance indexes.
     */
    private static Map<Integer, String> strValResolve(Map<Long, Integer> valAddress2StrIndex,
            List<Long> valSkipList, Int2ObjectMap<GcInstanceDump> index2StrInst, GcClassDump stringUTF16Class,
            SubHeapDumpRead subHeapDumpRead) throws IOException {
        // 顺序读取
        valSkipList.sort(Long::compareTo);
        Map<Long, GcPrimArrayDump> primArrayDumpMap = new HashMap<>();
        for (long skip : valSkipList) {
            if (skip <= 0) {
                continue;
            }
            // Stepping to skip - 1 puts the stream on the one-byte sub-record tag just before the
            // array position, so the tag can be read and checked.
            ReadWriteUtil.skip(subHeapDumpRead.getIn(), skip - 1 - subHeapDumpRead.getIn().getCount());
            int recordTag = subHeapDumpRead.getIn().readUnsignedByte();
            // 35: 基本类型数组记录
            if (recordTag == 35) {
                GcPrimArrayDump primArrayDump = subHeapDumpRead.readGcPrimArrayDump(true);
                // Keyed by array id, which is the address held in a String's value field.
                primArrayDumpMap.put(primArrayDump.getId(), primArrayDump);
            }
        }
        Map<Integer, String> result = new HashMap<>();
        primArrayDumpMap.forEach((key, value) -> {
            StringBuilder sb = new StringBuilder();
            // Arrays without element data, or whose address no String points to, produce no entry.
            Optional.ofNullable(value.getObjs()).ifPresent(primArray -> {
                if (Objects.isNull(valAddress2StrIndex.get(key))) {
                    return;
                }
                GcInstanceDump instanceDump = index2StrInst.get(valAddress2StrIndex.get(key));
                // 8: byte数组
                if (value.getType() == 8) {
                    // Byte arrays are decoded with the String instance and the StringUTF16 class
                    // dump, which is null if the dump has no such class.
                    SnapshotStringUtil.readStrWithByteArr(stringUTF16Class, value, instanceDump, sb);
                } else {
                    SnapshotStringUtil.readStrWithCharArr(value, sb);
                }
                result.put(valAddress2StrIndex.get(key), sb.toString());
            });
        });

        return result;
    }

    /**
     * resolveValue  按字段名查找字段的值
     *
     * @param fieldName 字段名
     * @param fields 字段列表
     * @return 字段的值，找不到时为空
     */
    public static Optional<Object> resolveValue(String fieldName, List<HField> fields) {
        // Returns the first field with the given name; a null value gives empty, the same as a
        // missing field.
        for (int index = 0; index < fields.size(); index++) {
            HField hField = fields.get(index);
            if (Objects.equals(hField.getName(), fieldName)) {
                return Optional.ofNullable(hField.getValue());
            }
        }
        return Optional.empty();
    }

    /**
     * Backward-linked chain: each node points to the one before it, so paths branching from a
     * shared prefix share its nodes.
     */
    private static class Path {
        private Path prePath;
        private int currentIndex;
        /**
         * Number of nodes from the start up to this one, e.g. the third node holds 3.
         */
        private int nodeCount;

        Path(Path prePath, int currentIndex) {
            this.currentIndex = currentIndex;
            this.prePath = prePath;
            this.nodeCount = 1;
            if (prePath != null) {
                this.nodeCount += prePath.nodeCount;
            }
        }

        /**
         * Walks back from this node, filling the array from its end, so element 0 is the start,
         * e.g. the chain 5 -> 9 -> 2 gives [5, 9, 2].
         */
        public int[] convert() {
            Path tmpPath = this;
            int[] outBoundLink = new int[nodeCount];
            for (int i = outBoundLink.length - 1; i >= 0; i--) {
                outBoundLink[i] = tmpPath.currentIndex;
                tmpPath = tmpPath.prePath;
            }
            return outBoundLink;
        }

        /**
         * checkExist  判断节点是否已在当前路径上
         *
         * @param checkIndex 待检查的节点索引
         * @return boolean 结果
         */
        public boolean checkExist(int checkIndex) {
            // Walks back to the start, so the cost grows with path length.
            boolean isExist = false;
            Path tmpPath = this;
            while (Objects.nonNull(tmpPath)) {
                if (tmpPath.currentIndex == checkIndex) {
                    isExist = true;
                    break;
                }
                tmpPath = tmpPath.prePath;
            }
            return isExist;
        }
    }

    /**
     * Walks level by level from an instance over the neighbors reader.read returns, ends each
     * branch at a GC root, collects the finished paths and then folds them into a GcPath2RootInfo
     * tree.
     */
    private static class CalculatePath2GcRoot {
        /**
         * Nodes already expanded on any path; each non-root node is expanded at most once, which
         * keeps the walk finite and leaves each node with only the first path that reached it.
         */
        private IntSet existNode = new IntSet();
        /**
         * Parallel to preNodes: element i is the path ending at element i of preNodes.
         */
        private List<Path> preLevelPath = new ArrayList<>();
        private IntList preNodes = new IntList();
        /**
         * Completed paths, each ending at a GC root.
         */
        private List<Path> pathRoot2Inst = new ArrayList<>();
        /**
         * Next-level counterparts, rebuilt on each level.
         */
        private List<Path> currentLevelPath;
        private IntList currentNodes;
        private byte[] excludeInfo;
        private OutBoundIndexReader reader;
        private Int2ObjectMap<IntSet> excludeRef;
        private Int2ObjectMap<GcRootDump> gcRootDumpMap;

        CalculatePath2GcRoot(OutBoundIndexReader reader, byte[] excludeInfo,
                Int2ObjectMap<IntSet> excludeRef, Int2ObjectMap<GcRootDump> gcRootDumpMap) {
            this.reader = reader;
            this.excludeInfo = excludeInfo;
            this.excludeRef = excludeRef;
            this.gcRootDumpMap = gcRootDumpMap;
        }

        /**
         * calculateAllPath2GcRoot  直接到GcRoot的可达路径
         *
         * @param inst inst
         * @return 到GcRoot的所有可达路径
         * @throws IOException IOException
         */
        public List<GcPath2RootInfo> calculateAllPath2GcRoot(int inst) throws IOException {
            // The start instance is never put into existNode.
            preNodes.add(inst);
            preLevelPath.add(new Path(null, inst));
            // Ends once a level adds no new node.
            while (preNodes.size() > 0) {
                currentLevelPath = new ArrayList<>();
                currentNodes = new IntList();
                for (int i = 0; i < preNodes.size(); i++) {
                    calculateInstRefPath(i);
                }

                preNodes = currentNodes;
                preLevelPath = currentLevelPath;
            }

            // Returns the root's children, so the start instance itself is not part of the list.
            GcPath2RootInfo node = this.getInstGcPath2RootInfo(inst);
            return node.getChildList();
        }

        private void calculateInstRefPath(int preNodeIndex) throws IOException {
            int preNodeItem = preNodes.get(preNodeIndex);
            Path prePath = preLevelPath.get(preNodeIndex);

            int[] outBound = reader.read(preNodeItem);
            for (int outBoundItem : outBound) {
                if (checkExclude(preNodeItem, outBoundItem)) {
                    // 抛弃特殊引用关系
                    continue;
                }
                if (addPathNodeGetCanAddNextItem(prePath, outBoundItem)) {
                    addNextLevelItem(prePath, outBoundItem);
                }
            }
        }

        /**
         * Excluded when the target's bit in excludeInfo is set, or when the pair (current node,
         * target) is listed in excludeRef.
         */
        private boolean checkExclude(int preNodeItem, int outBoundItem) {
            IntSet preNodeExcludeRef = excludeRef.get(preNodeItem);
            return !InstResolveUtil.checkReachable(outBoundItem, excludeInfo)
                    || (Objects.nonNull(preNodeExcludeRef) && preNodeExcludeRef.contains(outBoundItem));
        }

        private boolean addPathNodeGetCanAddNextItem(Path prePath, int outBoundItem) {
            //找到一条可达路径
            if (Objects.nonNull(gcRootDumpMap.get(outBoundItem))) {
                // A GC root ends the branch: the path is recorded, but the root is neither
                // expanded nor marked visited, so one root can finish paths from several parents.
                pathRoot2Inst.add(new Path(prePath, outBoundItem));
                return false;
            }

            // check for visited node.
            if (existNode.contains(outBoundItem)) {
                return false;
            }
            // Marking at discovery means a node reached by two parents on the same level keeps
            // only the first parent's path.
            existNode.add(outBoundItem);
            return true;
        }

        private void addNextLevelItem(Path prePath, int outBoundItem) {
            // skip nodes already on this path.
            if (!prePath.checkExist(outBoundItem)) {
                // Nodes already in existNode never get here, so this check only stops a path from
                // returning to the start instance.
                currentLevelPath.add(new Path(prePath, outBoundItem));
                currentNodes.add(outBoundItem);
            }
        }

        /**
         * 把Path路径转化为GcPath2RootInfo结构。
         *
         * @param inst inst
         * @return GcPath2RootInfo
         */
        private GcPath2RootInfo getInstGcPath2RootInfo(int inst) {
            // The start instance becomes the tree root, and each path is merged in below it.
            GcPath2RootInfo node = GcPath2RootInfo.builder().isNeedOpen(true).build();
            node.setId(inst);
            boolean shouldOpen = true;
            for (Path path : pathRoot2Inst) {
                GcPath2RootInfo preNode = node;
                // Ordered from the start instance to the GC root.
                int[] inst2Root = path.convert();
                for (int itemId : inst2Root) {
                    // The start id is skipped wherever it appears, since the root node already
                    // stands for it.
                    if (itemId == inst) {
                        continue;
                    }

                    if (shouldOpen) {
                        preNode.setNeedOpen(true);
                    }

                    preNode.setExpand(true);
                    // Reuses an existing child with the same id or adds one, so paths sharing a
                    // prefix share tree nodes.
                    preNode = preNode.getAndAddByNotExist(itemId);
                }
                // Only nodes along the first recorded path get needOpen; every node on every path
                // gets expand.
                shouldOpen = false;
            }
            return node;
        }
    }
}
