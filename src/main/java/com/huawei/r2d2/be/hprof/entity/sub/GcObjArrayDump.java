package com.huawei.r2d2.be.hprof.entity.sub;

import com.huawei.r2d2.be.hprof.entity.SubHeapDump;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 数据描述：对象数组的实体
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class GcObjArrayDump extends SubHeapDump {
    /**
     * 序列化ID
     */
    private static final long serialVersionUID = -7779694325451066644L;

    /**
     * 数据字段：对象id
     */
    private long id;

    /**
     * 数据字段：堆栈序列号
     */
    private int stackSerialNumber;

    /**
     * 数据字段：数组长度
     */
    private int arrayLength;

    /**
     * 数据字段：类的classId
     */
    private long classId;

    /**
     * 数据字段：当前对象内存占用的大小
     */
    private int shallowHeapSize;

    /**
     * 数据字段：保留堆，当前对象可回收释放内存的大小
     */
    private long retainedHeapSize;

    /**
     * 数据字段：数据列表：数组下标的objId列表
     */
    private List<Long> objIds;
}
