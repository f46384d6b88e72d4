package com.huawei.r2d2.be.server.monitor;

import com.huawei.r2d2.be.server.entity.DiscUsage;
import com.huawei.r2d2.be.server.entity.HttpMethod;
import com.huawei.r2d2.be.server.util.UsageHelper;

import java.util.Objects;

/**
 * DiscCheckInterceptor
 */
public abstract class DiscCheckInterceptor {
    /**
     * Entries are matched as substrings of the URL, not as exact paths.
     */
    private static final String[] REQUESTS_WRITE_STORAGE = new String[] {"start-record","/api/records/actions/upload"};

    /**
     * requests to reject when the disc usage state is danger
     *
     * @return rejected requests
     */
    public abstract String[] rejectedRequests();

    /**
     * get disc usage info
     *
     * @return disc usage info
     */
    public abstract DiscUsage currentDiscUsage();

    /**
     * write to storage requests
     *
     * @return storage requests
     */
    public String[] writeStorageRequests() {
        return REQUESTS_WRITE_STORAGE;
    }

    /**
     * The match is url.contains(entry), so url must not be null, and an empty entry would match
     * every URL.
     */
    private boolean isArrayContain(final String[] requests, final String url) {
        for (String request : requests) {
            if (url.contains(request)) {
                return true;
            }
        }
        return false;
    }

    /**
     * whether to intercept the request
     *
     * @param url    request url
     * @param method request method
     * @return intercept request or not
     */
    public boolean onIntercept(final String url, final String method) {
        // GET and DELETE are never blocked. A null method falls through to the disc checks.
        if (Objects.equals(method, HttpMethod.DELETE.name()) || Objects.equals(method, HttpMethod.GET.name())) {
            return false;
        }
        DiscUsage usage = currentDiscUsage();
        // Requests are allowed until the first usage reading exists.
        if (usage == null) {
            return false;
        }
        UsageHelper.DiscUsageState state = UsageHelper.calcDiscState(usage);
        // DANGER rejects the subclass's list, while FULL rejects only the storage-writing
        // requests.
        boolean isRejectAllCondition =
                state == UsageHelper.DiscUsageState.DANGER && isArrayContain(rejectedRequests(), url);
        boolean isRejectWritingOnlyCondition =
                state == UsageHelper.DiscUsageState.FULL && isArrayContain(writeStorageRequests(), url);
        return isRejectAllCondition || isRejectWritingOnlyCondition;
    }
}
