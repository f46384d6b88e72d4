package com.huawei.r2d2.be.hprof.entity;

import com.huawei.r2d2.be.hprof.structure.LongList;

import java.util.Objects;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok equals and hashCode skip the transient inBoundRefList, so two roots are equal on id,
 * index and type alone.
 */
@Builder
@EqualsAndHashCode
@ToString
public class GcRootDump implements IDumpObject {

    /**
     * inBoundRefList is transient and comes back null after deserialization until an add call
     * creates it again.
     */
    private static final long serialVersionUID = 2L;

    /**
     * ROOT OBJ的ID
     */
    @Getter
    @Setter
    private long id;

    /**
     * ROOT OBJ的位置索引
     */
    @Getter
    @Setter
    private int index;

    /**
     * TYPE
     */
    @Getter
    @Setter
    private GcRootEnum type;

    /**
     * GC ROOT ID的列表
     */
    @Getter
    @Setter
    private transient LongList inBoundRefList;

    /**
     * 添加OUT ID
     *
     * @param id 对象ID
     */
    public void addInBoundRefList(long id) {
        // The builder leaves the list null, so it is created on first add.
        if (Objects.isNull(inBoundRefList)) {
            inBoundRefList = new LongList();
        }
        inBoundRefList.add(id);
    }

    /**
     * 将某个对象的支配列表全部拷贝到GCRoot来
     *
     * @param floorRefList 对象的支配列表
     * @return OUT ID LIST
     */
    public LongList addInBoundRefList(LongList floorRefList) {
        if (Objects.isNull(inBoundRefList)) {
            inBoundRefList = new LongList();
        }
        // A null argument still creates the list, so the returned list is never null.
        if (Objects.nonNull(floorRefList)) {
            inBoundRefList.add(floorRefList);
        }
        // This is the held list itself, so changes made by the caller change this root.
        return inBoundRefList;
    }

    /**
     * GC Root 枚举值
     */
    public enum GcRootEnum {
        /**
         * thread gc root
         */
        THREAD,
        /**
         * thread ref gc root
         */
        THREAD_REF,
        /**
         * system class gc root type
         */
        SYSTEM_CLASS,
        /**
         * unknown gc root type
         */
        UNKNOWN,
        /**
         * jni global gc root type
         */
        JNI_GLOBAL,
        /**
         * monitor gc root
         */
        MONITOR
    }
}
