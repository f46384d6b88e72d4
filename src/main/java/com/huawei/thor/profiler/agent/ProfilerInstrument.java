/*
 * Registers ProfilingPointTransform instances with a java.lang.instrument Instrumentation, removes
 * them again, and retransforms the classes they target. instrumentForProfileCommand first drops
 * earlier transforms, keeping JDBC and connection-pool ones when the new command is one of those
 * two types. It then takes the profiling points from the command, or from ProfilingPointsContext,
 * and attaches one transform per resolved target class. The static lists transforms and
 * transformedClasses are shared by every instance and record the registered transformers and their
 * classes. reTransformClasses retransforms the whole recorded class list at once.
 */
package com.huawei.thor.profiler.agent;

import com.huawei.thor.profiler.exception.ProfilingErrorCode;
import com.huawei.thor.profiler.exception.ProfilingException;
import com.huawei.thor.profiler.message.ProfileCommand;
import com.huawei.thor.profiler.message.ProfileType;
import com.huawei.thor.profiler.message.ProfilingPoint;
import com.huawei.thor.profiler.profiling.strategy.ProfilingPointsContext;
import com.huawei.thor.profiler.util.LogUtil;
import com.huawei.thor.profiler.util.Strings;

import java.lang.instrument.Instrumentation;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

public class ProfilerInstrument {
    private static final Logger log = Logger.getLogger(ProfilerInstrument.class.getName());

    /**
     * Shared by all instances. Copy-on-write lets the removal methods call remove inside forEach,
     * because forEach walks a snapshot and never throws ConcurrentModificationException.
     */
    private static List<ProfilingPointTransform> transforms = new CopyOnWriteArrayList<>();
    private static List<Class<?>> transformedClasses = new CopyOnWriteArrayList<>();
    /**
     * Starts true and is switched to false on the first class-name profiling point, so the c3p0
     * preload runs at most once per instance.
     */
    private AtomicBoolean isLoadClass = new AtomicBoolean(true);

    @Getter
    @Setter
    @NonNull
    private Instrumentation instrumentation;

    static {
        LogUtil.resetLogger(log, ProfilerInstrument.class);
    }

    public ProfilerInstrument(@NonNull Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    /**
     * Resolves the interface with Class.forName and then checks only directly declared interfaces.
     * If B extends A and only A implements Runnable, the result for B is false. An unknown
     * interface name is logged and gives false.
     */
    static boolean isAnImplementationOfTargetInterface(Class<?> clazz, String targetInterface) {
        boolean isImplemented = false;
        if (clazz != null && targetInterface != null && !targetInterface.isEmpty()) {
            try {
                Class<?> itf = Class.forName(targetInterface);
                isImplemented = isDirectImplementationOfTargetInterface(clazz, itf);
            } catch (ClassNotFoundException exception) {
                log.fine("class " + targetInterface + " not found. stack trace : " + exception);
            }
        }

        return isImplemented;
    }

    /**
     * Unlike the direct check, isAssignableFrom also counts interfaces inherited through
     * superclasses. Abstract classes pass too. A null target, for example from a failed findClass,
     * gives false.
     */
    static boolean isAnImplementationOfTargetInterface(Class<?> clazz, Class<?> targetInterface) {
        boolean isAssigned = false;
        if (clazz != null && !clazz.isInterface()
                && targetInterface != null && targetInterface.isInterface()) {
            isAssigned = targetInterface.isAssignableFrom(clazz);
        }

        return isAssigned;
    }

    static boolean isDirectImplementationOfTargetInterface(Class<?> clazz, Class<?> targetInterface) {
        if (clazz != null && !clazz.isInterface() && targetInterface != null && targetInterface.isInterface()) {
            Class<?>[] interfaces = clazz.getInterfaces();
            for (Class<?> anInterface : interfaces) {
                // Also matches a declared interface that extends the target, such as a class
                // declaring a sub-interface of the target.
                if (targetInterface.equals(anInterface) || targetInterface.isAssignableFrom(anInterface)) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Loads the class without initializing it, through the class loader of the Instrumentation
     * implementation object. If that fails, it scans the given array for an exact name match. It
     * returns null when neither finds the class.
     */
    Class<?> findClass(String className, Class<?>[] classes) {
        Class<?> targetCls = null;

        try {
            if (instrumentation != null) {
                targetCls = Class.forName(className, false, instrumentation.getClass().getClassLoader());
            } else {
                targetCls = Class.forName(className);
            }

            return targetCls;
        } catch (ClassNotFoundException ex) {
            log.warning("target class " + className + " is not found. stack trace : " + ex);

            for (Class<?> clazz : classes) {
                if (clazz.getName().equals(className)) {
                    targetCls = clazz;
                    break;
                }
            }
            return targetCls;
        }
    }

    /**
     * The JDBC and connection-pool types keep the existing transforms of those two types, so both
     * kinds can stay active together. Any other type clears every transform first.
     */
    void instrumentForProfileCommand(ProfileCommand command) {
        // remove old transforms
        if (command.getType() == ProfileType.CPU_JDBC_METHOD
                || command.getType() == ProfileType.CPU_CONNECT_POOL_METHOD) {
            removeAllOldTransformsBesidesDataSource();
        } else {
            removeAllOldTransformsIfHave();
        }

        // setting profiling points
        List<ProfilingPoint> profilingPoints = command.getProfilingPointsList();

        // An empty list in the command means the points are derived from the command through
        // ProfilingPointsContext instead.
        if (profilingPoints.isEmpty()) {
            ProfilingPointsContext delegate = new ProfilingPointsContext(command);
            profilingPoints = delegate.getProfilingPointsList();
        }

        if (!profilingPoints.isEmpty()) {
            instrumentProfilingPoints(profilingPoints, command.getType(), command.getStackDepthNum());
        }
    }

    /**
     * The classes of the removed transforms stay in transformedClasses until reTransformClasses
     * has run. Retransforming after removeTransformer reruns only the remaining transformers,
     * which takes the removed instrumentation out of those classes. Only then are the classes
     * dropped from the list.
     */
    private void removeAllOldTransformsBesidesDataSource() {
        List<Class<?>> removeTransformedClasses = new CopyOnWriteArrayList<>();
        transforms.forEach(profilingPointTransform -> {
            if (profilingPointTransform.getProfileType() != ProfileType.CPU_CONNECT_POOL_METHOD
                    && profilingPointTransform.getProfileType() != ProfileType.CPU_JDBC_METHOD) {
                instrumentation.removeTransformer(profilingPointTransform);
                transforms.remove(profilingPointTransform);

                Optional<Class<?>> optional = getProfilingPointClazz(profilingPointTransform.getProfilingPoint());

                optional.ifPresent(removeTransformedClasses::add);
            }
        });

        reTransformClasses();

        transformedClasses.removeAll(removeTransformedClasses);
    }

    void removeAllOldTransformsByProfileCommand(ProfileCommand command) {
        // The command is a stop command, so its type is mapped to the matching start type to find
        // the transforms it registered.
        ProfileType profileType = ProfileTypeStopToStart.toStartProfileType(command.getType());
        List<Class<?>> removeTransformedClasses = new CopyOnWriteArrayList<>();
        transforms.forEach(profilingPointTransform -> {
            if (profilingPointTransform.getProfileType() == profileType) {
                instrumentation.removeTransformer(profilingPointTransform);
                transforms.remove(profilingPointTransform);
                Optional<Class<?>> optional = getProfilingPointClazz(profilingPointTransform.getProfilingPoint());
                optional.ifPresent(removeTransformedClasses::add);
            }
        });
        reTransformClasses();
        transformedClasses.removeAll(removeTransformedClasses);

    }

    /**
     * Retransforms before clearing the class list, for the same reason as the selective removal:
     * the classes must still be listed to lose their instrumentation.
     */
    void removeAllOldTransformsIfHave() {
        if (instrumentation != null && transforms != null && !transforms.isEmpty()) {
            transforms.forEach(profilingPointTransform -> {
                instrumentation.removeTransformer(profilingPointTransform);
                transforms.remove(profilingPointTransform);
            });

            reTransformClasses();

            transformedClasses.clear();
        }
    }

    private void instrumentProfilingPoints(List<ProfilingPoint> profilingPoints, ProfileType profileType, long stackDepthNum) {
        if (instrumentation == null || profilingPoints == null || profilingPoints.isEmpty()) {
            return;
        }
        log.fine("adding transformer for profiling point " + profilingPoints);

        profilingPoints.forEach(profilingPoint -> this.instrumentProfilingPoint(profilingPoint, profileType, stackDepthNum));

        // The check runs on the shared list, so classes kept from earlier JDBC or pool transforms
        // also count as found.
        if (transformedClasses != null && transformedClasses.isEmpty()) {
            throw ProfilingException.create(ProfilingErrorCode.PROFILING_TARGET_CLASSES_NOT_FOUND);
        }

        this.reTransformClasses();
    }

    private void transform(Class<?> clazz, ProfilingPoint profilingPoint, ProfileType profileType, long stackDepthNum) {
        // Null or interface targets are skipped silently, which is how unresolved class names end
        // up reported by the empty-list check in instrumentProfilingPoints.
        if (clazz == null || clazz.isInterface()) {
            return;
        }

        ProfilingPointTransform dt = new ProfilingPointTransform(
                profilingPoint, EventTypeConverter.toEventType(profileType), clazz.getClassLoader(),
                profilingPoint.getThreshold(), profileType, stackDepthNum);
        // The true flag registers the transformer as retransform-capable. Without it,
        // retransformClasses would not invoke it on classes that are already loaded.
        instrumentation.addTransformer(dt, true);
        transforms.add(dt);
        transformedClasses.add(clazz);
    }

    private void reTransformClasses() {
        if (instrumentation != null && transformedClasses != null && !transformedClasses.isEmpty()) {
            try {
                // Passes every recorded class, not only the new ones, so classes that are already
                // instrumented are retransformed again as well.
                instrumentation.retransformClasses(transformedClasses.toArray(new Class[transformedClasses.size()]));
            } catch (Exception e) {
                log.fine("failed to instrument classes. stack trace : " + e);
                // Any failure, such as a class the JVM refuses to modify, is rethrown as
                // PROFILING_TRANSFORM_CLASS_FAILED carrying the original message.
                throw ProfilingException.create(ProfilingErrorCode.PROFILING_TRANSFORM_CLASS_FAILED, e.getMessage());
            }
        }
    }

    /**
     * Finds the class a point targets so it can be dropped from transformedClasses. An interface
     * point yields only the first implementing class in getAllLoadedClasses order.
     */
    private Optional<Class<?>> getProfilingPointClazz(ProfilingPoint profilingPoint) {
        final String nameOfTargetClass = profilingPoint.getClassName();
        final String nameOfTargetInterface = profilingPoint.getInterfaceName();

        if (!Strings.isNullOrEmpty(nameOfTargetClass)) {
            return Optional.ofNullable(this.findClass(nameOfTargetClass));
        }

        if (!Strings.isNullOrEmpty(nameOfTargetInterface)) {
            Class<?>[] classes = instrumentation.getAllLoadedClasses();
            for (Class<?> clazz : classes) {
                Optional<String> optional = getNameFromClass(clazz);
                if (optional.isPresent()) {
                    // The interface is looked up again for each loaded class. A null result makes
                    // the implementation check return false.
                    Class<?> targetInterface = this.findClass(nameOfTargetInterface);

                    if (isAnImplementationOfTargetInterface(clazz, targetInterface)) {
                        return Optional.of(clazz);
                    }

                }
            }

        }

        return Optional.empty();
    }

    private void instrumentProfilingPoint(ProfilingPoint profilingPoint, ProfileType profileType, long stackDepthNum) {
        final String nameOfTargetClass = profilingPoint.getClassName();
        final String nameOfTargetInterface = profilingPoint.getInterfaceName();

        // A class name takes precedence over an interface name when both are set.
        if (!Strings.isNullOrEmpty(nameOfTargetClass)) {
            // preload the c3p0 proxy connection class once
            preLoadClassToInstrumentation();
            this.transform(this.findClass(nameOfTargetClass), profilingPoint, profileType, stackDepthNum);
            return;
        }

        if (!Strings.isNullOrEmpty(nameOfTargetInterface)) {
            Class<?>[] classes = instrumentation.getAllLoadedClasses();

            for (Class<?> clazz : classes) {
                Optional<String> optional = getNameFromClass(clazz);
                if (optional.isPresent()) {
                    Class<?> targetInterface = this.findClass(nameOfTargetInterface);

                    if (isAnImplementationOfTargetInterface(clazz, targetInterface)) {
                        // Each implementing loaded class gets its own copy of the point with its
                        // concrete class name. The transformer therefore matches that class rather
                        // than the interface.
                        final ProfilingPoint classProfilingPoint = ProfilingPoint.newBuilder(profilingPoint)
                                .setClassName(optional.get()).build();
                        log.fine("adding profiling point " + classProfilingPoint + " to be transformed.");
                        this.transform(clazz, classProfilingPoint, profileType, stackDepthNum);
                    }
                }
            }
        }

    }

    /**
     * If the c3p0 pool class is already loaded, this loads NewProxyConnection through the pool's
     * own class loader. A later findClass scan of the loaded classes can then find it. Only the
     * first pool class found is used. A missing proxy class is logged, not thrown.
     */
    private void preLoadClassToInstrumentation() {
        if (isLoadClass.getAndSet(false)) {
            try {
                List<Class<?>> collect = Stream.<Class<?>>of(instrumentation.getAllLoadedClasses())
                        .filter(loadedClass -> Objects.equals(loadedClass.getName(),
                                "com.mchange.v2.c3p0.impl.C3P0PooledConnectionPool"))
                        .collect(Collectors.toList());
                if (!collect.isEmpty()) {
                    collect.get(0).getClassLoader().loadClass("com.mchange.v2.c3p0.impl.NewProxyConnection");
                }
            } catch (ClassNotFoundException e) {
                log.severe("the class com.mchange.v2.c3p0.impl.NewProxyConnection is not found");
            }
        }
    }

    /**
     * Interfaces and nameless classes give an empty result, which is how interface entries are
     * left out of the loaded-class scans.
     */
    private Optional<String> getNameFromClass(Class<?> clz) {
        final String clzName = clz.getName();

        if (!clz.isInterface() && !Strings.isNullOrEmpty(clzName)) {
            return Optional.of(clzName);
        }

        return Optional.empty();
    }

    /**
     * The fallback search covers every class the JVM has loaded, so classes that Class.forName
     * cannot see through its loader may still be found.
     */
    public Class<?> findClass(String className) {
        return this.findClass(className, instrumentation.getAllLoadedClasses());
    }

    Class<?>[] getAllLoadedClasses() {
        return instrumentation.getAllLoadedClasses();
    }

}
