package com.huawei.r2d2.be.profiling.interceptor;

import com.huawei.r2d2.be.profiling.interceptor.chain.InterceptorChain;
import com.huawei.r2d2.be.server.websocket.event.ProfileRequest;

import java.util.List;

/**
 * interceptor
 */
public interface Interceptor<R> {
    /**
     * 拦截生效
     * @param response profile response
     * @param interceptorChain interceptor chain
     * @param jvmId jvm id
     * @return result
     */
    List<R> intercept(List<R> response, InterceptorChain<R> interceptorChain, String jvmId);

    /**
     * clear
     * @param jvmId jvm id
     */
    void clear(String jvmId);

    /**
     * init
     * @param request profile request
     */
    void init(ProfileRequest request);
}
