/*
 * Collects optimization suggestions for one thread-dump parse and saves them to disk. The
 * constructor chooses a locale-specific message source when a jvm value is given, and the reader
 * sets the deadlock flag through the Lombok setter. intercept() then builds the deadlock
 * suggestion if that flag is set, and passes each new suggestion to the local list and, for a
 * non-empty jvm, to the shared SuggestionQueue. saveSuggest serializes the accumulated list, so it
 * has to run after intercept() to include anything.
 */
package com.huawei.r2d2.be.thread.interceptor;

import com.huawei.r2d2.be.profiling.suggest.SuggestionDetail;
import com.huawei.r2d2.be.profiling.suggest.SuggestionQueue;
import com.huawei.r2d2.be.server.util.JsonUtil;
import com.huawei.r2d2.be.server.util.LocaleUtil;
import com.huawei.r2d2.be.server.util.OptimizationSuggestion;
import com.huawei.thor.profiler.util.Strings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * ThreadDumpSuggestionInterceptor
 */
@Slf4j
@Setter
public class ThreadDumpSuggestionInterceptor {
    
    /**
     * Suggestions recorded so far; doSuggest checks it with equals to skip duplicates, and
     * saveSuggest writes it out.
     */
    private List<SuggestionDetail> suggestList = new ArrayList<>();
    
    private String jvm;
    
    private OptimizationSuggestion suggestion;
    
    /**
     * Set to true by the reader when the dump contains a deadlock; it is the only condition that
     * produces a suggestion here.
     */
    private Boolean isDeadLock = false;
    
    /**
     * suggestion
     * 
     * @param jvm jvm
     */
    public ThreadDumpSuggestionInterceptor(String jvm) {
        this.jvm = jvm;
        // Created first with a null locale so suggestion is never null when jvm is null or empty;
        // a non-empty jvm replaces it below.
        suggestion = new OptimizationSuggestion(null);
        if (Strings.isNotEmpty(jvm)) {
            suggestion = new OptimizationSuggestion(LocaleUtil.getProfilingLocale(jvm));
        }
    }
    
    /**
     * intercept
     */
    public void intercept() {
        List<SuggestionDetail> threadSuggestionDetails = getThreadDumpSuggestionDetail();
        if (!threadSuggestionDetails.isEmpty()) {
            threadSuggestionDetails.forEach(item -> doSuggest(jvm, item));
            
        }
    }
    
    private List<SuggestionDetail> getThreadDumpSuggestionDetail() {
        List<SuggestionDetail> suggestions = new ArrayList<>();
        if (isDeadLock) {
            // Base builder holding label 6 and the chosen locale; toBuilder copies them into the
            // entry, whose title and text are looked up by message key.
            SuggestionDetail builder = SuggestionDetail.builder().label(6)
                .locale(suggestion.getLocale()).build();
            suggestions.add(builder.toBuilder()
                .titleName("suggestion.title.thread.deadlock")
                .title(this.suggestion.getValue("suggestion.title.thread.deadlock"))
                .suggestionName("suggestion.thread.deadlock")
                .suggestion(this.suggestion.getValue("suggestion.thread.deadlock")).build());
        }
        return suggestions;
    }
    
    private void doSuggest(String jvm, SuggestionDetail detail) {
        // Calling intercept more than once therefore queues the same suggestion only once.
        if (suggestList.contains(detail)) {
            return;
        }
        suggestList.add(detail);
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
        // The file name is fixed, so saving twice into the same directory overwrites the earlier
        // file.
        String savePah = dirPath + File.separator + "suggestion";
        log.debug("suggest file name:{} ,suggest info: {}", "suggestion", JsonUtil.toJson(suggestList));
        try (ObjectOutputStream out =
            new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(savePah), 1024))) {
            // The whole list is written as one serialized Java object and must be read back with
            // an ObjectInputStream and the same SuggestionDetail class.
            out.writeObject(suggestList);
        }
    }
    
}
