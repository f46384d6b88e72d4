/*
 * Parses three kinds of HPROF heap-dump sub-records from the shared input stream: instance dumps,
 * object array dumps and primitive array dumps. It also estimates each object's shallow heap size
 * from the pointer, reference and alignment sizes given to the constructor. Each read method
 * consumes one whole record, so the caller must pick the method that matches the sub-record tag it
 * has just read. Instance records are read as raw bytes first and then decoded against the class
 * map. The class's aligned instance size is computed once and cached on the class, and the bytes
 * are then either decoded into field values or only scanned for reference ids.
 */
package com.huawei.r2d2.be.hprof.parse.policy;

import com.huawei.r2d2.be.hprof.entity.HField;
import com.huawei.r2d2.be.hprof.entity.sub.GcClassDump;
import com.huawei.r2d2.be.hprof.entity.sub.GcInstanceDump;
import com.huawei.r2d2.be.hprof.entity.sub.GcObjArrayDump;
import com.huawei.r2d2.be.hprof.entity.sub.GcPrimArrayDump;
import com.huawei.r2d2.be.hprof.io.HprofDataInputStream;
import com.huawei.r2d2.be.hprof.parse.ISubHeapDumpRead;
import com.huawei.r2d2.be.hprof.structure.LongList;
import com.huawei.r2d2.be.hprof.util.ReadWriteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SubHeapDumpRead implements ISubHeapDumpRead {

    @Getter
    private HprofDataInputStream in;

    /**
     * Caps initial list capacity and the chunk size in readBytes, so a large declared length does
     * not allocate its full size before the data has actually been read.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    /**
     * Bytes counted for the length slot of an object array header in getObjArrayHeapSize.
     */
    private int arrayLengthSize = 4;

    /**
     * Width of ids in the stream, used for parsing; heap size estimates in getObjSizeByClass use
     * refSize instead.
     */
    private int idSize;

    private int refSize;

    private int ptSize;

    /**
     * Alignment applied to a whole object's size; fieldAlign aligns the header and field blocks
     * inside it.
     */
    private int alignSize;

    private int fieldAlign;


    public SubHeapDumpRead(HprofDataInputStream in, int idSize, int refSize, int fieldAlign, int alignSize) {
        this.in = in;
        this.idSize = idSize;
        this.refSize = refSize;
        // The object header pointer is sized like a stream id.
        this.ptSize = idSize;
        this.alignSize = alignSize;
        this.fieldAlign = fieldAlign;
    }

    @Override
    public GcInstanceDump readGcInstance(Map<Long, GcClassDump> classDumpMap, boolean isNeedValue) throws IOException {
        // Field bytes are read raw here and only interpreted once the class layout is known in
        // resolveInstance.
        GcInstanceDump gcInstanceDump = parseHprofInstanceSubRecord();
        resolveInstance(gcInstanceDump, classDumpMap, isNeedValue);
        // Retained size starts out equal to shallow size; for class id 0 no shallow size has been
        // set by resolveInstance.
        gcInstanceDump.setRetainedHeapSize(gcInstanceDump.getShallowHeapSize());
        return gcInstanceDump;
    }

    @Override
    public GcObjArrayDump readGcObjArrayDump() throws IOException {
        long id = ReadWriteUtil.readId(idSize, in);
        int stackSerialNumber = in.readInt();
        int arrayLength = in.readInt();
        // Rejects a negative length before it reaches the list capacity or the loop.
        checkLength(arrayLength);
        long classId = ReadWriteUtil.readId(idSize, in);
        // Capacity is capped so that a huge declared length grows the list only as ids are
        // actually read.
        List<Long> objIds = new ArrayList<>(Math.min(arrayLength, READ_CHUNK_SIZE));
        for (int i = 0; i < arrayLength; i++) {
            objIds.add(ReadWriteUtil.readId(idSize, in));
        }
        // Shallow size depends only on the element count, not on the ids read.
        int shallowHeapSize = getObjArrayHeapSize(arrayLength);
        return GcObjArrayDump.builder().id(id)
                .stackSerialNumber(stackSerialNumber)
                .arrayLength(arrayLength)
                .classId(classId)
                .objIds(objIds)
                .shallowHeapSize(shallowHeapSize)
                .build();
    }

    @Override
    public GcPrimArrayDump readGcPrimArrayDump(boolean isNeedValue) throws IOException {
        long id = ReadWriteUtil.readId(idSize, in);
        int stackSerialNumber = in.readInt();
        int arrayLength = in.readInt();
        checkLength(arrayLength);
        byte type = in.readByte();
        // Element width in the stream for this type, with reference elements sized by idSize.
        int size = ReadWriteUtil.getSizeByType(type, idSize);
        int shallowHeapSize = getPrimArrayHeapSize(size, arrayLength);
        GcPrimArrayDump result = GcPrimArrayDump.builder().id(id)
                .stackSerialNumber(stackSerialNumber)
                .arrayLength(arrayLength)
                .type(type)
                .shallowHeapSize(shallowHeapSize)
                .build();
        // Values are decoded only on request; otherwise the element bytes are skipped so the
        // stream still ends up at the start of the next record.
        if (isNeedValue) {
            List<Object> objs = new ArrayList<>(Math.min(arrayLength, READ_CHUNK_SIZE));
            for (int i = 0; i < arrayLength; i++) {
                Optional<Object> valOp = ReadWriteUtil.readValueByType(in, idSize, type);
                // A missing value is stored as the string NULL, so objs keeps exactly one entry
                // per element.
                objs.add(valOp.orElse("NULL"));
            }
            result.setObjs(objs);
        } else {
            // The long cast keeps length times element width from overflowing int on large arrays.
            ReadWriteUtil.skip(in, (long) arrayLength * ReadWriteUtil.getSizeByType(type, idSize));
        }
        return result;
    }

    /**
     * object array shallow heap size
     * @param size array size
     * @return array shallow heap size
     */
    private int getObjArrayHeapSize(int size) {
        // pointer + reference + array length + one reference per element
        int heapSize = ptSize + refSize + arrayLengthSize + size * refSize;
        // Example: with ptSize 8, refSize 4 and 3 elements the sum is 8 + 4 + 4 + 3 * 4 = 28
        // before alignment to alignSize.
        return ReadWriteUtil.alignHeap(heapSize, this.alignSize);
    }

    /**
     * instance dump
     * @return GcInstanceDump
     * @throws IOException IO exception
     */
    private GcInstanceDump parseHprofInstanceSubRecord() throws IOException {
        // Reads the id, stack serial number, class id and byte count in that order, then the field
        // bytes themselves.
        long id = ReadWriteUtil.readId(idSize, in);
        int stackSerialNumber = in.readInt();
        long classId = ReadWriteUtil.readId(idSize, in);
        int followLength = in.readInt();
        // The bytes stay undecoded because their layout depends on the class's field list.
        byte[] bytes = readBytes(followLength);
        return GcInstanceDump.builder().id(id)
                .stackSerialNumber(stackSerialNumber)
                .classId(classId)
                .fieldValArray(bytes)
                .build();
    }

    private void checkLength(int length) throws IOException {
        // Zero passes and yields an empty array or list.
        if (length < 0) {
            throw new IOException("invalid length in hprof record: " + length);
        }
    }

    private byte[] readBytes(int length) throws IOException {
        checkLength(length);
        // Short records are read in one call; longer ones are read in chunks, so memory grows with
        // the bytes actually read rather than with the declared length.
        if (length <= READ_CHUNK_SIZE) {
            byte[] bytes = new byte[length];
            in.readFully(bytes);
            return bytes;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream(READ_CHUNK_SIZE);
        int remaining = length;
        while (remaining > 0) {
            byte[] chunk = new byte[Math.min(remaining, READ_CHUNK_SIZE)];
            in.readFully(chunk);
            bos.write(chunk, 0, chunk.length);
            remaining -= chunk.length;
        }
        return bos.toByteArray();
    }

    /**
     * resolve obj instance
     * @param gcInstanceDump gcInstanceDump
     * @param classDumpMap classDump
     * @param isNeedValue is need load field value to yes
     * @throws IOException IO Exception
     */
    private void resolveInstance(GcInstanceDump gcInstanceDump,
                                 Map<Long, GcClassDump> classDumpMap,
                                 boolean isNeedValue) throws IOException {
        // Class id 0 leaves shallow size, fields and reference ids unset on the instance.
        if (gcInstanceDump.getClassId() != 0) {
            GcClassDump gcClassDump = classDumpMap.get(gcInstanceDump.getClassId());
            // An instance size of 0 marks a class that has not been measured yet; the computed
            // size is stored on the class, so later instances of it reuse the value.
            if (gcClassDump.getInstanceRealSize() == 0) {
                getInstanceSize(gcClassDump, classDumpMap);
            }
            gcInstanceDump.setShallowHeapSize(gcClassDump.getInstanceRealSize());
            if (isNeedValue) {
                resolveFieldValue(gcInstanceDump, gcClassDump, classDumpMap);
            } else {
                resolveRefValue(gcInstanceDump, gcClassDump, classDumpMap);
            }
        }
    }

    /**
     * resolve obj instance to get ref
     * @param gcInstanceDump gcInstanceDump
     * @param gcClassDump gcClassDump
     * @param classDumpMap classDump
     * @throws IOException IO exception
     */
    private void resolveRefValue(GcInstanceDump gcInstanceDump,
                                 GcClassDump gcClassDump,
                                 Map<Long, GcClassDump> classDumpMap) throws IOException {
        byte[] fieldValArray = gcInstanceDump.getFieldValArray();
        LongList refFieldIds = new LongList();
        // The list is attached before the empty check, so callers always find refFieldIds, which
        // is empty when the instance has no field bytes.
        gcInstanceDump.setRefFieldIds(refFieldIds);
        if (Objects.isNull(fieldValArray) || fieldValArray.length <= 0) {
            return;
        }
        gcClassDump.resolveAllInsFields(classDumpMap);
        List<HField> instFields = gcClassDump.getAllInsFields();
        gcInstanceDump.setInstFields(instFields);
        int index = 0;
        // Fields are packed back to back in instFields order, so each offset is the sum of the
        // earlier field widths. For example, a reference with idSize 8 followed by an int sit at
        // offsets 0 and 8.
        for (HField item : instFields) {
            int sizeByType = ReadWriteUtil.getSizeByType(item.getDateType(), idSize);
            // Fails instead of reading past the record when the class layout needs more bytes than
            // the instance holds.
            if (index + sizeByType > fieldValArray.length) {
                throw new IOException("instance length exceeds the storage length！");
            }
            // types 1 and 2 hold object references
            if (item.getDateType() == 1 || item.getDateType() == 2) {
                long id = ReadWriteUtil.readId(fieldValArray, index, idSize);
                refFieldIds.add(id);
                item.setId(id);
            }
            index += sizeByType;
        }
    }

    /**
     * resolve obj instance to get field value
     * @param gcInstanceDump gcInstanceDump
     * @param gcClassDump gcClassDump
     * @param classDumpMap classDump
     * @throws IOException IO exception
     */
    private void resolveFieldValue(GcInstanceDump gcInstanceDump,
                                   GcClassDump gcClassDump,
                                   Map<Long, GcClassDump> classDumpMap) throws IOException {
        byte[] fieldValArray = gcInstanceDump.getFieldValArray();
        if (Objects.isNull(fieldValArray) || fieldValArray.length <= 0) {
            gcInstanceDump.setInstFields(new ArrayList<>());
            return;
        }
        // copy instance field info
        List<HField> instFields = gcClassDump.copyAllInsFields(classDumpMap);
        gcInstanceDump.setInstFields(instFields);
        int index = 0;
        for (HField item : instFields) {
            int sizeByType = ReadWriteUtil.getSizeByType(item.getDateType(), idSize);
            if (index + sizeByType > fieldValArray.length) {
                throw new IOException("instance length exceeds the storage length！");
            }
            Optional<Object> valOp = ReadWriteUtil.readValueByType(item.getDateType(), index, fieldValArray, idSize);
            // Each field gets its decoded value, or the string NULL when none is returned.
            item.setValue(valOp.orElse("NULL"));
            index += sizeByType;
        }
        // The raw bytes are dropped once decoded; in reference-only mode they are kept on the
        // instance.
        gcInstanceDump.setFieldValArray(null);
    }

    /**
     * get instance real size
     *
     * @param clazz class dump
     * @param classDumpMap class dump map
     * @throws IOException IO exception
     */
    private void getInstanceSize(GcClassDump clazz, Map<Long, GcClassDump> classDumpMap)
            throws IOException {
        // The total is aligned to alignSize after getObjSizeByClass has aligned each class level
        // to fieldAlign.
        clazz.setInstanceRealSize(ReadWriteUtil.alignHeap(getObjSizeByClass(clazz, classDumpMap), alignSize));
    }

    /**
     * get obj size by class
     * @param clazz class dump
     * @param classDumpMap classDump map
     * @return obj size
     */
    private int getObjSizeByClass(GcClassDump clazz, Map<Long, GcClassDump> classDumpMap) throws IOException {
        // Walks the superclass chain recursively; the class whose super id is 0 adds only the
        // header of pointer plus reference, not its own fields.
        if (clazz.getSuperClassId() == 0L) {
            return ptSize + refSize;
        } else {
            GcClassDump superClass = classDumpMap.get(clazz.getSuperClassId());
            int fieldSize = 0;

            for (HField field : clazz.getInstFields()) {
                byte dateType = field.getDateType();
                // Field widths use refSize, so a reference field counts refSize bytes here even
                // though it occupies idSize bytes in the stream.
                fieldSize += ReadWriteUtil.getSizeByType(dateType, this.refSize);
            }

            // Example: with ptSize 8 and refSize 4, a class directly under the root that declares
            // an int and a reference gives 4 + 4 + 12 = 20 before alignment to fieldAlign.
            return ReadWriteUtil.alignHeap(fieldSize + getObjSizeByClass(superClass, classDumpMap), this.fieldAlign);
        }
    }

    /**
     * gcPrimArrayDump data size
     *
     * @param elementSize elementSize
     * @param elementLength elementLength
     * @return the gc prim array dump size
     */
    private int getPrimArrayHeapSize(int elementSize, int elementLength) {
        // The header of pointer, reference and a 4-byte length is aligned to fieldAlign before the
        // elements are added. For example, ptSize 8, refSize 4 and five 4-byte ints give 8 + 4 + 4
        // = 16 header bytes before alignment, plus 20 element bytes.
        int headerSize = ReadWriteUtil.alignHeap(ptSize + refSize + 4, this.fieldAlign) + elementSize * elementLength;
        return ReadWriteUtil.alignHeap(headerSize, this.alignSize);
    }

}
