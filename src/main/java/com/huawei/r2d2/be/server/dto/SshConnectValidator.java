/*
 * Throttles SSH connection attempts by counting errors: addError stamps the time and bumps the
 * count, and canConnect refuses once ten errors build up. The count resets only after five minutes
 * pass with no new error.
 */
package com.huawei.r2d2.be.server.dto;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class SshConnectValidator {
    private static final long MAX_WAIT_TIME = 5 * 60 * 1000;
    private static final int MAX_CHECK_TIMES = 10;
    private AtomicLong lastErrorTimestamp = new AtomicLong(0);
    private AtomicInteger errorTimes = new AtomicInteger(0);


    public boolean checkErrorTimesNeedClear() {
        // The timestamp starts at 0, so before any error this is true and the count starts clear.
        return System.currentTimeMillis() - lastErrorTimestamp.get() > MAX_WAIT_TIME;
    }

    public boolean canConnect() {
        if (checkErrorTimesNeedClear()) {
            errorTimes.set(0);
        }

        return errorTimes.get() < MAX_CHECK_TIMES;
    }

    public void addError() {
        lastErrorTimestamp.set(System.currentTimeMillis());
        errorTimes.addAndGet(1);
    }
}
