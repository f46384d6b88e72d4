/*
 * Wraps each method that the resolve info marks with TRACE status in a TimeCostAdapter during an
 * ASM pass. visitMethod first takes the downstream visitor and drops methods that cannot hold
 * timing code. It then finds the method by name and descriptor in the resolve info's parallel
 * arrays. The index it finds also selects the method's enter mark, and the ClazzAnalysis decides
 * whether the method is excluded.
 */
package com.huawei.thor.profiler.profiling.methodinvoke.asm.visitor;

import com.huawei.thor.profiler.profiling.methodinvoke.ClazzAnalysis;
import com.huawei.thor.profiler.profiling.methodinvoke.dic.ScanStatusEnum;
import com.huawei.thor.profiler.profiling.methodinvoke.dto.ClazzResolveInfo;
import com.huawei.thor.profiler.util.MethodInvokeUtil;

import java.util.Objects;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Weaves the timing calls into the methods of a class that the analysis marked for tracing.
 * Constructors, static initializers, abstract and native methods are left as they are.
 */
public class TimeCountClassVisitor extends ClassVisitor {
    private final ClazzResolveInfo resolveInfo;

    private final ClazzAnalysis clazzAnalysis;

    public TimeCountClassVisitor(ClassVisitor classVisitor, ClazzResolveInfo resolveInfo, ClazzAnalysis clazzAnalysis) {
        // ASM9 is the API level this visitor and its adapters use; every call not overridden here
        // goes on to the wrapped visitor.
        super(Opcodes.ASM9, classVisitor);
        this.resolveInfo = resolveInfo;
        this.clazzAnalysis = clazzAnalysis;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
        String[] exceptions) {
        // The next visitor is always obtained first, so methods that are skipped still pass
        // through unchanged and the adapter writes into the same chain.
        MethodVisitor methodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions);
        // Names starting with "<" are constructors and static initializers. Abstract and native
        // methods have no body to add code to.
        if (name.startsWith("<") || MethodInvokeUtil.isNative(access) || MethodInvokeUtil.isAbstract(access)) {
            return methodVisitor;
        }
        int index = findTracedMethod(name, descriptor);
        if (index < 0) {
            return methodVisitor;
        }
        String className = resolveInfo.getClassName();
        boolean[] enterMarks = resolveInfo.getEnterMethodMarks();
        // Enter marks are optional: a null or shorter array counts as false, so index 5 against a
        // 3-element array gives no enter mark.
        boolean isEnter = enterMarks != null && index < enterMarks.length && enterMarks[index];
        // Without an analysis nothing is excluded.
        boolean isExclude = clazzAnalysis != null && !clazzAnalysis.checkMethodCanScan(className, name);
        TimeCostAdapter adapter = new TimeCostAdapter(Opcodes.ASM9, methodVisitor, access, name, descriptor);
        // The class name and marks must be set before the adapter is returned, because ASM starts
        // calling the adapter as soon as it has it.
        adapter.initClassNameAndEnterMark(className, isEnter, isExclude);
        return adapter;
    }

    /**
     * Returns the first index whose name, descriptor and TRACE status all match, or -1.
     * methodSigns and scanStatus are read at the same index as methods, so they must be at least
     * as long as methods.
     */
    private int findTracedMethod(String name, String descriptor) {
        String[] methods = resolveInfo.getMethods();
        String[] methodSigns = resolveInfo.getMethodSigns();
        int[] scanStatus = resolveInfo.getMethodScanStatus();
        if (methods == null || methodSigns == null || scanStatus == null) {
            return -1;
        }
        for (int i = 0; i < methods.length; i++) {
            if (Objects.equals(methods[i], name) && Objects.equals(methodSigns[i], descriptor)
                && scanStatus[i] == ScanStatusEnum.TRACE.getStatus()) {
                return i;
            }
        }
        return -1;
    }
}
