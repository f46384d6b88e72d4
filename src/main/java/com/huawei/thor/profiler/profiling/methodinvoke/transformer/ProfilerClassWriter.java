/*
 * Gives ASM the nearest common superclass of two types while stack map frames are recomputed. Each
 * type is looked up first in a static map of known classes and otherwise through the writer's
 * class loader. setClassMap must be called before a class is written, and clear drops the map
 * afterward.
 */
package com.huawei.thor.profiler.profiling.methodinvoke.transformer;

import com.huawei.thor.profiler.util.LogUtil;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

public class ProfilerClassWriter extends ClassWriter {
    private static final Logger log = Logger.getLogger(ProfilerClassWriter.class.getName());

    static {
        LogUtil.resetLogger(log, ProfilerClassWriter.class);
    }

    public ProfilerClassWriter(ClassReader classReader, int flags) {
        super(classReader, flags);
    }

    /**
     * Static and shared by every writer instance, keyed by dotted class name; when a list is
     * found, only its first class is used.
     */
    private static Map<String, List<Class>> classMap;

    /**
     * set class map, used for find the class which have relation
     */
    public static void setClassMap(Map<String, List<Class>> classMap) {
        ProfilerClassWriter.classMap = classMap;
    }

    /**
     * clear
     */
    public static void clear() {
        classMap = null;
    }

    /**
     * get the nearest common super class of type1 and type2
     */
    @Override
    protected String getCommonSuperClass(String type1, String type2) {
        ClassLoader classLoader = getClassLoader();
        // ASM passes internal names with slashes, while the map and loadClass use dotted names.
        String first = type1.replace('/', '.');
        String second = type2.replace('/', '.');
        List<Class> firstClassList = classMap.get(first);
        List<Class> secondClassList = classMap.get(second);
        Class firstClass;
        Class secondClass;
        try {
            firstClass = (Objects.isNull(firstClassList) ? classLoader.loadClass(first) : firstClassList.get(0));
            secondClass = (Objects.isNull(secondClassList) ? classLoader.loadClass(second) : secondClassList.get(0));
        } catch (ClassNotFoundException e) {
            // A type that cannot be loaded falls back to java/lang/Object instead of failing the
            // whole write.
            log.warning("profilerClassWriter class not found.");
            return "java/lang/Object";
        }

        // The original slash-form argument is returned, keeping the internal-name format ASM
        // expects.
        if (firstClass.isAssignableFrom(secondClass)) {
            return type1;
        }
        if (secondClass.isAssignableFrom(firstClass)) {
            return type2;
        }
        // When an interface is involved, no superclass walk applies, so Object is the common type.
        if (firstClass.isInterface() || secondClass.isInterface()) {
            return "java/lang/Object";
        } else {
            // The loop ends at the latest at Object, which is assignable from any class. For
            // example, java/util/ArrayList and java/util/LinkedList step from ArrayList up to
            // AbstractList, which LinkedList extends, giving java/util/AbstractList.
            do {
                firstClass = firstClass.getSuperclass();
            } while (!firstClass.isAssignableFrom(secondClass));
            return firstClass.getName().replace('.', '/');
        }
    }
}
