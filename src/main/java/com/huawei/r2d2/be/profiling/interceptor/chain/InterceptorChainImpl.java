/*
 * Runs a fixed list of interceptors as a chain: each call hands the current interceptor this
 * chain, so a nested intercept call from it moves on to the next one, while a per-thread index
 * tracks the position and init and clear go to every interceptor.
 */
package com.huawei.r2d2.be.profiling.interceptor.chain;

import com.huawei.r2d2.be.profiling.interceptor.Interceptor;
import com.huawei.r2d2.be.server.websocket.event.ProfileRequest;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class InterceptorChainImpl<R> implements InterceptorChain<R> {
    /**
     * 拦截器
     */
    private final List<Interceptor<R>> interceptors;

    /**
     * 拦截器大小
     */
    private final int size;

    /**
     * 索引
     */
    private final ThreadLocal<Integer> idx = ThreadLocal.withInitial(() -> 0);

    public InterceptorChainImpl(List<Interceptor<R>> interceptors) {
        Objects.requireNonNull(interceptors);
        this.interceptors = interceptors;
        this.size = interceptors.size();
    }

    @Override
    public synchronized List<R> intercept(List<R> response, String jvmId) {
        if (Objects.isNull(response)) {
            return null;
        }
        // Each step works on a new copy-on-write list, so the caller's list is not changed here.
        List<R> res = new CopyOnWriteArrayList<>(response);
        // With two interceptors: the outer call runs index 0, its nested call runs index 1, and a
        // third nested call finds tmp equal to size, resets the index and returns the list
        // unchanged.
        int tmp = idx.get();
        try {
            if (tmp < size) {
                idx.set(tmp + 1);
                res = interceptors.get(tmp).intercept(res, this, jvmId);
            } else {
                idx.set(0);
            }
        } finally {
            // Only the outermost call resets the index, so the next top-level call starts at the
            // first interceptor even when an interceptor threw or never called back.
            if (tmp == 0) {
                idx.set(0);
            }
        }
        return res;
    }

    @Override
    public synchronized void clear(String jvmId) {
        for (Interceptor<R> interceptor : interceptors) {
            interceptor.clear(jvmId);
        }
    }

    @Override
    public void init(ProfileRequest request) {
        for (Interceptor<R> interceptor : interceptors) {
            interceptor.init(request);
        }
    }
}
