/*
 * Instruments a method so that entry calls MethodInvokeTrace.methodCostStartCollect with numeric
 * ids for the class and for the method name plus descriptor, and normal returns call
 * methodCostEndCollect. Ids come from a shared counter and are cached per name in a static map.
 * When a queue is set, each newly assigned id is also sent there with its name, so the receiver
 * can map ids back to names. initClassNameAndEnterMark must run before the body is visited,
 * because onMethodEnter reads className and both flags. visitMaxs adds a Throwable handler over
 * the body that reports the end with the exception and rethrows it.
 */
package com.huawei.thor.profiler.profiling.methodinvoke.asm.visitor;

import com.huawei.thor.profiler.agent.methodinvoke.IdNamePair;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Setter;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * TimeCostAdapter
 * 方法耗时数据收集插桩脚本
 */
public class TimeCostAdapter extends AdviceAdapter {

    /**
     * Holds the last id handed out; ids start at 1 because addAndGet increments before returning.
     */
    private static AtomicInteger seq = new AtomicInteger(0);

    /**
     * Caches each class name, and each method name plus descriptor, to its id, so a repeated key
     * reuses one id across adapters.
     */
    private static Map<String, Integer> name2Seq = new ConcurrentHashMap<>();

    @Setter
    private static LinkedBlockingQueue<IdNamePair> id2NameQueue;

    private static String invokeClassStr = "com/huawei/thor/profiler/agent/methodinvoke/MethodInvokeTrace";

    private static String endMethod = "methodCostEndCollect";

    private String className;

    private String methodName;

    private String descriptor;

    /**
     * 方法退出异常保护代码块的起始地点
     */
    private Label from = new Label();
    /**
     * 方法退出异常保护代码块的结束地点
     */
    private Label to = new Label();
    /**
     * 方法退出异常保护代码块的捕获异常处理逻辑起始地点
     */
    private Label target = new Label();

    private Boolean isEnter;

    private Boolean isExcludeAnalysis;

    protected TimeCostAdapter(int api, final MethodVisitor methodVisitor, final int access, final String name,
                              final String descriptor) {
        super(api, methodVisitor, access, name, descriptor);
        this.methodName = name;
        this.descriptor = descriptor;
    }

    /**
     * Restarts ids at 1 and empties the cache; with the queue dropped, later new ids are not sent
     * until a new queue is set.
     */
    public static void clear() {
        seq.set(0);
        name2Seq.clear();
        id2NameQueue = null;
    }

    public void initClassNameAndEnterMark(String className, Boolean isEnter, Boolean isExcludeAnalysis) {
        this.className = className;
        this.isEnter = isEnter;
        this.isExcludeAnalysis = isExcludeAnalysis;
    }

    public void onMethodEnter() {
        mv.visitCode();

        // 方法进入时，记录方法起始地点的标签
        mv.visitLabel(from);

        // computeIfAbsent assigns an id only the first time a key is seen. For example, the first
        // method instrumented after clear gets class id 1 and method id 2, and a second method of
        // the same class reuses 1 and gets 3.
        mv.visitLdcInsn(name2Seq.computeIfAbsent(className, this::getIdAndSendMapping));
        mv.visitLdcInsn(name2Seq.computeIfAbsent(methodName + descriptor, this::getIdAndSendMapping));

        // The two flags follow the two ids, matching the argument order of the (IIZZ)V descriptor.
        mv.visitLdcInsn(isEnter);
        mv.visitLdcInsn(isExcludeAnalysis);

        mv.visitMethodInsn(INVOKESTATIC, invokeClassStr, "methodCostStartCollect",
                "(IIZZ)V", false);
    }

    /**
     * Runs only as the computeIfAbsent mapping function, so once per new key; without a queue the
     * id is still assigned, but no mapping is sent.
     */
    private Integer getIdAndSendMapping(String name) {
        final int id = seq.addAndGet(1);
        if (Objects.nonNull(id2NameQueue)) {
            id2NameQueue.offer(IdNamePair.builder().id(id).name(name).build());
        }
        return id;
    }

    public void onMethodExit(int opcode) {
        // IRETURN to RETURN covers every typed return opcode.
        // ATHROW is left to the Throwable handler, which ends the method once.
        if (opcode >= IRETURN && opcode <= RETURN) {
            mv.visitMethodInsn(INVOKESTATIC, invokeClassStr, endMethod, "()V", false);
        }
        mv.visitInsn(opcode);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // =================================== 处理异常情况的逻辑 ===================================

        // 增加方法异常保护代码块，异常时在处理逻辑中调用结束方法并重新抛出
        // Registered here, after the method's own handlers, so those still catch first.
        mv.visitTryCatchBlock(from, to, target, "java/lang/Throwable");
        // 受保护代码块的结束位置，以及异常处理逻辑的起始位置
        mv.visitLabel(to);
        // The handler begins where the protected range ends, so the range spans exactly the
        // original body from the entry label onward.
        mv.visitLabel(target);

        // This local keeps the caught exception so it can be passed to methodCostEndCollect and
        // then rethrown unchanged.
        final int local = newLocal(Type.LONG_TYPE);
        mv.visitVarInsn(ASTORE, local);

        // 调用end方法.
        mv.visitVarInsn(ALOAD, local);
        mv.visitMethodInsn(INVOKESTATIC, invokeClassStr, endMethod, "(Ljava/lang/Throwable;)V",
                false);

        mv.visitVarInsn(ALOAD, local);
        mv.visitInsn(ATHROW);

        // =================================== 异常处理逻辑处理完毕 ===================================

        mv.visitMaxs(maxStack, maxLocals);
    }
}
