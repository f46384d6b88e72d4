/*
 * Builds and keeps a graph of ClazzResolveInfo nodes for the JVM's loaded classes, linking each to
 * its superclass, interfaces and subclasses, and drives ASM bytecode instrumentation through
 * java.lang.instrument retransformation. analysisClassGetClazzResolveInfo builds the initial
 * graph, createClazzResolveInfo extends it one class at a time, and findClazzResolveInfo looks
 * nodes up by name. tracingPoint retransforms the flagged nodes and records them in
 * transformClasses, which stopInstrument retransforms again without the transformer.
 * checkMethodCanScan and checkExistAnalysis apply the include/exclude rules and the per-method
 * scan status.
 */
package com.huawei.thor.profiler.profiling.methodinvoke;

import com.huawei.thor.profiler.exception.ProfilingErrorCode;
import com.huawei.thor.profiler.exception.ProfilingException;
import com.huawei.thor.profiler.message.MethodTracingQueryParam;
import com.huawei.thor.profiler.profiling.methodinvoke.dic.ScanStatusEnum;
import com.huawei.thor.profiler.profiling.methodinvoke.dto.ClazzResolveInfo;
import com.huawei.thor.profiler.profiling.methodinvoke.transformer.AsmClassFileTransformer;
import com.huawei.thor.profiler.profiling.methodinvoke.transformer.ProfilerClassWriter;
import com.huawei.thor.profiler.util.LogUtil;

import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * 描述：类分析类
 *
 */
public class ClazzAnalysis {
    private static final Logger log = Logger.getLogger(ClazzAnalysis.class.getName());

    /**
     * Classes whose name contains this text anywhere, not only as a prefix, are left out of the
     * analysis.
     */
    private static final String DEFAULT_PACKAGES = "com.huawei.thor";

    private final Instrumentation instrumentation;

    /**
     * 排除的包
     */
    private final Set<String> excludePackages = new CopyOnWriteArraySet<>();

    /**
     * 排除的类
     */
    private final Set<String> excludeClasses = new CopyOnWriteArraySet<>();

    /**
     * 排除的方法
     */
    private final Set<String> excludeMethods = new CopyOnWriteArraySet<>();

    /**
     * 包含的包
     */
    private final Set<String> includePackages = new CopyOnWriteArraySet<>();

    /**
     * 包含的类
     */
    private final Set<String> includeClasses = new CopyOnWriteArraySet<>();

    /**
     * 包含的方法
     */
    private final Set<String> includeMethods = new CopyOnWriteArraySet<>();

    /**
     * 剖析的类信息
     */
    @Getter
    private final Map<Class<?>, ClazzResolveInfo> clazz2ClazzResolveInfo = new ConcurrentHashMap<>();

    /**
     * 类级别分析的数据，key为类名，value为jvm加载的所有类名相同的类
     */
    private final Map<String, List<Class>> clazzName2Clazz = new ConcurrentHashMap<>();

    /**
     * 类级别分析的数据信息
     */
    @Getter
    private final List<ClazzResolveInfo> clazzResolveInfoList = new CopyOnWriteArrayList<>();

    /**
     * 已重新转换过的类
     */
    private final Set<Class<?>> transformClasses = new HashSet<>();

    /**
     * 插桩锁，防止重复插桩
     */
    private final ReentrantLock clazzAnalysisLock = new ReentrantLock();

    static {
        LogUtil.resetLogger(log, ClazzAnalysis.class);
    }

    /**
     * 构造函数，初始化仪器和排除、包含的包、类和方法
     *
     * @param instrumentation 仪器
     * @param param           参数
     */
    public ClazzAnalysis(Instrumentation instrumentation, MethodTracingQueryParam param) {
        this.instrumentation = instrumentation;
        // Each parameter is a semicolon-separated list, and a null value leaves its set empty;
        // splitting "a;;b" yields an empty entry between the two names, which is stored as well.
        this.dataCheckAndAddInfo(param.getExcludePackages(), this.excludePackages);
        this.dataCheckAndAddInfo(param.getExcludeClasses(), this.excludeClasses);
        this.dataCheckAndAddInfo(param.getExcludeMethods(), this.excludeMethods);
        this.dataCheckAndAddInfo(param.getIncludePackages(), this.includePackages);
        this.dataCheckAndAddInfo(param.getIncludeClasses(), this.includeClasses);
        this.dataCheckAndAddInfo(param.getIncludeMethods(), this.includeMethods);
    }

    /**
     * 分析类获取类解析信息
     */
    public void analysisClassGetClazzResolveInfo() {
        // Keeps only modifiable classes not loaded by this class's own loader, grouped by name, so
        // a name loaded by two class loaders maps to a two-element list.
        clazzName2Clazz.putAll(Arrays.stream(instrumentation.getAllLoadedClasses())
            .filter(instrumentation::isModifiableClass)
                .filter(item -> item.getClassLoader() != this.getClass().getClassLoader() && !item.getName()
                        .contains(DEFAULT_PACKAGES))
                        .collect(Collectors.groupingBy(Class::getName)));
        ProfilerClassWriter.setClassMap(clazzName2Clazz);

        Map<Class<?>, Class<?>> clazz2Super = new HashMap<>();
        Map<Class<?>, Class<?>[]> clazz2Interfaces = new HashMap<>();
        // First pass: one node per class, with superclass and interfaces only recorded in the
        // local maps, because a parent's node may not exist yet in this iteration order;
        // computeIfAbsent stops a class that already has a node from being added to
        // clazzResolveInfoList twice.
        clazzName2Clazz.forEach((clazzName, classes) -> classes.forEach(
            clazz -> clazz2ClazzResolveInfo.computeIfAbsent(clazz, (item) ->
                    createClazzResolveInfoByClazz(item, clazzName, clazz2Super, clazz2Interfaces))));

        // Second pass links each node to its superclass node; a superclass that was filtered out
        // has no node, so the link is set to null.
        clazz2Super.forEach(
            (key, value) -> clazz2ClazzResolveInfo.get(key).setSuperClass(clazz2ClazzResolveInfo.get(value)));

        // Groups nodes by superclass node and sets each parent's subClasses to its group,
        // replacing any list it had.
        clazzResolveInfoList.stream().filter(item -> Objects.nonNull(item.getSuperClass()))
                .collect(Collectors.groupingBy(ClazzResolveInfo::getSuperClass))
                .forEach(ClazzResolveInfo::setSubClasses);

        // Interfaces without a node, such as filtered ones, are dropped from the list.
        clazz2Interfaces.forEach((key, value) -> clazz2ClazzResolveInfo.get(key)
                .setInterfaceClasses(
                        Arrays.stream(value).map(clazz2ClazzResolveInfo::get).filter(Objects::nonNull).collect(Collectors.toList())));
        // Runs after every node's interface list is set, appending each class to the subClasses of
        // the interfaces it implements.
        clazzResolveInfoList.forEach(item -> saveInterfaceSubClazz(item, item.getInterfaceClasses()));
    }

    /**
     * 根据类名查询ClazzResolveInfo
     *
     * @param clazzName 类名称
     * @return List<ClazzResolveInfo>
     */
    public List<ClazzResolveInfo> findClazzResolveInfo(String clazzName) {
        List<ClazzResolveInfo> result = new ArrayList<>();
        // A name with no recorded classes yields an empty list, and classes without a node are
        // skipped.
        Optional.ofNullable(clazzName2Clazz.get(clazzName)).ifPresent(
            item -> item.forEach(sub -> Optional.ofNullable(clazz2ClazzResolveInfo.get(sub))
                    .ifPresent(result::add)));
        return result;
    }

    /**
     * 对目标使用ASM方式进行织入
     */
    public void tracingPoint() {
        // The lock stops tracingPoint and stopInstrument, and the transformClasses set they share,
        // from running concurrently.
        clazzAnalysisLock.lock();
        try {
            // Selects the flagged nodes and clears each flag as it goes, so a later call handles
            // only classes flagged since; when two nodes share a Class, the first is kept.
            ConcurrentMap<Class<?>, ClazzResolveInfo> clazz2ResolveInfo = clazzResolveInfoList.stream().filter(ClazzResolveInfo::isShouldTransform)
                   .peek(item -> item.setShouldTransform(false))
                   .collect(Collectors.toConcurrentMap(ClazzResolveInfo::getClazz, item -> item, (before, after) -> before));

            if (clazz2ResolveInfo.isEmpty()) {
                ClazzByteAnalysis.getClazzBytesByRetransform();
                return;
            }
            AsmClassFileTransformer transformer = new AsmClassFileTransformer();
            transformer.getClazzAnalysisAtomic().set(this);
            transformer.setClazz2ResolveInfo(clazz2ResolveInfo);

            // Registered as retransform-capable so that retransformClasses passes the listed
            // classes through it, then removed so that later loads and retransforms are not
            // rewritten by it.
            instrumentation.addTransformer(transformer, true);
            retransformClasses(clazz2ResolveInfo, transformer);
            instrumentation.removeTransformer(transformer);
        } finally {
            clazzAnalysisLock.unlock();
        }
    }

    /**
     * 描述：对类进行重新转换
     *
     * @param clazz2ResolveInfo 类解析信息
     * @param transformer ClassFileTransformer
     */
    private void retransformClasses(Map<Class<?>, ClazzResolveInfo> clazz2ResolveInfo, AsmClassFileTransformer transformer) {
        try {
            Class<?>[] classes = clazz2ResolveInfo.keySet().toArray(new Class[0]);
            // On any failure the class the transformer handled last is dropped and the call
            // retries with the rest; e.g. with A, B and C where B fails, the retry covers A and C.
            instrumentation.retransformClasses(classes);
        } catch (Throwable ex) {
            log.warning("Clazz retransform warn:" + transformer.getLastTransform().getName());
            clazz2ResolveInfo.remove(transformer.getLastTransform());
            retransformClasses(clazz2ResolveInfo, transformer);
        }
        // Runs at every recursion level; the set drops repeats, so transformClasses ends up
        // holding the classes of the final attempt.
        transformClasses.addAll(clazz2ResolveInfo.keySet());
    }

    /**
     * 停止剖析
     */
    public void stopInstrument() {
        clazzAnalysisLock.lock();
        try {
            // With the ASM transformer already removed, retransforming the recorded classes
            // rebuilds them without its changes.
            instrumentation.retransformClasses(transformClasses.toArray(new Class[0]));
        } catch (UnmodifiableClassException e) {
            log.fine("failed to instrument classes. stack trace : " + e);
            // One unmodifiable class aborts the whole call, which surfaces as a ProfilingException
            // with the PROFILING_TRANSFORM_CLASS_FAILED code.
            throw ProfilingException.create(ProfilingErrorCode.PROFILING_TRANSFORM_CLASS_FAILED, e.getMessage());
        } finally {
            clazzAnalysisLock.unlock();
        }
    }

    /**
     * 创建ClazzResolveInfo
     *
     * @param loadClass 类
     * @return ClazzResolveInfo
     */
    public ClazzResolveInfo createClazzResolveInfo(Class<?> loadClass) {
        // Adds a single class to the existing graph. Unlike the bulk path it applies no loader or
        // package filter, and it links only to parent and interface nodes that already exist.
        ClazzResolveInfo clazzResolveInfo = new ClazzResolveInfo();
        clazzResolveInfo.setClazz(loadClass);
        clazzResolveInfo.setClassLoader(loadClass.getClassLoader());
        clazzResolveInfo.setClassName(loadClass.getName());

        if (Objects.nonNull(loadClass.getSuperclass())) {
            clazzResolveInfo.setSuperClass(clazz2ClazzResolveInfo.get(loadClass.getSuperclass()));
            if (Objects.nonNull(clazzResolveInfo.getSuperClass())) {
                // A parent without a subclass list gets a new CopyOnWriteArrayList before the new
                // node is appended.
                List<ClazzResolveInfo> subClasses = Objects.isNull(clazzResolveInfo.getSuperClass().getSubClasses())
                    ? new CopyOnWriteArrayList<>() : clazzResolveInfo.getSuperClass().getSubClasses();
                clazzResolveInfo.getSuperClass().setSubClasses(subClasses);
                subClasses.add(clazzResolveInfo);
            }
        }
        clazzResolveInfo.setInterfaceClasses(Arrays.stream(loadClass.getInterfaces())
                .map(clazz2ClazzResolveInfo::get)
                .filter(Objects::nonNull)
                .peek(item -> {
                    List<ClazzResolveInfo> subClasses = Objects.isNull(item.getSubClasses())
                        ? new CopyOnWriteArrayList<>() : item.getSubClasses();
                    item.setSubClasses(subClasses);
                    subClasses.add(clazzResolveInfo);
                }).collect(Collectors.toList()));
        // The class is appended to the list of any class already registered under the same name.
        List<Class> classes = clazzName2Clazz.computeIfAbsent(clazzResolveInfo.getClassName(),
                key -> new CopyOnWriteArrayList<>());
        classes.add(loadClass);
        clazz2ClazzResolveInfo.put(loadClass, clazzResolveInfo);
        clazzResolveInfoList.add(clazzResolveInfo);
        return clazzResolveInfo;
    }

    /**
     * 检查此方法是否已经分析过
     *
     * @param classResolveInfo 类解析信息
     * @param methodName       方法名称
     * @param methodSign       方法签名
     * @return boolean
     */
    public boolean checkExistAnalysis(ClazzResolveInfo classResolveInfo, String methodName, String methodSign) {
        String[] methods = classResolveInfo.getMethods();
        String[] methodSigns = classResolveInfo.getMethodSigns();
        int[] methodScanStatus = classResolveInfo.getMethodScanStatus();
        // Walks methods and methodSigns by the same index. The first name-and-signature match
        // decides, returning true only when its status is not NOT_SCAN, and no match also gives
        // false.
        for (int i = 0; i < methods.length; i++) {
            if (Objects.equals(methods[i], methodName) && Objects.equals(methodSigns[i], methodSign)) {
                if (methodScanStatus[i] != ScanStatusEnum.NOT_SCAN.getStatus()) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * 检查类或方法是否需要扫描
     *
     * @param clazzName  类名
     * @param methodName 方法名
     * @return boolean
     */
    public boolean checkMethodCanScan(String clazzName, String methodName) {
        // An exclude match stands only when no include rule matches, and anything no exclude rule
        // matches can always be scanned. E.g. with exclude package "org.foo" and include class
        // "org.foo.Bar", org.foo.Bar is excluded by prefix but included, so it is scanned.
        boolean canScan = true;
        if (this.checkExclude(clazzName, methodName)) {
            canScan = this.checkInclude(clazzName, methodName);
        }
        return canScan;
    }

    private void dataCheckAndAddInfo(String sourceData, Set<String> collector) {
        if (Objects.nonNull(sourceData)) {
            collector.addAll(Arrays.asList(sourceData.split(";")));
        }
    }

    /**
     * Creates an ArrayList when the interface node has no subclass list; a null interface list
     * does nothing.
     */
    private void saveInterfaceSubClazz(ClazzResolveInfo item, List<ClazzResolveInfo> interfaceClasses) {
        if (Objects.nonNull(interfaceClasses)) {
            for (ClazzResolveInfo interfaceClass : interfaceClasses) {
                List<ClazzResolveInfo> subClassInfos = Objects.nonNull(interfaceClass.getSubClasses())
                    ? interfaceClass.getSubClasses() : new ArrayList<>();
                subClassInfos.add(item);
                interfaceClass.setSubClasses(subClassInfos);
            }
        }
    }

    /**
     * 根据类创建类解析信息
     *
     * @param clazz          类
     * @param clazzName      class名称
     * @param clazz2Super    类和其父类
     * @param clazz2Interfaces 类和其接口关系
     * @return ClazzResolveInfo
     */
    private ClazzResolveInfo createClazzResolveInfoByClazz(Class<?> clazz,
                                                           String clazzName,
                                                           Map<Class<?>, Class<?>> clazz2Super,
                                                           Map<Class<?>, Class<?>[]> clazz2Interfaces) {
        // Adds the node to clazzResolveInfoList as a side effect inside computeIfAbsent;
        // superclass and interfaces are only recorded here for the linking passes.
        ClazzResolveInfo classInfo = new ClazzResolveInfo();
        classInfo.setClazz(clazz);
        classInfo.setClassLoader(clazz.getClassLoader());
        classInfo.setClassName(clazzName);

        clazzResolveInfoList.add(classInfo);

        if (Objects.nonNull(clazz.getSuperclass())) {
            clazz2Super.put(clazz, clazz.getSuperclass());
        }
        clazz2Interfaces.put(clazz, clazz.getInterfaces());
        return classInfo;
    }

    private boolean checkInclude(String clazzName, String methodName) {
        for (String includePackage : includePackages) {
            // && binds tighter than ||, so an entry ending in "." acts as a raw prefix, and any
            // entry also matches as the entry plus "."; e.g. "org.foo" matches "org.foo.Bar" but
            // not "org.foobar.X".
            if (includePackage.endsWith(".") && clazzName.startsWith(includePackage)
                || clazzName.startsWith(includePackage + ".")) {
                return true;
            }
        }

        // Class rules match the full class name, and method rules match class name + "." + method
        // name, e.g. "org.foo.Bar.run".
        return includeClasses.contains(clazzName) || includeMethods.contains(clazzName + "." + methodName);
    }

    private boolean checkExclude(String clazzName, String methodName) {
        for (String excludePackage : excludePackages) {
            if (excludePackage.endsWith(".") && clazzName.startsWith(excludePackage)
                || clazzName.startsWith(excludePackage + ".")) {
                return true;
            }
        }

        // Uses the same matching rules as checkInclude, applied to the exclude sets.
        return excludeClasses.contains(clazzName) || excludeMethods.contains(clazzName + "." + methodName);
    }
}
