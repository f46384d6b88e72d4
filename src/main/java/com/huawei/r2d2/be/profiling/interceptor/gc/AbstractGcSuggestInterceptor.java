/*
 * Base class for interceptors of profile responses that send GC tuning suggestions for each JVM.
 * init must run first: it caches the JVM's start info and an empty set of sent titles in static
 * maps keyed by JVM id, calls the subclass hook, then builds the suggestion helper for the JVM's
 * locale. Subclasses call doSuggest to queue suggestions and getJvmStartParam to read start
 * parameters. clear removes both map entries and then calls the subclass cleanup hook. Because the
 * maps are static, all subclass instances share the entries for a given JVM id.
 */
package com.huawei.r2d2.be.profiling.interceptor.gc;

import com.huawei.r2d2.be.profiling.interceptor.GcCollectorEnum;
import com.huawei.r2d2.be.profiling.interceptor.Interceptor;
import com.huawei.r2d2.be.profiling.suggest.SuggestionDetail;
import com.huawei.r2d2.be.profiling.suggest.SuggestionQueue;
import com.huawei.r2d2.be.server.helper.SuggestionHelper;
import com.huawei.r2d2.be.server.util.LocaleUtil;
import com.huawei.r2d2.be.server.util.OptimizationSuggestion;
import com.huawei.r2d2.be.server.websocket.event.ProfileRequest;
import com.huawei.thor.profiler.message.ProfileResponse;
import com.huawei.thor.profiler.util.Strings;

import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

/**
 * 切面拦截器
 *
 * 拦截ProfileResponse消息体
 */
@Slf4j
public abstract class AbstractGcSuggestInterceptor implements Interceptor<ProfileResponse> {

    /**
     * JVM进程已建议信息
     * 如果建议中标题相同，则认为建议相同，则不会重复发送相同的建议信息
     * 假设当前jvm中抛出的suggestion可能为重复项，为了保证suggestion不重复，因此使用set进行存储
     */
    protected static Map<String, CopyOnWriteArraySet<String>> existSuggestionMap = new ConcurrentHashMap<>();

    /**
     * jvm启动参数及GC类型信息Map
     */
    protected static Map<String, JvmStartInfo> jvmStartInfoMap = new ConcurrentHashMap<>();

    @Data
    public static class JvmStartInfo {

        /**
         * jvm中使用Collector
         */
        private GcCollectorEnum gcCollectorEnum;

        /**
         * jvm启动参数和其他信息
         */
        private Properties jvmArgsProp;

        /**
         * Second property set, read by getJvmStartParam only as a fallback when the start
         * arguments lack a parameter.
         */
        private Properties vmFlagsProp;

        private boolean isOverJDK8;
    }

    /**
     * 具体的业务信息抽取
     */
    protected OptimizationSuggestion suggestion;

    @Override
    public void init(ProfileRequest request) {

        String jvmId = request.getJvmId();

        /**
         *  初始化jvm启动数据信息Map
         */
        initJvmStartInfoMap(request);

        /**
         *  初始化存储相同标题的建议，相同标题不会重复添加
         */
        initSuggestionMap(jvmId);

        initSub(jvmId);

        /**
         * 具体的业务信息抽取
         */
        suggestion = new OptimizationSuggestion(LocaleUtil.getProfilingLocale(jvmId));
    }

    /**
     * 初始化jvm启动数据信息Map
     */
    private void initJvmStartInfoMap(ProfileRequest request){
        // Start info is fetched once per JVM id and reused by later inits until clear removes it.
        if(jvmStartInfoMap.get(request.getJvmId())==null){

            /**
             * 获取基础信息
             */
            JvmStartInfo jvmStartInfo = SuggestionHelper.getInstance().getBaseInfo(request, 3);

            jvmStartInfoMap.put(request.getJvmId(), jvmStartInfo);
        }
    }

    private void initSuggestionMap(String jvm){
        // An existing title set is kept, so titles already sent stay deduplicated across repeated
        // inits.
        if(existSuggestionMap.get(jvm)==null){
            existSuggestionMap.put(jvm, new CopyOnWriteArraySet<>());
        }
    }

    /**
     * Empty hook, run after both shared maps are filled, for subclass setup for one JVM.
     */
    protected void initSub(String jvm){
    }

    @Override
    public void clear(String jvmId) {

        jvmStartInfoMap.remove(jvmId);

        existSuggestionMap.remove(jvmId);

        clearSub(jvmId);
    }

    /**
     * Empty hook, run after the shared entries for the JVM are removed.
     */
    protected void clearSub(String jvm){
    }

    protected void doSuggest(String jvm, SuggestionDetail detail, boolean isRepeatedSend) {
        // Nothing is queued unless init created a title set for this JVM, so suggestions made
        // after clear are dropped.
        Optional.ofNullable(
            existSuggestionMap.get(jvm)
        ).ifPresent(suggestionSet -> {
            //是否重复发送（只要有一次建议即可）
            if (isRepeatedSend) {
                SuggestionQueue.getInstance().addSuggest(jvm, detail);
            } else if (suggestionSet.add(detail.getTitle())) {
                // Set.add returns false for a title already present, so with two details titled
                // "A" only the first is queued.
                SuggestionQueue.getInstance().addSuggest(jvm, detail);
            }
        });
    }

    /**
     * Empty or missing values count as absent; start arguments are checked first, and VM flags
     * only when isObtainVmFlags is true.
     */
    protected Optional<String> getJvmStartParam(String jvm, String param, boolean isObtainVmFlags){

        JvmStartInfo jvmStartInfo = jvmStartInfoMap.get(jvm);

        Optional<String> paramOptional = Optional.ofNullable(jvmStartInfo)
            .map(JvmStartInfo::getJvmArgsProp)                             // map only when got an jvmPro from jvmsProMap
            .map(jvmArgPro -> jvmArgPro.getProperty(param))      // get the args param string from the properties
            .filter(Strings::isNotEmpty);

        if(paramOptional.isEmpty() && isObtainVmFlags){
            paramOptional = Optional.ofNullable(jvmStartInfo)
                .map(JvmStartInfo::getVmFlagsProp)                             // map only when got an jvmPro from jvmsProMap
                .map(jvmArgPro -> jvmArgPro.getProperty(param))      // get the args param string from the properties
                .filter(Strings::isNotEmpty);
        }

        return paramOptional;
    }

}
