package com.huawei.r2d2.be.hprof.parse;

import com.huawei.r2d2.be.hprof.entity.sub.GcClassDump;
import com.huawei.r2d2.be.hprof.entity.sub.GcInstanceDump;
import com.huawei.r2d2.be.hprof.entity.sub.GcObjArrayDump;
import com.huawei.r2d2.be.hprof.entity.sub.GcPrimArrayDump;

import java.io.IOException;
import java.util.Map;

/**
 * 记录读取信息的顶级接口
 */
public interface ISubHeapDumpRead {
    /**
     * 读取生前对象的dump
     *
     * @param classDumpMap 类信息集合
     * @param isFirst 是否是第一遍读取
     * @return 生前对象dump
     * @throws IOException IO异常
     */
    GcInstanceDump readGcInstance(Map<Long, GcClassDump> classDumpMap, boolean isFirst) throws IOException;

    /**
     * 读取生前对象数组的dump
     *
     * @return 生前对象数组dump
     * @throws IOException IO异常
     */
    GcObjArrayDump readGcObjArrayDump() throws IOException;

    /**
     * 读取生前基础类型数组
     *
     * @param isFirst 是否是第一遍扫描
     * @return 生前基础类型数组dump
     * @throws IOException IO异常
     */
    GcPrimArrayDump readGcPrimArrayDump(boolean isFirst) throws IOException;
}
