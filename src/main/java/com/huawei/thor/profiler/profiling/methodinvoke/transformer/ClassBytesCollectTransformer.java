/*
 * Captures class file bytes during a retransformation without changing any class. saveClazzByte
 * must be called before the retransform starts, the JVM then calls transform once for each class,
 * and clear detaches the set, map and callback afterwards. A class is reported to the callback
 * only after it has been removed from the waiting set, so the callback already sees the smaller
 * set.
 */
package com.huawei.thor.profiler.profiling.methodinvoke.transformer;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Collects the class file bytes of the waiting classes while they are retransformed; the bytes
 * are never changed.
 */
public class ClassBytesCollectTransformer implements ClassFileTransformer {
    private Set<Class<?>> clazzSet;

    private Map<Class<?>, byte[]> clazzBytesMap;

    private Consumer<Class<?>> notifyClazzByte;

    /**
     * Sets where the bytes go: classes in the set get their bytes put in the map, are taken out of
     * the set and are passed to the callback.
     */
    public void saveClazzByte(Set<Class<?>> clazzSet, Map<Class<?>, byte[]> clazzBytesMap,
        Consumer<Class<?>> notifyClazzByte) {
        this.clazzSet = clazzSet;
        this.clazzBytesMap = clazzBytesMap;
        this.notifyClazzByte = notifyClazzByte;
    }

    public void clear() {
        this.clazzSet = null;
        this.clazzBytesMap = null;
        this.notifyClazzByte = null;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
        ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // The fields are read into locals once, so a clear() during this call cannot make them
        // null partway through.
        Set<Class<?>> waiting = clazzSet;
        Map<Class<?>, byte[]> bytesMap = clazzBytesMap;
        // A null classBeingRedefined means the class is loading for the first time. Such loads are
        // ignored, along with classes nobody is waiting for.
        if (Objects.isNull(classBeingRedefined) || Objects.isNull(waiting) || Objects.isNull(bytesMap)
            || !waiting.contains(classBeingRedefined)) {
            return null;
        }
        // The map keeps its own copy, independent of the array the JVM passed in.
        bytesMap.put(classBeingRedefined, classfileBuffer.clone());
        waiting.remove(classBeingRedefined);
        Consumer<Class<?>> notify = notifyClazzByte;
        if (Objects.nonNull(notify)) {
            notify.accept(classBeingRedefined);
        }
        // Returning null leaves the class bytes unchanged.
        return null;
    }
}
