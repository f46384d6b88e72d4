/*
 * Scans every class dump twice to register class-level GC roots and reference-type class sets, and
 * to write each class's outgoing references. The first pass, through parseClassItem, buffers
 * non-array classes of loader 0 as system-class roots. It also records the ids of java/lang/Class,
 * java/lang/ClassLoader, the reference classes and the primitive array classes. Subclass sets for
 * the reference classes are then built from the superclass links. The second pass needs
 * javaLangClass from the first, so the order matters: for each class it builds the reference list,
 * moves a buffered root into gcRootDumpMap and writes the list through allRefIOUtils.
 */
package com.huawei.r2d2.be.hprof.parse.policy;

import com.huawei.r2d2.be.hprof.code.ReferenceEnum;
import com.huawei.r2d2.be.hprof.code.TypeCodes;
import com.huawei.r2d2.be.hprof.entity.GcRootDump;
import com.huawei.r2d2.be.hprof.entity.sub.GcClassDump;
import com.huawei.r2d2.be.hprof.parse.DumpParser;
import com.huawei.r2d2.be.hprof.persist.impl.RefIndexRandomIOUtils;
import com.huawei.r2d2.be.hprof.structure.Long2ObjectMap;
import com.huawei.r2d2.be.hprof.structure.LongList;
import com.huawei.r2d2.be.hprof.structure.LongSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.CollectionUtils;

@Slf4j
public class ClazzDumpParser implements DumpParser {
    /**
     * System Class.
     */
    private static final long SYSTEM_CLASS_LOADER = 0;

    private static final String CLAZZ_DESCRIPTOR = "java/lang/Class";
    private static final String CLAZZ_LOADER = "java/lang/ClassLoader";
    private static final String LONG_CLASS = "[J";
    private static final String INT_CLASS = "[I";
    private static final String DOUBLE_CLASS = "[D";
    private static final String FLOAT_CLASS = "[F";
    private static final String SHORT_CLASS = "[S";
    private static final String BYTE_CLASS = "[B";
    private static final String CHAR_CLASS = "[C";
    private static final String BOOLEAN_CLASS = "[Z";

    /**
     * Array class names in descriptor form: one or more '[' followed either by 'L', a name and
     * ';', such as [Ljava/lang/String;, or by a single type letter, such as [[I.
     */
    private static final Pattern PATTERN_OBJ_ARRAY = Pattern.compile("^(\\[+)L(.*);$");
    private static final Pattern PATTERN_PRIMITIVE_ARRAY = Pattern.compile("^(\\[+)(.)$");

    /**
     * primClassName -> Boolean.
     */
    private static Map<String, Boolean> primClassNameMap = new HashMap<>();
    /**
     * primClassName -> basic type code.
     */
    private static Map<String, Byte> primClassMap = new HashMap<>();

    @Getter
    private Map<Byte, Long> primClassDescriptorMap = new HashMap<>();

    private Map<Long, GcClassDump> classDumpMap;

    private Long2ObjectMap<GcRootDump> gcRootDumpMapBuffer;

    private Long2ObjectMap<GcRootDump> gcRootDumpMap;
    private RefIndexRandomIOUtils allRefIOUtils;

    @Getter
    private long javaLangClass;

    @Getter
    private long javaLangClassLoader;

    /**
     * The three reference class ids stay 0 when no class of the matching name is in the dump.
     */
    private long softReferenceClassId;

    private long weakReferenceClassId;

    private long phantomReferenceClassId;

    /**
     * Each reference set holds the reference class id together with the ids of all its direct and
     * indirect subclasses.
     */
    @Getter
    private LongSet softRefClassIdSet;

    @Getter
    private LongSet weakRefClassIdSet;

    @Getter
    private LongSet phantomRefClassIdSet;

    static {
        primClassNameMap.put(LONG_CLASS, Boolean.TRUE);
        primClassNameMap.put(INT_CLASS, Boolean.TRUE);
        primClassNameMap.put(DOUBLE_CLASS, Boolean.TRUE);
        primClassNameMap.put(FLOAT_CLASS, Boolean.TRUE);
        primClassNameMap.put(SHORT_CLASS, Boolean.TRUE);
        primClassNameMap.put(BYTE_CLASS, Boolean.TRUE);
        primClassNameMap.put(CHAR_CLASS, Boolean.TRUE);
        primClassNameMap.put(BOOLEAN_CLASS, Boolean.TRUE);
    }

    static {
        primClassMap.put(BOOLEAN_CLASS, TypeCodes.HPROF_BOOLEAN);
        primClassMap.put(CHAR_CLASS, TypeCodes.HPROF_CHAR);
        primClassMap.put(FLOAT_CLASS, TypeCodes.HPROF_FLOAT);
        primClassMap.put(DOUBLE_CLASS, TypeCodes.HPROF_DOUBLE);
        primClassMap.put(BYTE_CLASS, TypeCodes.HPROF_BYTE);
        primClassMap.put(SHORT_CLASS, TypeCodes.HPROF_SHORT);
        primClassMap.put(INT_CLASS, TypeCodes.HPROF_INT);
        primClassMap.put(LONG_CLASS, TypeCodes.HPROF_LONG);
    }

    /**
     * constructor.
     *
     * @param classDumpMap classDumpId -> classDump
     * @param gcRootDumpMap need update GcRootDump
     * @param gcRootDumpMapBuffer classLoader is 0 is gcRoot
     * @param allRefIOUtils need add SystemClass GcRoot ref
     */
    public ClazzDumpParser(Map<Long, GcClassDump> classDumpMap,
            Long2ObjectMap<GcRootDump> gcRootDumpMap,
            Long2ObjectMap<GcRootDump> gcRootDumpMapBuffer,
            RefIndexRandomIOUtils allRefIOUtils) {
        this.classDumpMap = classDumpMap;
        this.gcRootDumpMap = gcRootDumpMap;
        this.gcRootDumpMapBuffer = gcRootDumpMapBuffer;
        this.allRefIOUtils = allRefIOUtils;
    }

    @Override
    public void parse() throws IOException {
        Collection<GcClassDump> values = this.classDumpMap.values();
        for (GcClassDump classDump : values) {
            this.parseClassItem(classDump);
        }

        // Built after the first pass so every class is present. Classes whose superclass id is 0
        // are left out, so no entry is keyed by 0.
        Map<Long, List<Long>> class2SubClass = getClass2SubClass(values);
        this.softRefClassIdSet = this.findSubClassIdList(class2SubClass, softReferenceClassId);
        this.weakRefClassIdSet = this.findSubClassIdList(class2SubClass, weakReferenceClassId);
        this.phantomRefClassIdSet = this.findSubClassIdList(class2SubClass, phantomReferenceClassId);
        Collection<GcClassDump> classDumpCol = this.classDumpMap.values();
        for (GcClassDump gcClassDump : classDumpCol) {
            // Every class dump gets java/lang/Class as its own class, which is why javaLangClass
            // must be known before this loop.
            gcClassDump.setClassId(this.javaLangClass);
            LongList inBoundRefList = new LongList(5);
            // java.lang.Class
            inBoundRefList.add(this.javaLangClass);
            // gcClassDump static ref
            if (!CollectionUtils.isEmpty(gcClassDump.getStaticFields())) {
                filledInBoundRefList(gcClassDump, inBoundRefList);
            }
            // classLoader
            inBoundRefList.add(gcClassDump.getClassLoaderId());
            // super
            if (gcClassDump.getSuperClassId() != 0) {
                inBoundRefList.add(gcClassDump.getSuperClassId());
            }
            // A class still in the buffer is a system-class root; the list it returns from
            // addInBoundRefList is what gets written.
            LongList floorRefList = this.moveRealGcRoot(gcClassDump.getId(), inBoundRefList);

            this.allRefIOUtils.write(gcClassDump.getId(), floorRefList);
        }
    }

    /**
     * Keeps only static fields of a reference type whose value is a positive Long; a 0 reference
     * and any non-Long value are dropped.
     */
    private void filledInBoundRefList(GcClassDump gcClassDump, final LongList inBoundRefList) {
        gcClassDump.getStaticFields()
            .stream()
            .filter(item -> TypeCodes.isRef(item.getDateType()))
            .forEach(
                item -> {
                    Object value = item.getValue();
                    if (value instanceof Long) {
                        if ((long) value > 0L) {
                            inBoundRefList.add((long) value);
                        }
                    }
                });
    }

    /**
     * Groups class ids by superclass id, e.g. classes 20 and 30, both with superclass 10, give
     * {10: [20, 30]}.
     */
    private Map<Long, List<Long>> getClass2SubClass(Collection<GcClassDump> values) {
        return values
                .stream()
                .filter(item -> item.getSuperClassId() != 0)
                .collect(Collectors
                        .groupingBy(GcClassDump::getSuperClassId,
                                Collectors.mapping(GcClassDump::getId, Collectors.toList())));
    }

    /**
     * Collects classId plus all of its descendants breadth-first, using the temp list as a queue.
     * With {10: [20], 20: [30]} and classId 10, the result is {20, 30, 10}. If classId is 0
     * because the reference class was absent, no key 0 exists and the result is just {0}.
     */
    private LongSet findSubClassIdList(Map<Long, List<Long>> class2SubClassMap, Long classId) {
        List<Long> firstLevelSubClassId = class2SubClassMap.getOrDefault(classId, new ArrayList<>());
        LongSet subClassIdList = new LongSet();
        subClassIdList.addAll(firstLevelSubClassId);
        List<Long> subClassIdListTemp = new ArrayList<>(firstLevelSubClassId);
        while (!subClassIdListTemp.isEmpty()) {
            Long item = subClassIdListTemp.get(0);
            List<Long> secondSubClassId = class2SubClassMap.get(item);
            if (!CollectionUtils.isEmpty(secondSubClassId)) {
                subClassIdList.addAll(secondSubClassId);
                subClassIdListTemp.addAll(secondSubClassId);
            }
            // remove(Object) drops the first equal element, which is the head just read, so the
            // list behaves as a queue.
            subClassIdListTemp.remove(item);
        }
        subClassIdList.add(classId);
        return subClassIdList;
    }

    private void parseClassItem(GcClassDump gcClassDump) {
        String className = gcClassDump.getName();
        if (gcClassDump.getClassLoaderId() == SYSTEM_CLASS_LOADER && !this.isArray(className)) {
            // set SystemClassLoader class to gcRootDumpMapBuffer ;
            this.gcRootDumpMapBuffer
                    .put(
                            gcClassDump.getId(),
                            GcRootDump.builder().id(gcClassDump.getId()).type(GcRootDump.GcRootEnum.SYSTEM_CLASS)
                                    .build());
        }

        this.handlePrimClassDescriptor(className, gcClassDump.getId());

        this.handleClazzDescriptor(className, gcClassDump.getId());
    }

    private boolean isArray(String className) {
        return PATTERN_OBJ_ARRAY.matcher(className).matches() || PATTERN_PRIMITIVE_ARRAY
                .matcher(className).matches();
    }

    private LongList moveRealGcRoot(long id, LongList floorRef) {
        // Each buffered root is removed once moved, so after the buffer empties the lookup is
        // skipped for the remaining classes.
        if (!this.gcRootDumpMapBuffer.isEmpty()) {
            GcRootDump realGcRoot = this.gcRootDumpMapBuffer.remove(id);
            if (realGcRoot != null) {
                this.gcRootDumpMap.put(id, realGcRoot);
                return realGcRoot.addInBoundRefList(floorRef);
            }
        }
        return floorRef;
    }

    private void handlePrimClassDescriptor(String className, long classId) {
        // Names outside the eight primitive array names default to FALSE, leaving
        // primClassDescriptorMap unchanged.
        boolean isPrimArrayClass = primClassNameMap.getOrDefault(className, Boolean.FALSE);
        if (isPrimArrayClass) {
            this.primClassDescriptorMap.put(primClassMap.get(className), classId);
        }
    }

    /**
     * Compares one name against each known descriptor; a later class with the same name overwrites
     * the id saved earlier.
     */
    private void handleClazzDescriptor(String primClassName, long classId) {

        if (Objects.equals(CLAZZ_DESCRIPTOR, primClassName)) {
            this.javaLangClass = classId;
        }

        if (Objects.equals(CLAZZ_LOADER, primClassName)) {
            this.javaLangClassLoader = classId;
        }

        if (Objects.equals(ReferenceEnum.SOFT_REFERENCE.getClassName(), primClassName)) {
            this.softReferenceClassId = classId;
        }
        if (Objects.equals(ReferenceEnum.WEAK_REFERENCE.getClassName(), primClassName)) {
            this.weakReferenceClassId = classId;
        }
        if (Objects.equals(ReferenceEnum.PHANTOM_REFERENCE.getClassName(), primClassName)) {
            this.phantomReferenceClassId = classId;
        }
    }
}
