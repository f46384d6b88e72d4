/*
 * Matches the methods of a parsed class against a list of wanted methods and attaches a
 * ByteCodeMethodVisitor to each match. The constructor locates the start of the class file's
 * methods table. visitMethod numbers each method and passes that index to the new method visitor,
 * which calls getTargetMethodStartOffset to find its code bytes. That lookup resumes from the
 * position cached by the previous call.
 */
package com.huawei.r2d2.be.profiling.asm.visitor;

import com.google.common.collect.Lists;
import com.huawei.thor.profiler.message.MethodInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

@Slf4j
public class ByteCodeClassVisitor extends ClassVisitor {

    @Getter
    private ClassReader classReader;

    /**
     * This is the visitor's own copy of the wanted methods. findMatchedMethod removes each entry
     * when it matches, so one entry yields at most one visitor.
     */
    @Getter
    private List<MethodInfo> methodInfos;

    /**
     * ByteCodeMethodVisitor列表
     */
    private List<ByteCodeMethodVisitor> methodVisitors = new ArrayList<>();

    /**
     * 当前访问的方法下标
     */
    private int methodVisitIndex = -1;

    /**
     * 方法开始偏移量
     */
    private AtomicInteger methodStartOffset = new AtomicInteger(0);

    /**
     * 上一次访问的方法下标
     */
    private AtomicInteger lastMethodVisitIndex = new AtomicInteger(0);

    public ByteCodeClassVisitor(List<MethodInfo> methodInfos, ClassReader classReader) {
        super(Opcodes.ASM9);
        this.methodInfos = Lists.newArrayList(methodInfos);
        this.classReader = classReader;
        // This runs once, before any visitMethod call, so the offset of the first method_info is
        // ready when the first method visitor asks for it.
        buildMethodStartOffset();
    }

    public List<ByteCodeMethodVisitor> getMethodVisitors() {
        return methodVisitors;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // Counts every visited method, matched or not, so the index equals the method's position
        // in the class file's methods table.
        methodVisitIndex++;
        MethodVisitor superMV = super.visitMethod(access, name, desc, signature, exceptions);
        Optional<String> optional = findMatchedMethod(name, desc);
        if (optional.isEmpty()) {
            return superMV;
        }

        ByteCodeMethodVisitor methodVisitor = new ByteCodeMethodVisitor(superMV, optional.get(), methodVisitIndex, this);
        methodVisitors.add(methodVisitor);
        return methodVisitor;
    }

    private Optional<String> findMatchedMethod(String name, String signature) {
        Iterator<MethodInfo> infoIterator = methodInfos.iterator();
        while (infoIterator.hasNext()) {
            MethodInfo methodInfo = infoIterator.next();
            if (methodInfo.getMethodName().equals(name) && methodInfo.getMethodSignature().equals(signature)) {

                // remove the scanned method from the method list
                infoIterator.remove();
                return Optional.of(methodInfo.getMethodId());
            }
        }
        return Optional.empty();
    }

    /**
     * 构建方法的开始偏移量
     */
    private void buildMethodStartOffset() {
        if (methodStartOffset.get() == 0) {
            methodStartOffset.set(getMethodStartOffset());
        }
    }

    /**
     * 获取当前访问方法的目标偏移
     *
     * @param methodVisitIndex 当前访问的下标
     * @return 当前数量的方法code偏移量起始位置
     */
    int getTargetMethodStartOffset(int methodVisitIndex) {
        int codeStart = 0;
        int lastVisitIndex = lastMethodVisitIndex.get();
        int startOffset = methodStartOffset.get();

        // Walks method_info entries from the first one not yet passed up to the requested index.
        // Each entry is 6 bytes of flags, name and descriptor, then attributes_count, then
        // attributes with a 6-byte header and a body. Example: after index 0 was served, a request
        // for index 2 skips method 1 whole and stops past method 2.
        for (; lastVisitIndex <= methodVisitIndex; lastVisitIndex++) {
            // access_flags: 访问标志；name_index: 常量池指向该字段或者方法名称的索引；descriptor_index: 常量池指向该方法描述符(参数与返回值的描述)
            startOffset += 6;
            int attributesCount = classReader.readUnsignedShort(startOffset);
            startOffset += 2;

            while (attributesCount-- > 0) {
                // 跳过attribute_name_index(2)，读取attribute_length(4)
                int attributeLength = classReader.readInt(startOffset + 2);
                startOffset += 6;

                // Records where the body of the target method's first attribute starts; that
                // attribute is taken to be its Code attribute.
                if ((lastVisitIndex == methodVisitIndex) && (codeStart == 0)) {
                    codeStart = startOffset;
                }

                // 跳过attributeLength字节
                startOffset += attributeLength;
            }
        }

        // Saves the next index and the position past the target method so the next call resumes
        // there. Indexes must arrive in increasing order; an index already passed leaves codeStart
        // at 0, and the method returns 8.
        lastMethodVisitIndex.set(lastVisitIndex);
        methodStartOffset.set(startOffset);

        // 跳过max_stack(2)、max_locals(2)、code_length(4)
        return codeStart + 8;
    }

    /**
     * ASM's header offset points at access_flags. header + 6 is interfaces_count, and header + 8
     * is the first 2-byte interface index.
     */
    private int getMethodStartOffset() {
        int start = 0;
        try {
            start = classReader.header + 8;
            int interfacesCount = classReader.readUnsignedShort(this.classReader.header + 6);

            // 跳过所有的接口(interfaces)
            start = start + (2 * interfacesCount);

            // Each field_info is skipped like a method_info: 6 fixed bytes, attributes_count, then
            // each attribute's header and body.
            int fieldsCount = classReader.readUnsignedShort(start);
            start += 2;
            while (fieldsCount-- > 0) {
                start += 6;
                int attributesCount = classReader.readUnsignedShort(start);
                start += 2;

                while (attributesCount-- > 0) {
                    int attributeLength = classReader.readInt(start + 2);
                    start = start + 6 + attributeLength;
                }
            }
            // Skips methods_count so the result points at the first method_info.
            start += 2;
        } catch (IndexOutOfBoundsException ex) {
            // For a truncated class file, the partial offset reached so far is returned.
            log.error("getMethodStartOffset fail", ex);
        }
        return start;
    }
}
