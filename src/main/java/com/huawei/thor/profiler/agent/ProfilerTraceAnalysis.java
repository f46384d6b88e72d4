/*
 * Answers two class queries for the profiler client: the method list of one named class, and the
 * names of loaded classes. getMethodInfo first asks ClazzByteAnalysis for the bytes of the already
 * loaded class. If that yields null, it registers a callback, triggers a retransform and waits up
 * to 5 seconds for the callback to complete a future with the bytes. getClazzMethods then parses
 * the bytes with ASM, and a MethodInfoCollectVisitor fills the returned list.
 */
package com.huawei.thor.profiler.agent;

import com.huawei.thor.profiler.message.ProfileCommand;
import com.huawei.thor.profiler.message.ProfileResponse;
import com.huawei.thor.profiler.profiling.methodinvoke.ClazzByteAnalysis;
import com.huawei.thor.profiler.profiling.methodinvoke.asm.visitor.MethodInfoCollectVisitor;
import com.huawei.thor.profiler.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.objectweb.asm.ClassReader;

public class ProfilerTraceAnalysis {
    private static final Logger log = Logger.getLogger(ProfilerTraceAnalysis.class.getName());

    /**
     * Class names containing this substring are dropped by getLoadCLassName.
     */
    private static final String DEFAULT_PACKAGES = "com.huawei.thor";

    static {
        LogUtil.resetLogger(log, ProfilerTraceAnalysis.class);
    }

    public static ProfilerTraceAnalysis getInstance() {
        return ProfilerTraceAnalysisHolder.INSTANCE;
    }

    private static class ProfilerTraceAnalysisHolder {
        private static final ProfilerTraceAnalysis INSTANCE = new ProfilerTraceAnalysis();
    }

    /**
     * 获取类信息
     *
     * @param instrument 插桩工具
     * @param command 采集指令参数
     * @param response 回传参数
     */
    public void getMethodInfo(ProfilerInstrument instrument, ProfileCommand command,
            ProfileResponse.Builder response) {
        // Completed by the callback registered below; once it is completed, later callback calls
        // do not change its value.
        CompletableFuture<byte[]> future = new CompletableFuture<>();
        // The callback is registered before the retransform at 674, so bytes delivered during the
        // retransform reach the future.
        ClazzByteAnalysis.init(instrument.getInstrumentation(),
                loadedClass -> future.complete(ClazzByteAnalysis.getClassBytes(loadedClass)));
        String className = command.getAnalysisMethod().getClassName();
        java.lang.Class<?> clazz = instrument.findClass(className);
        // An unknown class yields an empty name list, and no retransform is attempted.
        if (Objects.isNull(clazz)) {
            response.addAllClassOrMethodName(Collections.emptyList());
            return;
        }

        // 已经加载过的类尝试获取
        byte[] classBytes = ClazzByteAnalysis.getClassBytes(clazz);
        if (Objects.isNull(classBytes)) {
            try {
                ClazzByteAnalysis.getClazzBytesByRetransform();
                // Waits at most 5 seconds; a timeout, an interrupt or a callback failure gives an
                // empty list instead of an exception.
                classBytes = future.get(5L, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                log.warning("get {} class bytes for get method info warn" + className);
                response.addAllClassOrMethodName(Collections.emptyList());
                return;
            } finally {
                // Runs after both success and failure, so the next query starts from a cleared
                // ClazzByteAnalysis.
                ClazzByteAnalysis.clear();
            }
        }
        // Duplicate entries from the visitor are dropped, keeping the order of first occurrence.
        response.addAllClassOrMethodName(getClazzMethods(classBytes)
                .stream()
                .distinct()
                .collect(Collectors.toList()));
    }

    /**
     * 获取类方法
     *
     * @param classBytes 类BYTE码
     * @return 获取类方法
     */
    public List<String> getClazzMethods(byte[] classBytes) {
        // Null bytes give an empty list. The signature and access lists are filled by the visitor
        // but not returned; only the method list is.
        List<String> methods = new ArrayList<>();
        if (Objects.isNull(classBytes)) {
            return methods;
        }

        List<String> methodSigns = new ArrayList<>();
        List<Integer> methodAccessList = new ArrayList<>();
        ClassReader classReader = new ClassReader(classBytes);
        MethodInfoCollectVisitor infoCollectVisitor = new MethodInfoCollectVisitor();
        infoCollectVisitor.setMethodAccessList(methodAccessList);
        infoCollectVisitor.setMethods(methods);
        infoCollectVisitor.setMethodSigns(methodSigns);
        classReader.accept(infoCollectVisitor, 0);
        return methods;
    }

    /**
     * Lists the distinct names of loaded classes, leaving out classes from this class's own loader
     * and names containing DEFAULT_PACKAGES.
     */
    public List<String> getLoadCLassName(ProfilerInstrument instrument) {
        return Arrays.stream(instrument.getAllLoadedClasses())
                .filter(item -> item.getClassLoader() != getClass().getClassLoader())
                .map(java.lang.Class::getName)
                .filter(item -> !item.contains(DEFAULT_PACKAGES))
                .distinct()
                .collect(Collectors.toList());
    }
}
