/*
 * Gathers at most one advice entry per title while pause events are fed to intercept, then writes
 * them out with saveSuggest. Each event is inspected by its type and by its GC cause string.
 * doSuggest builds a localized detail from a title key and a suggestion key and stores it in
 * insertion order. When a jvm id was given, doSuggest also pushes the detail to the shared
 * suggestion queue. The map is unsynchronized instance state, so one interceptor serves one parse
 * at a time.
 */
package com.huawei.r2d2.be.gc.interceptor;

import com.huawei.r2d2.be.gc.code.GcPhaseEnum;
import com.huawei.r2d2.be.gc.entity.FullGcEvent;
import com.huawei.r2d2.be.gc.entity.PauseYoungEvent;
import com.huawei.r2d2.be.gc.entity.base.GcLogEvent;
import com.huawei.r2d2.be.gc.entity.zgc.AllocationStallEvent;
import com.huawei.r2d2.be.profiling.suggest.SuggestionDetail;
import com.huawei.r2d2.be.profiling.suggest.SuggestionQueue;
import com.huawei.r2d2.be.server.util.JsonUtil;
import com.huawei.r2d2.be.server.util.LocaleUtil;
import com.huawei.r2d2.be.server.util.OptimizationSuggestion;
import com.huawei.r2d2.be.server.util.SuggestionConstant;
import com.huawei.thor.profiler.util.Strings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * GcLogSuggestionInterceptor: derives suggestions from the pause events of a parsed GC log.
 */
@Slf4j
public class GcLogSuggestionInterceptor {
    /**
     * These are matched as substrings of the cause, not by equality.
     */
    private static final String GC_CAUSE_EXPLICIT_GC = "System.gc()";
    private static final String GC_CAUSE_G1_HUMONGOUS = "G1 Humongous Allocation";
    private static final String GC_CAUSE_METADATA_GC = "Metadata GC Threshold";

    /**
     * Keyed by title key, so each suggestion is kept once however many pauses trigger it.
     */
    private final Map<String, SuggestionDetail> suggestMap = new LinkedHashMap<>();

    private final String jvm;

    /**
     * Reassigned only in the constructor. It supplies both the locale and the translated title and
     * text of every detail.
     */
    private OptimizationSuggestion suggestion;

    /**
     * suggestion
     *
     * @param jvm jvm, may be empty for an uploaded log
     */
    public GcLogSuggestionInterceptor(String jvm) {
        this.jvm = jvm;
        // Without a jvm the suggestion text uses OptimizationSuggestion(null); only a non-empty
        // jvm selects a profiling locale.
        suggestion = new OptimizationSuggestion(null);
        if (Strings.isNotEmpty(jvm)) {
            suggestion = new OptimizationSuggestion(LocaleUtil.getProfilingLocale(jvm));
        }
    }

    /**
     * Checks one pause event: explicit, humongous and metadata GCs by cause, evacuation failures,
     * ZGC allocation stalls and full GCs.
     *
     * @param event pause event
     */
    public void intercept(GcLogEvent event) {
        String gcCause = null;
        // A young pause can yield two suggestions: evacuation failure here, and a cause-based one
        // below.
        if (event instanceof PauseYoungEvent) {
            PauseYoungEvent pauseYoungEvent = (PauseYoungEvent) event;
            gcCause = pauseYoungEvent.getGcCause();
            if (pauseYoungEvent.isEvacuationFailed()) {
                doSuggest(SuggestionConstant.SUGGESTION_TITLE_EVACUATION_FAILED,
                        SuggestionConstant.SUGGESTION_EVACUATION_FAILED);
            }
        }
        // An allocation stall sets no cause. Because of the else-if, a FullGcEvent that is also a
        // stall event gets no full GC advice.
        if (event instanceof AllocationStallEvent) {
            doSuggest(SuggestionConstant.SUGGESTION_TITLE_ALLOCATION_STALL,
                    SuggestionConstant.SUGGESTION_ALLOCATION_STALL);
        } else if (event instanceof FullGcEvent) {
            gcCause = ((FullGcEvent) event).getGcCause();
            // The event's phase chooses which full GC text is used.
            fullGcSuggest(event.getGcPhase());
        }
        // Events of any other type, and pauses with no recorded cause, stop here.
        if (Objects.isNull(gcCause)) {
            return;
        }
        // CMS full GC causes carry a prefix, e.g. "Full GC:System.gc()", so causes are matched by
        // containment.
        if (gcCause.contains(GC_CAUSE_EXPLICIT_GC)) {
            doSuggest(SuggestionConstant.SUGGESTION_TITLE_SYSTEM_GC, SuggestionConstant.SUGGESTION_SYSTEM_GC);
        }
        if (gcCause.contains(GC_CAUSE_G1_HUMONGOUS)) {
            doSuggest(SuggestionConstant.SUGGESTION_TITLE_HUMONGOUS_ALLOCATION_GC,
                    SuggestionConstant.SUGGESTION_HUMONGOUS_ALLOCATION_GC_LOG);
        }
        if (gcCause.contains(GC_CAUSE_METADATA_GC)) {
            doSuggest(SuggestionConstant.SUGGESTION_TITLE_METASPACE_GC, SuggestionConstant.SUGGESTION_METASPACE_GC_LOG);
        }
    }

    /**
     * The full GC advice depends on the collector, which the phase tells apart.
     */
    private void fullGcSuggest(GcPhaseEnum phase) {
        String suggestionName = SuggestionConstant.SUGGESTION_FULL_GC_LOG;
        // Any phase other than these two keeps the generic full GC text.
        if (phase == GcPhaseEnum.PS_FULL_GC) {
            suggestionName = SuggestionConstant.SUGGESTION_PS_FULL_GC_LOG;
        }
        if (phase == GcPhaseEnum.CMS_FULL_GC) {
            suggestionName = SuggestionConstant.SUGGESTION_CMS_FULL_GC_LOG;
        }
        doSuggest(SuggestionConstant.SUGGESTION_TITLE_FULL_GC, suggestionName);
    }

    private void doSuggest(String titleName, String suggestionName) {
        // The first trigger wins. For example, once a parallel full GC has stored the PS text
        // under the full GC title, a later CMS full GC adds nothing, because the key is the title
        // and not the suggestion.
        if (suggestMap.containsKey(titleName)) {
            return;
        }
        SuggestionDetail detail = SuggestionDetail.builder()
                .label(SuggestionDetail.LABEL_GC_LOG)
                .locale(suggestion.getLocale())
                .titleName(titleName)
                .title(suggestion.getValue(titleName))
                .suggestionName(suggestionName)
                .suggestion(suggestion.getValue(suggestionName))
                .build();
        // The LinkedHashMap keeps suggestions in the order they were first triggered, which is
        // also the order they are serialized in.
        suggestMap.put(titleName, detail);
        // Without a jvm the detail is still kept locally and written by saveSuggest; only the
        // shared queue is skipped.
        if (Strings.isNotEmpty(jvm)) {
            SuggestionQueue.getInstance().addSuggest(jvm, detail);
        }
    }

    /**
     * save suggest
     *
     * @param dirPath directory the suggestion file is written to
     * @throws IOException IOException
     */
    public void saveSuggest(String dirPath) throws IOException {
        // Written as a map of title key to suggestion, the form GcLogServiceImpl reads back.
        String savePath = dirPath + File.separator + "suggestion";
        log.debug("suggest file name:{} ,suggest info: {}", "suggestion", JsonUtil.toJson(suggestMap));
        // The stream is buffered at 1024 bytes. try-with-resources flushes and closes it even when
        // writeObject throws.
        try (ObjectOutputStream out =
                new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(savePath), 1024))) {
            // This uses Java serialization of the whole map, so every detail must be Serializable.
            // An existing "suggestion" file is overwritten.
            out.writeObject(suggestMap);
        }
    }
}
