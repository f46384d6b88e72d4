/*
 * One Trace per thread is kept in a ThreadLocal. methodCostStartCollect pushes a Frame holding a
 * 13-slot record, and the end methods pop it. When the outermost frame pops, the trace is removed
 * from the thread and all its kept records are offered to one shared bounded queue, which
 * consumers reach through getTracingQueue. Each trace takes one invoke id from a global counter.
 * Start and end calls must pair up on the same thread, and an end with no open trace is ignored.
 */
package com.huawei.thor.profiler.agent.methodinvoke;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Called from the code woven into traced methods; must be on the boot class path so every class
 * loader sees it. A trace starts when an entry method is entered on a thread with no running
 * trace and ends when that entry method returns; then one record per traced call goes to the
 * tracing queue. Record layout (nanoseconds for times): 0 enter start, 1 enter end, 2 return
 * start, 3 return end, 4 tracing cost of excluded callees, 5 method id, 6 class id, 7 stack depth,
 * 8 head method (1), 9 direct recursion (1), 10 record count of the trace (head) or 1, 11 line of
 * the call in the caller, 12 invoke id.
 */
public final class MethodInvokeTrace {
    /**
     * Capacity of the shared queue; once 200000 records wait, offer returns false and further
     * records are dropped without blocking the traced thread.
     */
    private static final int MAX_QUEUE_SIZE = 200000;

    private static final BlockingQueue<CollectionInfo> TRACING_QUEUE = new LinkedBlockingQueue<>(MAX_QUEUE_SIZE);

    private static final AtomicInteger INVOKE_ID = new AtomicInteger(0);

    private static final ThreadLocal<Trace> TRACE = new ThreadLocal<>();

    private static final StackWalker STACK_WALKER = StackWalker.getInstance();

    private MethodInvokeTrace() {
    }

    public static BlockingQueue<CollectionInfo> getTracingQueue() {
        return TRACING_QUEUE;
    }

    /**
     * Method entry.
     *
     * @param classId id of the class name
     * @param methodId id of the method name and descriptor
     * @param isEnter whether the method is an entry method of the tracing
     * @param isExcludeAnalysis whether the call is timed but left out of the results
     */
    public static void methodCostStartCollect(int classId, int methodId, boolean isEnter, boolean isExcludeAnalysis) {
        long enterStart = System.nanoTime();
        Trace trace = TRACE.get();
        if (trace == null) {
            if (!isEnter) {
                return;
            }
            // Only an entry method opens a trace; incrementAndGet makes the first trace id 1.
            trace = new Trace(INVOKE_ID.incrementAndGet());
            TRACE.set(trace);
        }
        Frame parent = trace.stack.peek();
        long[] data = new long[13];
        data[0] = enterStart;
        data[5] = methodId;
        data[6] = classId;
        // Depth counts from 0 at the head, so head, child and grandchild get 0, 1 and 2.
        data[7] = parent == null ? 0 : parent.data[7] + 1;
        data[8] = parent == null ? 1 : 0;
        // Only direct recursion counts: the parent must have the same method id and class id, so
        // in A→B→A the second A gets 0.
        data[9] = parent != null && parent.data[5] == methodId && parent.data[6] == classId ? 1 : 0;
        data[10] = 1;
        // The head frame gets 0 and skips the stack walk.
        data[11] = parent == null ? 0 : callerLine();
        data[12] = trace.invokeId;
        trace.stack.push(new Frame(data, isExcludeAnalysis));
        // Enter end is stamped after the push, so slots 0 and 1 enclose the tracing work done on
        // entry.
        data[1] = System.nanoTime();
    }

    /**
     * Normal method exit.
     */
    public static void methodCostEndCollect() {
        end(null);
    }

    /**
     * Exit by an exception.
     *
     * @param throwable the exception leaving the method
     */
    public static void methodCostEndCollect(Throwable throwable) {
        end(throwable);
    }

    private static void end(Throwable throwable) {
        long returnStart = System.nanoTime();
        Trace trace = TRACE.get();
        if (trace == null) {
            return;
        }
        // Defensive: an open trace with an empty stack is dropped from the thread.
        Frame frame = trace.stack.poll();
        if (frame == null) {
            TRACE.remove();
            return;
        }
        long[] data = frame.data;
        data[2] = returnStart;
        if (throwable != null) {
            frame.exception = throwable.getClass().getName();
        }
        Frame parent = trace.stack.peek();
        // Excluded calls are left out of the records, except as head; a head frame is always kept,
        // so every finished trace yields at least one record.
        if (!frame.isExcluded || parent == null) {
            trace.records.add(frame);
        }
        data[3] = System.nanoTime();
        if (frame.isExcluded && parent != null) {
            // The excluded call's entry span, its return span and the excluded cost already
            // charged to it are added to the parent's slot 4. Example: 200 ns, 100 ns and 400 ns
            // add 700 ns.
            parent.data[4] += (data[1] - data[0]) + (data[3] - data[2]) + data[4];
        }
        if (parent == null) {
            TRACE.remove();
            // Frames are recorded on exit, so the head is last; a head with two traced calls sets
            // its slot 10 to 3.
            data[10] = trace.records.size();
            // Records go out in exit order, callees before their callers, with the head last.
            for (Frame record : trace.records) {
                TRACING_QUEUE.offer(CollectionInfo.builder()
                    .collectData(record.data)
                    .exceptionStr(record.exception)
                    .build());
            }
        }
    }

    /**
     * Returns 0 when the stack ends before the caller frame. StackFrame.getLineNumber gives a
     * negative number when the line is unavailable.
     */
    private static long callerLine() {
        // frames 0 and 1 are this class, frame 2 the traced method, frame 3 its caller
        return STACK_WALKER.walk(frames -> frames.skip(3).findFirst())
            .map(StackWalker.StackFrame::getLineNumber)
            .orElse(0);
    }

    /**
     * stack holds the calls still open, and records holds finished calls kept for output.
     */
    private static final class Trace {
        private final int invokeId;

        private final Deque<Frame> stack = new ArrayDeque<>();

        private final List<Frame> records = new ArrayList<>();

        private Trace(int invokeId) {
            this.invokeId = invokeId;
        }
    }

    private static final class Frame {
        private final long[] data;

        private final boolean isExcluded;

        /**
         * Class name of the exception that left the call; null on a normal return.
         */
        private String exception;

        private Frame(long[] data, boolean isExcluded) {
            this.data = data;
            this.isExcluded = isExcluded;
        }
    }
}
