/*
 * Produces GC tuning suggestions for each monitored JVM and passes every response batch through
 * unchanged. initSub builds a per-JVM SuggestionInfo holding pause and throughput targets plus
 * counters, and clearSub removes it; intercept expects both that entry and the JVM's start info to
 * exist. On the first intercept for a JVM, the startup parameters are checked once (heap sizing,
 * OOM dump, GC logging, G1 young-gen sizing, CMS options). After that, every GC activity is
 * checked for tenuring threshold, premature promotion, throughput and pause time. Bits in
 * suggestionFlag record which suggestions were already sent, so each is sent at most once per JVM.
 */
package com.huawei.r2d2.be.profiling.interceptor.gc;

import com.huawei.r2d2.be.profiling.interceptor.GcCollectorEnum;
import com.huawei.r2d2.be.profiling.interceptor.chain.InterceptorChain;
import com.huawei.r2d2.be.profiling.suggest.SuggestionDetail;
import com.huawei.thor.profiler.message.GcActivity;
import com.huawei.thor.profiler.message.MemoryDetail;
import com.huawei.thor.profiler.message.ProfileResponse;
import com.huawei.thor.profiler.message.RuntimeState;
import com.huawei.thor.profiler.util.Strings;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

/**
 * gc 一般建议
 *
 */
@Slf4j
public class GcGeneralSuggestionInterceptor extends AbstractGcSuggestInterceptor {
    /**
     * Bit positions inside SuggestionInfo.suggestionFlag; a set bit means that suggestion is
     * already sent, and the check behind it is skipped from then on.
     */
    private static final int ONCE_FLAG_POS = 0;
    private static final int MTT_FLAG_POS = 1;
    private static final int PP_FLAG_POS = 2;
    private static final int THROUGHPUT_FLAG_POS = 3;
    private static final int PAUSE_TIME_FLAG_POS = 4;
    /**
     * Parameter name passed to getJvmStartParam by sendGCLogSuggestion on JVMs past JDK 8.
     */
    private static final String X_LOG = "Xlo";

    /**
     * Per-JVM suggestion state keyed by jvmId, filled by initSub and emptied by clearSub.
     */
    private Map<String, SuggestionInfo> suggestionHelperMap = new ConcurrentHashMap<>();

    @Override
    public List<ProfileResponse> intercept(List<ProfileResponse> response, InterceptorChain<ProfileResponse> interceptorChain,
            String jvmId) {
        // A JVM with no recorded start info gets no analysis at all, and the batch is returned as
        // it came.
        if (jvmStartInfoMap.get(jvmId) == null) {
            return response;
        }
        GcGeneralSuggestionInterceptor.SuggestionInfo suggestion = suggestionHelperMap.get(jvmId);
        // The ONCE bit makes the startup-parameter checks run only on the first batch for this
        // JVM; later batches only run the per-GC monitoring.
        if (validateBit(suggestion.getSuggestionFlag(), ONCE_FLAG_POS)) {
            analysisOnce(jvmId);
            suggestion.setSuggestionFlag(filledPosBit(suggestion.getSuggestionFlag(), ONCE_FLAG_POS));
        }
        for (ProfileResponse res : response) {
            RuntimeState runtimeState = res.getRuntimeState();
            // Each GC activity of each response is fed to monitoring in order, so the counters in
            // SuggestionInfo grow by one per activity.
            runtimeState.getGcActivitiesList().forEach(gcActivity -> monitoring(jvmId, gcActivity));
        }
        return response;
    }

    /**
     * Runs all startup-parameter checks in a fixed order. These checks carry no flag bits of their
     * own, so their suggestions rely on the ONCE bit in intercept to be sent only once.
     */
    private void analysisOnce(String jvmId) {
        AbstractGcSuggestInterceptor.JvmStartInfo jvmStartInfo = jvmStartInfoMap.get(jvmId);
        sentXmxAndOOM(jvmId, jvmStartInfo);
        sendGCLogSuggestion(jvmId, jvmStartInfo);
        sendG1Xmn(jvmId, jvmStartInfo);
        sendCMSSuggestion(jvmId, jvmStartInfo);
    }

    /**
     * 每次gc活动时的监控
     * @param jvmId
     * @param gcActivity 每次gc的结果
     */
    private void monitoring(String jvmId, GcActivity gcActivity) {
        SuggestionInfo suggestion = suggestionHelperMap.get(jvmId);
        // gcCount is raised before the checks, so sendThroughput sees a count that includes the
        // current activity.
        suggestion.setGcCount(suggestion.getGcCount() + 1);
        JvmStartInfo helper = jvmStartInfoMap.get(jvmId);
        sendMaxTenuringThreshold(jvmId, gcActivity, suggestion);
        sendPrematurePromotion(jvmId, gcActivity, suggestion, helper);
        sendThroughput(jvmId, gcActivity, suggestion);
    }

    /**
     * 最大生存期建议
     * @param jvmId
     * @param gcActivity
     * @param suggestionInfo
     */
    private void sendMaxTenuringThreshold(String jvmId, GcActivity gcActivity, SuggestionInfo suggestionInfo) {
        // Only activities named "ConcurrentMarkSweep" are checked, and only until the MTT bit is
        // set; the parameter value must parse as an int.
        if (validateBit(suggestionInfo.getSuggestionFlag(), MTT_FLAG_POS) && Objects.equals(gcActivity.getGcName(), "ConcurrentMarkSweep")) {
            String maxTenuringThreshold = getJvmStartParam(jvmId, "MaxTenuringThreshold", true).orElse(null);
            // A threshold below 15 triggers the suggestion, for example MaxTenuringThreshold=6; an
            // absent or empty value skips it and leaves the bit clear, so the check repeats on
            // later CMS activities.
            if (Strings.isNotEmpty(maxTenuringThreshold) && Integer.parseInt(maxTenuringThreshold) < 15) {
                super.doSuggest(jvmId, SuggestionDetail.builder().label(SuggestionDetail.LABEL_GC)
                                .title(suggestion.getValue("suggestion.title.gc.max.tenuring.threshold"))
                                .suggestion(suggestion.getValue("suggestion.gc.max.tenuring.threshold", maxTenuringThreshold)).build(),
                        false);
                suggestionInfo.setSuggestionFlag(filledPosBit(suggestionInfo.getSuggestionFlag(), MTT_FLAG_POS));
            }
        }
    }

    /**
     * 计算不同垃圾回收器吞吐量、暂停目标暂停时间等
     *
     * @param jvmId
     * @param gcActivity
     * @param suggestion
     */
    private void sendThroughput(String jvmId, GcActivity gcActivity, SuggestionInfo suggestion) {
        double throughput = gcActivity.getThroughput();
        log.debug("throughput:{}", throughput);
        // The throughput check runs while its bit is clear and a nonzero target lies above the
        // measured value. With target 99.0 and throughput 97.5, the suggestion quotes "99.0%" and
        // "97.5%".
        if (validateBit(suggestion.getSuggestionFlag(), THROUGHPUT_FLAG_POS) && validateThroughput(suggestion.getTargetThroughput(), throughput)) {
            String suggestions = this.suggestion.getValue("suggestion.throughput",
                    suggestion.getTargetThroughput() + "%", throughput + "%") + this.suggestion.getValue("suggestion.gc.selector");
            super.doSuggest(jvmId, SuggestionDetail.builder().label(SuggestionDetail.LABEL_GC)
                    .title(this.suggestion.getValue("suggestion.title.throughput"))
                    .suggestion(suggestions).build(), false);
            suggestion.setSuggestionFlag(filledPosBit(suggestion.getSuggestionFlag(), THROUGHPUT_FLAG_POS));
        } else {
            // gcActivity的getPauseTime是微秒
            long pauseTime = gcActivity.getPauseTime() / 1000;
            // The pause check runs whenever the throughput suggestion is not sent in this call,
            // including after the THROUGHPUT bit is already set.
            if (validateBit(suggestion.getSuggestionFlag(), PAUSE_TIME_FLAG_POS)) {
                if (pauseTime > suggestion.getMaxPauseTime()) {
                    suggestion.setOverMaxPauseTimeCount(suggestion.getOverMaxPauseTimeCount() + 1);
                }
                // Under 15 GCs the ratio is not judged yet, although over-limit pauses are still
                // counted above.
                if (suggestion.getGcCount() < 15) {
                    return;
                }
                // Share of GCs within the pause goal. With gcCount 20 and 3 over the limit, per =
                // 17 / 20 * 100 = 85, below 90, so the suggestion reports "85.00%".
                double per = ((double) (suggestion.getGcCount() - suggestion.getOverMaxPauseTimeCount()) / suggestion.getGcCount()) * 100;
                if (per < 90D) {
                    String suggestions = this.suggestion.getValue("suggestion.max.pause.time", suggestion.getMaxPauseTime(), suggestion.getGcCount(),
                            BigDecimal.valueOf(per).setScale(2, RoundingMode.HALF_UP) + "%") + this.suggestion.getValue("suggestion.gc.selector");
                    super.doSuggest(jvmId,
                            SuggestionDetail.builder().label(SuggestionDetail.LABEL_GC)
                                    .title(this.suggestion.getValue("suggestion.title.max.pause.time"))
                                    .suggestion(suggestions).build(),
                            false);
                    suggestion.setSuggestionFlag(filledPosBit(suggestion.getSuggestionFlag(), PAUSE_TIME_FLAG_POS));
                }
            }
        }
    }

    /**
     * g1或zgc不会使用
     *
     * 注意事项：对象要经过Survivor移动到老年代，如果GC后Survivor大小上次使用量较多并一直保持，有可能出现提前晋升
     * @param jvmId
     * @param gcActivity
     * @param suggestion
     * @param helper
     */
    private void sendPrematurePromotion(String jvmId, GcActivity gcActivity, SuggestionInfo suggestion, JvmStartInfo helper) {
        MemoryDetail memoryDetail = gcActivity.getMemoryDetail();
        // Skipped for G1 and ZGC, and once the PP bit is set.
        if (!(GcCollectorEnum.G1.equals(helper.getGcCollectorEnum()) || GcCollectorEnum.ZGC.equals(helper.getGcCollectorEnum()))
                && validateBit(suggestion.getSuggestionFlag(), PP_FLAG_POS)) {
            long survivorAfterCommitted = memoryDetail.getSurvivorAfterCommitted();
            long survivorAfterUsed = memoryDetail.getSurvivorAfterUsed();
            log.debug("survivorAfterCommitted:{},survivorAfterUsed:{}", survivorAfterCommitted, survivorAfterUsed);
            // A zero committed survivor size would make the ratio below undefined, so it is
            // rejected with IllegalStateException.
            if (survivorAfterCommitted == 0) {
                throw new IllegalStateException("survivor after committed mustn't be equal to 0");
            }
            // For example 900 used of 1000 committed gives 0.9, above 0.8, so the count grows.
            double usePercent = (double) survivorAfterUsed / survivorAfterCommitted;
            if (usePercent > 0.8D) {
                suggestion.setFullSurvivorCount(suggestion.getFullSurvivorCount() + 1);
            }
            // The count is cumulative and need not be consecutive; the sixth GC with a survivor
            // space over 80% full triggers the suggestion.
            if (suggestion.getFullSurvivorCount() > 5) {
                    super.doSuggest(jvmId,
                            SuggestionDetail.builder().label(SuggestionDetail.LABEL_GC)
                                    .title(this.suggestion.getValue("suggestion.title.gc.premature.promotion"))
                                    .suggestion(this.suggestion.getValue("suggestion.gc.premature.promotion")).build(),
                            false);
                    suggestion.setSuggestionFlag(filledPosBit(suggestion.getSuggestionFlag(), PP_FLAG_POS));
            }
        }
    }

    /**
     * G1下设置了Xmn、NewSize或NewRatio时给出建议
     */
    private void sendG1Xmn(String jvmId, JvmStartInfo jvmStartInfo) {
        // For G1 only, setting any one of Xmn, NewSize or NewRatio is enough to send a single
        // suggestion.
        if (GcCollectorEnum.G1.equals(jvmStartInfo.getGcCollectorEnum())) {
            Optional<String> xmnValue = getJvmStartParam(jvmId, "Xmn", false);
            Optional<String> newSize = getJvmStartParam(jvmId, "NewSize", false);
            Optional<String> newRation = getJvmStartParam(jvmId, "NewRatio", false);
            if (xmnValue.isPresent() || newSize.isPresent() || newRation.isPresent()) {
                super.doSuggest(jvmId, SuggestionDetail.builder().label(SuggestionDetail.LABEL_OVERVIEW)
                        .title(suggestion.getValue("suggestion.title.xmn"))
                        .suggestion(suggestion.getValue("suggestion.xmn")).build(), false);
            }
        }
    }

    /**
     * Xms等于Xmx
     *
     * 指定dump当前内存堆内存快照内存出现OOM
     * @param jvmId
     * @param jvmStartInfo
     */
    private void sentXmxAndOOM(String jvmId, JvmStartInfo jvmStartInfo) {
        Optional<String> xmxValue = getJvmStartParam(jvmId, "Xmx", false);
        Optional<String> xmsValue = getJvmStartParam(jvmId, "Xms", false);
        // The suggestion is sent when Xmx is absent, or when Xmx and Xms differ, including when
        // only Xms is absent.
        if (xmxValue.isEmpty() || !Objects.equals(xmxValue.orElse(null), xmsValue.orElse(null))) {
            super.doSuggest(jvmId, SuggestionDetail.builder().label(SuggestionDetail.LABEL_OVERVIEW)
                            .title(suggestion.getValue("suggestion.title.xmx.xms"))
                            .suggestion(suggestion.getValue("suggestion.xmx.xms")).build(), false);
        }
        Optional<String> heapDumpOnOOM = getJvmStartParam(jvmId, "HeapDumpOnOutOfMemoryError", false);
        // Any value other than the exact string "true", or no value at all, triggers the heap-dump
        // suggestion.
        if (heapDumpOnOOM.isEmpty() || !Objects.equals(heapDumpOnOOM.get(), "true")) {
            super.doSuggest(jvmId, SuggestionDetail.builder().label(SuggestionDetail.LABEL_OVERVIEW)
                            .title(suggestion.getValue("suggestion.title.heap.dump.oom.error"))
                            .suggestion(suggestion.getValue("suggestion.heap.dump.oom.error")).build(), false);
        }
    }

    /**
     * 有关cms的JVM参数
     * @param jvmId
     * @param jvmStartInfo
     */
    private void sendCMSSuggestion(String jvmId, JvmStartInfo jvmStartInfo) {
        if (GcCollectorEnum.CMS.equals(jvmStartInfo.getGcCollectorEnum())) {
            Optional<String> compaction = getJvmStartParam(jvmId, "CMSFullGCsBeforeCompaction", false);
            // The compaction suggestion applies only to JVMs not past JDK 8, and only when
            // CMSFullGCsBeforeCompaction is unset.
            if (!jvmStartInfo.isOverJDK8() && compaction.isEmpty()) {
                super.doSuggest(jvmId, SuggestionDetail.builder().label(SuggestionDetail.LABEL_OVERVIEW)
                                .title(suggestion.getValue("suggestion.title.cms.gc.compaction"))
                                .suggestion(suggestion.getValue("suggestion.cms.gc.compaction")).build(), false);
            }
            Optional<String> useCMSInitOccupancyOnly = getJvmStartParam(jvmId, "UseCMSInitiatingOccupancyOnly", false);
            Optional<String> fraction = getJvmStartParam(jvmId, "CMSInitiatingOccupancyFraction", false);
            // Both conditions must hold: UseCMSInitiatingOccupancyOnly equal to "true", and a
            // fraction above 92, for example 95. The fraction must parse as an int.
            if (useCMSInitOccupancyOnly.isPresent() && Objects.equals(useCMSInitOccupancyOnly.get(), "true") && fraction.isPresent()
                    && Integer.parseInt(fraction.get()) > 92) {
                super.doSuggest(jvmId, SuggestionDetail.builder().label(SuggestionDetail.LABEL_OVERVIEW)
                                .title(suggestion.getValue("suggestion.title.cms.gc.occupancy.fraction"))
                                .suggestion(suggestion.getValue("suggestion.cms.gc.occupancy.fraction")).build(), false);
            }
        }
    }

    private void sendGCLogSuggestion(String jvmId, JvmStartInfo jvmStartInfo) {
        // JVMs past JDK 8 are checked for the unified logging options, and older JVMs for the
        // legacy GC log options.
        if (jvmStartInfo.isOverJDK8()) {
            Optional<String> logAll = getJvmStartParam(jvmId, X_LOG, false);
            // The mere presence of this parameter triggers the suggestion; its value is not
            // inspected.
            if (!logAll.isEmpty()) {
                String suggestion = this.suggestion.getValue("suggestion.print.all.log.jdk");
                super.doSuggest(jvmId,
                        SuggestionDetail.builder().label(SuggestionDetail.LABEL_OVERVIEW)
                                .title(this.suggestion.getValue("suggestion.title.print.unAll.log"))
                                .suggestion(suggestion).build(),
                        false);
            }
            Optional<String> loggc = getJvmStartParam(jvmId, "log:gc", false);
            if (loggc.isEmpty()) {
                super.doSuggest(jvmId,
                        SuggestionDetail.builder().label(SuggestionDetail.LABEL_OVERVIEW)
                                .title(this.suggestion.getValue("suggestion.title.print.gc.log"))
                                .suggestion(this.suggestion.getValue("suggestion.print.gc.log.jdk8.above")).build(),
                        false);
            }
            // Runs only when log:gc is present, so at most one of the two log:gc suggestions is
            // sent; rotation counts as configured when the value contains "filecount".
            if (loggc.isPresent() && !loggc.get().contains("filecount")) {
                super.doSuggest(jvmId,
                        SuggestionDetail.builder().label(SuggestionDetail.LABEL_OVERVIEW)
                                .title(this.suggestion.getValue("suggestion.title.scrolling.gc.log"))
                                .suggestion(this.suggestion.getValue("suggestion.scrolling.gc.log.jdk8.above")).build(),
                        false);
            }
        } else {
            Optional<String> loggc = getJvmStartParam(jvmId, "loggc", false);
            if (loggc.isEmpty()) {
                super.doSuggest(jvmId,
                        SuggestionDetail.builder().label(SuggestionDetail.LABEL_OVERVIEW)
                                .title(this.suggestion.getValue("suggestion.title.print.gc.log"))
                                .suggestion(this.suggestion.getValue("suggestion.print.gc.log.jdk8")).build(),
                        false);
            }
            Optional<String> numberOfGCLogFiles = getJvmStartParam(jvmId, "NumberOfGCLogFiles", false);
            Optional<String> gcLogFileSize = getJvmStartParam(jvmId, "GCLogFileSize", false);
            // Rotation counts as configured only when both NumberOfGCLogFiles and GCLogFileSize
            // are given; with loggc absent, only the suggestion above is sent.
            if (loggc.isPresent() && (numberOfGCLogFiles.isEmpty() || gcLogFileSize.isEmpty())) {
                super.doSuggest(jvmId,
                        SuggestionDetail.builder().label(SuggestionDetail.LABEL_OVERVIEW)
                                .title(this.suggestion.getValue("suggestion.title.scrolling.gc.log"))
                                .suggestion(this.suggestion.getValue("suggestion.scrolling.gc.log.jdk8")).build(),
                        false);
            }
        }
    }

    @Override
    protected void clearSub(String jvmId) {
        // Drops the per-JVM state, so a later intercept for this jvmId needs initSub to run again
        // first.
        suggestionHelperMap.remove(jvmId);
    }

    @Override
    protected void initSub(String jvmId) {
        SuggestionInfo suggestionHelper = new SuggestionInfo();
        Optional<String> maxGCPauseMillis = getJvmStartParam(jvmId, "MaxGCPauseMillis", true);
        if (maxGCPauseMillis.isEmpty()) {
            // Without MaxGCPauseMillis, the pause goal defaults to 200 ms.
            suggestionHelper.setMaxPauseTime(200L);
        } else {
            suggestionHelper.setMaxPauseTime(Long.parseLong(maxGCPauseMillis.get()));
        }
        Optional<String> gcTimeRatio = getJvmStartParam(jvmId, "GCTimeRatio", true);
        if (gcTimeRatio.isPresent()) {
            // 吞吐量=GCTimeRatio/(1+GCTimeRatio)，所以GCTimeRatio要大于等于0
            if (Double.parseDouble(gcTimeRatio.get()) < 0) {
                throw new IllegalStateException("gc time ratio mustn't be less than 0");
            }
            // For example GCTimeRatio 19 gives 19 / 20 * 100 = 95.00; without GCTimeRatio the
            // target stays 0, which turns the throughput check off.
            double targetThroughput = Double.parseDouble(gcTimeRatio.get()) / (1D + Double.parseDouble(gcTimeRatio.get())) * 100;
            suggestionHelper.setTargetThroughput(roundToTwoDecimals(targetThroughput));
        }
        suggestionHelperMap.put(jvmId, suggestionHelper);
    }

    private boolean validateBit(int value, int pos) {
        // Returns true while the bit is still clear, meaning the suggestion is not yet sent. For
        // value 5 (binary 101) and pos 2, 5 & 4 is nonzero, so it returns false.
        return (value & (1 << pos)) == 0;
    }

    private int filledPosBit(int value, int pos) {
        // Sets one bit and keeps the others; for value 1 and pos 3 the result is 9.
        return value | (1 << pos);
    }

    private boolean validateThroughput(double targetThroughput, double throughput) {
        // A target of effectively zero, the default when GCTimeRatio is absent, disables the
        // throughput comparison.
        if (Math.abs(targetThroughput) < 1e-10) {
            return false;
        }
        return throughput < targetThroughput;
    }

    private double roundToTwoDecimals(double number) {
        // HALF_UP at two places, so 95.456 becomes 95.46.
        return BigDecimal.valueOf(number).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * maxPauseTime表示应用程序最大停顿时间
     * gcCount表示已发生的gc次数
     * overMaxPauseTimeCount表示超过最大暂停时间的次数
     * fullSurvivorCount表示Survivor超过80%的次数
     */
    @Data
    private static class SuggestionInfo {
        /**
         * Bit set indexed by the *_FLAG_POS constants; starts at 0, meaning no suggestion sent
         * yet.
         */
        private int suggestionFlag;
        /**
         * Target throughput in percent derived from GCTimeRatio; 0 when unset.
         */
        private double targetThroughput;
        private long maxPauseTime;
        private int overMaxPauseTimeCount;
        private int gcCount;
        private int fullSurvivorCount;
    }
}
