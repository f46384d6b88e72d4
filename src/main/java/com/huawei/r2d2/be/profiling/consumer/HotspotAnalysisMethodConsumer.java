/*
 * Turns each Hotspot batch into two call trees and pushes both, with the hotspot status, to one
 * user's topic. The first tree is top-down and the second is reversed. Each call trace is walked
 * frame by frame: a method id already under the parent node reuses that node and adds its samples,
 * and any other id gets a new node. Traces that carry an address-to-method map take a second path,
 * where the samples tied to a method's addresses are taken off at that method and descent stops
 * once none are left. Node names are short keys into a name table that both trees and later
 * batches share.
 */
package com.huawei.r2d2.be.profiling.consumer;

import com.google.common.collect.Sets;
import com.huawei.r2d2.be.server.dto.hotspot.CallTree;
import com.huawei.r2d2.be.server.dto.hotspot.FlameGraph;
import com.huawei.r2d2.be.server.dto.hotspot.ProfilingSampleEvent;
import com.huawei.thor.profiler.message.CallTrace;
import com.huawei.thor.profiler.message.Frame;
import com.huawei.thor.profiler.message.Hotspot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.util.CollectionUtils;

/**
 * @Description: 火焰图数据
 */
@Slf4j
public class HotspotAnalysisMethodConsumer implements Consumer<Hotspot> {
    /**
     * Prefix for the short name keys; a key is this prefix, a dash and a number, with d-0 reserved
     * for root.
     */
    private static final String DATA_KEY = "d";
    /**
     * Name table from short key to stripped method name, shared by both trees of every batch; the
     * shown code only adds to it, so a key keeps its meaning across batches.
     */
    private Map<String, String> data = new HashMap<>();
    /**
     * Parallel lists: the key at index n belongs to the name at index n in dataValue, and
     * getShortName uses them to find an existing key.
     */
    private List<String> dataKey = new ArrayList<>();
    private List<String> dataValue = new ArrayList<>();
    /**
     * Next number for a new key; it starts at 1 because 0 belongs to root.
     */
    private int count = 1;
    private String principalName;
    private String topic;
    private SimpMessagingTemplate messagingTemplate;
    /**
     * Method id to the set of addresses sampled inside it, rebuilt for each trace that has an
     * address map before that trace is walked.
     */
    private Map<String, Set<Long>> relationMap;
    /**
     * Address to sample count for the trace being walked; calcSample reads it, so it must be set
     * before either Java walk runs.
     */
    private Map<Long, Integer> topSamples;
    /**
     * Event name of the current batch, set at the start of each tree build and compared with the
     * lower-case ALLOC and LOCK names.
     */
    private String event;

    public HotspotAnalysisMethodConsumer(String principalName, String topic, SimpMessagingTemplate messagingTemplate) {
        super();
        // Gives the root key d-0 a name in the table, so it resolves like any other node key.
        this.data.put(DATA_KEY + "-" + 0, "root");
        this.principalName = principalName;
        this.topic = topic;
        this.messagingTemplate = messagingTemplate;
    }

    @Override
    public void accept(Hotspot hotspot) {
        int callTraceCount = hotspot.getCallTraceCount();
        //火焰图数据
        CallTree flameTree = pareFlameData(hotspot, callTraceCount);
        //反向火焰图
        CallTree reFlameTree = parseReFlameData(hotspot, callTraceCount);
        FlameGraph graph = new FlameGraph();
        graph.setStatus(hotspot.getStatus());
        graph.setCallTree(flameTree);
        graph.setReCallTree(reFlameTree);
        messagingTemplate.convertAndSendToUser(principalName, topic, graph);
    }

    /**
     * 根据原始数据生成火焰图所需数据
     */
    private CallTree pareFlameData(Hotspot hotspot, int callTraceCount) {
        CallTree root = new CallTree(callTraceCount);
        root.setName(DATA_KEY + "-" + 0);
        root.setLibType((byte) 0);
        long topSample = 0;
        event = hotspot.getEvent();
        // Traces are visited from the last index down, and each one adds its samples to root, e.g.
        // traces of 3 and 7 samples give root the value 10.
        for (int i = callTraceCount - 1; i >= 0; i--) {
            CallTrace callTrace = hotspot.getCallTrace(i);
            topSample += callTrace.getSamples();
            Map<Long, String> methodRelationMap = callTrace.getAddrMethodRelationMap();
            // Without an address map, every frame's node gets the trace's full count. The walk
            // starts at the highest frame index, so that frame becomes root's child and frame 0
            // becomes the deepest node.
            if (CollectionUtils.isEmpty(methodRelationMap)) {
                handleSubTree(root, callTrace, callTrace.getFramesCount() - 1);
            } else {
                //引用地址对应的采样数
                topSamples = callTrace.getTopSamplesMap();
                //一个方法可能对应多个引用地址
                relationMap = methodRelationMap.entrySet().stream().collect(
                        Collectors.toMap(Map.Entry::getValue, entry -> Sets.newHashSet(entry.getKey()),
                                getSetMerge()));
                // The trace's map is inverted so each method holds all its addresses, e.g. 16 -> m
                // and 32 -> m become m -> {16, 32} through getSetMerge. The walk then starts at
                // the highest frame index with the full sample count.
                handleJavaSubTree(root, callTrace, callTrace.getFramesCount() - 1, callTrace.getSamples());
            }
        }
        root.setValue(topSample);
        root.setData(data);
        return root;
    }

    /**
     * 生成火焰图子树(native code)
     * @param last 本次调用树及子孙节点
     * @param callTrace 原始数据
     * @param framesI 堆栈所属帧
     */
    private void handleSubTree(CallTree last, CallTrace callTrace, int framesI) {
        //每一个帧对应一个方法
        Frame frame = callTrace.getFrames(framesI);
        String methodId = frame.getMethodId();
        // Only frame 0 of an ALLOC batch gets the suffix, e.g. id m with bci 7 becomes m_7, so
        // allocation sites in one method split into separate leaves.
        if (framesI == 0 && ProfilingSampleEvent.ALLOC.name().toLowerCase().equals(event)) {
            //将同名不同bci的方法视为不同的方法
            methodId += "_" + frame.getBci();
        }
        CallTree callTree = last.getInnerCallMethodMap().get(methodId);
        if (callTree != null) {
            //如果已创建该方法对应的节点，则增加堆栈所发生的点数
            callTree.increasing(callTrace.getSamples());
        } else {
            //生成该方法的节点，与父节点建立关联关系
            callTree = addSubCallTree(last, callTrace, callTrace.getSamples(), frame, methodId);
        }
        // Each call goes one frame deeper, and only the final node gets the trace's per-address
        // samples as its instruction map.
        if (framesI > 0) {
            handleSubTree(callTree, callTrace, framesI - 1);
        } else {
            filledInstructionMap(callTree, callTrace.getTopSamplesMap());
        }
    }

    /**
     * 生成火焰图子树(kernel  java)
     * @param last 本次调用树及子孙节点
     * @param callTrace 原始数据
     * @param framesI 堆栈所属帧
     * @param sample 样本数
     */
    private void handleJavaSubTree(CallTree last, CallTrace callTrace, int framesI, long sample) {
        //每一个帧对应一个方法
        Frame frame = callTrace.getFrames(framesI);
        String methodId = frame.getMethodId();
        CallTree callTree = last.getInnerCallMethodMap().get(methodId);
        if (callTree != null) {
            //如果已创建该方法对应的节点，则增加堆栈所发生的点数
            callTree.increasing(sample);
        } else {
            //生成该方法的节点，与父节点建立关联关系
            callTree = addSubCallTree(last, callTrace, sample, frame, methodId);
        }

        // If this method owns sampled addresses, their counts go onto this node and are removed
        // from what flows deeper, e.g. 10 samples with addresses totalling 4 give this node 10 and
        // the next frame 6.
        Set<Long> addressList = relationMap.get(methodId);
        if (!CollectionUtils.isEmpty(addressList)) {
            Map<Long, Integer> addressCount = new HashMap<>(addressList.size());
            sample -= calcSample(addressList, addressCount);
            filledInstructionMap(callTree, addressCount);
        }
        // Descent stops at frame 0 or once the samples are used up, so deeper frames get no node
        // from this trace.
        if (framesI > 0 && sample > 0) {
            handleJavaSubTree(callTree, callTrace, framesI - 1, sample);
        }
    }

    /**
     * 根据原始数据生成反向火焰图所需数据
     */
    private CallTree parseReFlameData(Hotspot hotspot, int callTraceCount) {
        CallTree root = new CallTree(callTraceCount);
        root.setName(DATA_KEY + "-" + 0);
        root.setLibType((byte) 0);
        long topSample = 0;
        event = hotspot.getEvent();
        // Same as the forward build, except each trace is walked from frame 0 upward, so the
        // deepest frame becomes root's child.
        for (int i = callTraceCount - 1; i >= 0; i--) {
            CallTrace callTrace = hotspot.getCallTrace(i);
            topSample += callTrace.getSamples();
            Map<Long, String> methodRelationMap = callTrace.getAddrMethodRelationMap();
            if (methodRelationMap.isEmpty()) {
                handleReSubTree(root, callTrace, 0);
            } else {
                topSamples = callTrace.getTopSamplesMap();
                //一个方法可能对应多个引用地址
                relationMap = methodRelationMap.entrySet().stream().collect(
                        Collectors.toMap(Map.Entry::getValue, entry -> Sets.newHashSet(entry.getKey()),
                                getSetMerge()));
                handleReJavaSubTree(root, callTrace, 0, callTrace.getSamples());
            }
        }
        root.setValue(topSample);
        root.setData(data);
        return root;
    }

    /**
     * 生成反向火焰图子树(native code)
     * @param last 本次调用树及子孙节点
     * @param callTrace 原始数据
     * @param framesI 堆栈所属帧
     */
    private void handleReSubTree(CallTree last, CallTrace callTrace, int framesI) {
        //每一个帧对应一个方法
        Frame frame = callTrace.getFrames(framesI);
        String methodId = frame.getMethodId();
        // In this direction the bci suffix goes on the frame with the highest index, which is the
        // last one visited.
        if (framesI == callTrace.getFramesCount() - 1 && ProfilingSampleEvent.ALLOC.name().toLowerCase().equals(event)) {
            //将同名不同bci的方法视为不同的方法
            methodId += "_" + frame.getBci();
        }
        CallTree callTree = last.getInnerCallMethodMap().get(methodId);
        if (callTree != null) {
            //如果已创建该方法对应的节点，则增加堆栈所发生的点数
            callTree.increasing(callTrace.getSamples());
        } else {
            //生成该方法的节点，与父节点建立关联关系
            callTree = addSubCallTree(last, callTrace, callTrace.getSamples(), frame, methodId);
        }
        // The walk ends at the highest frame index, and the trace's per-address samples are added
        // to that final node.
        if (framesI < callTrace.getFramesCount() - 1) {
            handleReSubTree(callTree, callTrace, framesI + 1);
        } else {
            filledInstructionMap(callTree, callTrace.getTopSamplesMap());
        }
    }

    /**
     * 生成反向火焰图子树(kernel、java)
     * @param last 本次调用树及子孙节点
     * @param callTrace 原始数据
     * @param framesI 堆栈所属帧
     * @param sample 样本数
     */
    private void handleReJavaSubTree(CallTree last, CallTrace callTrace, int framesI, long sample) {
        //每一个帧对应一个方法
        Frame frame = callTrace.getFrames(framesI);
        String methodId = frame.getMethodId();
        CallTree callTree = last.getInnerCallMethodMap().get(methodId);
        if (callTree != null) {
            //如果已创建该方法对应的节点，则增加堆栈所发生的点数
            callTree.increasing(sample);
        } else {
            //生成该方法的节点，与父节点建立关联关系
            callTree = addSubCallTree(last, callTrace, sample, frame, methodId);
        }
        Set<Long> addressList = relationMap.get(methodId);
        if (!CollectionUtils.isEmpty(addressList)) {
            Map<Long, Integer> addressCount = new HashMap<>(addressList.size());
            sample -= calcSample(addressList, addressCount);
            filledInstructionMap(callTree, addressCount);
        }
        // Like the forward walk, this stops at the last frame or when the address samples taken
        // off leave nothing.
        if (framesI < callTrace.getFramesCount() - 1 && sample > 0) {
            handleReJavaSubTree(callTree, callTrace, framesI + 1, sample);
        }
    }

    /**
     * 生成调用树子节点
     */
    private CallTree addSubCallTree(CallTree last, CallTrace callTrace, long sample, Frame frame, String methodId) {
        // The node is registered in the parent's map, so later traces find it by id, and in the
        // parent's child list. Its value starts at the given samples, and its name is the short
        // key from setLibTypeAndName.
        CallTree callTree = new CallTree(callTrace.getFramesCount());
        last.getInnerCallMethodMap().put(methodId, callTree);
        last.getInnerCallMethodLists().add(callTree);
        callTree.setValue(sample);
        callTree.setBci(frame.getBci());
        callTree.setMethodId(methodId);
        setLibTypeAndName(callTree, frame.getMethodName(), frame.getBci());
        return callTree;
    }

    /**
     * Copies each address's count from the current trace's topSamples into addressCount and
     * returns their sum, which the caller subtracts from the remaining samples.
     */
    private int calcSample(Set<Long> addressList, Map<Long, Integer> addressCount) {
        int total = 0;
        for (Long addr : addressList) {
            total += topSamples.get(addr);
            addressCount.put(addr, topSamples.get(addr));
        }
        return total;
    }

    private BinaryOperator<Set<Long>> getSetMerge() {
        // Applies when two addresses map to one method id: the second set is added into the first,
        // which is a fresh set made for each entry.
        return (v1,v2) -> {
            v1.addAll(v2);
            return v1;
        };
    }

    /**
     * 填充指令分布数据
     */
    private void filledInstructionMap(CallTree callTree, Map<Long, Integer> addressCount) {
        if (CollectionUtils.isEmpty(addressCount)) {
            return;
        }
        for (Map.Entry<Long, Integer> entry : addressCount.entrySet()) {
            // Zero counts add no key. Other counts are keyed by hex address, e.g. 4096 becomes
            // 0x1000, and summed with any earlier count for that key.
            if (entry.getValue() == 0) {
                continue;
            }
            String key = "0x" + Long.toHexString(entry.getKey());
            callTree.getInstructionMap().merge(key, entry.getValue(), Integer::sum);
        }
    }

    /**
     * 设置方法的lib类型和简化名称
     */
    private void setLibTypeAndName(CallTree callTree, String methodName, int bci) {
        // The lib type comes from the name: suffix _[j] gives 1, _[i] gives 2, _[k] gives 3; a
        // name containing :: or starting with -[ or +[ gives 4; any other name depends on the
        // event.
        if (methodName.endsWith("_[j]")) {
            callTree.setLibType((byte) 1);
            callTree.setName(getShortName(methodName));
        } else if (methodName.endsWith("_[i]")) {
            callTree.setLibType((byte) 2);
            callTree.setName(getShortName(methodName));
        } else if (methodName.endsWith("_[k]")) {
            callTree.setLibType((byte) 3);
            callTree.setName(getShortName(methodName));
        } else if (methodName.contains("::") || methodName.startsWith("-[")
                || methodName.startsWith("+[")) {
            callTree.setLibType((byte) 4);
            callTree.setName(getShortName(methodName));
        } else {
            // LOCK gives 6; ALLOC gives 7 for bci -11, 8 for bci -12 and 5 otherwise; any other
            // event gives 5.
            if (ProfilingSampleEvent.LOCK.name().toLowerCase().equals(event)) {
                callTree.setLibType((byte) 6);
            } else if (ProfilingSampleEvent.ALLOC.name().toLowerCase().equals(event)) {
                if (bci == -11) {
                    callTree.setLibType((byte) 7);
                } else if (bci == -12) {
                    callTree.setLibType((byte) 8);
                } else {
                    callTree.setLibType((byte) 5);
                }
            } else {
                callTree.setLibType((byte) 5);
            }
            callTree.setName(getShortName(methodName));
        }
    }

    /**
     * 将方法名转为短名称（同一种方法的短名称相同）
     */
    private String getShortName(String methodName) {
        // Drops the last four characters in every branch, e.g. foo_[j] becomes foo. The first new
        // name gets key d-1 and later new names d-2, d-3 and so on. A name seen before, even with
        // another suffix, reuses its key, and the node stores that key rather than the name.
        String shortName = methodName.substring(0, methodName.length() - 4);
        String key = null;
        if (!dataValue.contains(shortName)) {
            key = DATA_KEY + "-" + count++;
            data.put(key, shortName);
            dataKey.add(key);
            dataValue.add(shortName);
        } else {
            key = dataKey.get(dataValue.indexOf(shortName));
        }
        return key;
    }

}
