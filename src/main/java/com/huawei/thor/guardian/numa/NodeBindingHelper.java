/*
 * Collects NUMA placement data for the process whose id is held in vid and packs it into one
 * NumaAndProcStatProtoBuf. It runs four external commands one after another: numactl -H for the
 * hardware layout, taskset -p for the process's affinity, numastat -c -p for the process's
 * per-node memory, and numastat -c for system-wide per-node counters. Each helper blocks on a
 * CompletableFuture that the CmdExecutor callback completes, then hands the raw text to its own
 * parser. A failed wait yields an empty list, so the message is still built with that section left
 * empty. vid is the only state and is never modified.
 */
package com.huawei.thor.guardian.numa;

import com.huawei.thor.guardian.cmd.CmdExecutor;
import com.huawei.thor.guardian.cmd.CmdResponse;
import com.huawei.thor.guardian.entity.Node;
import com.huawei.thor.guardian.entity.NumaStat;
import com.huawei.thor.guardian.message.NumaAndProcStatProtoBuf;
import com.huawei.thor.guardian.message.NumaNodeProtoBuf;
import com.huawei.thor.guardian.message.NumaStatProtoBuf;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 该类用于数据采集 NUMA绑核粒度 指令集获取与解析（容器范围）
 1. taskset -p [pid] : 获得pid的亲和性属性
 2. numactl -H : 获取当前机器numa硬件配置
 3. numastat -c -p [pid] : 获取指定pid(容器pid)每个numa节点的内存消耗,按照KB,MB和GB.
 4. numastat -c : 获取系统全局 per-node的内存统计信息，按照KB,MB和GB.
 */
@Slf4j
public class NodeBindingHelper {
    /**
     * Process id string passed unchanged as the argument of taskset -p and numastat -p; the code
     * does not check its format.
     */
    private final String vid;

    public NodeBindingHelper(String vid) {
        this.vid = vid;
    }

    /**
     * Runs the four steps in order on the calling thread, each blocking until its command's
     * callback fires, then copies each NumaStat and Node entity field by field into its protobuf
     * counterpart. Any step that failed contributes an empty repeated field rather than aborting
     * the whole result.
     */
    public NumaAndProcStatProtoBuf numaNodeStat() {
        // Step1. 获取NUMA节点信息
        List<Node> nodes = getNumaHardware();
        // Step2. 获取进程绑定信息
        List<Integer> procCpusAffinity = getProcessAffinity();

        // Step3. 获取容器粒度的内存信息
        List<Integer> memoryUsage = getPerNodeMemoryUsage();
        // Step4. 获取系统全局per-node内存信息
        List<NumaStat> numaStats = getPerNodeMemoryStat();

        return NumaAndProcStatProtoBuf.newBuilder()
            .addAllCpuAffinity(procCpusAffinity)
            .addAllMemoryUsage(memoryUsage)
            .addAllNumaStats(
                numaStats.stream()
                    .map(numaStat -> NumaStatProtoBuf.newBuilder()
                        .setNodeId(numaStat.getNodeId())
                        .setHit(numaStat.getHit())
                        .setMiss(numaStat.getMiss())
                        .setForeign(numaStat.getForeign())
                        .setInterLeaveHit(numaStat.getInterLeaveHit())
                        .setLocalNode(numaStat.getLocalNode())
                        .setOtherNode(numaStat.getOtherNode())
                        .build())
                    .collect(Collectors.toList()))
            .addAllNodes(
                nodes.stream()
                    .map(node -> NumaNodeProtoBuf.newBuilder()
                        .setId(node.getId())
                        .addAllCpus(node.getCpus())
                        .setSize(node.getSize())
                        .setFree(node.getFree())
                        .build())
                    .collect(Collectors.toList()))
            .build();
    }

    private List<Node> getNumaHardware() {
        // Bridges the callback-style CmdExecutor into a blocking call: only the callback completes
        // this future, and future.get() below waits for it with no timeout.
        CompletableFuture<CmdResponse> future = new CompletableFuture<>();
        CmdExecutor.executeCommand(cmdResponse -> {
            log.info("response: {}", cmdResponse.getResult());
            future.complete(cmdResponse);
        }, Arrays.asList("numactl", "-H"));

        CmdResponse response;
        try {
            // An interrupt or an exceptional completion is printed and turned into an empty list
            // instead of being thrown, so numaNodeStat can still return a message.
            response = future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }

        CmdNumaHardwareParser parser = new CmdNumaHardwareParser();
        // Only the result text of the response is parsed; CmdNumaHardwareParser turns the numactl
        // -H output into the Node list used for the nodes field.
        return parser.parse(response.getResult());
    }

    /**
     * Same blocking pattern with taskset -p vid; the parsed integers become the cpuAffinity field.
     */
    private List<Integer> getProcessAffinity() {
        CompletableFuture<CmdResponse> future = new CompletableFuture<>();
        CmdExecutor.executeCommand(cmdResponse -> {
            log.info("response: {}", cmdResponse.getResult());
            future.complete(cmdResponse);
        }, Arrays.asList("taskset", "-p", vid));

        CmdResponse response;
        try {
            response = future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }

        CmdProcessAffinityParser parser = new CmdProcessAffinityParser();
        return parser.parse(response.getResult());
    }

    /**
     * Same blocking pattern with numastat -c -p vid; the parsed integers become the memoryUsage
     * field.
     */
    private List<Integer> getPerNodeMemoryUsage() {
        CompletableFuture<CmdResponse> future = new CompletableFuture<>();
        CmdExecutor.executeCommand(cmdResponse -> {
            log.info("response: {}", cmdResponse.getResult());
            future.complete(cmdResponse);
        }, Arrays.asList("numastat", "-c", "-p", vid));

        CmdResponse response;
        try {
            response = future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }

        CmdNodeMemoryUsageParse parser = new CmdNodeMemoryUsageParse();
        return parser.parse(response.getResult());
    }

    /**
     * Same blocking pattern with system-wide numastat -c; the parsed NumaStat entries become the
     * numaStats field.
     */
    private List<NumaStat> getPerNodeMemoryStat() {
        CompletableFuture<CmdResponse> future = new CompletableFuture<>();
        CmdExecutor.executeCommand(cmdResponse -> {
            log.info("response: {}", cmdResponse.getResult());
            future.complete(cmdResponse);
        }, Arrays.asList("numastat", "-c"));

        CmdResponse response;
        try {
            response = future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }

        CmdNumaStatParser parser = new CmdNumaStatParser();
        return parser.parse(response.getResult());
    }
}
