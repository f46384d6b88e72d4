/*
 * Collects the allocation stack traces of one class and turns them into merged frame trees.
 * initStackTrace gives each distinct frame list an integer id in framesPool, and addStackTrace
 * counts each id overall in tracePool and per second in segmentStackTraceMapForSecond. createTree
 * is meant to run once after all events are added. It builds the whole-class tree, groups the
 * per-second buckets into at most MAX_SEGMENTS_NUM segments and builds one tree per segment,
 * always resolving ids through framesPool.
 */
package com.huawei.r2d2.be.jfr.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.huawei.r2d2.be.hprof.structure.Int2ObjectMap;
import com.huawei.r2d2.be.jfr.util.RecordUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;

/**
 * 对象分配的代码栈
 */
@Getter
@Setter
public class ObjectStackTrace extends BasicDto {
    /**
     * Upper bound on the number of time segments in segmentStackTraceMap; more per-second buckets
     * than this are merged into wider segments.
     */
    private static final int MAX_SEGMENTS_NUM = 15;

    /**
     * 所属类名
     */
    private String className;

    /**
     * 根节点栈帧信息
     */
    private StackNode stackNode;

    /**
     * 按秒划分的代码段（中间结果）
     */
    @JsonIgnore
    private Map<Long, SegmentStackTrace> segmentStackTraceMapForSecond = new HashMap<>();

    /**
     * 代码段对象分配信息 key: 代码段开始的秒时间戳
     */
    private Map<Long, SegmentStackTrace> segmentStackTraceMap = new HashMap<>();

    /**
     * (中间结果) 栈列表的id
     */
    @JsonIgnore
    private int ident = 0;

    /**
     * 栈列表到id的映射（中间结果）
     */
    @JsonIgnore
    private Map<String, Integer> traceMapping = new HashMap<>(16);

    /**
     * 各栈的计数（中间结果）
     */
    @JsonIgnore
    private Map<Integer, StackTraceWithMark> tracePool = new HashMap<>(16);

    /**
     * 栈的pool（中间结果）
     */
    @JsonIgnore
    private Int2ObjectMap<List<Integer>> framesPool = new Int2ObjectMap<>(List.class);

    /**
     * 维护栈列表与id的对应关系，并返回对应栈的id（存到framesPool）
     * @param frames 某个代码段的栈信息
     * @return 该栈信息对应的id
     */
    public Integer initStackTrace(List<Integer> frames) {
        // The key is the list's string form, so two lists with equal elements, such as [3, 7],
        // share one id and only the first list object is kept in framesPool.
        String key = frames.toString();
        Integer id = traceMapping.get(key);
        if (id == null) {
            // Ids are handed out in first-seen order starting at 0, so they double as dense keys
            // for framesPool.
            id = ident;
            traceMapping.put(key, id);

            // 初始化该id对应的栈
            framesPool.put(id, frames);
            ident++;
        }

        return id;
    }

    /**
     * Expects an id from initStackTrace and a time in milliseconds; each call adds one to the id's
     * total count and to its count in the matching second.
     */
    public void addStackTrace(Integer id, long time) {
        tracePool.putIfAbsent(id, new StackTraceWithMark(id));
        tracePool.get(id).increaseCount();

        // 以秒为最小粒度组织稍后对代码段进行分析的中间结果数据
        long startTimeInSecond = time / 1000;
        // Integer division buckets by whole second, e.g. time 12345 goes to key 12 with start
        // 12000 ms.
        segmentStackTraceMapForSecond.putIfAbsent(startTimeInSecond, new SegmentStackTrace());
        segmentStackTraceMapForSecond.get(startTimeInSecond).setStartTimeMilliSec(startTimeInSecond * 1000);
        segmentStackTraceMapForSecond.get(startTimeInSecond).getTracePool().putIfAbsent(id, new StackTraceWithMark(id));
        segmentStackTraceMapForSecond.get(startTimeInSecond).getTracePool().get(id).increaseCount();
    }

    /**
     * Must follow all addStackTrace calls, since both the full tree and the segment trees are
     * built from the counts gathered so far.
     */
    public void createTree() {
        // 根节点直接对所有的栈进行分析
        setStackNode(createTreeByTracePool(tracePool));

        // 分析段落，最多分析MAX_SEGMENTS_NUM段，如果不超过MAX_SEGMENTS_NUM段就不合并直接分析，否则按照段长来合并
        if (segmentStackTraceMapForSecond.size() <= MAX_SEGMENTS_NUM) {
            // Few enough seconds, so each second is its own segment; the same map object is
            // reused, not copied.
            segmentStackTraceMap = segmentStackTraceMapForSecond;
        } else {
            // 所有代码段的时间戳中秒数的开始值和结束值
            long classStartTimeInSecond = Collections.min(segmentStackTraceMapForSecond.keySet());
            long classEndTimeInSecond = Collections.max(segmentStackTraceMapForSecond.keySet());

            /*
             * 将每个代码段按照一定的长度进行合并，不超过MAX_SEGMENTS_NUM个代码段：
             * duration为每个段落按秒计算的长度
             */
            long duration = (classEndTimeInSecond - classStartTimeInSecond) / MAX_SEGMENTS_NUM + 1;

            // 合并duration时间内的不同段落的栈，然后添加到segmentStackTraceMap中，作为分析对象
            ArrayList<SegmentStackTrace>[] segmentsStackTraceArr = RecordUtils.initArrayList(
                    segmentStackTraceMapForSecond, classStartTimeInSecond, duration, MAX_SEGMENTS_NUM);
            // duration is span / MAX_SEGMENTS_NUM + 1, e.g. seconds 100 to 130 give 30 / 15 + 1 =
            // 3, so segments begin at 100, 103, 106 and so on; the +1 keeps duration at least 1
            // and the span divided by duration below 15.
            combineSegmentStacktrace(segmentsStackTraceArr, classStartTimeInSecond, duration);
        }

        // 将每个SegmentStackTrace中的栈列表按照其根节点（从0开始，相同就合并子节点，不相同就分叉）拆分，并得到根节点一系列信息
        for (SegmentStackTrace segmentStackTrace : segmentStackTraceMap.values()) {
            // Every segment tree resolves its ids through the class-wide framesPool, so ids from
            // any second stay valid after merging.
            segmentStackTrace.setStackNode(createTreeByTracePool(segmentStackTrace.getTracePool()));
        }
    }

    /**
     * 进一步合并duration时间内的段落中的栈，并创建成一个SegmentStackTrace类型的对象，监控起始时间为该时间段的开始时间，
     * 然后该SegmentStackTrace类型的对象会被存进segmentStackTraceMap<Long,SegmentStackTrace>中，
     * 其中key为该时间段开始的秒时间戳，value为该SegmentStackTrace类型的对象。
     *
     * @param segmentsStackTraceArr 每个时间段下的SegmentStackTrace的集合
     * @param classStartTimeInSecond 最早代码段的开始秒数
     * @param duration 每个代码段的时间长度
     */
    private void combineSegmentStacktrace(
            ArrayList<SegmentStackTrace>[] segmentsStackTraceArr,
            long classStartTimeInSecond,
            long duration) {
        // 最多合并MAX_SEGMENTS_NUM段代码段
        for (int i = 0; i < MAX_SEGMENTS_NUM; i++) {
            // Periods without any allocation get no entry, so segmentStackTraceMap can hold fewer
            // than MAX_SEGMENTS_NUM keys.
            if (segmentsStackTraceArr[i].isEmpty()) {
                continue;
            }

            // 获取该段代码段的所有栈信息
            Map<Integer, StackTraceWithMark> segmentTracePool = segmentsStackTraceArr[i]
                    .stream()
                    .map(SegmentStackTrace::getTracePool)/* 后续的reduce操作为合并同一代码段多次对象分配的栈 */
                    .reduce(new HashMap<>(), (map1, map2) -> Stream.of(map1, map2)/* 中间值+当前段代码的栈信息 */
                            .flatMap(map -> map.entrySet().stream())
                            .collect(Collectors.toMap(
                                    Map.Entry::getKey,
                                    Map.Entry::getValue,
                                    /*
                                     * 有相同的key,value就叠加Count
                                     */
                                    (stacktrace1, stacktrace2) -> new StackTraceWithMark(stacktrace1.getCount() + stacktrace2.getCount(), stacktrace1.getStackTrace())
                            )));

            // The reduce above builds new maps at each step and sums counts for an id seen in
            // several seconds into a new StackTraceWithMark, e.g. 2 and 5 become 7, leaving the
            // per-second entries unchanged.
            SegmentStackTrace stackTrace = new SegmentStackTrace();
            // 该段代码段的监控起始时间为最早的秒数+之前所有段的秒数（转换成毫秒）
            long segmentStartTime = classStartTimeInSecond + i * duration;
            // Segment i starts at classStartTimeInSecond + i * duration, e.g. start 100, duration
            // 3, i 2 gives key 106 and start time 106000 ms.
            stackTrace.setStartTimeMilliSec(segmentStartTime * 1000);
            stackTrace.setTracePool(segmentTracePool);
            segmentStackTraceMap.put(segmentStartTime, stackTrace);
        }
    }

    /**
     * 将栈信息的栈帧信息按照级别逐层拆分，得到根节点
     */
    private StackNode createTreeByTracePool(Map<Integer, StackTraceWithMark> tracePool) {
        // The root carries zero values and no frames; each pool entry then merges its frame list
        // into it, weighted by its count.
        StackNode root = new StackNode(0, 0, new ArrayList<>(), new Int2ObjectMap<>(StackNode.class));
        for (StackTraceWithMark element : tracePool.values()) {
            // getStackTrace holds the id from initStackTrace, which is looked up in framesPool to
            // get the actual frames.
            StackNode.merge(root, framesPool.get(element.getStackTrace()), element.getCount());
        }
        return root;
    }
}
