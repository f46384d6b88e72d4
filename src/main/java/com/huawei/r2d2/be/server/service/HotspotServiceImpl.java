/*
 * Serves hotspot analysis for profiled JVMs. Disassembly queries parse files in a per-JVM
 * directory under the shared hotspot path. Method and class lookups and stopping method tracing
 * resolve the JVM through the guardian service, then call the profiling service or the agent
 * session. The constructor fills the static hotspotPath, which every file path and cleanup scan
 * builds on. Cleanup passes share one static lock and spare JVMs in PROFILING state, except the
 * delete of one directory by JVM id, which deletes whatever the state.
 */
package com.huawei.r2d2.be.server.service;

import com.huawei.r2d2.be.profiling.ProfilingService;
import com.huawei.r2d2.be.profiling.hotspot.MethodTracingHandler;
import com.huawei.r2d2.be.profiling.parser.AbstractDisassembleParser;
import com.huawei.r2d2.be.profiling.parser.InterpreterInsnParser;
import com.huawei.r2d2.be.profiling.session.ProfileSession;
import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.r2d2.be.server.dto.ResourceType;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.hotspot.DisassembleInfo;
import com.huawei.r2d2.be.server.dto.hotspot.HotPageParam;
import com.huawei.r2d2.be.server.dto.hotspot.Interpreter;
import com.huawei.r2d2.be.server.entity.Jvm;
import com.huawei.r2d2.be.server.entity.ProfileState;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.ResourceNotFoundException;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.helper.ClassNameHelper;
import com.huawei.r2d2.be.server.repository.JvmRepository;
import com.huawei.r2d2.be.server.util.Translator;
import com.huawei.thor.profiler.exception.ProfilingErrorCode;
import com.huawei.thor.profiler.exception.ProfilingException;
import com.huawei.thor.profiler.message.ProfileCommand;
import com.huawei.thor.profiler.message.ProfileResponseCode;
import com.huawei.thor.profiler.message.ProfileType;
import com.huawei.thor.profiler.server.ProfilerDaemon;
import com.huawei.thor.profiler.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class HotspotServiceImpl implements HotspotService {
    /**
     * Shared by both clearHotspotCacheData overloads; tryLock makes a concurrent second clear
     * return at once instead of waiting, so at most one cleanup pass runs at a time across
     * instances.
     */
    private static final ReentrantLock CLEAR_CACHE_LOCK = new ReentrantLock();

    /**
     * Static but assigned in the constructor; every getFilePath result and the directory scan
     * start from it.
     */
    private static String hotspotPath;

    /**
     * filterPackages
     */
    private String[] filterPackages = new String[]{"com.sun", "com.oracle", "java", "javax", "jdk", "org", "sun"};

    /**
     * baseType
     */
    private String[] baseType = new String[]{"byte", "short", "int", "long", "float", "double", "char", "boolean"};

    private JvmRepository jvmRepository;

    private GuardianManagementService guardianManagementService;

    private ProfilerDaemon profilerDaemon;

    /**
     * Field-injected after construction, unlike the constructor-injected collaborators, so the
     * constructor must not use it.
     */
    @Autowired
    private ProfilingService profilingService;

    public HotspotServiceImpl(ThorServerProperties thorServerProperties, JvmRepository jvmRepository,
        GuardianManagementService guardianManagementService, ProfilerDaemon profilerDaemon) {
        this.jvmRepository = jvmRepository;
        this.guardianManagementService = guardianManagementService;
        this.profilerDaemon = profilerDaemon;
        // The data dir is concatenated without adding a separator, so it must end with one; a data
        // dir of /data/ gives /data/hotspot/.
        hotspotPath = thorServerProperties.getRecording().getDataDir() + "hotspot" + File.separator;
    }

    /**
     * Rejects unknown JVM ids with ResourceNotFoundException before any file access, then builds a
     * parser over the JVM's directory from the method id, type, version and page parameters and
     * wraps its parse result as success.
     */
    public Result<DisassembleInfo> queryDisassembleInfo(String jvmId, String methodId, int methodType, int version,
        HotPageParam hotPageParam) {
        Optional<Jvm> jvmOptional = jvmRepository.findById(jvmId);
        if (jvmOptional.isEmpty()) {
            throw new ResourceNotFoundException(ResourceType.JVM, jvmId);
        }
        String disassemblePath = getFilePath(jvmId);
        // Only methodType 3 gets the marker-file check; other types go straight to the parser.
        if (methodType == 3) {
            validateExistFile(disassemblePath);
        }
        AbstractDisassembleParser<DisassembleInfo> parser = AbstractDisassembleParser.createParser(disassemblePath,
            methodId, methodType, version, hotPageParam);
        return Result.success(parser.parse());
    }

    /**
     * Same JVM existence check as queryDisassembleInfo, then parses the given bytecode against the
     * JVM's hotspot directory.
     */
    public Result<Interpreter> queryByteCodeDisassemble(String jvmId, String methodBytecode,
        HotPageParam hotPageParam) {
        Optional<Jvm> jvmOptional = jvmRepository.findById(jvmId);
        if (jvmOptional.isEmpty()) {
            throw new ResourceNotFoundException(ResourceType.JVM, jvmId);
        }
        InterpreterInsnParser parser = new InterpreterInsnParser(getFilePath(jvmId), methodBytecode, hotPageParam);
        return Result.success(parser.parse());
    }

    /**
     * Deletes the JVM's directory without looking at its profile state, unlike the list-based
     * cleanup.
     */
    public void clearHotspotDirectory(String jvmId) {
        FileUtils.deleteFile(getFilePath(jvmId));
    }

    public void clearHotspotCacheData() {
        // Another cleanup holds the lock: skip this pass rather than block.
        if (!CLEAR_CACHE_LOCK.tryLock()) {
            return;
        }
        try {
            // jvm中持有profile状态，删除jvm不存在对应的hotspot目录
            List<Jvm> jvms = jvmRepository.findAll();
            // With no JVM rows nothing is deleted, so subdirectories stay even when they match no
            // JVM.
            if (jvms.isEmpty()) {
                return;
            }
            // Directories are cleared before tracing caches; both steps spare JVMs in PROFILING
            // state.
            clearHotspotDirectory(jvms);
            clearHotspotCache(jvms);
        } finally {
            CLEAR_CACHE_LOCK.unlock();
        }
    }

    public void clearHotspotCacheData(String jvmId) {
        if (!CLEAR_CACHE_LOCK.tryLock()) {
            return;
        }
        try {
            Optional<Jvm> jvms = jvmRepository.findById(jvmId);
            if (jvms.isEmpty()) {
                return;
            }
            // Only this JVM is touched: its directory is deleted whatever its state, while its
            // tracing cache is kept if it is PROFILING.
            clearHotspotDirectory(jvms.get().getId());
            clearHotspotCache(List.of(jvms.get()));
        } finally {
            CLEAR_CACHE_LOCK.unlock();
        }
    }

    @Override
    public Result<Boolean> stopMethodTracing(String jvmId, String guardianId) {
        String physicalId = guardianManagementService.getPhysicalIdByGuardianId(guardianId);
        Optional<Jvm> optional = guardianManagementService.getJvmEntity(physicalId, jvmId);
        if (optional.isEmpty()) {
            throw new ResourceNotFoundException(ResourceType.JVM, jvmId);
        }
        physicalId = guardianManagementService.escapePhysicalId(physicalId, optional.get());
        String pid = optional.get().getLvmid().split("!")[0];
        ProfileSession session = profilerDaemon.getAgentSession(physicalId, pid);
        if (session != null) {
            // 发送命令给Agent
            ProfileCommand command = ProfileCommand.newBuilder().setType(ProfileType.STOP_METHOD_TRACING).build();
            // The callback only logs a non-SUCCESS response, so the method still returns success
            // in that case.
            CompletableFuture<Boolean> future = session.unSubscribe(command, profileResponse -> {
                if (ProfileResponseCode.SUCCESS.equals(profileResponse.getCode())) {
                    return;
                }
                log.error("failed to stopMethodTracing on target jvm {} on guardian {}. reason: {}", jvmId, guardianId,
                    profileResponse.getError());
            });
            try {
                // Blocks with no timeout until the agent answers; if the wait is interrupted or
                // fails, the stack trace is printed and the listener removal and cache clear below
                // still run.
                future.get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
            // Drops the listeners for the three tracing data types, then this JVM's cached tracing
            // state, so no more tracing data is handled for it.
            session.removeListener(ProfileCommand.newBuilder().setType(ProfileType.METHOD_TRACING_DATA).build());
            session.removeListener(ProfileCommand.newBuilder()
                .setType(ProfileType.METHOD_TRACING_NAME_INDEX_DATA)
                .build());
            session.removeListener(ProfileCommand.newBuilder()
                .setType(ProfileType.METHOD_TRACING_INSTRUMENT_INFO)
                .build());
            MethodTracingHandler.clear(jvmId);
            return Result.success(true);
        } else {
            // No agent session for this physical id and pid: return a localized failure rather
            // than throw.
            return Result.failure(Translator.toLocale(ProfilingErrorCode.PROFILING_SESSION_NOT_FOUND.getId()));
        }
    }

    /**
     * Entries under hotspotPath are named by JVM id, as getFilePath builds them; each is deleted
     * unless it names a stored JVM in PROFILING state, so an entry for an unknown id is always
     * deleted.
     */
    private void clearHotspotDirectory(List<Jvm> jvms) {
        File file = new File(hotspotPath);
        if (!file.exists()) {
            return;
        }
        String[] subDirs = file.list();
        if (subDirs == null || subDirs.length == 0) {
            return;
        }
        Set<String> jvmIds = jvms.stream().map(Jvm::getId).collect(Collectors.toSet());
        Map<String, ProfileState> stateMap = jvms.stream()
            .collect(Collectors.toMap(Jvm::getId, Jvm::getProfileState, (key1, key2) -> key2));
        for (String dir : subDirs) {
            if (jvmIds.contains(dir) && stateMap.get(dir) == ProfileState.PROFILING) {
                continue;
            }
            FileUtils.deleteFile(hotspotPath + dir);
        }
    }

    /**
     * Clears MethodTracingHandler state per JVM, skipping those in PROFILING state.
     */
    private void clearHotspotCache(List<Jvm> jvms) {
        jvms.forEach(jvm -> {
            // 正在采样的jvm不删除缓存路径
            if (jvm.getProfileState() == ProfileState.PROFILING) {
                return;
            }
            MethodTracingHandler.clear(jvm.getId());
        });
    }

    /**
     * Throws BAD_REQUEST only when the finish marker exists but kernel.index does not; with no
     * finish marker, or with both files, it returns.
     */
    private void validateExistFile(String disassemblePath) {
        if (!FileUtils.exists(disassemblePath + "finish")) {
            return;
        }
        if (FileUtils.exists(disassemblePath + "kernel.index")) {
            return;
        }
        throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.HOTSPOT_DISASSEMBLE_KERNEL);
    }

    /**
     * With hotspotPath /data/hotspot/ and JVM id j1 this gives /data/hotspot/j1/; callers append
     * file names such as finish directly, relying on the trailing separator.
     */
    private String getFilePath(String jvmId) {
        return hotspotPath + jvmId + File.separator;
    }

    /**
     * className is forwarded as the search condition for the method list.
     */
    public Result<List<String>> getMethods(String jvmId, String guardianId, String className) {
        // Same JVM resolution as stopMethodTracing, but the method list comes from
        // ProfilingService instead of the agent session.
        String physicalId = guardianManagementService.getPhysicalIdByGuardianId(guardianId);
        Optional<Jvm> optional = guardianManagementService.getJvmEntity(physicalId, jvmId);
        if (optional.isEmpty()) {
            throw new ResourceNotFoundException(ResourceType.JVM, jvmId);
        }

        List<String> classList;
        try {
            physicalId = guardianManagementService.escapePhysicalId(physicalId, optional.get());
            String pid = optional.get().getLvmid().split("!")[0];

            Future<List<String>> classNames = profilingService.queryMethodList(pid, physicalId, className);
            // Waits at most 10 seconds; interruption, a failed query or a timeout is logged and
            // turned into an INTERNAL_SERVER_ERROR ThorException.
            classList = classNames.get(10L, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            log.error("getMethods failed, exception is {}", e.getMessage());
            throw new ThorException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.HOTSPOT_ANALYSIS_METHOD);
        }
        return Result.success(classList);
    }

    public Result<List<String>> queryDefaultFilteredPackages() {
        // The list is only returned to callers; nothing in this class filters by it.
        return Result.success(Arrays.asList(filterPackages));
    }

    @Override
    public Result<List<String>> queryAllClassName(String jvmId, String guardianId) {
        // Unlike getMethods, an unknown JVM or a ProfilingException yields an empty success list
        // rather than an exception.
        List<String> list = new ArrayList<>();
        String physicalId = guardianManagementService.getPhysicalIdByGuardianId(guardianId);
        Optional<Jvm> optional = guardianManagementService.getJvmEntity(physicalId, jvmId);
        if (optional.isEmpty()) {
            return Result.success(Collections.emptyList());
        }
        try {
            physicalId = guardianManagementService.escapePhysicalId(physicalId, optional.get());
            String pid = optional.get().getLvmid().split("!")[0];
            List<String> classNameList = profilingService.queryLoadClassList(pid, physicalId);
            // Each converted name is cut at the first [] and then at the first $, and primitive
            // names left after that are dropped; if conversion yields java.util.Map$Entry[],
            // java.util.Map is kept, while int[] becomes int and is skipped.
            classNameList.forEach(item -> {
                // 对类名进行转码,将形似 {java/lang/String 对的进行解析为{java.lang.String
                item = ClassNameHelper.getInstance().transferClassName(item);
                // 对数组进行解析
                if (item.contains("[]")) {
                    item = item.substring(0, item.indexOf("[]"));
                }
                //对内部类进行微处理
                if (item.contains("$")) {
                    item = item.substring(0, item.indexOf("$"));
                }
                if (!Arrays.asList(baseType).contains(item)) {
                    list.add(item);
                }
            });
        } catch (ProfilingException e) {
            log.warn("find all class warn." , e);
            return Result.success(Collections.emptyList());
        }

        // Removes duplicates, such as several inner classes reduced to one outer name, keeping
        // first-seen order.
        List<String> collect = list.stream().distinct().collect(Collectors.toList());

        return Result.success(collect);
    }
}
