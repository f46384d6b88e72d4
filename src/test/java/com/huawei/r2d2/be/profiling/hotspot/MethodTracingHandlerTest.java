/*
 * Builds a MethodTracingHandler for JVM j1 and user1 with one class and a semicolon-separated
 * method list. It feeds the handler agent records and checks what it sends through the mocked
 * template under BASE plus a suffix. Collect records are grouped by invoke id. tree() builds one
 * outer call with two inner calls, timed so that the counts and cost sums can be worked out by
 * hand. The static clear for j1 runs after each test so that one test's trees do not reach the
 * next.
 */
package com.huawei.r2d2.be.profiling.hotspot;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.huawei.r2d2.be.server.dto.hotspot.MethodTracingData;
import com.huawei.r2d2.be.server.dto.hotspot.MethodTracingDetail;
import com.huawei.r2d2.be.server.dto.hotspot.MethodTracingInstrumentInfo;
import com.huawei.r2d2.be.server.dto.hotspot.MethodTracingInstrumentStatus;
import com.huawei.r2d2.be.server.dto.hotspot.MethodTracingParams;
import com.huawei.thor.profiler.message.MethodTracingCollectInfo;
import com.huawei.thor.profiler.message.MethodTracingInstrumentDetail;
import com.huawei.thor.profiler.message.MethodTracingNameIndexData;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.messaging.simp.SimpMessagingTemplate;

/**
 * The method tracing results the server forwards over the websocket: the name map, the
 * instrumentation report and the call tree with invocation counts and times built from the
 * agent's collect records.
 */
class MethodTracingHandlerTest {
    private static final String BASE = "/queue/profile/jvms/j1/method-tracing";

    private final SimpMessagingTemplate template = mock(SimpMessagingTemplate.class);

    @AfterEach
    void clear() {
        // Without this clear, trees collected for j1 in one test could be counted in the next
        // test's sends.
        MethodTracingHandler.clear("j1");
    }

    @Test
    void completeInvocationTreesBecomeTheCallTreeWithCountsAndTimes() throws InterruptedException {
        MethodTracingHandler handler = handler("demo.Work", "outer");
        // the first complete tree only warms up; later ones are added to the tree
        handler.handleMethodTracingCollectInfo(tree(1));
        // a tree may come in several batches, the head last
        handler.handleMethodTracingCollectInfo(tree(2).subList(1, 3));
        // The head record of tree 2 comes last; the two inner records of tree 2 were already sent
        // above.
        handler.handleMethodTracingCollectInfo(tree(2).subList(0, 1));
        // the tree goes out at most once a second
        Thread.sleep(1100);
        // Tree 3 arrives more than a second after the earlier trees, so a send is due again.
        handler.handleMethodTracingCollectInfo(tree(3));

        // trees are added and sent on their own thread, and every send hands on the same root node: wait until a
        // sent root holds both trees (a slow first run may send it once with one tree only)
        MethodTracingData root = sentRootWithCount(2);
        assertThat(root.getClassNameIndex()).isEqualTo(1);
        assertThat(root.getMethodNameIndex()).isEqualTo(2);
        // Trees 2 and 3 are counted; tree 1 only warmed up.
        assertThat(root.getTotalCount()).isEqualTo(2);
        // outer: 9 us between its own probes, minus the 2 us of probes of its callees
        assertThat(root.getTotalCostTime()).isEqualTo(14);
        // inner is method 3: 2 calls per tree over 2 trees make 4. Per tree it costs 1 + 2 us, and
        // 3 us times 2 gives 6 us, while the records carry nanoseconds.
        assertThat(root.getChildren()).extracting(MethodTracingData::getMethodNameIndex,
                MethodTracingData::getTotalCount, MethodTracingData::getTotalCostTime).containsExactly(
                org.assertj.core.groups.Tuple.tuple(3, 4, 6L));
        assertThat(root.getChildren().get(0).getChildren()).isEmpty();
        // The statistic topic receives at least one send besides the tree itself.
        verify(template, atLeastOnce()).convertAndSendToUser(eq("user1"), eq(BASE + "/statistic"), any());
    }

    @Test
    void namesAndInstrumentedMethodsAreReported() {
        // "gone" names no method of demo.Work, so it should be reported as missing.
        MethodTracingHandler handler = handler("demo.Work", "outer;gone");
        handler.handleNameIndexData(List.of(MethodTracingNameIndexData.newBuilder().setId(1).setName("demo.Work").build(),
                MethodTracingNameIndexData.newBuilder().setId(2).setName("outer(I)D").build()));
        // The name records are sent as one map from id to name.
        verify(template).convertAndSendToUser("user1", BASE + "/nameMap", Map.of(1, "demo.Work", 2, "outer(I)D"));

        handler.handleMethodTracingInstrumentInfo(com.huawei.thor.profiler.message.MethodTracingInstrumentInfo
                .newBuilder().setInstrumentMethodCount(2)
                .addDetails(MethodTracingInstrumentDetail.newBuilder().setClassName("demo.Work")
                        .addMethodNames("outer(I)D").addMethodNames("inner(I)D"))
                .build());

        ArgumentCaptor<Object> sent = ArgumentCaptor.forClass(Object.class);
        // Two sends reach this topic; getValue returns the last one captured.
        verify(template, org.mockito.Mockito.times(2)).convertAndSendToUser(eq("user1"),
                eq(BASE + "/methodInstrumentInfo"), sent.capture());
        MethodTracingInstrumentInfo info = (MethodTracingInstrumentInfo) sent.getValue();
        assertThat(info.getInstrumentMethodCount()).isEqualTo(2);
        assertThat(info.getDetails()).singleElement().satisfies(detail -> {
            // The method list also holds inner(I)D, which the agent reported as instrumented
            // although it was never requested, and gone, which is NOT_EXIST.
            assertThat(detail.getStatus()).isEqualTo(MethodTracingInstrumentStatus.LOADED);
            assertThat(detail.getMethodDetails()).extracting(d -> d.getMethodName(), d -> d.getStatus())
                    .containsExactlyInAnyOrder(
                            org.assertj.core.groups.Tuple.tuple("outer(I)D", MethodTracingInstrumentStatus.INSTRUMENTED),
                            org.assertj.core.groups.Tuple.tuple("inner(I)D", MethodTracingInstrumentStatus.INSTRUMENTED),
                            org.assertj.core.groups.Tuple.tuple("gone", MethodTracingInstrumentStatus.NOT_EXIST));
        });
    }

    /**
     * Reads the sends from the mock's invocations: a failed Mockito check would print the node, whose children
     * point back at it.
     */
    private MethodTracingData sentRootWithCount(int count) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, about 5 s in all.
        for (int i = 0; i < 100; i++) {
            java.util.Optional<MethodTracingData> root = org.mockito.Mockito.mockingDetails(template).getInvocations()
                    .stream().filter(call -> BASE.equals(call.getArgument(1)))
                    .map(call -> (MethodTracingData) call.getArgument(2))
                    .filter(data -> data.getTotalCount() == count).findFirst();
            if (root.isPresent()) {
                return root.get();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no call tree with " + count + " invocations was sent");
    }

    private MethodTracingHandler handler(String className, String methodNames) {
        MethodTracingParams params = new MethodTracingParams();
        params.setJvmId("j1");
        MethodTracingDetail detail = new MethodTracingDetail();
        detail.setClassName(className);
        detail.setMethodNames(methodNames);
        params.setDetails(new MethodTracingDetail[] {detail});
        return new MethodTracingHandler(params, template, "user1");
    }

    /**
     * One call of outer (class 1, method 2) that calls inner (method 3) twice, times in ns: each
     * probe takes 0.5 us, the inner calls 1 us and 2 us, outer 7 us of its own.
     */
    private static List<MethodTracingCollectInfo> tree(int invokeId) {
        // Each tree starts at invokeId milliseconds in nanoseconds, for example 2,000,000 ns for
        // tree 2, so trees never overlap in time.
        long t = invokeId * 1_000_000L;
        // outer runs from t to t + 10,000 ns; inner runs from t + 1,000 to t + 3,000 and from t +
        // 4,000 to t + 7,000.
        return List.of(info(invokeId, 2, 0, true, t, t + 10_000), info(invokeId, 3, 1, false, t + 1_000, t + 3_000),
                info(invokeId, 3, 1, false, t + 4_000, t + 7_000));
    }

    private static MethodTracingCollectInfo info(int invokeId, int method, int depth, boolean isHead, long enter,
            long returnEnd) {
        // invokeCount 3 matches the three records that make up one tree.
        return MethodTracingCollectInfo.newBuilder().setInvokeId(invokeId).setInvokeCount(3).setClassNameIndex(1)
                .setMethodNameIndex(method).setStackDepth(depth).setIsHeadMethod(isHead)
                .setEnterStartTime(enter).setEnterEndTime(enter + 500)
                .setReturnStartTime(returnEnd - 500).setReturnEndTime(returnEnd).build();
    }
}
