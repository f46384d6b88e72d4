package com.huawei.thor.profiler.agent;

import com.huawei.thor.profiler.agent.methodinvoke.CollectionInfo;
import com.huawei.thor.profiler.agent.methodinvoke.IdNamePair;
import com.huawei.thor.profiler.message.MethodTracingCollectInfo;
import com.huawei.thor.profiler.message.MethodTracingInstrumentDetail;
import com.huawei.thor.profiler.message.MethodTracingInstrumentInfo;
import com.huawei.thor.profiler.message.MethodTracingNameIndexData;
import com.huawei.thor.profiler.message.ProfileResponse;
import com.huawei.thor.profiler.message.ProfileType;
import com.huawei.thor.profiler.util.LogUtil;
import com.huawei.thor.profiler.wire.WireIo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.Generated;
import lombok.NonNull;

@SuppressWarnings("java:S106")
public class CallTraceCollector extends Thread {
    private static final Logger log = Logger.getLogger(CallTraceCollector.class.getName());

    private static final int BATCH_SENDING_MAX_SIZE = 50;

    private BlockingQueue<CollectionInfo> receiveTracingQueue;

    @NonNull
    private WireIo wireIo;

    private volatile boolean isRunning = true;

    // 方法调用的映射关系的集合
    private BlockingQueue<IdNamePair> receiveMethodMappingQueue;

    private BlockingQueue<String[]> receiveInstrumentQueue;

    private Long initInstrumentTime;

    private Long initTracingTime;

    private AtomicInteger count;

    private int waitTime = 0;

    private int beforeCount = 0;

    static {
        LogUtil.resetLogger(log, CallTraceCollector.class);
    }

    public CallTraceCollector(@NonNull WireIo wireIo) {
        this.wireIo = wireIo;

        super.setName("hyper-tuner-profiler-event-callTraceCollector");
    }

    @Override
    public void run() {
        List<CollectionInfo> methodTracingList = new ArrayList<>(BATCH_SENDING_MAX_SIZE);
        initInstrumentTime = System.currentTimeMillis();
        initTracingTime = initInstrumentTime;
        while (isRunning) {
            // 将队列中的方法调用数据转移到集合中
            receiveTracingQueue.drainTo(methodTracingList, receiveTracingQueue.size());

            // 发送映射关系(先转移后调用)
            sendMethodMappingData();

            // 发送插桩方法信息
            sendMethodInstrumentData();

            // 发送调用信息
            sendMethodTracingData(methodTracingList);
        }
    }

    /**
     * Stop collecting events
     */
    public void stopCollectingEvents() {
        isRunning = false;
        receiveMethodMappingQueue.clear();
        receiveInstrumentQueue.clear();
        receiveTracingQueue.clear();
    }

    private void sendMethodTracingData(List<CollectionInfo> methodTracingList) {
        if (!methodTracingList.isEmpty() && (methodTracingList.size() >= BATCH_SENDING_MAX_SIZE
                || System.currentTimeMillis() - initTracingTime > 1000)) {
            sendTracingData(methodTracingList);
            initTracingTime = System.currentTimeMillis();
            waitTime = 0;
        } else {
            waitTime = waitTime >= 8 ? waitTime : ++waitTime;
            try {
                Thread.sleep((waitTime) * 30L);
            } catch (InterruptedException e) {
                log.warning("An exception occurred when invoking sendMethodTracingData the call.");
                // 不需要处理
            }
        }
    }

    private void sendMethodMappingData() {
        int num = receiveMethodMappingQueue.size();
        if (num == 0) {
            return;
        }
        List<IdNamePair> sourceList = new ArrayList<>(num);
        receiveMethodMappingQueue.drainTo(sourceList, num);

        List<MethodTracingNameIndexData> events = sourceList.stream()
                .map(item -> MethodTracingNameIndexData.newBuilder().setId(item.getId()).setName(item.getName()).build())
                .collect(Collectors.toList());
        ProfileResponse mappingResponse = ProfileResponse.newBuilder()
                .setType(ProfileType.METHOD_TRACING_NAME_INDEX_DATA)
                .addAllMethodTracingNameIndexData(events)
                .build();
        wireIo.sendMessage(mappingResponse, e -> log.severe(
                "failed to send sendMethodMappingData for profiling message " + ProfileType.METHOD_TRACING_NAME_INDEX_DATA
                        + ", e.getMessage() : " + e.getMessage()));
    }

    private void sendMethodInstrumentData() {
        int num = receiveInstrumentQueue.size();
        if (beforeCount == count.get() && num == 0) {
            return;
        }

        if (num > 0 || System.currentTimeMillis() - initInstrumentTime > 1000) {
            beforeCount = count.get();
            MethodTracingInstrumentInfo.Builder methodTracingInstrumentInfo = MethodTracingInstrumentInfo.newBuilder()
                    .setInstrumentMethodCount(beforeCount);
            if (num > 0) {
                List<String[]> sourceList = new ArrayList<>(num);
                receiveInstrumentQueue.drainTo(sourceList, num);
                Map<String, List<String>> consolidateMap = sourceList.stream()
                        .collect(Collectors.groupingBy(key -> key[0],
                                Collectors.mapping(item -> item[1], Collectors.toList())));
                List<MethodTracingInstrumentDetail> events = new ArrayList<>(consolidateMap.size());
                consolidateMap.forEach((className, methodName) -> events.add(MethodTracingInstrumentDetail.newBuilder()
                        .setClassName(className).addAllMethodNames(methodName).build()));
                methodTracingInstrumentInfo.addAllDetails(events);
            }
            ProfileResponse methodTracingInstrumentResponse = ProfileResponse.newBuilder()
                    .setType(ProfileType.METHOD_TRACING_INSTRUMENT_INFO)
                    .setMethodTracingInstrumentInfo(methodTracingInstrumentInfo).build();
            wireIo.sendMessage(methodTracingInstrumentResponse, e -> log.severe(
                    "failed to send sendMethodInstrumentData for profiling message " + ProfileType.METHOD_TRACING_INSTRUMENT_INFO
                            + ", e.getMessage() : " + e.getMessage()));
            initInstrumentTime = System.currentTimeMillis();
        }
    }

    private void sendTracingData(List<CollectionInfo> methodTracingList) {
        int sendNum = 0;
        List<MethodTracingCollectInfo> methodTracingCollectInfos = new ArrayList<>(BATCH_SENDING_MAX_SIZE);
        for (CollectionInfo info : methodTracingList) {
            long[] collectInfo = info.getCollectData();
            MethodTracingCollectInfo.Builder builder = MethodTracingCollectInfo.newBuilder();
            builder.setEnterStartTime(collectInfo[0])
                    .setEnterEndTime(collectInfo[1])
                    .setReturnStartTime(collectInfo[2])
                    .setReturnEndTime(collectInfo[3])
                    .setInvalidTraceCostTime(collectInfo[4])
                    .setStackDepth((int)collectInfo[7])
                    .setIsHeadMethod(collectInfo[8] == 1)
                    .setIsRepeat(collectInfo[9] == 1)
                    .setInvokeCount((int)collectInfo[10])
                    .setInvokeId((int)collectInfo[12])
                    .setLineNumber((int)collectInfo[11])
                    .setMethodNameIndex((int)collectInfo[5])
                    .setClassNameIndex((int)collectInfo[6]);
            if (info.getExceptionStr() != null) {
                builder.setExceptionName(info.getExceptionStr());
            }

            methodTracingCollectInfos.add(builder.build());

            sendNum++;
            if (sendNum >= BATCH_SENDING_MAX_SIZE) {
                handleSendData(methodTracingCollectInfos);
                methodTracingCollectInfos.clear();
                sendNum = 0;
            }
        }

        if (!methodTracingCollectInfos.isEmpty()) {
            handleSendData(methodTracingCollectInfos);
        }

        methodTracingList.clear();
    }

    private void handleSendData(List<MethodTracingCollectInfo> methodTracingCollectInfos) {
        ProfileResponse response =
                ProfileResponse.newBuilder().setType(ProfileType.METHOD_TRACING_DATA)
                        .addAllMethodTracingCollectInfos(methodTracingCollectInfos).build();
        wireIo.sendMessage(response, e -> log.severe(
                "failed to send sendMethodTracingData for profiling message " + ProfileType.METHOD_TRACING_DATA
                        + ", e.getMessage() : " + e.getMessage()));
    }

    @Generated
    public void setReceiveTracingQueue(BlockingQueue<CollectionInfo> receiveTracingQueue) {
        this.receiveTracingQueue = receiveTracingQueue;
    }

    @Generated
    public void setReceiveMethodMappingQueue(BlockingQueue<IdNamePair> receiveMethodMappingQueue) {
        this.receiveMethodMappingQueue = receiveMethodMappingQueue;
    }

    @Generated
    public void setReceiveInstrumentQueue(BlockingQueue<String[]> receiveInstrumentQueue) {
        this.receiveInstrumentQueue = receiveInstrumentQueue;
    }

    @Generated
    public void setCount(AtomicInteger count) {
        this.count = count;
    }
}
