/*
 * Sends one Hotspot message through HotspotAnalysisMethodConsumer and captures the FlameGraph it
 * hands to the mocked template for user1 on TOPIC. Each call trace lists its frames leaf first
 * with a sample count. The forward tree grows from the root toward the leaves, and the reversed
 * tree grows from the leaves toward their callers. Nodes are found through the root's data map,
 * which maps each node name to the frame name without its tag.
 */
package com.huawei.r2d2.be.profiling.consumer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.huawei.r2d2.be.server.dto.hotspot.CallTree;
import com.huawei.r2d2.be.server.dto.hotspot.FlameGraph;
import com.huawei.thor.profiler.message.CallTrace;
import com.huawei.thor.profiler.message.Frame;
import com.huawei.thor.profiler.message.Hotspot;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.messaging.simp.SimpMessagingTemplate;

/**
 * The flame graph and the reversed flame graph the server builds from the sampled call traces of
 * a hotspot analysis (frames leaf first, each name ending in its 4-character frame tag).
 */
class HotspotAnalysisMethodConsumerTest {
    private static final String TOPIC = "/queue/profile/jvms/j1/hotspot-analysis";

    private final SimpMessagingTemplate template = mock(SimpMessagingTemplate.class);

    @Test
    void nativeAndJavaTracesMakeTheForwardAndReversedTrees() {
        Hotspot hotspot = Hotspot.newBuilder().setEvent("cpu").setStatus(2)
                .addCallTrace(trace(3, frame("m2", "demo/Work.work_[j]"), frame("m1", "demo/Work.main_[i]"),
                        frame("start_thread", "start_thread_[n]")))
                .addCallTrace(trace(2, frame("m3", "demo/Work.idle_[j]"), frame("m1", "demo/Work.main_[i]"),
                        frame("start_thread", "start_thread_[n]")))
                .addCallTrace(trace(1, frame("Thread::call_run", "Thread::call_run_[n]"),
                        frame("clone3", "clone3_[n]")))
                .build();

        FlameGraph graph = send(hotspot);

        assertThat(graph.getStatus()).isEqualTo(2);
        CallTree root = graph.getCallTree();
        Map<String, String> names = root.getData();
        assertThat(names.get(root.getName())).isEqualTo("root");
        // The root sums every trace: 3 + 2 + 1 = 6.
        assertThat(root.getValue()).isEqualTo(6);
        CallTree thread = child(root, "start_thread", names);
        // start_thread holds the two Java traces, 3 + 2 = 5; the clone3 trace is under its own
        // root child.
        assertThat(thread.getValue()).isEqualTo(5);
        // start_thread and Thread::call_run both carry the [n] tag, yet they get lib types 5 and
        // 4. The type therefore depends on more than the tag.
        assertThat(thread.getLibType()).isEqualTo((byte) 5);
        CallTree main = child(thread, "demo/Work.main", names);
        assertThat(main.getValue()).isEqualTo(5);
        // The [i] frame gets type 2, while the [j] frame at idle gets type 1.
        assertThat(main.getLibType()).isEqualTo((byte) 2);
        assertThat(child(main, "demo/Work.work", names).getValue()).isEqualTo(3);
        assertThat(child(main, "demo/Work.idle", names).getLibType()).isEqualTo((byte) 1);
        CallTree callRun = child(child(root, "clone3", names), "Thread::call_run", names);
        assertThat(callRun.getLibType()).isEqualTo((byte) 4);
        assertThat(callRun.getValue()).isEqualTo(1);

        CallTree reversed = graph.getReCallTree();
        // The reversed tree keeps the same total of 6 samples.
        assertThat(reversed.getValue()).isEqualTo(6);
        CallTree work = child(reversed, "demo/Work.work", names);
        assertThat(work.getValue()).isEqualTo(3);
        // Walking the reversed tree from work up to start_thread keeps 3 at each step, because
        // only the 3 samples ending in work pass through it.
        assertThat(child(child(work, "demo/Work.main", names), "start_thread", names).getValue()).isEqualTo(3);
        assertThat(child(child(reversed, "Thread::call_run", names), "clone3", names).getValue()).isEqualTo(1);
    }

    @Test
    void samplesWhoseTopAddressLiesInAMethodStopThere() {
        // 4 samples: 1 ends at address 0x10 of main, the other 3 go on to work
        CallTrace trace = trace(4, frame("m2", "demo/Work.work_[j]"), frame("m1", "demo/Work.main_[j]")).toBuilder()
                .putTopSamples(0x10L, 1).putTopSamples(0x20L, 3)
                .putAddrMethodRelation(0x10L, "m1").build();

        FlameGraph graph = send(Hotspot.newBuilder().setEvent("cpu").setStatus(2).addCallTrace(trace).build());

        Map<String, String> names = graph.getCallTree().getData();
        CallTree main = child(graph.getCallTree(), "demo/Work.main", names);
        // main keeps all 4 samples and records the 1 that stopped inside it under the hex string
        // "0x10".
        assertThat(main.getValue()).isEqualTo(4);
        assertThat(main.getInstructionMap()).containsExactly(Map.entry("0x10", 1));
        // work gets 4 minus the 1 that stopped in main, which is 3.
        assertThat(child(main, "demo/Work.work", names).getValue()).isEqualTo(3);
        CallTree reversedWork = child(graph.getReCallTree(), "demo/Work.work", names);
        // The reversed tree still counts all 4 samples of the trace under work and under its
        // caller main.
        assertThat(reversedWork.getValue()).isEqualTo(4);
        assertThat(child(reversedWork, "demo/Work.main", names).getValue()).isEqualTo(4);
    }

    @Test
    void allocationSitesOfOneTypeAreSplitByTheirTlabKind() {
        Hotspot hotspot = Hotspot.newBuilder().setEvent("alloc").setStatus(2)
                .addCallTrace(trace(5, frame("byte[]", "byte[]_[n]", -11), frame("m1", "demo/Work.main_[j]")))
                .addCallTrace(trace(2, frame("byte[]", "byte[]_[n]", -12), frame("m1", "demo/Work.main_[j]")))
                .build();

        FlameGraph graph = send(hotspot);

        CallTree main = child(graph.getCallTree(), "demo/Work.main", graph.getCallTree().getData());
        // The allocation children have ids "byte[]_-11" with lib type 7 and "byte[]_-12" with lib
        // type 8, one per bci.
        assertThat(main.getInnerCallMethodLists()).extracting(CallTree::getMethodId, CallTree::getLibType,
                CallTree::getValue).containsExactlyInAnyOrder(
                org.assertj.core.groups.Tuple.tuple("byte[]_-11", (byte) 7, 5L),
                org.assertj.core.groups.Tuple.tuple("byte[]_-12", (byte) 8, 2L));
    }

    private FlameGraph send(Hotspot hotspot) {
        new HotspotAnalysisMethodConsumer("user1", TOPIC, template).accept(hotspot);
        ArgumentCaptor<Object> sent = ArgumentCaptor.forClass(Object.class);
        // A plain verify requires exactly one send to user1 on TOPIC; the captured payload is the
        // flame graph.
        verify(template).convertAndSendToUser(eq("user1"), eq(TOPIC), sent.capture());
        return (FlameGraph) sent.getValue();
    }

    /**
     * Fails with an AssertionError that names the missing child and its parent's method id,
     * instead of returning null.
     */
    private static CallTree child(CallTree parent, String name, Map<String, String> names) {
        return parent.getInnerCallMethodLists().stream().filter(node -> name.equals(names.get(node.getName())))
                .findFirst().orElseThrow(() -> new AssertionError("no child " + name + " under " + parent.getMethodId()));
    }

    private static CallTrace trace(long samples, Frame... leafFirst) {
        CallTrace.Builder builder = CallTrace.newBuilder().setSamples(samples);
        for (Frame frame : leafFirst) {
            builder.addFrames(frame);
        }
        return builder.build();
    }

    private static Frame frame(String id, String name) {
        // Ordinary frames use bci 0; only the allocation test sets it.
        return frame(id, name, 0);
    }

    private static Frame frame(String id, String name, int bci) {
        return Frame.newBuilder().setMethodId(id).setMethodName(name).setBci(bci).build();
    }
}
