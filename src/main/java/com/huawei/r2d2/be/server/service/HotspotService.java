/*
 * Declares hotspot analysis for a JVM: paged disassembly and bytecode queries, cleanup of hotspot
 * files and caches, stopping method tracing, and method, class and package lookups.
 */
package com.huawei.r2d2.be.server.service;

import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.hotspot.DisassembleInfo;
import com.huawei.r2d2.be.server.dto.hotspot.HotPageParam;
import com.huawei.r2d2.be.server.dto.hotspot.Interpreter;

import java.util.List;

public interface HotspotService {
    Result<DisassembleInfo> queryDisassembleInfo(String jvmId, String methodId, int methodType, int version,
        HotPageParam hotPageParam);

    Result<Interpreter> queryByteCodeDisassemble(String jvmId, String methodBytecode, HotPageParam hotPageParam);

    void clearHotspotDirectory(String jvmId);

    void clearHotspotCacheData();

    /**
     * Clears one JVM by id, while the no-argument overload above covers every stored JVM.
     */
    void clearHotspotCacheData(String jvmId);

    Result<Boolean> stopMethodTracing(String jvmId, String guardianId);

    Result<List<String>> getMethods(String jvmId, String guardianId, String className);

    Result<List<String>> queryDefaultFilteredPackages();

    Result<List<String>> queryAllClassName(String jvmId, String guardianId);
}
