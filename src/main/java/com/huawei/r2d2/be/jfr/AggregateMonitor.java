/*
 * Aggregates jdk.JavaMonitorEnter events into statistics per monitor class: each class keeps a
 * count, a total duration and a merged stack tree, a list of distinct threads, and a list of
 * monitor instances keyed by address, each with its own per-thread list. The constructor registers
 * handleMonitorRecord, which either builds a new class entry in monitorClassMap or updates an
 * existing one at every level. All stack trees are merged through the shared framesCollation,
 * whose value map travels with the trees. send streams that value map first, then class summaries,
 * then thread and instance lists in batches. saveToFile writes the same data to disk, and
 * readDataFromFile restores it, returning false whenever storing is incomplete or the data read
 * back is empty.
 */
package com.huawei.r2d2.be.jfr;

import com.huawei.r2d2.be.hprof.structure.Int2ObjectMap;
import com.huawei.r2d2.be.jfr.dto.JavaMonitorEnter;
import com.huawei.r2d2.be.jfr.dto.StackNode;
import com.huawei.r2d2.be.jfr.dto.ThreadBasicInfo;
import com.huawei.r2d2.be.jfr.dto.monitor.DiffThreadInfo;
import com.huawei.r2d2.be.jfr.dto.monitor.InstancesInfo;
import com.huawei.r2d2.be.jfr.dto.monitor.MonitorClassInfo;
import com.huawei.r2d2.be.jfr.dto.monitor.MonitorClassView;
import com.huawei.r2d2.be.jfr.dto.monitor.MonitorStackTraceTreeNode;
import com.huawei.r2d2.be.jfr.util.ObjectPersistentUtil;
import com.huawei.r2d2.be.jfr.util.RecordParserUtils;
import com.huawei.r2d2.be.jfr.util.RecordUtils;
import com.huawei.r2d2.be.server.websocket.event.JvmRecordEventType;
import com.huawei.r2d2.be.server.websocket.event.JvmRecordEvents;
import com.huawei.r2d2.be.server.websocket.event.RecordType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AggregateMonitor extends Aggregate<MonitorClassInfo> {
    /**
     * Keyed by monitor class name, and the single source for collection(), send and persistence;
     * readDataFromFile replaces the whole map with the one read from disk.
     */
    private HashMap<String, MonitorClassInfo> monitorClassMap = new HashMap<>(1000);
    /**
     * Passed to every merge call in this class, so every stack tree here is built against it; its
     * value map is sent and stored next to the trees and must stay paired with them.
     */
    private FramesCollation framesCollation = new FramesCollation(1000);

    public AggregateMonitor(String recordingId) {
        super(recordingId);
        // Each jdk.JavaMonitorEnter record is turned into a JavaMonitorEnter and handed to
        // handleMonitorRecord.
        this.addAggregate("jdk.JavaMonitorEnter", JavaMonitorEnter::new, this::handleMonitorRecord);
    }

    @Override
    public JvmRecordEventType type() {
        return JvmRecordEventType.MONITOR;
    }

    @Override
    public RecordType recordType() {
        return RecordType.LOCK;
    }

    @Override
    Collection<MonitorClassInfo> collection() {
        // Returns the map's live values view, so later events show up in it without calling this
        // method again.
        return monitorClassMap.values();
    }

    /**
     * monitor记录持久化
     */
    private void monitorPersistent() {
        // Output directory is recordingDataDir/jfr/<recordingId>/LOCK, since recordType() is LOCK.
        ObjectPersistentUtil objectPersistentUtil = new ObjectPersistentUtil(
                RecordUtils.recordingDataDir + "jfr" + File.separator
                        + recordingId + File.separator
                        + recordType().name(),
                true, true, true);
        try {
            Collection<MonitorClassInfo> values = monitorClassMap.values();
            // The frame value map and the whole class map go first; the per-class loop below then
            // adds one stack tree entry per key, each class under its bare class name.
            objectPersistentUtil.writeFramesMapObject(framesCollation.getValueMap());
            objectPersistentUtil.writeBasicObject(monitorClassMap);

            values.forEach(item -> {
                objectPersistentUtil.saveIndexAndContentToFile(item.getStackTraces(),item.getClassName());
                instancePersistent(objectPersistentUtil, item);
                threadPersistent(objectPersistentUtil, item);
            });
            // Reached only if every save above finished without throwing, so an interrupted write
            // leaves no finish flag.
            objectPersistentUtil.addFinishFlagToIndexFile();
        } finally {
            // Runs on both success and failure, so the writer is always closed and the file
            // permissions are always changed.
            objectPersistentUtil.closeWrite();
            objectPersistentUtil.changeFilePermission();
        }
    }

    /**
     * 持久化方法
     */
    private void instancePersistent(ObjectPersistentUtil objectPersistentUtil, MonitorClassInfo monitorClassInfo) {
        // Keys are built as class#address for an instance and class#address#thread for a thread
        // within it, e.g. "Foo#0x10" and "Foo#0x10#main(1)".
        List<InstancesInfo> instances = monitorClassInfo.getInstances();
        for (InstancesInfo instancesInfo : instances) {
            objectPersistentUtil.saveIndexAndContentToFile(instancesInfo.getStackTraces(),
                    monitorClassInfo.getClassName() + "#" + instancesInfo.getAddress());
            List<DiffThreadInfo> diffThreads = instancesInfo.getDiffThreads();
            for (DiffThreadInfo threadInfo : diffThreads) {
                objectPersistentUtil.saveIndexAndContentToFile(threadInfo.getStackTraces(),
                        monitorClassInfo.getClassName() + "#" + instancesInfo.getAddress()
                                + "#" + threadInfo.getThreadName());
            }
        }
    }



    /**
     * 持久化方法
     */
    private void threadPersistent(ObjectPersistentUtil objectPersistentUtil, MonitorClassInfo monitorClassInfo) {
        // Class-level thread trees use the key class#thread, e.g. "Foo#main(1)", separate from the
        // instance-level keys.
        List<DiffThreadInfo> diffThreadList = monitorClassInfo.getDiffThreadList();
        for (DiffThreadInfo threadInfo : diffThreadList) {
            objectPersistentUtil.saveIndexAndContentToFile(threadInfo.getStackTraces(),
                    monitorClassInfo.getClassName() + "#" + threadInfo.getThreadName());
        }
    }

    private HashMap<Integer, String> collectionMap() {
        // Returns the shared frame map itself rather than a copy, so send ships whatever
        // framesCollation holds at that moment.
        return framesCollation.getValueMap();
    }

    private void handleMonitorRecord(JavaMonitorEnter javaMonitorEnter) {
        String monitorClass = javaMonitorEnter.getMonitorClass();
        ThreadBasicInfo thread = javaMonitorEnter.getThread();
        // The thread name plus its Java thread id, e.g. "main(1)", is the only identity used to
        // match threads, so two threads sharing a name but with different ids are counted
        // separately.
        String newThreadName = thread.getJavaName() + "(" + thread.getJavaThreadId() + ")";
        if (monitorClassMap.containsKey(monitorClass)) {
            handleClass(monitorClassMap, monitorClass, javaMonitorEnter, newThreadName);
        } else {
            addNoExistClass(monitorClassMap, monitorClass, javaMonitorEnter, newThreadName);
        }
    }

    /**
     * Builds the first entry for a class from one event, and every level starts with count 1 and
     * the event's duration. The class-level thread and the instance-level thread are two separate
     * DiffThreadInfo objects with their own trees, so later updates to one never change the other.
     * The event's frames are therefore merged into four new trees.
     */
    private void addNoExistClass(Map<String, MonitorClassInfo> monitorClassMap,
                                 String monitorClass, JavaMonitorEnter javaMonitorEnter,
                                 String newThreadName) {
        DiffThreadInfo diffThreadInfo = createDiffThreadInfo(javaMonitorEnter, newThreadName);
        List<DiffThreadInfo> diffThreadsList = new ArrayList<>();
        diffThreadsList.add(diffThreadInfo);
        DiffThreadInfo instancesDiffThreadInfo = createDiffThreadInfo(javaMonitorEnter, newThreadName);
        List<DiffThreadInfo> instancesDiffThreadsList = new ArrayList<>();
        instancesDiffThreadsList.add(instancesDiffThreadInfo);
        InstancesInfo instancesInfo = createInstancesInfo(javaMonitorEnter, instancesDiffThreadsList);
        List<InstancesInfo> instancesInfoList = new ArrayList<>();
        instancesInfoList.add(instancesInfo);
        MonitorClassInfo monitorClassInfo = createMonitorClassInfo(javaMonitorEnter,
                diffThreadsList, instancesInfoList);
        monitorClassMap.put(monitorClass, monitorClassInfo);
    }

    /**
     * Updates the class totals and tree, then the class-level thread list, then the matching
     * instance and its thread list, so one event adds its duration at each level.
     */
    private void handleClass(Map<String, MonitorClassInfo> monitorClassMap,
                             String monitorClass, JavaMonitorEnter javaMonitorEnter,
                             String newThreadName) {
        MonitorClassInfo monitorClassInfo = monitorClassMap.get(monitorClass);
        monitorClassInfo.setCount(monitorClassInfo.getCount() + 1);
        monitorClassInfo.setTotalDuration(monitorClassInfo.getTotalDuration() + javaMonitorEnter.getDuration());
        MonitorStackTraceTreeNode.merge(monitorClassInfo.getStackTraces(), javaMonitorEnter.getStackTrace().getFrames(), framesCollation);
        // 判断是否在同一个线程上执行
        updateDiffThreadList(monitorClassInfo, newThreadName, javaMonitorEnter);
        // 判断是否是同一个实例
        updateInstances(monitorClassInfo, javaMonitorEnter, newThreadName);
    }

    // 判断是否在同一个线程上执行
    private void updateDiffThreadList(MonitorClassInfo monitorClassInfo, String newThreadName, JavaMonitorEnter javaMonitorEnter) {
        // Linear scan by thread name: the first match takes the event and the method returns, so
        // each thread appears at most once in the list.
        for (DiffThreadInfo diffThreadInfo : monitorClassInfo.getDiffThreadList()) {
            if (diffThreadInfo.getThreadName().equals(newThreadName)) {
                diffThreadInfo.setCount(diffThreadInfo.getCount() + 1);
                diffThreadInfo.setTotalDuration(diffThreadInfo.getTotalDuration() + javaMonitorEnter.getDuration());
                MonitorStackTraceTreeNode.merge(diffThreadInfo.getStackTraces(), javaMonitorEnter.getStackTrace().getFrames(), framesCollation);
                return;
            }
        }
        // A thread not seen before is appended, and diffThreads is bumped with it;
        // consumeDiffThreadList uses that counter as the list length for slicing, so the two must
        // stay in step.
        DiffThreadInfo newDiffThreadInfo = createDiffThreadInfo(javaMonitorEnter, newThreadName);
        monitorClassInfo.getDiffThreadList().add(newDiffThreadInfo);
        monitorClassInfo.setDiffThreads(monitorClassInfo.getDiffThreads() + 1);
    }

    // 判断是否是同一个实例
    private void updateInstances(MonitorClassInfo monitorClassInfo, JavaMonitorEnter javaMonitorEnter, String newThreadName) {
        // Instances are matched by equals on the address, and only the first matching instance is
        // updated because of the break below.
        boolean isSameInstance = false;
        for (InstancesInfo instancesInfo : monitorClassInfo.getInstances()) {
            if (!instancesInfo.getAddress().equals(javaMonitorEnter.getAddress())) {
                continue;
            }
            // 同一个实例
            instancesInfo.setTotalDuration(instancesInfo.getTotalDuration() + javaMonitorEnter.getDuration());
            instancesInfo.setCount(instancesInfo.getCount() + 1);
            isSameInstance = true;
            MonitorStackTraceTreeNode.merge(instancesInfo.getStackTraces(), javaMonitorEnter.getStackTrace().getFrames(), framesCollation);
            List<DiffThreadInfo> diffThreads = instancesInfo.getDiffThreads();
            // 判断是否在不同线程上执行
            boolean isSameDiffThread = isSameDiffThreadInfo(diffThreads, newThreadName, javaMonitorEnter);
            if (!isSameDiffThread) {
                // 不在同一个线程上执行 -> 向diffThread中添加新元素
                DiffThreadInfo newDiffThreadInfo = createDiffThreadInfo(javaMonitorEnter, newThreadName);
                diffThreads.add(newDiffThreadInfo);
            }
            break;
        }
        // When no address matched, a new instance is appended that holds a single thread entry for
        // this event.
        if (!isSameInstance) {
            // 不是相同的instance, 创建instance并放入
            DiffThreadInfo instanceDiffThreadInfo = createDiffThreadInfo(javaMonitorEnter, newThreadName);
            List<DiffThreadInfo> diffThreadsList = new ArrayList<>();
            diffThreadsList.add(instanceDiffThreadInfo);
            InstancesInfo instancesInfo = createInstancesInfo(javaMonitorEnter, diffThreadsList);
            List<InstancesInfo> instancesInfoList = monitorClassInfo.getInstances();
            instancesInfoList.add(instancesInfo);
        }
    }

    /**
     * Returns true after adding count, duration and frames to the first entry with the same thread
     * name, and false without touching anything when there is none.
     */
    private boolean isSameDiffThreadInfo(List<DiffThreadInfo> diffThreads, String newThreadName, JavaMonitorEnter javaMonitorEnter) {
        for (DiffThreadInfo diffThreadInfo : diffThreads) {
            if (diffThreadInfo.getThreadName().equals(newThreadName)) {
                // 同一个线程 -> 累加该线程的统计信息
                diffThreadInfo.setCount(diffThreadInfo.getCount() + 1);
                diffThreadInfo.setTotalDuration(diffThreadInfo.getTotalDuration() + javaMonitorEnter.getDuration());
                MonitorStackTraceTreeNode.merge(diffThreadInfo.getStackTraces(), javaMonitorEnter.getStackTrace().getFrames(), framesCollation);
                return true;
            }
        }
        return false;
    }


    private DiffThreadInfo createDiffThreadInfo(JavaMonitorEnter javaMonitorEnter,
                                                String newThreadName) {
        // Starts from an empty root with zero values and no children, then merges the event frames
        // into it; the new entry has count 1 and the event's duration.
        MonitorStackTraceTreeNode stackTraceTreeNode =
                new MonitorStackTraceTreeNode(0, 0, new LinkedList<>(), new Int2ObjectMap<>(StackNode.class));
        MonitorStackTraceTreeNode.merge(stackTraceTreeNode, javaMonitorEnter.getStackTrace().getFrames(), framesCollation);
        return new DiffThreadInfo(newThreadName, javaMonitorEnter.getDuration(),
                1, stackTraceTreeNode);
    }

    private InstancesInfo createInstancesInfo(JavaMonitorEnter javaMonitorEnter,
                                              List<DiffThreadInfo> instancesDiffThreadsList) {
        // Same empty-root-plus-merge setup as createDiffThreadInfo, so the instance tree holds
        // exactly this event's frames.
        MonitorStackTraceTreeNode stackTraceTreeNode =
                new MonitorStackTraceTreeNode(0, 0, new LinkedList<>(), new Int2ObjectMap<>(StackNode.class));
        MonitorStackTraceTreeNode.merge(stackTraceTreeNode, javaMonitorEnter.getStackTrace().getFrames(), framesCollation);
        return new InstancesInfo(javaMonitorEnter.getAddress(),
                javaMonitorEnter.getDuration(), 1, instancesDiffThreadsList,
                false, stackTraceTreeNode);
    }

    private MonitorClassInfo createMonitorClassInfo(JavaMonitorEnter javaMonitorEnter,
                                                    List<DiffThreadInfo> diffThreadsList,
                                                    List<InstancesInfo> instancesInfoList) {
        // diffThreads is set to 1 to match the one-element thread list passed in.
        MonitorStackTraceTreeNode stackTraceTreeNode =
                new MonitorStackTraceTreeNode(0, 0, new LinkedList<>(), new Int2ObjectMap<>(StackNode.class));
        MonitorStackTraceTreeNode.merge(stackTraceTreeNode, javaMonitorEnter.getStackTrace().getFrames(), framesCollation);
        MonitorClassInfo monitorClassInfo = new MonitorClassInfo();
        monitorClassInfo.setClassName(javaMonitorEnter.getMonitorClass());
        monitorClassInfo.setCount(1);
        monitorClassInfo.setDiffThreadList(diffThreadsList);
        monitorClassInfo.setDiffThreads(1);
        monitorClassInfo.setInstances(instancesInfoList);
        monitorClassInfo.setTotalDuration(javaMonitorEnter.getDuration());
        monitorClassInfo.setStackTraces(stackTraceTreeNode);
        return monitorClassInfo;
    }

    private void consumeMonitor(Consumer<Object> consumer, Collection<MonitorClassInfo> collection) {
        // One MONITOR_CLASS event with views of all classes is sent first; then, per class,
        // threads go out in batches of 30 and instances in batches of 20.
        MonitorClassView monitorClassView = new MonitorClassView();
        List<MonitorClassView> monitorClassViews = monitorClassView.getMonitorClassViews(collection);
        JvmRecordEvents<Collection<MonitorClassView>> jvmRecordEvents = JvmRecordEvents.instance
                (JvmRecordEventType.MONITOR_CLASS, monitorClassViews);
        consumer.accept(jvmRecordEvents);

        Iterator<MonitorClassInfo> iterator = collection.iterator();
        // 每批发送的diffThread数量和instance数量
        int threadLength = 30;
        int instanceLength = 20;
        while (iterator.hasNext()) {
            MonitorClassInfo next = iterator.next();
            consumeDiffThreadList(consumer, next, threadLength);
            consumeInstances(consumer, next, instanceLength);
        }
    }

    // 分批发送每个类中的DiffThread信息
    private void consumeDiffThreadList(Consumer<Object> consumer, MonitorClassInfo monitorClassInfo, int threadLength) {
        int diffThreads = monitorClassInfo.getDiffThreads();
        JvmRecordEvents<Collection<?>> jvmRecordEvents = null;
        // Example with 65 threads: slices [0,30), [30,60) and [60,65) are sent, and the loop stops
        // at count 3 because 90 >= 65; with 0 threads nothing is sent. Each slice is a subList
        // view wrapped in a fresh MonitorClassInfo that carries only the class name.
        for (int count = 0; count * threadLength < diffThreads; count++) {
            int fromIndex = count * threadLength;
            int toIndex = Math.min(count * threadLength + threadLength, diffThreads);

            MonitorClassInfo newMonitorClassInfo = new MonitorClassInfo(monitorClassInfo.getClassName(),
                    new ArrayList<>(), new ArrayList<>());
            newMonitorClassInfo.setDiffThreadList(monitorClassInfo.getDiffThreadList().subList(fromIndex, toIndex));
            jvmRecordEvents = JvmRecordEvents.instance
                    (JvmRecordEventType.MONITOR_THREAD, Collections.singleton(newMonitorClassInfo));
            consumer.accept(jvmRecordEvents);
        }
    }

    private void consumeInstances(Consumer<Object> consumer, MonitorClassInfo monitorClassInfo, int instanceLength) {
        // Same batching as the thread lists, but the bound comes from the list size rather than
        // from a counter.
        int totalInstances = monitorClassInfo.getInstances().size();
        for (int count = 0; count * instanceLength < totalInstances; count++) {
            int fromIndex = count * instanceLength;
            int toIndex = Math.min(count * instanceLength + instanceLength, totalInstances);

            MonitorClassInfo newMonitorClassInfo = new MonitorClassInfo(monitorClassInfo.getClassName(),
                    new ArrayList<>(), new ArrayList<>());
            newMonitorClassInfo.setInstances(monitorClassInfo.getInstances().subList(fromIndex, toIndex));
            consumer.accept(JvmRecordEvents.instance(JvmRecordEventType.MONITOR_INSTANCE, Collections.singleton(newMonitorClassInfo)));
        }
    }

    @Override
    void send(Consumer<Object> consumer) {
        // The frame value map goes out as MONITOR_MAP before any class data is sent.
        JvmRecordEvents<Set<HashMap<Integer, String>>> jvmRecordEvents
                = JvmRecordEvents.instance(JvmRecordEventType.MONITOR_MAP, Collections.singleton(collectionMap()));
        consumer.accept(jvmRecordEvents);
        consumeMonitor(consumer, collection());
    }

    @Override
    boolean readDataFromFile() {
        // Nothing in this object changes unless every check passes; only then are the map and the
        // frame table both replaced.
        boolean hasFinishedStoring = RecordParserUtils.hasFinishedStoring(
                this.recordingId, this.recordType());
        if (!hasFinishedStoring) {
            return false;
        }
        String path = RecordParserUtils.getJFRDirectory() + recordingId
                + File.separator
                + recordType().name();
        ObjectPersistentUtil objectPersistentUtil
                = new ObjectPersistentUtil(path, false, false, false);
        if (!objectPersistentUtil.checkIndexFile()) {
            return false;
        }
        HashMap<String, MonitorClassInfo> basicObject = objectPersistentUtil.readBasicObject();
        HashMap<Integer, String> framesMapObject = objectPersistentUtil.readFramesMapObject();
        // An empty class map or an empty frame map counts as failure, so a recording with no
        // monitor events is never restored from disk.
        if (basicObject == null || framesMapObject == null ||
                basicObject.size() == 0 || framesMapObject.size() == 0) {
            return false;
        }
        monitorClassMap = basicObject;
        framesCollation.setValueMap(framesMapObject);
        return true;
    }

    @Override
    public void saveToFile() {
        monitorPersistent();
    }
}
