/*
 * Collects the call targets found inside one chosen method of a class. The caller sets method and
 * sign (the name and descriptor) and the invokeMethods output list, then hands this visitor to a
 * class reader. visitMethod wraps only the matching method's visitor in
 * MethodInvokeCollectAdapter. That adapter appends one WaitingAnalysisMethod per invoke
 * instruction, and one per invokedynamic that carries a method handle. Other methods pass through
 * unchanged.
 */
package com.huawei.thor.profiler.profiling.methodinvoke.asm.visitor;

import com.huawei.thor.profiler.profiling.methodinvoke.dto.WaitingAnalysisMethod;

import java.util.List;
import java.util.Objects;

import lombok.Setter;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * 方法内调用分析 ClassVisitor
 */
@Setter
public class MethodInvokeAnalysisVisitor extends ClassVisitor {

    private String method;
    private String sign;

    private List<WaitingAnalysisMethod> invokeMethods;

    public MethodInvokeAnalysisVisitor() {
        super(Opcodes.ASM9);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                     String[] exceptions) {
        MethodVisitor methodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions);

        // 只处理指定的方法
        if (Objects.equals(name, method) && Objects.equals(descriptor, sign)) {
            methodVisitor = new MethodInvokeCollectAdapter(Opcodes.ASM9,methodVisitor);
        }
        return methodVisitor;
    }
    class MethodInvokeCollectAdapter extends MethodVisitor {

        MethodInvokeCollectAdapter(int api, MethodVisitor methodVisitor) {
            super(api,methodVisitor);
        }

        @Override
        public void visitMethodInsn(final int opcode, final String owner, final String name,
                                    final String descriptor, final boolean isInterface) {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
            // The owner arrives in internal form, such as java/lang/String, and is stored dotted
            // as java.lang.String; depth is left at 0.
            invokeMethods.add(WaitingAnalysisMethod.builder()
                    .clazzName(owner.replace("/", "."))
                    .methodName(name)
                    .methodSign(descriptor)
                    .build());
        }

        @Override
        public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrapMethodHandle,
                                           Object... bootstrapMethodArguments) {
            super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments);
            // For an invokedynamic such as a lambda, the bootstrap arguments are searched for a
            // Handle, which names the implementing method; the bootstrap handle itself is not
            // recorded.
            for (Object bootstrapMethodArgument : bootstrapMethodArguments) {
                if (bootstrapMethodArgument instanceof Handle) {
                    Handle handle = (Handle) bootstrapMethodArgument;
                    invokeMethods.add(WaitingAnalysisMethod.builder()
                            .clazzName(handle.getOwner().replace("/", "."))
                            .methodName(handle.getName())
                            .methodSign(handle.getDesc())
                            .build());
                    // Stopping at the first Handle means each invokedynamic adds at most one
                    // entry.
                    break;
                }
            }
        }
    }
}
