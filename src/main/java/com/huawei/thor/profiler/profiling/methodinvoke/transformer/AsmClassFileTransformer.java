/*
 * Rewrites the bytecode of classes being redefined so that their chosen methods carry timing code.
 * A ClassReader parses the incoming bytes, a TimeCountClassVisitor rewrites them using the class's
 * ClazzResolveInfo and the current ClazzAnalysis, and a ProfilerClassWriter emits the result with
 * frames and maxima recomputed. The resolve-info map must be set before any transform call.
 */
package com.huawei.thor.profiler.profiling.methodinvoke.transformer;

import com.huawei.thor.profiler.profiling.methodinvoke.ClazzAnalysis;
import com.huawei.thor.profiler.profiling.methodinvoke.asm.visitor.TimeCountClassVisitor;
import com.huawei.thor.profiler.profiling.methodinvoke.dto.ClazzResolveInfo;
import com.huawei.thor.profiler.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import lombok.Getter;
import lombok.Setter;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/**
 * Asm字节码增强
 */
public class AsmClassFileTransformer implements ClassFileTransformer {
    private static final Logger log = Logger.getLogger(AsmClassFileTransformer.class.getName());

    static {
        LogUtil.resetLogger(log, AsmClassFileTransformer.class);
    }

    @Setter
    private Map<Class<?>, ClazzResolveInfo> clazz2ResolveInfo;

    @Getter
    private Class<?> lastTransform;

    @Getter
    private AtomicReference<ClazzAnalysis> clazzAnalysisAtomic = new AtomicReference<>();

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) {

        //当前类没有需要捕获的方法
        var resolveInfo = clazz2ResolveInfo.get(classBeingRedefined);
        // The lookup key is classBeingRedefined, so on a first load, where that argument is null,
        // a match happens only if the map holds a null key. Returning null keeps the original
        // bytes and leaves lastTransform untouched.
        if (Objects.isNull(resolveInfo)) {
            return null;
        }

        // Passing the reader into the writer lets ASM copy unchanged parts directly, and
        // COMPUTE_FRAMES makes ASM call getCommonSuperClass on the writer while frames are
        // rebuilt.
        try (var resourceAsStream = new ByteArrayInputStream(classfileBuffer)) {
            //解析class文件
            var reader = new ClassReader(resourceAsStream);
            //定义class文件writer，支持向上转型
            var writer = new ProfilerClassWriter(reader,ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);

            //定义classVisit，将之前parse的信息传入
            var change = new TimeCountClassVisitor(writer, resolveInfo, clazzAnalysisAtomic.get());

            //开始遍历并改写类
            reader.accept(change, ClassReader.EXPAND_FRAMES);
            lastTransform = classBeingRedefined;
            return writer.toByteArray();
        } catch (Exception e) {
            // Any failure while parsing or rewriting is only logged; the class keeps its original
            // bytes because null is returned below.
            log.warning("asm transformer replace class:" + className + ", bytes warn.");
        }
        // lastTransform is set on both the success and failure paths, so it names the last class
        // that had resolve info, whether or not the rewrite worked.
        lastTransform = classBeingRedefined;
        return null;
    }
}
