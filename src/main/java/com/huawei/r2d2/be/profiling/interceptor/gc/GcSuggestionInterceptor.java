/*
 * Inspects the GC activities in each profiling response of a registered JVM and raises GC tuning
 * suggestions for explicit System.gc() calls, G1 humongous allocations, metaspace-threshold
 * collections and a long run of low-pressure non-G1 minor GCs. Each suggestion is skipped once its
 * title is already in the JVM's sent-title set from existSuggestionMap. The static counter map
 * keeps per-JVM state: initSub creates the counter and clearSub removes it. Once the activities
 * are checked, the responses go on to the next interceptor in the chain.
 */
package com.huawei.r2d2.be.profiling.interceptor.gc;

import com.huawei.r2d2.be.profiling.interceptor.chain.InterceptorChain;
import com.huawei.r2d2.be.profiling.suggest.SuggestionDetail;
import com.huawei.thor.profiler.message.GcActivity;
import com.huawei.thor.profiler.message.MemoryDetail;
import com.huawei.thor.profiler.message.ProfileResponse;
import com.huawei.thor.profiler.message.RuntimeState;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GcSuggestionInterceptor extends AbstractGcSuggestInterceptor {

    /**
     * gcCause values are matched exactly with Objects.equals, so any other spelling or casing
     * never triggers a suggestion.
     */
    private static final String GC_CAUSE_EXPLICIT_GC = "System.gc()";
    private static final String GC_CAUSE_G1_HUMONGOUS = "G1 Humongous Allocation";
    private static final String GC_CAUSE_METADATA_GC = "Metadata GC Threshold";
    /**
     * Only activities with this gcAction can add to the consecutive minor GC counter.
     */
    private static final String GC_ACTION_MINOR_GC = "end of minor GC";
    /**
     * Flag names looked up in the JVM's argument properties; the System.gc() suggestion is held
     * back when either one is the string "true".
     */
    private static final String SYSTEM_GC_SUGGESTION_COMMAND_1 = "ExplicitGCInvokesConcurrent";
    private static final String SYSTEM_GC_SUGGESTION_COMMAND_2 = "DisableExplicitGC";
    private static final String G1_OLD_GENERATION = "G1 Old Generation";

    /**
     * The ratios are rounded HALF_UP to two decimals before these strict comparisons, so a reclaim
     * ratio of 0.754 becomes 0.75 and fails, while 0.755 becomes 0.76 and passes.
     */
    private static final double YOUNG_MIN_RECLAIM_RATIO_COMPARE = 0.75;
    /**
     * Number of consecutive qualifying minor GCs needed before the memory-used-ratio suggestion is
     * sent.
     */
    private static final int CHECK_MINOR_GC_TIMES = 32;
    private static final double OLD_MAX_GROWTH_RATIO_COMPARE = 0.08;
    private static final double OLD_MAX_USED_RATIO_COMPARE = 0.3;

    /**
     * Static, so every instance shares it; keyed by JVM id and holding the current consecutive
     * count.
     */
    private static final ConcurrentHashMap<String, AtomicInteger> CALCULATION_TIMES_MAP = new ConcurrentHashMap<>();

    @SuppressWarnings("java:S3776")
    @Override
    public List<ProfileResponse> intercept(List<ProfileResponse> response,
            InterceptorChain<ProfileResponse> interceptorChain, String jvm) {
        // Responses of a JVM with no start info are returned as-is and never reach the rest of the
        // chain.
        if (jvmStartInfoMap.get(jvm) == null) {
            return response;
        }
        for (ProfileResponse res : response) {
            RuntimeState runtimeState = res.getRuntimeState();
            // If the JVM has no sent-title set, no activity is inspected, but the responses are
            // still forwarded.
            Optional.ofNullable(existSuggestionMap.get(jvm))
                    .ifPresent(sentTitles -> runtimeState.getGcActivitiesList().forEach(gcActivity -> {
                        // Any activity that fails this test resets the counter, including a G1 or
                        // non-minor collection, so the streak must be unbroken; once the ratio
                        // suggestion's title has been sent, every activity resets it.
                        if (Objects.equals(GC_ACTION_MINOR_GC, gcActivity.getGcAction())
                                && Objects.nonNull(gcActivity.getGcName())
                                && !gcActivity.getGcName().contains("G1")
                                && !sentTitles.contains(
                                suggestion.getValue("suggestion.title.memory.used.ratio"))) {
                            calculationMemoryUsedRatio(jvm, gcActivity);
                        } else {
                            Optional.ofNullable(CALCULATION_TIMES_MAP.get(jvm))
                                    .ifPresent(item -> item.set(0));
                        }
                        // These checks are independent, so one activity can raise several
                        // suggestions.
                        if (Objects.equals(GC_CAUSE_EXPLICIT_GC, gcActivity.getGcCause())
                                && !sentTitles.contains(
                                suggestion.getValue("suggestion.title.system.gc"))) {
                            sendSystemGCSuggestion(jvm);
                        }
                        if (Objects.equals(GC_CAUSE_G1_HUMONGOUS, gcActivity.getGcCause())
                                && Objects.equals(G1_OLD_GENERATION, gcActivity.getGcName())
                                && !sentTitles.contains(
                                suggestion.getValue("suggestion.title.humongous.allocation.gc"))) {
                            doSuggest(jvm,
                                    SuggestionDetail.builder()
                                            .label(SuggestionDetail.LABEL_GC).title(
                                            suggestion.getValue(
                                                    "suggestion.title.humongous.allocation.gc"))
                                            .suggestion(suggestion.getValue(
                                                    "suggestion.humongous.allocation"
                                                            + ".profiling"))
                                            .build(), false);
                        }
                        if (Objects.equals(GC_CAUSE_METADATA_GC, gcActivity.getGcCause())
                                && !sentTitles.contains(
                                suggestion.getValue("suggestion.title.metaspace.gc"))) {
                            MemoryDetail memoryDetail = gcActivity.getMemoryDetail();
                            // Bytes are turned into MiB by integer division, which truncates:
                            // 25,165,824 becomes "24". The order is used-after-GC, then committed,
                            // to fill the message's placeholders.
                            String[] values = {
                                    memoryDetail.getMetaspaceAfterUsed() / 1024 / 1024 + "", memoryDetail.getMetaspaceCommitted() / 1024 / 1024 + ""
                            };
                            doSuggest(jvm,
                                    SuggestionDetail.builder()
                                            .label(SuggestionDetail.LABEL_GC).title(
                                            suggestion.getValue("suggestion.title.metaspace.gc"))
                                            .suggestion(
                                                    suggestion.getValue("suggestion.metaspace.gc", values))
                                            .build(), false);
                        }
                    })
                    );
        }

        return interceptorChain.intercept(response, jvm);
    }

    /**
     * The start info is looked up again; an absent property or any value other than "true" counts
     * as the flag being off.
     */
    private void sendSystemGCSuggestion(String jvm) {
        Optional.ofNullable(jvmStartInfoMap.get(jvm)).ifPresent(info -> {
            if (!Objects.equals(info.getJvmArgsProp().getProperty(SYSTEM_GC_SUGGESTION_COMMAND_1), "true")
                    && !Objects.equals(info.getJvmArgsProp().getProperty(SYSTEM_GC_SUGGESTION_COMMAND_2), "true")) {
                doSuggest(jvm,
                        SuggestionDetail.builder()
                                .label(SuggestionDetail.LABEL_GC).title(
                                suggestion.getValue("suggestion.title.system.gc"))
                                .suggestion(suggestion.getValue("suggestion.system.gc"))
                                .build(), false);
            }
        });

    }

    @SuppressWarnings("java:S3776")
    private void calculationMemoryUsedRatio(String jvm, GcActivity gcActivity) {
        Optional.ofNullable(CALCULATION_TIMES_MAP.get(jvm))
                .ifPresent(calculationTimes -> {
                    MemoryDetail memoryDetail = gcActivity.getMemoryDetail();
                    // Young generation is taken as eden plus survivor, before and after the
                    // collection.
                    long youngerBeforeUsed =
                            memoryDetail.getEdenBeforeUsed() + memoryDetail.getSurvivorBeforeUsed();
                    long youngerAfterUsed =
                            memoryDetail.getEdenAfterUsed() + memoryDetail.getSurvivorAfterUsed();
                    long youngerAfterCommitted =
                            memoryDetail.getEdenAfterCommitted() + memoryDetail.getSurvivorAfterCommitted();
                    long youngerReclaim = youngerBeforeUsed - youngerAfterUsed;
                    // Negative when the old generation shrank, which always passes the growth
                    // check.
                    long oldGrowth = memoryDetail.getOldAfterUsed() - memoryDetail.getOldBeforeUsed();
                    // Guards the three divisors: BigDecimal.divide throws ArithmeticException on
                    // zero, and a zero here also breaks the streak.
                    if (youngerAfterCommitted == 0 || memoryDetail.getOldAfterUsed() == 0
                            || memoryDetail.getOldAfterCommitted() == 0) {
                        calculationTimes.set(0);
                        return;
                    }
                    // youngReclaimRatio
                    double youngerReclaimRatio = 0;
                    if (youngerAfterCommitted != 0) {
                        // Reclaim is measured against committed young space: reclaiming 96 of 128
                        // MiB gives 0.75, which is not above 0.75.
                        youngerReclaimRatio = new BigDecimal(youngerReclaim)
                                .divide(new BigDecimal(youngerAfterCommitted), 2, RoundingMode.HALF_UP)
                                .doubleValue();
                    }

                    // oldGrowthRatio
                    double oldGrowthRatio = new BigDecimal(oldGrowth)
                            .divide(new BigDecimal(memoryDetail.getOldAfterUsed()), 2, RoundingMode.HALF_UP)
                            .doubleValue();
                    // oldUsedRatio
                    double oldUsedRatio = new BigDecimal(memoryDetail.getOldAfterUsed())
                            .divide(new BigDecimal(memoryDetail.getOldAfterCommitted()), 2, RoundingMode.HALF_UP)
                            .doubleValue();
                    // conditions:
                    // 1.the young space reclaim memory ratio > YOUNG_MIN_RECLAIM_RATIO_COMPARE
                    // 2.the old space growth rate < OLD_MAX_GROWTH_RATIO_COMPARE
                    // 3.the old space used rate < OLD_MAX_USED_RATIO_COMPARE
                    if (youngerReclaimRatio > YOUNG_MIN_RECLAIM_RATIO_COMPARE
                            && oldGrowthRatio < OLD_MAX_GROWTH_RATIO_COMPARE
                            && oldUsedRatio < OLD_MAX_USED_RATIO_COMPARE) {
                        calculationTimes.addAndGet(1);
                    } else {
                        calculationTimes.set(0);
                    }
                    // The counter is not reset after suggesting, so each further qualifying GC at
                    // 32 or more calls doSuggest again unless intercept's sent-title check skips
                    // this method.
                    if (calculationTimes.get() >= CHECK_MINOR_GC_TIMES) {
                        doSuggest(jvm,
                                SuggestionDetail.builder()
                                        .label(SuggestionDetail.LABEL_GC).title(
                                        suggestion.getValue(
                                                "suggestion.title.memory.used.ratio"))
                                        .suggestion(
                                                suggestion.getValue("suggestion.memory.used.ratio"))
                                        .build(), false);

                    }
                });
    }

    @Override
    protected void clearSub(String jvm) {
        CALCULATION_TIMES_MAP.remove(jvm);
    }

    @Override
    protected void initSub(String jvmId) {
        // Replaces any existing counter, so re-initialising a JVM starts its streak from zero.
        CALCULATION_TIMES_MAP.put(jvmId, new AtomicInteger(0));
    }

}
