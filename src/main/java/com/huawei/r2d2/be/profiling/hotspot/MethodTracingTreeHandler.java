package com.huawei.r2d2.be.profiling.hotspot;

import com.huawei.r2d2.be.server.dto.hotspot.MethodTracingData;
import com.huawei.r2d2.be.server.dto.hotspot.MethodTracingStatisticData;
import com.huawei.r2d2.be.server.dto.hotspot.MethodTracingStatisticDetail;
import com.huawei.r2d2.be.server.util.ThorThreadPoolUtils;
import com.huawei.thor.profiler.message.MethodTracingCollectInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

import lombok.Generated;
import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.simp.SimpMessagingTemplate;

@Slf4j
public class MethodTracingTreeHandler extends Thread {
    private volatile boolean isRunning = false;

    private String methodTracingTopic;

    private String statisticTopic;

    private String principalName;

    private SimpMessagingTemplate messagingTemplate;

    private MethodTracingData root;

    private MethodTracingData currentNode;

    private List<MethodTracingData> needResetDataNodes = new ArrayList<>();

    private BlockingQueue<List<MethodTracingCollectInfo>> dataQueue = new LinkedBlockingQueue<>();

    private Map<String, MethodTracingStatisticDetail> statisticDataMap = new HashMap<>();

    private Long lastSendTime = System.currentTimeMillis();

    private int idIndex = 0;

    private final ReentrantLock treeHandlerLock = new ReentrantLock();

    public MethodTracingTreeHandler(MethodTracingCollectInfo entryMethodInfo, String principalName,
        SimpMessagingTemplate messagingTemplate, String jvmId) {
        this.principalName = principalName;
        this.messagingTemplate = messagingTemplate;
        this.methodTracingTopic = "/queue/profile/jvms/" + jvmId + "/method-tracing";
        this.statisticTopic = "/queue/profile/jvms/" + jvmId + "/method-tracing/statistic";
        this.root = new MethodTracingData();
        this.root.setId(idIndex++);
        this.root.setClassNameIndex(entryMethodInfo.getClassNameIndex());
        this.root.setMethodNameIndex(entryMethodInfo.getMethodNameIndex());
        super.setName("method-tracing" + jvmId);
    }

    public void executeHandler(List<MethodTracingCollectInfo> infos) {
        treeHandlerLock.lock();
        try {
            addData(infos);
            if (!isRunning) {
                isRunning = true;
                ThorThreadPoolUtils.getInstance().execute(this);
            }
        } finally {
            treeHandlerLock.unlock();
        }
    }

    @Override
    public void run() {
        try {
            while (isRunning) {
                // 阻塞获取值
                List<MethodTracingCollectInfo> collectInfos = this.dataQueue.take();
                buildTracingTreeData(collectInfos);
                sendData();
                needResetDataNodes.forEach(MethodTracingData::resetData);
                needResetDataNodes.clear();
                checkStop();
            }
        } catch (Exception e) {
            log.warn("resolve tracing tree data warm", e);
        }
    }

    private void buildTracingTreeData(List<MethodTracingCollectInfo> collectInfos) {
        if (root.getDropCount() == 0) {
            root.setDropCount(1);
            return;
        }
        Map<Integer, MethodTracingData> stackDepth2Node = new HashMap<>();
        Map<Integer, MethodTracingCollectInfo> stackDepth2CollectInfo = new HashMap<>();
        int prevStackDepth = -1;
        int minStackDepth = -1;
        for (MethodTracingCollectInfo info : collectInfos) {
            if (info.getIsHeadMethod()) {
                stackDepth2Node.put(info.getStackDepth(), root);
                stackDepth2CollectInfo.put(info.getStackDepth(), info);
                minStackDepth = info.getStackDepth();
                prevStackDepth = minStackDepth;
            } else {
                if (!handleMethodTracingData(info, stackDepth2Node)) {
                    continue;
                }
                if (info.getStackDepth() <= prevStackDepth) {
                    removeStackAndRefreshData(stackDepth2Node, stackDepth2CollectInfo, prevStackDepth,
                        info.getStackDepth());
                }
                prevStackDepth = info.getStackDepth();
                stackDepth2Node.put(info.getStackDepth(), currentNode);
                stackDepth2CollectInfo.put(info.getStackDepth(), info);
            }
        }
        removeStackAndRefreshData(stackDepth2Node, stackDepth2CollectInfo, prevStackDepth, minStackDepth);
    }

    private void removeStackAndRefreshData(Map<Integer, MethodTracingData> keyNodeMap,
        Map<Integer, MethodTracingCollectInfo> keyInfoMap, int maxDepth, int minDepth) {
        for (int i = maxDepth; i >= minDepth; i--) {
            MethodTracingData remove = keyNodeMap.remove(i);
            if (Objects.isNull(remove)) {
                return;
            }
            remove.refreshData(keyInfoMap.remove(i), statisticDataMap, Objects.equals(this.root, remove));
            if (remove.getRecursiveCount() == 0) {
                needResetDataNodes.add(remove);
            } else {
                remove.refreshRecursiveCount(-1);
            }
        }
    }

    private boolean handleMethodTracingData(MethodTracingCollectInfo info,
        Map<Integer, MethodTracingData> stackDepth2Node) {
        MethodTracingData parent = stackDepth2Node.get(info.getStackDepth() - 1);
        if (Objects.isNull(parent)) {
            return false;
        }
        if (info.getIsRepeat()) {
            parent.refreshRecursiveCount(1);
            currentNode = parent;
            return true;
        }
        currentNode = getNewCurrentFromChildren(parent, info);
        return true;
    }

    private MethodTracingData getNewCurrentFromChildren(MethodTracingData parentNode, MethodTracingCollectInfo info) {
        int line = info.getLineNumber();
        int classNameIndex = info.getClassNameIndex();
        int methodNameIndex = info.getMethodNameIndex();
        String name = classNameIndex + ":" + methodNameIndex + ":" + line;
        Map<String, MethodTracingData> name2Children = parentNode.getName2Children();
        return name2Children.computeIfAbsent(name, key -> {
            MethodTracingData methodTracingData = new MethodTracingData();
            methodTracingData.setClassNameIndex(info.getClassNameIndex());
            methodTracingData.setMethodNameIndex(info.getMethodNameIndex());
            methodTracingData.setLine(info.getLineNumber());
            methodTracingData.setParent(parentNode);
            methodTracingData.setId(idIndex++);
            parentNode.getChildren().add(methodTracingData);
            return methodTracingData;
        });
    }

    private void sendData() {
        if (!isRunning || (System.currentTimeMillis() - lastSendTime <= 1000)) {
            return;
        }
        lastSendTime = System.currentTimeMillis();
        MethodTracingStatisticData statisticData =
            new MethodTracingStatisticData(root.getClassNameIndex(), root.getMethodNameIndex(), statisticDataMap);
        messagingTemplate.convertAndSendToUser(principalName, statisticTopic, statisticData);
        messagingTemplate.convertAndSendToUser(principalName, methodTracingTopic, root);
    }

    private void checkStop() {
        try {
            for (int i = 0; i < 30; ++i) {
                if (!dataQueue.isEmpty()) {
                    return;
                }
                Thread.sleep(1000);
            }
            treeHandlerLock.lock();
            try {
                if (dataQueue.isEmpty()) {
                    isRunning = false;
                }
            } finally {
                treeHandlerLock.unlock();
            }
        } catch (InterruptedException e) {
            log.error("checkStop fail", e);
        }
    }

    public void addData(List<MethodTracingCollectInfo> infos) {
        // 按入栈时间排序
        infos.sort(Comparator.comparingLong(MethodTracingCollectInfo::getEnterStartTime));
        dataQueue.offer(infos);
    }

    public void stopTask() {
        this.isRunning = false;
        interrupt();
    }

    /**
     * 设置 this.isRunning 的值
     *
     * @param isRunning this.isRunning 的值
     */
    @Generated
    public void setRunning(final boolean isRunning) {
        this.isRunning = isRunning;
    }

    /**
     * 返回 this.isRunning 的值
     *
     * @return this.isRunning 的值
     */
    @Generated
    public boolean isRunning() {
        return this.isRunning;
    }
}
