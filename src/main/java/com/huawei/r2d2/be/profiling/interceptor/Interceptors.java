package com.huawei.r2d2.be.profiling.interceptor;

import com.huawei.r2d2.be.profiling.interceptor.chain.InterceptorChain;
import com.huawei.r2d2.be.profiling.interceptor.chain.InterceptorChainImpl;
import com.huawei.r2d2.be.profiling.interceptor.connpool.IdleTimeoutInterceptor;
import com.huawei.r2d2.be.profiling.interceptor.connpool.MinimumIdleInterceptor;
import com.huawei.r2d2.be.profiling.interceptor.gc.GcGeneralSuggestionInterceptor;
import com.huawei.r2d2.be.profiling.interceptor.gc.GcSuggestionInterceptor;
import com.huawei.thor.profiler.message.ProfileEvent;
import com.huawei.thor.profiler.message.ProfileResponse;

import java.util.Arrays;

/**
 * 拦截器组
 */
public final class Interceptors {
    /**
     * 连接池建议拦截器
     */
    public static final InterceptorChain<ProfileEvent> CONN_POOL_SUGGEST_INTERCEPTOR_CHAIN =
            new InterceptorChainImpl<>(Arrays.asList(new IdleTimeoutInterceptor(), new MinimumIdleInterceptor()));

    /**
     * gc建议拦截器
     */
    public static final InterceptorChain<ProfileResponse> GC_SUGGEST_INTERCEPTOR_CHAIN =
            new InterceptorChainImpl<>(Arrays.asList(new GcSuggestionInterceptor(), new GcGeneralSuggestionInterceptor()));
}
