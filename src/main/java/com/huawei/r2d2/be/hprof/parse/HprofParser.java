/*
 * Parses an HPROF heap dump in two passes and writes index files into an output directory. The
 * first pass here walks every top-level record and collects names, loaded-class entries, GC roots,
 * full class dumps and the ids of all instances and arrays; it skips the bodies of instances and
 * arrays through a table of sub-record handlers. After that pass the ids are sorted, so an id's
 * position becomes its index. HprofSecondParser then re-reads the file to resolve instances, and
 * DominateParser computes dominators before class data and read parameters are serialized. Between
 * phases the listener is polled for cancellation.
 */
package com.huawei.r2d2.be.hprof.parse;

import com.huawei.r2d2.be.hprof.entity.GcRootDump;
import com.huawei.r2d2.be.hprof.entity.HConstantPool;
import com.huawei.r2d2.be.hprof.entity.HField;
import com.huawei.r2d2.be.hprof.entity.HLoadClass;
import com.huawei.r2d2.be.hprof.entity.sub.GcClassDump;
import com.huawei.r2d2.be.hprof.io.HprofDataInputStream;
import com.huawei.r2d2.be.hprof.listener.HprofParserListener;
import com.huawei.r2d2.be.hprof.persist.impl.OutBoundIndexWriter;
import com.huawei.r2d2.be.hprof.persist.impl.RefIndexRandomIOUtils;
import com.huawei.r2d2.be.hprof.structure.Int2ObjectMap;
import com.huawei.r2d2.be.hprof.structure.Long2IntMap;
import com.huawei.r2d2.be.hprof.structure.LongList;
import com.huawei.r2d2.be.hprof.util.ReadWriteUtil;
import com.huawei.r2d2.be.server.util.Versions;
import com.huawei.thor.util.FileExtUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

/**
 * 内存快照解析类：1.解析HPROF二进制文件 2.加载类信息 3.加载name映射
 */
@Slf4j
public class HprofParser {
    /**
     * Compared with the first 4-byte int of the file before anything else is read; any other value
     * aborts with "bad file head".
     */
    public static final int HEADER_CHECK = 0x4a415641;

    /**
     * The version text that follows the header check must equal one of these exactly, including
     * the trailing NUL that readVersion keeps.
     */
    public static final String[] VERSIONS = new String[]{" PROFILE 1.0\0", " PROFILE 1.0.1\0", " PROFILE 1.0.2\0"};

    public static final boolean SHOULD_COMPRESSED_DEFAULT = true;

    public static final int ALIGN_SIZE_DEFAULT = 8;

    /**
     * Written into the saved read parameters under "fieldAlign"; it is not used in parsing here.
     */
    private static final int FIELD_ALIGN = 4;

    private static final int BUFFER_SIZE = 65536;

    private static final long INT_MASK = 0xffffffffL;

    /**
     * Id 0 is given to placeholder classes as their loader and is always added to index2Id, so it
     * always receives an index.
     */
    private static final Long SYSTEM_CLASS_LOADER = 0L;

    private static final String CLAZZ_DESCRIPTOR = "java/lang/Class";

    private static final Object CLAZZ_OBJECT = "java/lang/Object";

    /**
     * Output directory for the heap handler, the second parser, the dominator step,
     * classDump.index and the version marker.
     */
    private final String dirPath;

    /**
     * Stream of the first pass, set only inside hprofFirstRead; every read helper below depends on
     * it being open.
     */
    private HprofDataInputStream in;

    private String path;

    private int versionIndex = -1;

    /**
     * 引用id大小
     */
    private int refSize;

    /**
     * 字节对齐
     */
    private int alignSize;

    /**
     * id大小
     */
    private int globalIdSize;

    /**
     * 内存快照引用id是否被压缩
     */
    private boolean isCompressed;

    /**
     * name映射
     */
    private Map<Long, String> nameMap;

    /**
     * 类信息映射
     */
    private Map<Long, HLoadClass> classMap;

    /**
     * 类&&name 映射
     */
    private Map<Long, GcClassDump> classDumpMap;

    /**
     * Same class dumps as classDumpMap, but keyed by the sorted index assigned in
     * convertInstId2Index; this map is what gets serialized.
     */
    private Map<Integer, GcClassDump> index2ClassDumpMap;

    /**
     * gc堆内数据处理器
     */
    private HeapDumpHandler heapDumpHandler;

    /**
     * 对象id列表，排序后下标即索引
     */
    private LongList index2Id;

    /**
     * 类记录起始位置与长度，用于第二次读时跳过
     */
    private Long2IntMap classInst2Skip;

    /**
     * 跳过文件头
     */
    private long skipHead;

    /**
     * 内存快照文件大小
     */
    private long fileLength;

    /**
     * Polled through HprofParserListener.isCanceled between phases.
     */
    private HprofParserListener listener;

    /**
     * 内存快照中的java/lang/Class记录号，用于补全未知类信息
     */
    private long javaLangClassId;

    /**
     * 内存快照中的java/lang/Object记录号，用于补全未知类信息
     */
    private long javaLangObjectClassId;

    /**
     * Number of ids after sorting: the two fixed entries, every class dump id and every instance
     * and array id seen in the first pass.
     */
    private int instCount;

    /**
     * Maps a heap-dump sub-record tag to its reader. Each reader takes the bytes left in the
     * enclosing record and returns what remains after its own fields.
     */
    private final Int2ObjectMap<FunctionThrowIoException> handleMap = new Int2ObjectMap<>(
        FunctionThrowIoException.class, 64);

    /**
     * Only allocates the collections and registers the handlers; the file is not opened until
     * readHprof.
     */
    private HprofParser(HprofParserListener listener, String path, String dirPath, boolean isCompressed, int alignSize)
        throws IOException {
        this.path = path;
        this.dirPath = dirPath;
        // Starts with room for 500000 ids; it then receives every instance and array id in file
        // order.
        index2Id = new LongList(500000);
        nameMap = new HashMap<>();
        classMap = new HashMap<>();
        classDumpMap = new HashMap<>();
        this.alignSize = alignSize;
        this.isCompressed = isCompressed;
        heapDumpHandler = new HeapDumpHandler(dirPath);
        this.listener = listener;
        initHandleMap();
    }

    /**
     * Tags with the same field layout share a reader: 2 and 3 both read an id plus two ints, and 4
     * and 6 both read an id plus one int.
     */
    private void initHandleMap() {
        handleMap.put(255, this::readHprofRootUnknownSubRecord);
        handleMap.put(8, this::readHprofRootThreadObjSubRecord);
        handleMap.put(1, this::readHprofRootJniGlobalSubRecord);
        handleMap.put(2, this::readHprofRootJavaFrameOrJavaLocal);
        handleMap.put(3, this::readHprofRootJavaFrameOrJavaLocal);
        handleMap.put(5, this::readHprofRootStickyClassSubRecord);
        handleMap.put(6, this::readHprofRootThreadBlockSubRecord);
        handleMap.put(4, this::readHprofRootThreadBlockSubRecord);
        handleMap.put(7, this::readHprofRootMonitorUsedSubRecord);
        handleMap.put(32, this::readHprofClassSubRecord);
        handleMap.put(33, this::readHprofInstanceSubRecord);
        handleMap.put(34, this::readHprofObjArraySubRecord);
        handleMap.put(35, this::readHprofPrimArraySubRecord);
    }

    /**
     * An instance supports a single readHprof run, because that run releases index2Id, nameMap and
     * classInst2Skip as its phases finish.
     */
    public static HprofParser getInstance(HprofParserListener listener, String dumpFilePath, String dirPath,
        boolean isCompressed, int alignmentSize) throws IOException {
        return new HprofParser(listener, dumpFilePath, dirPath, isCompressed, alignmentSize);
    }

    /**
     * 读二进制文件中的内容
     */
    public void readHprof() throws IOException {
        // The order is fixed. Indexes must exist before the second pass, and the second pass needs
        // the class dumps, the skip table and skipHead from the first.
        try {
            log.info("start read heap dump");
            HprofParserListener.isCanceled(listener);
            hprofFirstRead();
            convertInstId2Index();
            HprofParserListener.isCanceled(listener);
            HprofSecondParser secondParser = new HprofSecondParser.Builder().path(path)
                .dirPath(dirPath)
                .globalIdSize(globalIdSize)
                .refSize(refSize)
                .alignSize(alignSize)
                .heapDumpHandler(heapDumpHandler)
                .index2Id(index2Id)
                .listener(listener)
                .build();

            secondParser.resolveInstAndSave(classDumpMap, classInst2Skip, skipHead);
            secondParser.clear();
            // Names and the class skip table are dropped once the second pass is done, because
            // only class dumps and indexes are needed from here on.
            nameMap = null;
            classInst2Skip = null;
            HprofParserListener.isCanceled(listener);
            resolveDomAndSaveClassInfo(secondParser);
            createVersion();
            log.info("resolve success !");
        } finally {
            // Every step of the chain may yield null, and Optional.map turns that into an empty
            // result, so the writer pool is closed only when all three links exist, even after a
            // failure.
            Optional.ofNullable(heapDumpHandler)
                .map(HeapDumpHandler::getAllRefIOUtils)
                .map(RefIndexRandomIOUtils::getOutBoundIndexWriter)
                .ifPresent(OutBoundIndexWriter::closePool);
        }
    }

    /**
     * Creates a marker file or directory named after the heap-dump version composition inside
     * dirPath once all outputs are written.
     */
    private void createVersion() {
        FileExtUtils.createDirOrFile(dirPath + File.separator + Versions.HEAP_DUMP.getCompose(), false);
    }

    private void hprofFirstRead() throws IOException {
        // Kept so readName can reject a name longer than the bytes left in the file.
        fileLength = new File(path).length();
        try (HprofDataInputStream input = new HprofDataInputStream(
            new BufferedInputStream(new FileInputStream(path), BUFFER_SIZE))) {
            in = input;
            int headInfo = input.readInt();
            if (headInfo != HEADER_CHECK) {
                throw new IOException("bad file head");
            }
            initHprofParser();

            // Byte count after the header, version, id size and the discarded 8 bytes; the second
            // parser receives it so it can start at the first record.
            skipHead = in.getCount();
            classInst2Skip = new Long2IntMap(1000);
            boolean shouldBreak = false;
            // readRecord returns true only on end of file, so the loop ends at EOF, whether at a
            // record boundary or inside a truncated record.
            while (!shouldBreak) {
                shouldBreak = readRecord();
            }
        }
    }

    /**
     * Builds the id-to-index table. The stream's peek adds every class dump id, because forEach
     * pulls every element, while the filter passes only placeholders left with "" or "[]" as name.
     */
    private void convertInstId2Index() {
        // With 4-byte ids every id is non-negative, so -1 sorts to index 0 and the system loader 0
        // to index 1.
        index2Id.add(SYSTEM_CLASS_LOADER.longValue());
        index2Id.add(-1L);
        AtomicInteger unknownClassCount = new AtomicInteger(0);
        classDumpMap.values()
            .stream()
            .peek(item -> index2Id.add(item.getId()))
            .filter(item -> item.getName().isBlank() || "[]".equals(item.getName()))
            .forEach(item -> {
                // Placeholders are renamed with a running counter: the third one found from an
                // array reference becomes "unknown_class[]2".
                int unknownNum = unknownClassCount.getAndAdd(1);
                item.setClassLoaderId(SYSTEM_CLASS_LOADER);
                // javaLangClassId and javaLangObjectClassId were captured from class dumps during
                // the first pass; if a dump was never seen, its id stays 0.
                item.setClassId(javaLangClassId);
                item.setSuperClassId(javaLangObjectClassId);
                item.setName("unknown_class" + item.getName() + unknownNum);
            });

        index2Id.sort();
        instCount = index2Id.size();
        index2ClassDumpMap = new HashMap<>();
        classDumpMap.forEach((key, value) -> {
            // The index is the id's position in the sorted list, so class indexes mix with
            // instance indexes in one numbering.
            int index = index2Id.getIndex(key);
            value.setIndex(index);
            index2ClassDumpMap.put(index, value);
        });
    }

    private void resolveDomAndSaveClassInfo(HprofSecondParser secondParser) throws IOException {
        // The size is taken before index2Id is released, so the dominator step can size its
        // structures without holding the id list.
        int size = index2Id.size();
        index2Id = null;
        DominateParser dominateParser = DominateParser.newInstance(heapDumpHandler, index2ClassDumpMap, secondParser,
            dirPath, size);
        dominateParser.init(listener);
        dominateParser.resolveDom();
        HprofParserListener.isCanceled(listener);

        Map<String, Integer> heapDumpReadParam = new HashMap<>();
        heapDumpReadParam.put("globalIdSize", globalIdSize);
        heapDumpReadParam.put("refSize", refSize);
        heapDumpReadParam.put("fieldAlign", FIELD_ALIGN);
        heapDumpReadParam.put("alignSize", alignSize);
        heapDumpReadParam.put("instCount", instCount);
        String classDumpPath = dirPath + File.separator + "classDump.index";
        File file = new File(classDumpPath);
        // Three objects are written in a fixed order (class map, heap sizes, read parameters), and
        // a reader of classDump.index must take them back in that order.
        try (ObjectOutputStream out = new ObjectOutputStream(
            new BufferedOutputStream(new FileOutputStream(file), BUFFER_SIZE))) {
            out.writeObject(index2ClassDumpMap);
            out.writeObject(dominateParser.getAllHeapSize());
            out.writeObject(heapDumpReadParam);
        }
    }

    /**
     * Reads one top-level record: a tag byte, a 4-byte field that is discarded, then a 4-byte
     * length. It returns true when the file has ended.
     */
    private boolean readRecord() throws IOException {
        int recordType;
        try {
            recordType = in.readUnsignedByte();
        } catch (EOFException ex) {
            return true;
        }
        in.readInt();
        // The mask reads the length as unsigned, so bytes FF FF FF FF give 4294967295 instead of
        // -1 and large segments are not treated as negative.
        long recordLength = in.readInt() & INT_MASK;
        try {
            // Tags 12 and 28 are both walked as heap dumps. Any other tag without a case is
            // skipped by its length, so only the structure of known records matters.
            switch (recordType) {
                case 1:
                    readName(recordLength);
                    break;
                case 2:
                    readLoadClass();
                    break;
                case 4:
                    readFrame();
                    break;
                case 5:
                    readTrace();
                    break;
                case 12:
                case 28:
                    readHeapDump(recordLength);
                    break;
                default:
                    ReadWriteUtil.skip(in, recordLength);
                    log.info("skip record,recordType:{}", Long.toHexString(recordType));
            }
        } catch (EOFException ex) {
            return true;
        }
        return false;
    }

    /**
     * 处理内存快照
     */
    private void readHeapDump(final long length) throws IOException {
        long recordLength = length;
        // The loop depends on each handler subtracting exactly the bytes it consumed. If it
        // undercounts, the next sub-tag byte is read from the middle of a field.
        while (recordLength > 0) {
            int subRecordType = in.readUnsignedByte();
            recordLength -= 1;
            FunctionThrowIoException handleFun = handleMap.get(subRecordType);
            if (null != handleFun) {
                recordLength = handleFun.apply(recordLength);
            } else {
                // A tag with no handler cannot be skipped, because its size is unknown, so parsing
                // stops with an error.
                throw new IOException("内存快照中子类型不存在:  " + subRecordType);
            }
        }
    }

    private long readHprofRootMonitorUsedSubRecord(final long length) throws IOException {
        long recordLength = length;
        long id = readId();
        recordLength -= globalIdSize;
        heapDumpHandler.addGcRoot(id, GcRootDump.GcRootEnum.MONITOR, 0L);
        return recordLength;
    }

    private long readHprofRootThreadBlockSubRecord(final long length) throws IOException {
        long recordLength = length;
        long id = readId();
        recordLength -= globalIdSize;
        int threadSerialNumber = in.readInt();
        recordLength -= Integer.BYTES;
        heapDumpHandler.addGcRoot(id, GcRootDump.GcRootEnum.THREAD_REF, threadSerialNumber);
        return recordLength;
    }

    private long readHprofRootStickyClassSubRecord(final long length) throws IOException {
        long recordLength = length;
        long id = readId();
        recordLength -= globalIdSize;
        heapDumpHandler.addGcRoot(id, GcRootDump.GcRootEnum.SYSTEM_CLASS, 0L);
        return recordLength;
    }

    /**
     * Layout: id, thread serial int, a second int that is ignored; the two ints account for the 8
     * subtracted.
     */
    private long readHprofRootJavaFrameOrJavaLocal(final long length) throws IOException {
        long recordLength = length;
        long id = readId();
        recordLength -= globalIdSize;
        int threadSerialNumber = in.readInt();
        in.readInt();
        recordLength -= 8;
        heapDumpHandler.addGcRoot(id, GcRootDump.GcRootEnum.THREAD_REF, threadSerialNumber);
        return recordLength;
    }

    /**
     * Reads two ids and keeps only the first as the root; the second is read only to advance the
     * stream.
     */
    private long readHprofRootJniGlobalSubRecord(final long length) throws IOException {
        long recordLength = length;
        long objId = readId();
        recordLength -= globalIdSize;
        readId();
        recordLength -= globalIdSize;
        heapDumpHandler.addGcRoot(objId, GcRootDump.GcRootEnum.JNI_GLOBAL, 0L);
        return recordLength;
    }

    private long readHprofRootUnknownSubRecord(final long length) throws IOException {
        long recordLength = length;
        long id = readId();
        recordLength -= globalIdSize;
        heapDumpHandler.addGcRoot(id, GcRootDump.GcRootEnum.UNKNOWN, 0L);
        return recordLength;
    }

    /**
     * The first int is stored with the THREAD root and the second is discarded; the two together
     * make up the 8 bytes subtracted.
     */
    private long readHprofRootThreadObjSubRecord(final long length) throws IOException {
        long recordLength = length;
        long threadObjId = readId();
        recordLength -= globalIdSize;
        int threadNumber = in.readInt();
        in.readInt();
        recordLength -= 8;
        heapDumpHandler.addGcRoot(threadObjId, GcRootDump.GcRootEnum.THREAD, threadNumber);
        return recordLength;
    }

    /**
     * 处理类信息
     */
    private long readHprofClassSubRecord(final long length) throws IOException {
        // startPosition is taken after the sub-tag byte, so the skip entry covers everything from
        // the class id through the last instance field.
        long recordLength = length;
        long startPosition = in.getCount();
        GcClassDump classDump;
        long id = readId();
        int stackSerialNumber = in.readInt();
        long superClassId = readId();
        long classLoadId = readId();
        classDump = builderGcClassDump(startPosition, id, stackSerialNumber, superClassId, classLoadId);
        int instanceSize = in.readInt();
        classDump.setInstanceSize(instanceSize);
        int consPoolSize = in.readUnsignedShort();
        // Seven ids are read in all: class, super and loader here, plus four more inside
        // builderGcClassDump. The following 2 + 4 + 4 covers the stack serial int, the instance
        // size int and the constant pool count.
        recordLength -= globalIdSize * 7;
        recordLength -= 2 + 4 + 4;
        List<HConstantPool> constantPools = new ArrayList<>(consPoolSize);
        for (int i = 0; i < consPoolSize; i++) {
            int index = in.readUnsignedShort();
            byte type = in.readByte();
            recordLength -= 2 + 1;
            // The value size is subtracted before the value is read, using the id size for
            // references, because this is the field's size in the file.
            recordLength -= ReadWriteUtil.getSizeByType(type, globalIdSize);
            Optional<Object> valOp = ReadWriteUtil.readValueByType(in, globalIdSize, type);
            HConstantPool constantPool = HConstantPool.builder()
                .index(index)
                .dateType(type)
                .value(valOp.orElse("NULL"))
                .build();
            constantPools.add(constantPool);
        }
        int staticFieldsCount = in.readUnsignedShort();
        classDump.setStaticFieldsCount(staticFieldsCount);
        // The name goes through the load-class entry to its name id, so the loaded-class record
        // and the name record must have come before this class dump.
        classDump.setName(nameMap.get(classMap.get(id).getNameId()));
        if (CLAZZ_DESCRIPTOR.equals(classDump.getName())) {
            javaLangClassId = id;
        }
        if (CLAZZ_OBJECT.equals(classDump.getName())) {
            javaLangObjectClassId = id;
        }
        recordLength -= 2;
        List<HField> staticFields = new ArrayList<>(staticFieldsCount);
        classDump.setStaticFields(staticFields);
        // Static fields carry a value in the file. Their count takes 2 bytes, and each field costs
        // the id size plus 1 plus the size of its value.
        recordLength = initStaticField(recordLength, staticFieldsCount, staticFields);
        int shallowHeapSize = getClassHeapSize(staticFields);
        classDump.setShallowHeapSize(shallowHeapSize);
        int instFieldsCount = in.readUnsignedShort();
        classDump.setInstFieldsCount(instFieldsCount);
        recordLength -= 2;
        List<HField> instFields = new ArrayList<>(instFieldsCount);
        classDump.setInstFields(instFields);
        recordLength = initInstField(recordLength, instFieldsCount, instFields);
        classDumpMap.put(id, classDump);
        long endPosition = in.getCount();
        // Records the class dump's byte span (as an int) by start position, so the second pass can
        // jump over it.
        classInst2Skip.put(startPosition, (int) (endPosition - startPosition));
        return recordLength;
    }

    /**
     * Reads the four ids that follow the loader id. Calling this between the loader read and the
     * instance-size read keeps the stream aligned.
     */
    private GcClassDump builderGcClassDump(long startPosition, long id, int stackSerialNumber, long superClassId,
        long classLoadId) throws IOException {
        // skip signers && protection domain
        readId();
        readId();
        // GcClass 赋值
        GcClassDump classDump = GcClassDump.builder()
            .id(id)
            .stackSerialNumber(stackSerialNumber)
            .superClassId(superClassId)
            .classLoaderId(classLoadId)
            .startPosition(startPosition)
            .build();
        // The superclass may not have been dumped yet; registering it with an empty name makes
        // sure it still receives an index.
        checkAndSaveUnknownClass(superClassId, "");
        // skip reserved fields
        readId();
        readId();
        return classDump;
    }

    /**
     * Id 0 is ignored. computeIfAbsent never replaces an existing dump, and a later real class
     * dump replaces the placeholder through put.
     */
    private void checkAndSaveUnknownClass(long id, String name) {
        if (id > 0) {
            classDumpMap.computeIfAbsent(id, key -> GcClassDump.builder()
                .id(id)
                .name(name)
                .staticFields(new ArrayList<>())
                .instFields(new ArrayList<>())
                .build());
        }
    }

    /**
     * Values are read with globalIdSize, the layout in the file; the heap size is computed later
     * with refSize.
     */
    private long initStaticField(long length, int staticFieldsCount, List<HField> staticFields) throws IOException {
        long recordLength = length;
        for (int i = 0; i < staticFieldsCount; i++) {
            long fieldNameId = readId();
            byte type = in.readByte();
            recordLength -= globalIdSize + 1;
            int sizeByType = ReadWriteUtil.getSizeByType(type, globalIdSize);
            recordLength -= sizeByType;
            Optional<Object> valOp = ReadWriteUtil.readValueByType(in, globalIdSize, type);
            HField staticField = HField.builder()
                .id(fieldNameId)
                .name(nameMap.get(fieldNameId))
                .dateType(type)
                .value(valOp.orElse("NULL"))
                .build();
            staticFields.add(staticField);
        }
        return recordLength;
    }

    /**
     * Instance field descriptors have only a name id and a type byte, so each costs the id size
     * plus 1 and no value is read.
     */
    private long initInstField(long length, int instFieldsCount, List<HField> instFields) throws IOException {
        long recordLength = length;
        for (int i = 0; i < instFieldsCount; i++) {
            long fieldNameId = readId();
            byte type = in.readByte();
            recordLength -= globalIdSize + 1;
            HField instField = HField.builder().id(fieldNameId).name(nameMap.get(fieldNameId)).dateType(type).build();
            instFields.add(instField);
        }
        return recordLength;
    }

    /**
     * Layout: object id, 4-byte stack serial (skipped), class id, 4-byte data length, data. That
     * gives 8 + 2 ids + data length; with 8-byte ids and 24 data bytes, 48 bytes are subtracted.
     */
    private long readHprofInstanceSubRecord(final long length) throws IOException {
        long recordLength = length;
        index2Id.add(readId());
        ReadWriteUtil.skip(in, 4);
        checkAndSaveUnknownClass(readId(), "");
        int followLength = in.readInt();
        ReadWriteUtil.skip(in, followLength);
        return recordLength - (8 + globalIdSize * 2 + followLength);
    }

    /**
     * Layout: array id, 4 skipped bytes, element count, element class id, then one id per element.
     * With 8-byte ids and 10 elements the total is 8*(10+2)+8 = 104.
     */
    private long readHprofObjArraySubRecord(final long length) throws IOException {
        long recordLength = length;
        index2Id.add(readId());
        ReadWriteUtil.skip(in, Integer.BYTES);
        // The count is widened to long before it is multiplied, so element byte totals do not
        // overflow int.
        long arrayLength = in.readInt();
        checkAndSaveUnknownClass(readId(), "[]");
        ReadWriteUtil.skip(in, globalIdSize * arrayLength);
        return recordLength - (globalIdSize * (arrayLength + 2) + 8);
    }

    /**
     * 基础类型数组处理
     */
    private long readHprofPrimArraySubRecord(final long length) throws IOException {
        long recordLength = length;
        index2Id.add(readId());
        ReadWriteUtil.skip(in, Integer.BYTES);
        long arrayLength = in.readInt();
        byte type = in.readByte();
        int size = ReadWriteUtil.getSizeByType(type, globalIdSize);
        ReadWriteUtil.skip(in, arrayLength * size);
        return recordLength - (globalIdSize + arrayLength * size + 9);
    }

    /**
     * Fields are read and discarded: four ids and two ints.
     */
    private void readFrame() throws IOException {
        readId();
        readId();
        readId();
        readId();
        in.readInt();
        in.readInt();
    }

    /**
     * Reads two ints, a frame count and that many frame ids; nothing is kept.
     */
    private void readTrace() throws IOException {
        in.readInt();
        in.readInt();
        int framesCount = in.readInt();
        for (int i = 0; i < framesCount; i++) {
            readId();
        }
    }

    /**
     * Maps a class id to its name id; readHprofClassSubRecord uses this together with nameMap to
     * name each class.
     */
    private void readLoadClass() throws IOException {
        int serialNumber = in.readInt();
        long classId = readId();
        int stackSerialNumber = in.readInt();
        long nameId = readId();
        HLoadClass hLoadClass = HLoadClass.builder()
            .serialNumber(serialNumber)
            .classId(classId)
            .stackSerialNumber(stackSerialNumber)
            .nameId(nameId)
            .build();
        classMap.put(classId, hLoadClass);
    }

    /**
     * The name is what is left after the id. For example, a record length of 20 with 8-byte ids
     * leaves a 12-byte name.
     */
    private void readName(long recordLength) throws IOException {
        long id = readId();
        long nameLength = recordLength - globalIdSize;
        if (nameLength < 0 || nameLength > Integer.MAX_VALUE) {
            throw new IOException("bad name record length: " + recordLength);
        }
        if (nameLength > fileLength - in.getCount()) {
            // EOFException is used here so that readRecord ends parsing quietly instead of
            // failing.
            throw new EOFException("name record exceeds file size");
        }
        String name = readStrByLength((int) nameLength);
        nameMap.put(id, name);
    }

    private String readStrByLength(int length) throws IOException {
        byte[] chars = new byte[length];
        in.readFully(chars);
        // The bytes are decoded with the platform's default charset.
        return new String(chars, Charset.defaultCharset());
    }

    /**
     * Any id size other than 4 is read as 8 bytes. 4-byte ids are masked to unsigned, so
     * 0xFFFFFFF0 becomes 4294967280 and never a negative value.
     */
    private long readId() throws IOException {
        long result;
        if (globalIdSize == 4) {
            result = in.readInt() & INT_MASK;
        } else {
            result = in.readLong();
        }
        return result;
    }

    /**
     * Must run right after the header check, because it reads the version, the id size and 8 more
     * bytes in that order.
     */
    private void initHprofParser() throws IOException {
        String version = readVersion();
        for (int index = 0; index < VERSIONS.length; index++) {
            if (VERSIONS[index].equals(version)) {
                versionIndex = index;
                break;
            }
        }
        if (versionIndex == -1) {
            throw new IOException("未匹配版本号");
        }
        globalIdSize = in.readInt();
        // References take the id size unless compression is on, in which case they count 4 bytes
        // even with 8-byte ids.
        refSize = globalIdSize;
        if (isCompressed) {
            refSize = 4;
        }
        in.readLong();
    }

    // 依次读取每个字符，直到遇到 \0代表版本号结尾
    private String readVersion() throws IOException {
        // Starting at -1 with ++count <= 30 allows up to 32 bytes to be read, including the NUL,
        // before the version is reported as missing.
        int count = -1;
        StringBuilder versionSb = new StringBuilder();
        do {
            char ch = (char) in.readByte();
            versionSb.append(ch);
            if (ch == '\0') {
                return versionSb.toString();
            }
        } while (++count <= 30);
        throw new IOException("文件版本号不存在！");
    }

    /**
     * Adds up the static field sizes, measuring references by refSize so that compression is
     * reflected, and passes the total to alignHeap with alignSize.
     */
    private int getClassHeapSize(List<HField> staticFields) throws IOException {
        int staticFieldsSize = 0;
        for (HField field : staticFields) {
            staticFieldsSize += ReadWriteUtil.getSizeByType(field.getDateType(), refSize);
        }
        return ReadWriteUtil.alignHeap(staticFieldsSize, alignSize);
    }
}
