/*
 * Lazily created singleton that fetches a target JVM's launch arguments through the Spring-managed
 * GuardianService and waits at most 10 seconds for the answer.
 */
package com.huawei.r2d2.be.server.helper;

import com.huawei.r2d2.be.guardian.GuardianService;
import com.huawei.r2d2.be.server.util.SpringUtils;

import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GuardianHelper {
    /**
     * Looked up in the Spring context when the holder first builds the instance, so the context
     * must be ready before the first getInstance call.
     */
    private GuardianService guardianService = SpringUtils.getBean(GuardianService.class);

    private GuardianHelper() {
    }

    private static class Holder {
        private static GuardianHelper instance = new GuardianHelper();
    }

    public static GuardianHelper getInstance() {
        return Holder.instance;
    }

    public Properties getVmArguments(String physicalId, String pid) {
        try {
            return guardianService.getVmArguments(physicalId, pid).get(10L, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            log.error("get jvm argument occur error. stack : {}", e.getMessage());
            return new Properties();
        }
    }

}
