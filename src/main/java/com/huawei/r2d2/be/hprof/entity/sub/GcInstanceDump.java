package com.huawei.r2d2.be.hprof.entity.sub;

import com.huawei.r2d2.be.hprof.entity.HField;
import com.huawei.r2d2.be.hprof.entity.SubHeapDump;
import com.huawei.r2d2.be.hprof.structure.LongList;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 数据描述：GC ROOT中所有的对象的信息实体
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class GcInstanceDump extends SubHeapDump {
    /**
     * 序列化ID
     */
    private static final long serialVersionUID = -8865891929946508644L;

    /**
     * 数据字段：实例id
     */
    private long id;

    /**
     * 数据字段：堆栈序列号
     */
    private int stackSerialNumber;

    /**
     * 数据字段：类的classId
     */
    private long classId;

    /**
     * 数据字段：实例属性列表
     */
    private List<HField> instFields;

    /**
     * 数据字段：属性值数组：实例属性值数组
     */
    private byte[] fieldValArray;

    /**
     * 数据字段：引用属性的objectId列表
     */
    private LongList refFieldIds;

    /**
     * 数据字段：当前对象内存占用的大小
     */
    private int shallowHeapSize;

    /**
     * 数据字段：保留堆，当前对象可回收释放内存的大小
     */
    private long retainedHeapSize;
}
