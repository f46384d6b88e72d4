/*
 * Builds JVM method descriptors from reflected methods and constructors, tests access-flag bits,
 * and bridges to native code that reads class bytes and listens for class loads.
 * startListeningClassLoad stores the queue that loadingClassHook fills and then starts the native
 * listener. stop ends the listener and drops the queue, so the hook's queueing branch needs a
 * start call first. getSign writes the descriptors: parameter types in parentheses, followed by
 * the return type.
 */
package com.huawei.thor.profiler.util;

import com.huawei.thor.profiler.profiling.methodinvoke.dic.AccessEnum;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Logger;

/**
 * util for finding method sign.
 */
public class MethodInvokeUtil {

    private static final Logger log = Logger.getLogger(MethodInvokeUtil.class.getName());

    private static final String DEFAULT_PACKAGES = "com.huawei.thor";

    private static final char REFERENCE_STR = 'L';

    /**
     * Maps primitive types and void to their one-letter descriptor codes; any class absent from
     * this map is written as a reference type.
     */
    private static final Map<Class<?>, Character> BASE_CLASS_STR = new HashMap<>();

    private static BlockingQueue<Class<?>> loadingClassQueue;

    static {
        // base type
        BASE_CLASS_STR.put(Integer.TYPE, 'I');
        BASE_CLASS_STR.put(Boolean.TYPE, 'Z');
        BASE_CLASS_STR.put(Byte.TYPE, 'B');
        BASE_CLASS_STR.put(Character.TYPE, 'C');
        BASE_CLASS_STR.put(Long.TYPE, 'J');
        BASE_CLASS_STR.put(Float.TYPE, 'F');
        BASE_CLASS_STR.put(Double.TYPE, 'D');
        BASE_CLASS_STR.put(Void.TYPE, 'V');
        BASE_CLASS_STR.put(Short.TYPE, 'S');
        LogUtil.resetLogger(log, MethodInvokeUtil.class);
    }

    private MethodInvokeUtil(){
    }

    public static native byte[] getClassBytesFromMemory(Class<?> clz);

    private static native void startListeningClassLoad();

    private static native void reTransformClasses(Class<?>[] needRetransClasses, int len);

    /**
     * UnsatisfiedLinkError is caught so that stop still completes when the native library is not
     * loaded, and the queue is cleared either way.
     */
    public static void stop() {
        try {
            stopListeningClassLoad();
        } catch (UnsatisfiedLinkError ex) {
            log.warning("stop listening class load warn");
        }
        loadingClassQueue = null;
    }

    public static native void stopListeningClassLoad();

    /**
     * The queue is assigned before the native start and is kept even if the native call fails with
     * UnsatisfiedLinkError.
     */
    public static void startListeningClassLoad(BlockingQueue<Class<?>> queue) {
        loadingClassQueue = queue;
        try {
            startListeningClassLoad();
        } catch (UnsatisfiedLinkError ex) {
            log.warning("start listening class load warn");
        }
    }

    public static String getMethodSign(Method method) {
        Class[] paramTypes = method.getParameterTypes();
        Class<?> returnType = method.getReturnType();
        return getSign(paramTypes, returnType);
    }

    public static String getConstructorSigns(Constructor<?> constructor) {
        Class[] paramTypes = constructor.getParameterTypes();
        // consider return type for constructor is void.
        return getSign(paramTypes, Void.TYPE);
    }

    /**
     * A class from another class loader whose name lacks DEFAULT_PACKAGES goes to the queue. Every
     * other class is read from memory at once, and the returned bytes are not used here.
     */
    public static void loadingClassHook(Class<?> clazz) {
        if (clazz.getClassLoader() != MethodInvokeUtil.class.getClassLoader()
                && !clazz.getName().contains(DEFAULT_PACKAGES)) {
            loadingClassQueue.add(clazz);
        } else {
            // not delay new class, get bytes of agent class
            MethodInvokeUtil.getClassBytesFromMemory(clazz);
        }

    }

    /**
     * Each flag test is true when access shares any bit with the AccessEnum value.
     */
    public static boolean isNative(int access) {
        return (access & AccessEnum.NATIVE.getValue()) > 0;
    }

    public static boolean isFinal(int access) {
        return (access & AccessEnum.FINAL.getValue()) > 0;
    }

    public static boolean isStatic(int access) {
        return (access & AccessEnum.STATIC.getValue()) > 0;
    }

    public static boolean isAbstract(int access) {
        return (access & AccessEnum.ABSTRACT.getValue()) > 0;
    }

    public static boolean isInterface(int access) {
        return (access & AccessEnum.INTERFACE.getValue()) > 0;
    }

    /**
     * Example: int m(String[] a, long b) gives "([Ljava/lang/String;J)I", and a constructor taking
     * one int gives "(I)V".
     */
    private static String getSign(Class[] paramTypes, Class<?> returnType) {
        StringBuilder signSb = new StringBuilder();
        signSb.append('(');
        for (int i = 0; i < paramTypes.length; i++) {
            appendSignStr(signSb, paramTypes[i]);
        }
        signSb.append(')');
        appendSignStr(signSb, returnType);
        return signSb.toString();
    }

    private static void appendSignStr(StringBuilder sb, Class<?> typeClazz) {
        Class<?> type = typeClazz;
        // One '[' is written per array dimension before the element type, so int[][] becomes
        // "[[I".
        while (type.isArray()) {
            sb.append('[');
            type = type.getComponentType();
        }
        Character typeStr = BASE_CLASS_STR.get(type);
        if(Objects.nonNull(typeStr)){
            sb.append(typeStr);
        } else {
            sb.append(REFERENCE_STR);
            // Reference types use the internal form, with slashes and a closing ';'. A nested
            // class keeps its '$' name, for example "Ljava/util/Map$Entry;".
            sb.append(type.getName().replace('.', '/'));
            sb.append(';');
        }
    }

}
