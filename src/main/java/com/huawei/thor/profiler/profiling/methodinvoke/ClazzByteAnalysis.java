/*
 * Finds the class-file bytes of loaded classes and scans them with ASM to list each class's
 * methods and the methods each one invokes. getClassBytes tries three sources in turn: the shared
 * cache, a native read from JVM memory, then the class's `.class` resource. Classes that yield no
 * bytes are parked in clazzSet. getClazzBytesByRetransform then retransforms them, so the
 * transformer registered in init can fill the same map and fire the callback. init must run before
 * clear or getClazzBytesByRetransform, because both use the stored Instrumentation.
 */
package com.huawei.thor.profiler.profiling.methodinvoke;

import com.huawei.thor.profiler.profiling.methodinvoke.asm.visitor.MethodInfoCollectVisitor;
import com.huawei.thor.profiler.profiling.methodinvoke.asm.visitor.MethodInvokeAnalysisVisitor;
import com.huawei.thor.profiler.profiling.methodinvoke.dic.ScanStatusEnum;
import com.huawei.thor.profiler.profiling.methodinvoke.dto.ClazzResolveInfo;
import com.huawei.thor.profiler.profiling.methodinvoke.dto.WaitingAnalysisMethod;
import com.huawei.thor.profiler.profiling.methodinvoke.transformer.ClassBytesCollectTransformer;
import com.huawei.thor.profiler.util.LogUtil;
import com.huawei.thor.profiler.util.MethodInvokeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.objectweb.asm.ClassReader;

public class ClazzByteAnalysis {
    private static final Logger log = Logger.getLogger(ClazzByteAnalysis.class.getName());

    static {
        LogUtil.resetLogger(log, ClazzByteAnalysis.class);
    }

    /**
     * Bytes keyed by class, shared with the transformer through init so that bytes it captures
     * during retransformation become visible to getClassBytes.
     */
    private static Map<Class<?>, byte[]> clazzBytesMap = new ConcurrentHashMap<>();

    /**
     * Classes for which no bytes could be found. This is the set later passed to
     * retransformClasses, and it is also handed to the transformer.
     */
    private static Set<Class<?>> clazzSet = new CopyOnWriteArraySet<>();

    private static Instrumentation instrumentation;

    /**
     * A single static instance, so the object removed in clear is the same one added in init.
     */
    private static ClassBytesCollectTransformer classBytesCollectTransformer = new ClassBytesCollectTransformer();

    private ClazzByteAnalysis() {}

    /**
     * 注册收集class二进制的transformer
     *
     * @param instrumentation instrumentation
     * @param notifyClazzByte 收集到class二进制时的回调
     */
    public static void init(Instrumentation instrumentation, Consumer<Class<?>> notifyClazzByte) {
        ClazzByteAnalysis.instrumentation = instrumentation;
        classBytesCollectTransformer.saveClazzByte(clazzSet, clazzBytesMap, notifyClazzByte);
        // Passing true registers the transformer as retransform-capable; without it,
        // retransformClasses would not route class bytes to it.
        instrumentation.addTransformer(classBytesCollectTransformer, true);
    }

    /**
     * 移除transformer并清空缓存
     */
    public static void clear() {
        // Requires a prior init, since the stored instrumentation is used directly here.
        instrumentation.removeTransformer(classBytesCollectTransformer);
        classBytesCollectTransformer.clear();
        clazzSet.clear();
        clazzBytesMap.clear();
        // After this, init must be called again before getClazzBytesByRetransform.
        instrumentation = null;
    }

    /**
     * getClassBytes 获取class二进制
     *
     * @param clazz clazz
     * @return byte[]
     */
    public static byte[] getClassBytes(Class<?> clazz) {
        // Lookup order is cache, then native memory read, then class resource.
        byte[] result = clazzBytesMap.get(clazz);
        if (Objects.nonNull(result)) {
            return result;
        }
        result = getClassBytesByJVMTI(clazz);
        if (Objects.nonNull(result)) {
            // Only bytes obtained from memory are cached here; bytes read from the resource file
            // are returned without being stored.
            clazzBytesMap.put(clazz, result);
            return result;
        }
        result = getClassBytesBySourceFile(clazz);
        if (Objects.isNull(result)) {
            // When both sources fail, the class is queued for retransformation and the caller
            // still receives null.
            clazzSet.add(clazz);
        }
        return result;
    }

    /**
     * 扫描class获取内部方法，方法签名，方法
     *
     * @param clazzResolveInfo clazzResolveInfo
     * @param classBytes classBytes
     */
    public static void analysisMethodsByClassBytes(ClazzResolveInfo clazzResolveInfo, byte[] classBytes) {
        List<String> methods = new ArrayList<>();
        List<String> methodSigns = new ArrayList<>();
        List<Integer> methodAccessList = new ArrayList<>();
        ClassReader classReader = new ClassReader(classBytes);
        MethodInfoCollectVisitor infoCollectVisitor = new MethodInfoCollectVisitor();
        infoCollectVisitor.setMethodAccessList(methodAccessList);
        infoCollectVisitor.setMethods(methods);
        infoCollectVisitor.setMethodSigns(methodSigns);
        // Flag 0 asks for a full parse, so the visitor sees every method.
        classReader.accept(infoCollectVisitor, 0);

        // 最动态数 谨慎扩大数组数量
        int[] methodScanStatus = new int[methods.size()];
        int[] methodDepthAry = new int[methods.size()];
        boolean[] enterMethodMarkAry = new boolean[methods.size()];
        // Every method starts unscanned, at depth 0 and not entered.
        Arrays.fill(methodScanStatus, ScanStatusEnum.NOT_SCAN.getStatus());
        Arrays.fill(methodDepthAry, 0);
        Arrays.fill(enterMethodMarkAry, false);
        clazzResolveInfo.setMethods(methods.toArray(new String[0]));
        clazzResolveInfo.setMethodSigns(methodSigns.toArray(new String[0]));
        clazzResolveInfo.setMethodAccessArr(methodAccessList.toArray(new Integer[0]));
        clazzResolveInfo.setMethodScanStatus(methodScanStatus);
        clazzResolveInfo.setMethodDepths(methodDepthAry);
        clazzResolveInfo.setEnterMethodMarks(enterMethodMarkAry);
    }

    private static byte[] getClassBytesBySourceFile(Class<?> clazz) {
        InputStream classByteInputStream = null;
        try {
            // The resource name is resolved relative to the class's own package.
            classByteInputStream = clazz.getResourceAsStream(clazz.getSimpleName() + ".class");
            if (Objects.nonNull(classByteInputStream)) {
                int length = 0;
                List<byte[]> byteAryList = new ArrayList<>();
                List<Integer> byteAryLengthList = new ArrayList<>();
                byte[] tmpBytes = new byte[1024];
                int readCount;
                // read may return fewer than 1024 bytes, so each chunk's real count is recorded.
                // For example, a 2500-byte file arrives as chunks of 1024, 1024 and 452, giving a
                // total length of 2500.
                while ((readCount = classByteInputStream.read(tmpBytes)) != -1) {
                    byteAryLengthList.add(readCount);
                    byteAryList.add(tmpBytes);
                    length += readCount;
                    // A fresh buffer is required because the list holds references; reusing one
                    // buffer would overwrite chunks already stored.
                    tmpBytes = new byte[1024];
                }
                byte[] classBytes = new byte[length];
                int destPos = 0;
                for (int i = 0; i < byteAryList.size(); i++) {
                    System.arraycopy(byteAryList.get(i), 0, classBytes, destPos, byteAryLengthList.get(i));
                    destPos += byteAryLengthList.get(i);
                }
                return classBytes;
            }
        } catch (Throwable ex) {
            log.warning("class byte by source file warn.ex.getMessage:" + ex.getMessage());
        } finally {
            if (Objects.nonNull(classByteInputStream)) {
                try {
                    classByteInputStream.close();
                } catch (IOException e) {
                    log.warning("close classByteStream warn." + e);
                }
            }
        }
        return null;
    }

    private static byte[] getClassBytesByJVMTI(Class<?> clazz) {
        byte[] classBytes = null;
        try {
            classBytes = MethodInvokeUtil.getClassBytesFromMemory(clazz);
        } catch (UnsatisfiedLinkError error) {
            log.warning("jvmti get class bytes warn");
        }
        return classBytes;
    }

    /**
     * 扫描方法字节码，收集其调用的方法
     *
     * @param classReader classReader
     * @param method method
     * @param methodSign methodSign
     * @param methodAccess methodAccess
     * @return List
     */
    public static List<WaitingAnalysisMethod> scanClassByteGetInvoke(ClassReader classReader, String method, String methodSign, Integer methodAccess) {
        // Native, abstract or interface-flagged methods are skipped, and an empty immutable list
        // is returned.
        if (MethodInvokeUtil.isNative(methodAccess) || MethodInvokeUtil.isAbstract(methodAccess) || MethodInvokeUtil.isInterface(methodAccess)) {
            return Collections.emptyList();
        }
        MethodInvokeAnalysisVisitor invokeAnalysisVisitor = new MethodInvokeAnalysisVisitor();
        List<WaitingAnalysisMethod> result = new ArrayList<>();
        invokeAnalysisVisitor.setMethod(method);
        invokeAnalysisVisitor.setSign(methodSign);
        invokeAnalysisVisitor.setInvokeMethods(result);
        // SKIP_FRAMES avoids visiting stack map frames; the visitor appends the invoked methods it
        // finds to result.
        classReader.accept(invokeAnalysisVisitor, ClassReader.SKIP_FRAMES);
        return result;
    }

    /**
     * 对未取到二进制的class执行retransform，由transformer收集其二进制
     */
    public static void getClazzBytesByRetransform() {
        try {
            // Each queued class passes through the registered transformer. If any class is
            // unmodifiable, the whole call throws and only a warning is logged.
            instrumentation.retransformClasses(clazzSet.toArray(new Class[0]));
        } catch (UnmodifiableClassException e) {
            log.warning("find class bytes warn");
        }
    }
}
