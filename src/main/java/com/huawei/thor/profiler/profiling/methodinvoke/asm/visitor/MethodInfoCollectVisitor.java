/*
 * Records the name, descriptor and access flags of each method the class reader reports, appending
 * them to three lists set by the caller so that index i in every list describes the same method.
 */
package com.huawei.thor.profiler.profiling.methodinvoke.asm.visitor;

import java.util.List;

import lombok.Setter;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * 方法信息收集 visitor
 */
@Setter
public class MethodInfoCollectVisitor extends ClassVisitor {

    private List<String> methods;

    private List<Integer> methodAccessList;

    private List<String> methodSigns;

    public MethodInfoCollectVisitor() {
        super(Opcodes.ASM9);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                     String[] exceptions) {
        // The lists must be set before visiting, and the three appends run together so the entries
        // stay aligned by index.
        methods.add(name);
        methodSigns.add(descriptor);
        methodAccessList.add(access);
        return super.visitMethod(access, name, descriptor, signature, exceptions);
    }
}
