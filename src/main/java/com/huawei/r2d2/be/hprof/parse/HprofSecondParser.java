/*
 * Scans an HPROF heap file a second time and uses structures from an earlier pass (the object
 * index table, class dumps and per-position skip lengths) to write per-object side data into three
 * index files under dirPath. resolveInstAndSave is the entry point: it opens the index files and
 * streams every top-level record. Heap-dump sub-records go through handleMap, and instances and
 * arrays are handed to the HeapDumpHandler. writeInstInfoTmp stores each object's id and body
 * position, shallow size and class index at that object's index; class objects and the system
 * class loader are written afterwards with no position. Builder fills the fields, so path,
 * dirPath, index2Id, heapDumpHandler and the sizes must be set before resolveInstAndSave.
 */
package com.huawei.r2d2.be.hprof.parse;

import com.huawei.r2d2.be.hprof.entity.sub.GcClassDump;
import com.huawei.r2d2.be.hprof.entity.sub.GcInstanceDump;
import com.huawei.r2d2.be.hprof.entity.sub.GcObjArrayDump;
import com.huawei.r2d2.be.hprof.entity.sub.GcPrimArrayDump;
import com.huawei.r2d2.be.hprof.io.HprofDataInputStream;
import com.huawei.r2d2.be.hprof.listener.HprofParserListener;
import com.huawei.r2d2.be.hprof.parse.policy.SubHeapDumpRead;
import com.huawei.r2d2.be.hprof.persist.IOClose;
import com.huawei.r2d2.be.hprof.persist.impl.HprofIdPositionIOUtils;
import com.huawei.r2d2.be.hprof.persist.impl.Index2IntRandomIOUtils;
import com.huawei.r2d2.be.hprof.structure.Int2ObjectMap;
import com.huawei.r2d2.be.hprof.structure.Long2IntMap;
import com.huawei.r2d2.be.hprof.structure.LongList;
import com.huawei.r2d2.be.hprof.util.IOCloseUtil;
import com.huawei.r2d2.be.hprof.util.ReadWriteUtil;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * 堆文件全量解析第二遍进行数据解析(通过第一遍数据辅助分析数据)
 */
@Slf4j
public class HprofSecondParser {
    /**
     * Read buffer of 64 KiB wrapped around the file stream.
     */
    private static final int BUFFER_SIZE = 65536;

    /**
     * Turns a signed int into its unsigned 32-bit value; for example, a read of -1 becomes
     * 4294967295.
     */
    private static final long INT_MASK = 0xffffffffL;

    /**
     * 系统类加载器的浅堆
     */
    private static final int SYSTEM_CLASS_LOADER_SHALLOW_HEAP = 72;

    /**
     * 没有数据记录跳过的长度
     */
    private static final Long NO_DATA_SKIP_LENGTH = -1L;

    /**
     * 系统类加载器的id
     */
    private static final Long SYSTEM_CLASS_LOADER = 0L;

    /**
     * 字段对齐方式
     */
    private static final int FIELD_ALIGN = 4;

    /**
     * tag处理集合
     */
    private final Int2ObjectMap<ConsumerThrowIOException> handleMap = new Int2ObjectMap<>(ConsumerThrowIOException.class, 64);

    private String path;

    /**
     * Byte width of object ids in this dump; every root sub-record skip is derived from it.
     */
    private int globalIdSize;

    /**
     * Used only as an argument when SubHeapDumpRead is built for the scan.
     */
    private int refSize;

    private int alignSize;

    /**
     * 存放临时数据的文件夹路径
     */
    private String dirPath;

    /**
     * index -> id
     */
    private LongList index2Id;

    /**
     * 类记录位置 -> skip length
     */
    private Long2IntMap classInst2Skip;

    /**
     * obj id -> 类的dump
     */
    private Map<Long, GcClassDump> classDumpMap;

    /**
     * 基础类型的描述归档[type index, obj index, shallow heap]
     */
    private int[][] primClassIndexMap;

    /**
     * Shallow heap size per object index. It is created anew on each resolveInstAndSave call.
     */
    @Getter
    private Index2IntRandomIOUtils instShallowIOUtils;

    /**
     * obj index -> class obj index
     */
    @Getter
    private Index2IntRandomIOUtils instClassIOUtils;

    /**
     * hprof 类IO工具
     */
    private HprofIdPositionIOUtils hprofIdPositionIOUtils;

    private HeapDumpHandler heapDumpHandler;

    // 不同的版本的解析
    private ISubHeapDumpRead subHeapDumpRead;

    /**
     * Points to the stream opened by hprofSecondRead. The handler methods take no arguments and
     * read from it, so they only work during that scan.
     */
    private HprofDataInputStream in;

    /**
     * Holds the index writers so the finally block in resolveInstAndSave passes all of them to
     * IOCloseUtil.closeWriter even when the scan throws.
     */
    private List<IOClose> closeList;

    /**
     * hprof任务监听器
     */
    private HprofParserListener listener;

    /**
     * 构造函数
     */
    public HprofSecondParser() {
        this.closeList = new ArrayList<>();
        // Called in the constructor so every instance, including one made by Builder, can dispatch
        // sub-records.
        initHandleMap();
    }

    /**
     * 初始化tag处理器集合
     */
    private void initHandleMap() {

        // root
        handleMap.put(255, this::skipRootUnknownSubRecord);
        // Each root handler only skips its fixed-size body; nothing from root sub-records is
        // stored in this pass.
        handleMap.put(8, this::skipRootThreadObjSubRecord);
        handleMap.put(1, this::skipRootJniGlobalSubRecord);
        handleMap.put(3, this::skipRootJavaFrameSubRecord);
        handleMap.put(2, this::skipRootJniLocalSubRecord);
        handleMap.put(4, this::skipRootNativeStackSubRecord);
        handleMap.put(5, this::skipRootStickyClassSubRecord);
        handleMap.put(6, this::skipRootThreadBlockSubRecord);
        handleMap.put(7, this::skipRootMonitorUsedSubRecord);

        // 类
        handleMap.put(32, this::skipClassSubRecord);

        // 生前对象
        handleMap.put(33, this::readHprofInstanceSubRecord);
        // Instances, object arrays and primitive arrays are the only sub-records that are decoded
        // and recorded.
        handleMap.put(34, this::readHprofObjArraySubRecord);
        handleMap.put(35, this::readHprofPrimArraySubRecord);
    }

    /**
     * 初始化
     *
     * @param listener 初始化监听器
     */
    public void init(HprofParserListener listener) {
        this.listener = listener;
    }

    /**
     * 生前实例处理
     *
     * @throws IOException IO异常
     */
    public void resolveInstAndSave(Map<Long, GcClassDump> classDumpMap, Long2IntMap classInst2Skip, long skipHead) throws IOException {
        // The three index files are sized to index2Id.size(), with one slot per known object, so
        // every id written later must have an index in index2Id.
        try {
            this.classDumpMap = classDumpMap;
            heapDumpHandler.beforeSecondParse(classDumpMap, index2Id);
            instClassIOUtils = new Index2IntRandomIOUtils(dirPath,
                    "instClass.index", index2Id.size(), true);
            instShallowIOUtils = new Index2IntRandomIOUtils(dirPath,
                    "instShallow.index", index2Id.size(), true);
            this.classInst2Skip = classInst2Skip;
            hprofIdPositionIOUtils = new HprofIdPositionIOUtils(dirPath,
                    "instIdPosition", index2Id.size(), true);
            closeList.add(instClassIOUtils);
            closeList.add(instShallowIOUtils);
            closeList.add(hprofIdPositionIOUtils);

            // 任务取消时不再进行操作
            HprofParserListener.isCanceled(listener);
            // 第二遍开始扫描
            hprofSecondRead(skipHead);
            heapDumpHandler.afterSecondParse();
            // 设置系统类加载器为0进行特殊处理
            int[] sysRef = heapDumpHandler.getAllRefIOUtils().readValue(index2Id.getIndex(SYSTEM_CLASS_LOADER));
            writeInstInfoTmp(SYSTEM_CLASS_LOADER, NO_DATA_SKIP_LENGTH, sysRef[0], SYSTEM_CLASS_LOADER_SHALLOW_HEAP);
            log.info("second parse over");
        } finally {
            // Runs even when the scan fails, including the IOException thrown for an unknown
            // sub-record tag.
            IOCloseUtil.closeWriter(closeList);
        }
    }

    /**
     * 清理缓存
     */
    public void clear() {
        // Drops references to the earlier pass's structures. Call this only after
        // resolveInstAndSave is finished, because the scan reads every one of these fields.
        index2Id = null;
        classInst2Skip = null;
        classDumpMap = null;
        primClassIndexMap = null;
    }

    /***************************************解析Inst**********************************************/

    /**
     * hprof文件第二遍遍历
     */
    private void hprofSecondRead(long skipLength) throws IOException {
        log.info("second resolve start");
        try (HprofDataInputStream secondIn = new HprofDataInputStream
                (new BufferedInputStream(new FileInputStream(path), BUFFER_SIZE))) {
            // Kept in a field so the handler methods read from the same stream as readRecord.
            this.in = secondIn;
            this.subHeapDumpRead = new SubHeapDumpRead(in, globalIdSize, refSize, FIELD_ALIGN, alignSize);
            // SubHeapDumpRead is bound to this stream, so it is rebuilt for each scan.
            this.primClassIndexMap = heapDumpHandler.getPrimClassIndexMap();
            // 跳过补充长度
            ReadWriteUtil.skip(secondIn, skipLength);

            boolean isExit = false;
            // Ends only when readRecord reports end of input; any other exception aborts the scan.
            while (!isExit) {
                isExit = readRecord();
            }
            // 任务取消时不再进行操作
            HprofParserListener.isCanceled(listener);
            // 保存类对象的数据
            for (Map.Entry<Long, GcClassDump> item : classDumpMap.entrySet()) {
                writeInstInfoTmp(item.getKey(), NO_DATA_SKIP_LENGTH,
                        index2Id.getIndex(item.getValue().getClassId()), item.getValue().getShallowHeapSize());
            }
        }
        log.info("inst parse over");
    }

    // 记录的基本信息
    // u1 tag
    // u4 time
    // u4 record size
    // u[] info
    private boolean readRecord() throws IOException {
        int recordType;
        try {
            // End of file at a tag byte is the normal end of the dump.
            recordType = in.readUnsignedByte();
        } catch (EOFException eofEx) {
            return true;
        }
        // The 4-byte time field is read and discarded.
        in.readInt();
        long recordLength = in.readInt() & INT_MASK;
        try {
            // Tags 12 and 28 go to readHeapDump; every other tag, listed or not, is skipped by its
            // length, and only unlisted tags are logged.
            switch (recordType) {
                // 需要跳过的部分
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 10:
                case 11:
                case 13:
                case 14:
                case 44:
                    ReadWriteUtil.skip(in, recordLength);
                    break;
                // 堆转储及其分段
                case 12:
                case 28:
                    readHeapDump(recordLength);
                    break;
                default:
                    ReadWriteUtil.skip(in, recordLength);
                    log.info("skip record,recordType:{}", Long.toHexString(recordType));
                    break;
            }
        } catch (EOFException eofEx) {
            // End of file inside a record body is also treated as end of input, so a truncated
            // file ends the scan without an error.
            return true;
        }
        return false;
    }

    // 堆转储
    private void readHeapDump(long length) throws IOException {
        long startPosition = in.getCount();
        // Reads sub-records until the bytes consumed since the record start reach its declared
        // length. Each handler must consume exactly its own sub-record, or the next tag is read
        // from the wrong offset.
        while (in.getCount() - startPosition < length) {
            int subRecordType = in.readUnsignedByte();

            ConsumerThrowIOException func = handleMap.get(subRecordType);
            if (func == null) {
                // An unregistered tag has no known size and cannot be skipped, so the scan stops
                // here.
                throw new IOException("The sub record type not exist:" + subRecordType);
            }
            func.accept();
        }
    }

    /**
     * 写临时索引文件
     *
     * @throws IOException IO异常
     */
    private void readHprofInstanceSubRecord() throws IOException {
        // The count taken after the tag byte is the start of the sub-record body, and it is stored
        // as the object's position.
        long startPosition = in.getCount();
        // false tells the reader this is not the first scan.
        GcInstanceDump gcInstanceDump = subHeapDumpRead.readGcInstance(classDumpMap, false);
        heapDumpHandler.addGcInstanceDump(gcInstanceDump);
        writeInstInfoTmp(gcInstanceDump.getId(), startPosition, index2Id.getIndex(gcInstanceDump.getClassId()),
                gcInstanceDump.getShallowHeapSize());
    }

    private void readHprofObjArraySubRecord() throws IOException {
        long startPosition = in.getCount();
        GcObjArrayDump gcObjArrayDump = subHeapDumpRead.readGcObjArrayDump();
        heapDumpHandler.addGcObjArrayDump(gcObjArrayDump);
        writeInstInfoTmp(gcObjArrayDump.getId(), startPosition, index2Id.getIndex(gcObjArrayDump.getClassId()),
                gcObjArrayDump.getShallowHeapSize());
    }

    private void readHprofPrimArraySubRecord() throws IOException {
        long startPosition = in.getCount();
        GcPrimArrayDump gcPrimArrayDump = subHeapDumpRead.readGcPrimArrayDump(false);
        heapDumpHandler.addGcPrimArrayDump(gcPrimArrayDump);
        // Primitive arrays carry no class id, so the class index is column 0 of the
        // primClassIndexMap row for the element type.
        writeInstInfoTmp(gcPrimArrayDump.getId(), startPosition,
                primClassIndexMap[gcPrimArrayDump.getType()][0], gcPrimArrayDump.getShallowHeapSize());
    }

    private void skipRootMonitorUsedSubRecord() throws IOException {
        ReadWriteUtil.skip(in, globalIdSize);
    }

    /**
     * Skips an id followed by 4 bytes; with 8-byte ids that is 12 bytes.
     */
    private void skipRootThreadBlockSubRecord() throws IOException {
        ReadWriteUtil.skip(in, globalIdSize + 4);
    }

    private void skipRootStickyClassSubRecord() throws IOException {
        ReadWriteUtil.skip(in, globalIdSize);
    }

    private void skipRootNativeStackSubRecord() throws IOException {
        ReadWriteUtil.skip(in, globalIdSize + 4);
    }

    /**
     * Skips an id followed by 8 bytes; with 4-byte ids that is 12 bytes.
     */
    private void skipRootJavaFrameSubRecord() throws IOException {
        ReadWriteUtil.skip(in, globalIdSize + 8);
    }

    private void skipRootJniLocalSubRecord() throws IOException {
        ReadWriteUtil.skip(in, globalIdSize + 8);
    }

    private void skipRootThreadObjSubRecord() throws IOException {
        ReadWriteUtil.skip(in, globalIdSize + 8);
    }

    /**
     * Skips two ids.
     */
    private void skipRootJniGlobalSubRecord() throws IOException {
        ReadWriteUtil.skip(in, globalIdSize * 2);
    }

    private void skipRootUnknownSubRecord() throws IOException {
        ReadWriteUtil.skip(in, globalIdSize);
    }

    private void skipClassSubRecord() throws IOException {
        // Looks up the position just after the class tag byte to find the body length that the
        // caller computed earlier. With no entry nothing is skipped, and the next byte is read as
        // a sub-record tag.
        Integer value = classInst2Skip.get(in.getCount());
        if (value != null) {
            ReadWriteUtil.skip(in, value);
        }
    }

    /**
     * 写生前实例的辅佐数据
     *
     * @param id 实例id
     * @param skipLength 跳过的长度
     * @param classIndex 类索引
     * @param shallowHeapSize 浅堆大小
     * @throws IOException IO异常
     */
    private void writeInstInfoTmp(long id, long skipLength, int classIndex, int shallowHeapSize)
            throws IOException {
        // All three files are written at this one index, so index i describes the same object in
        // each file. The id must exist in index2Id.
        int instIndex = index2Id.getIndex(id);
        long[] idPositionList = new long[2];
        idPositionList[0] = id;
        // Record-body position, or -1 for entries that have no sub-record.
        idPositionList[1] = skipLength;
        hprofIdPositionIOUtils.write(instIndex, idPositionList);
        instShallowIOUtils.write(instIndex, shallowHeapSize);
        instClassIOUtils.write(instIndex, classIndex);
    }

    /**
     * 建造者模式对象
     */
    public static class Builder {
        /**
         * Every build() call on one Builder returns this same instance, so setter calls made after
         * build() still change that parser.
         */
        private final HprofSecondParser build;

        /**
         * 构造函数
         */
        public Builder() {
            build = new HprofSecondParser();
        }

        /**
         * 赋值堆文件路径
         *
         * @param path 堆文件路径
         * @return 当前对象
         */
        public Builder path(String path) {
            build.path = path;
            return this;
        }

        /**
         * 赋值临时文件路径
         *
         * @param dirPath 临时文件路径
         * @return 当前对象
         */
        public Builder dirPath(String dirPath) {
            build.dirPath = dirPath;
            return this;
        }

        /**
         * 赋值堆的id的占用空间
         *
         * @param globalIdSize 堆的id的占用空间
         * @return 当前对象
         */
        public Builder globalIdSize(int globalIdSize) {
            build.globalIdSize = globalIdSize;
            return this;
        }

        /**
         * 赋值index转id的数组
         *
         * @param index2Id index转id的数组
         * @return 当前对象
         */
        public Builder index2Id(LongList index2Id) {
            build.index2Id = index2Id;
            return this;
        }

        /**
         *赋值记录id的处理对象
         *
         * @param heapDumpHandler 记录id的处理对象
         * @return 当前对象
         */
        public Builder heapDumpHandler(HeapDumpHandler heapDumpHandler) {
            build.heapDumpHandler = heapDumpHandler;
            return this;
        }

        /**
         * 赋值堆的引用对象的占用空间
         *
         * @param refSize 堆的引用对象的占用空间
         * @return 当前对象
         */
        public Builder refSize(int refSize) {
            build.refSize = refSize;
            return this;
        }

        /**
         * Stored for SubHeapDumpRead, which receives it as its alignment argument.
         */
        public Builder alignSize(int alignSize) {
            build.alignSize = alignSize;
            return this;
        }

        /**
         * 赋值监听器
         *
         * @param listener 监听器
         * @return 当前对象
         */
        public Builder listener(HprofParserListener listener) {
            build.listener = listener;
            return this;
        }

        /**
         * build对象
         *
         * @return build对象
         */
        public HprofSecondParser build() {
            return build;
        }
    }
}
