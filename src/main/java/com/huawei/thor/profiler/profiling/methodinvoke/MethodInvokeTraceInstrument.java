/*
 * One instance serves one tracing query. start builds the class index, seeds a FIFO work queue
 * with every entry method in the query's detail list, and scans breadth-first. Each reached method
 * is marked and queued, and the methods it calls are added one level deeper until the depth limit.
 * Marked methods are reported through enterReportQueue and counted, and tracingPoint then runs on
 * the index. Methods whose class has no loaded match wait in pendingMethods by class name, and a
 * daemon thread fed by MethodInvokeUtil resumes them when their class loads. stopMethodTrace
 * reverses this work.
 */
package com.huawei.thor.profiler.profiling.methodinvoke;

import com.huawei.thor.profiler.agent.methodinvoke.IdNamePair;
import com.huawei.thor.profiler.message.MethodTracingDetail;
import com.huawei.thor.profiler.message.MethodTracingQueryParam;
import com.huawei.thor.profiler.profiling.methodinvoke.asm.visitor.TimeCostAdapter;
import com.huawei.thor.profiler.profiling.methodinvoke.dic.ScanStatusEnum;
import com.huawei.thor.profiler.profiling.methodinvoke.dto.ClazzResolveInfo;
import com.huawei.thor.profiler.profiling.methodinvoke.dto.WaitingAnalysisMethod;
import com.huawei.thor.profiler.util.LogUtil;
import com.huawei.thor.profiler.util.MethodInvokeUtil;

import java.lang.instrument.Instrumentation;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import lombok.Getter;

import org.objectweb.asm.ClassReader;

/**
 * Method tracing: starting from the entry methods of the query, follows the calls found in the
 * class bytes down to the query's stack depth, marks every reached method for tracing and weaves
 * the timing calls into them. Classes loaded later are handled when the class-load listener of
 * the native library reports them.
 */
public class MethodInvokeTraceInstrument {
    private static final Logger log = Logger.getLogger(MethodInvokeTraceInstrument.class.getName());

    private static final int DEFAULT_STACK_DEPTH = 10;

    /**
     * Shared by all instances. setInstrumentation must run before start, which passes the value to
     * ClazzAnalysis and ClazzByteAnalysis.
     */
    private static Instrumentation instrumentation;

    static {
        LogUtil.resetLogger(log, MethodInvokeTraceInstrument.class);
    }

    /**
     * Class name and method name with descriptor, e.g. "run()V", of every method marked for
     * tracing.
     */
    @Getter
    private final LinkedBlockingQueue<String[]> enterReportQueue = new LinkedBlockingQueue<>();

    @Getter
    private final LinkedBlockingQueue<IdNamePair> id2NameQueue = new LinkedBlockingQueue<>();

    /**
     * Number of methods marked for tracing.
     */
    @Getter
    private final AtomicInteger traceCount = new AtomicInteger(0);

    private final MethodTracingQueryParam param;

    /**
     * Volatile because the listener thread reads it while stopMethodTrace may set it to null;
     * onClassLoaded copies it once and returns when the copy is null.
     */
    private volatile ClazzAnalysis clazzAnalysis;

    /**
     * Calls whose depth would reach this value are not followed; start replaces the default with
     * the query's stack depth when that is positive.
     */
    private int maxDepth = DEFAULT_STACK_DEPTH;

    /**
     * Methods waiting for their class to be loaded, by class name.
     */
    private final Map<String, List<WaitingAnalysisMethod>> pendingMethods = new ConcurrentHashMap<>();

    /**
     * Started only when start leaves methods waiting; null otherwise and after stop.
     */
    private Thread classLoadListener;

    public MethodInvokeTraceInstrument(MethodTracingQueryParam param) {
        this.param = param;
    }

    public static void setInstrumentation(Instrumentation inst) {
        instrumentation = inst;
    }

    /**
     * Scans from the entry methods and weaves the marked methods. Calls into classes that are not
     * loaded yet, and entry classes not loaded yet, wait until the class is loaded; the class-load
     * listener then scans and weaves them.
     */
    public void start() {
        // Gives TimeCostAdapter this instance's id2NameQueue; stopMethodTrace later calls
        // TimeCostAdapter.clear.
        TimeCostAdapter.setId2NameQueue(id2NameQueue);
        clazzAnalysis = new ClazzAnalysis(instrumentation, param);
        clazzAnalysis.analysisClassGetClazzResolveInfo();
        // ClazzByteAnalysis gets a callback that does nothing; later class loads are followed only
        // through the listener.
        ClazzByteAnalysis.init(instrumentation, clazz -> { });
        // A zero or negative stack depth in the query means the default of 10.
        maxDepth = param.getStackDepth() > 0 ? param.getStackDepth() : DEFAULT_STACK_DEPTH;
        Deque<ScanItem> waiting = new ArrayDeque<>();
        for (MethodTracingDetail detail : param.getDetailList()) {
            // method names come as one ";"-separated string, as the server writes them
            for (String methodName : detail.getMethodNames().split(";")) {
                // Empty pieces are skipped, for example the middle of "a;;b" or an empty method
                // string.
                if (!methodName.isEmpty()) {
                    // Entry methods start at depth 0 and are marked as entries; no signature is
                    // set, so every overload with that name matches.
                    addWaiting(WaitingAnalysisMethod.builder().clazzName(detail.getClassName())
                        .methodName(methodName).depth(0).build(), true, waiting);
                }
            }
        }
        // The scan must finish before tracingPoint, so every method reached in this pass is marked
        // when tracingPoint runs.
        scan(waiting);
        clazzAnalysis.tracingPoint();
        log.info("method tracing instrumented methods: " + traceCount.get());
        // The listener starts only when something is waiting; methods it parks later are picked up
        // by the same running thread.
        if (!pendingMethods.isEmpty()) {
            startClassLoadListener();
        }
    }

    /**
     * Removes the woven code and clears the scan state.
     */
    public void stopMethodTrace() {
        // Class-load notifications stop first, then the interrupt ends the listener's blocking
        // take. onClassLoaded also returns once clazzAnalysis is null.
        MethodInvokeUtil.stop();
        if (classLoadListener != null) {
            classLoadListener.interrupt();
            classLoadListener = null;
        }
        TimeCostAdapter.clear();
        // The finally block clears the byte cache, the index and the waiting methods even when
        // stopInstrument throws.
        try {
            if (clazzAnalysis != null) {
                clazzAnalysis.stopInstrument();
            }
        } finally {
            ClazzByteAnalysis.clear();
            clazzAnalysis = null;
            pendingMethods.clear();
        }
    }

    private void startClassLoadListener() {
        // A fresh unbounded queue for each listener; MethodInvokeUtil puts loaded classes on it.
        BlockingQueue<Class<?>> loadingQueue = new LinkedBlockingQueue<>();
        classLoadListener = new Thread(() -> {
            try {
                // An interrupt either ends take with InterruptedException or is caught by this
                // check before the next take.
                while (!Thread.currentThread().isInterrupted()) {
                    onClassLoaded(loadingQueue.take());
                }
            } catch (InterruptedException e) {
                log.fine("method tracing class load listener stopped");
            }
        }, "hyper-tuner-profiler-method-tracing-class-load");
        // Daemon, so the listener never keeps the JVM alive.
        classLoadListener.setDaemon(true);
        classLoadListener.start();
        MethodInvokeUtil.startListeningClassLoad(loadingQueue);
    }

    private void onClassLoaded(Class<?> clazz) {
        ClazzAnalysis analysis = clazzAnalysis;
        // remove takes the waiting methods out, so each waiting list is resumed once; classes that
        // nothing waits for are ignored.
        List<WaitingAnalysisMethod> methods = pendingMethods.remove(clazz.getName());
        if (analysis == null || methods == null) {
            return;
        }
        // Called before addWaiting, which looks the class up through findClazzResolveInfo.
        analysis.createClazzResolveInfo(clazz);
        Deque<ScanItem> waiting = new ArrayDeque<>();
        // Depth 0 identifies a waiting entry method, so it is marked as an entry again; deeper
        // methods are plain callees.
        methods.forEach(method -> addWaiting(method, method.getDepth() == 0, waiting));
        scan(waiting);
        analysis.tracingPoint();
    }

    /**
     * Marks the waiting method in every loaded class of its name and in their subclasses and
     * implementations, since the call may reach an override; with no loaded class it waits for
     * the class load. A method without a signature matches every overload.
     */
    private void addWaiting(WaitingAnalysisMethod method, boolean isEnter, Deque<ScanItem> waiting) {
        List<ClazzResolveInfo> targets = clazzAnalysis.findClazzResolveInfo(method.getClazzName());
        if (targets.isEmpty()) {
            // The method keeps its depth while it waits, so scanning resumes at the same level
            // once the class loads.
            pendingMethods.computeIfAbsent(method.getClazzName(), key -> new CopyOnWriteArrayList<>()).add(method);
            return;
        }
        // One visited set per call keeps a class reached both directly and through a superclass
        // from being handled twice.
        Set<ClazzResolveInfo> visited = new HashSet<>();
        targets.forEach(target -> markInClass(target, method, isEnter, waiting, visited));
    }

    private void markInClass(ClazzResolveInfo target, WaitingAnalysisMethod method, boolean isEnter,
        Deque<ScanItem> waiting, Set<ClazzResolveInfo> visited) {
        // A class whose bytes cannot be obtained is skipped together with its subclasses.
        if (!visited.add(target) || !loadMethods(target)) {
            return;
        }
        String[] methods = target.getMethods();
        for (int i = 0; i < methods.length; i++) {
            // A method is marked only when its name matches, it is not a constructor or static
            // initializer (names starting with <), its descriptor matches or none was given, it is
            // still NOT_SCAN, and it has a body. The status check stops a method from being marked
            // and queued twice, which also ends cycles between methods that call each other.
            if (Objects.equals(methods[i], method.getMethodName()) && !methods[i].startsWith("<")
                && (method.getMethodSign() == null
                || Objects.equals(target.getMethodSigns()[i], method.getMethodSign()))
                && target.getMethodScanStatus()[i] == ScanStatusEnum.NOT_SCAN.getStatus()
                && !MethodInvokeUtil.isAbstract(target.getMethodAccessArr()[i])
                && !MethodInvokeUtil.isNative(target.getMethodAccessArr()[i])) {
                if (isEnter) {
                    target.getEnterMethodMarks()[i] = true;
                }
                // Marking happens before queueing, because scan reads the depth stored in the
                // class info.
                mark(target, i, method.getDepth());
                waiting.add(new ScanItem(target, i));
            }
        }
        // Subclasses are visited even when nothing matched here, since an override may exist only
        // below.
        if (target.getSubClasses() != null) {
            target.getSubClasses().forEach(sub -> markInClass(sub, method, isEnter, waiting, visited));
        }
    }

    private void scan(Deque<ScanItem> waiting) {
        while (!waiting.isEmpty()) {
            ScanItem item = waiting.poll();
            int depth = item.info.getMethodDepths()[item.index];
            // With maxDepth 10, methods at depths 0 to 9 get marked, but calls made from depth 9
            // are not followed.
            if (depth + 1 >= maxDepth) {
                continue;
            }
            // Without class bytes the method stays marked, but its callees are not followed.
            byte[] bytes = ClazzByteAnalysis.getClassBytes(item.info.getClazz());
            if (Objects.isNull(bytes)) {
                continue;
            }
            // A new ClassReader is built for every item, so a class's bytes are parsed again for
            // each of its marked methods.
            List<WaitingAnalysisMethod> invokes = ClazzByteAnalysis.scanClassByteGetInvoke(new ClassReader(bytes),
                item.info.getMethods()[item.index], item.info.getMethodSigns()[item.index],
                item.info.getMethodAccessArr()[item.index]);
            for (WaitingAnalysisMethod invoke : invokes) {
                // checkMethodCanScan filters callees before they get a depth; rejected calls are
                // neither marked nor parked.
                if (clazzAnalysis.checkMethodCanScan(invoke.getClazzName(), invoke.getMethodName())) {
                    invoke.setDepth(depth + 1);
                    addWaiting(invoke, false, waiting);
                }
            }
        }
    }

    /**
     * Fills the method arrays of a class the first time it is matched; later calls return at once.
     */
    private boolean loadMethods(ClazzResolveInfo info) {
        if (info.getMethods() != null) {
            return true;
        }
        byte[] bytes = ClazzByteAnalysis.getClassBytes(info.getClazz());
        if (Objects.isNull(bytes)) {
            // On a cache miss, getClazzBytesByRetransform is called once and the cache is read
            // again; a second miss makes the class unusable for marking.
            ClazzByteAnalysis.getClazzBytesByRetransform();
            bytes = ClazzByteAnalysis.getClassBytes(info.getClazz());
        }
        if (Objects.isNull(bytes)) {
            return false;
        }
        ClazzByteAnalysis.analysisMethodsByClassBytes(info, bytes);
        info.setHasAnalysis(true);
        return true;
    }

    /**
     * Setting TRACE makes the NOT_SCAN check in markInClass fail on later matches of the same
     * method.
     */
    private void mark(ClazzResolveInfo info, int index, int depth) {
        info.getMethodScanStatus()[index] = ScanStatusEnum.TRACE.getStatus();
        info.getMethodDepths()[index] = depth;
        info.setShouldTransform(true);
        enterReportQueue.offer(
            new String[] {info.getClassName(), info.getMethods()[index] + info.getMethodSigns()[index]});
        traceCount.incrementAndGet();
    }

    /**
     * Work item: a class info and the index of one marked method in its arrays.
     */
    private static final class ScanItem {
        private final ClazzResolveInfo info;

        private final int index;

        private ScanItem(ClazzResolveInfo info, int index) {
            this.info = info;
            this.index = index;
        }
    }
}
