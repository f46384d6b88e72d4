/*
 * Holds one class record read from a heap dump: its ids, sizes, and static and instance field
 * lists. resolveAllInsFields builds the full instance field list (this class's fields, then each
 * superclass's) on first use and caches it in allInsFields. Superclasses are looked up by
 * superClassId in a map the caller supplies. copyAllInsFields returns new HField objects built
 * from that cached list. startPosition is transient, so it is not serialized.
 */
package com.huawei.r2d2.be.hprof.entity.sub;

import com.huawei.r2d2.be.hprof.entity.HField;
import com.huawei.r2d2.be.hprof.entity.SubHeapDump;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 数据描述：GC ROOT中所有的Class的信息实体
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class GcClassDump extends SubHeapDump {
    /**
     * 序列化ID
     */
    private static final long serialVersionUID = -6691776408590812874L;

    /**
     * 数据字段：class对象id
     */
    private long id;

    /**
     * 数据字段：索引
     */
    private int index;

    /**
     * 数据字段：class名称
     */
    private String name;

    /**
     * 数据字段：堆栈序列号
     */
    private int stackSerialNumber;

    /**
     * 数据字段：类的classid
     */
    private long classId;

    /**
     * 数据字段：超类的classId
     */
    private long superClassId;

    /**
     * 数据字段：类装载器的classid
     */
    private long classLoaderId;

    /**
     * 数据字段：实例属性大小
     */
    private int instanceSize;

    /**
     * 数据字段：计算后的实例属性大小
     */
    private int instanceRealSize;

    /**
     * 数据字段：静态属性数量
     */
    private int staticFieldsCount;

    /**
     * 数据字段：静态属性列表
     */
    private List<HField> staticFields;

    /**
     * 数据字段：对象的浅堆大小
     */
    private int shallowHeapSize;

    /**
     * 数据字段：属性数量
     */
    private int instFieldsCount;

    /**
     * 数据字段：属性列表
     */
    private List<HField> instFields;

    /**
     * 数据字段：所有属性列表(包括超类属性)
     */
    private List<HField> allInsFields;

    /**
     * 数据字段：开始位置,不需要序列化
     */
    private transient long startPosition;

    /**
     * <递归解析类的所有属性，包括父类>
     *
     * @param classDumpMap 入参：需要初始化map
     * @return List: 类的所有属性
     */
    public List<HField> resolveAllInsFields(Map<Long, GcClassDump> classDumpMap) {
        // The list is built only on the first call; later calls return the cached list even if
        // classDumpMap has changed since.
        if (allInsFields == null) {
            allInsFields = new LinkedList<>();
            // Own fields come first, so for C extends B extends A the order is C's fields, then
            // B's, then A's; instFields must be non-null here or addAll fails.
            allInsFields.addAll(instFields);
            // Recursion stops when superClassId has no entry in the map; each superclass also
            // caches its own full list on the way.
            final GcClassDump superGcClassDump = classDumpMap.get(superClassId);
            if (superGcClassDump != null) {
                allInsFields.addAll(superGcClassDump.resolveAllInsFields(classDumpMap));
            }
        }
        // The cached list itself is returned, so callers that modify it change what later calls
        // see.
        return allInsFields;
    }

    /**
     * <复制类的所有属性，包括父类>
     *
     * @param classDumpMap 入参：需要初始化map
     * @return List: 类的所有属性的副本
     */
    public List<HField> copyAllInsFields(Map<Long, GcClassDump> classDumpMap) {
        final List<HField> allInsFieldsCopy = new LinkedList<>();

        // 1、解析全量属性
        resolveAllInsFields(classDumpMap);

        // 2、复制全量属性
        copyFields(allInsFields, allInsFieldsCopy);

        return allInsFieldsCopy;
    }

    /**
     * <复制属性列表>
     *
     * @param sourceInstFields 源属性列表
     * @param targetInstFields 复制之后的属性列表
     */
    private void copyFields(List<HField> sourceInstFields, List<HField> targetInstFields) {
        sourceInstFields.forEach(sub -> {
            // Copies are new objects built from id, name and dateType, so changing them leaves the
            // cached list untouched.
            final HField instFieldSub =
                    HField.builder().id(sub.getId()).name(sub.getName()).dateType(sub.getDateType()).build();
            targetInstFields.add(instFieldSub);
        });
    }
}
