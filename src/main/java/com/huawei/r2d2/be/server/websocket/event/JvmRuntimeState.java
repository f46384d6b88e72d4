/*
 * Holds one snapshot of JVM runtime figures: start time, class count, CPU usage, lists of thread,
 * GC and heap samples, and single non-heap and physical-memory samples. Lombok generates
 * accessors, equals, hashCode and toString for every class here, a builder for the outer class,
 * and positional constructors for the nested ones.
 */
package com.huawei.r2d2.be.server.websocket.event;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class JvmRuntimeState {

    private long startTime;

    private long classCount;

    private double totalCpuUsage;

    private double totalCpuUsageOfProcess;

    private List<ThreadState> threads;

    private List<GcInformation> gcs;

    private List<HeapInformation> heaps;

    private NonHeapInformation nonHeap;

    private PhysicalMemoryInformation physicalMemory;

    @Data
    @AllArgsConstructor
    public static class ThreadState {

        private long threadId;

        private String threadName;

        private String threadState;

    }

    @Data
    @AllArgsConstructor
    public static class GcInformation {

        private long gcId;

        private long startTime;

        private long duration;

    }

    @Data
    @AllArgsConstructor
    public static class HeapInformation {

        private long startTime;

        /**
         * The generated constructor takes startTime, usedSize, committedSize in that order.
         */
        private long usedSize;

        private long committedSize;

    }

    @Data
    @AllArgsConstructor
    public static class NonHeapInformation {

        private long startTime;

        /**
         * Committed comes before used here, the reverse of HeapInformation, so the constructor's
         * arguments follow this order.
         */
        private long nonHeapCommittedSize;

        private long nonHeapUsedSize;

    }

    @Data
    @AllArgsConstructor
    public static class PhysicalMemoryInformation {

        private long startTime;

        private long systemFreePhysicalMemorySize;

        private long processPhysicalMemoryUsedSize;

    }

}
