/*
 * Checks, per group and JVM, whether a profiling agent has connected ten seconds after a
 * subscribe. Subscribing starts a named checker thread and stores it in a concurrent map under the
 * key "gid|jvmId". After sleeping, the thread runs a consumer that calls the listener's onError
 * only if the JVM record exists, is still PROFILING, and the daemon has no agent session for gid
 * and vid. Unsubscribing interrupts and removes the checker, so a checker stopped during its sleep
 * never fires.
 */
package com.huawei.r2d2.be.profiling.network;

import com.huawei.r2d2.be.profiling.ProfilingAgentInfo;
import com.huawei.r2d2.be.profiling.session.ProfileSession;
import com.huawei.r2d2.be.server.entity.Jvm;
import com.huawei.r2d2.be.server.entity.ProfileState;
import com.huawei.r2d2.be.server.repository.JvmRepository;
import com.huawei.thor.profiler.server.ProfilerDaemon;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ProfilingAgentNetworkMonitor {

    /**
     * Static, so all monitor instances share it; getAndIncrement gives each checker thread a
     * distinct name suffix.
     */
    private static AtomicInteger no = new AtomicInteger(0);

    /**
     * A second subscribe with the same key replaces the entry, so only the latest checker can be
     * interrupted through unsubscribe.
     */
    private final ConcurrentHashMap<String,
        ConnectDelayChecker> connectDelayCheckerMap = new ConcurrentHashMap<>();

    @Autowired
    private JvmRepository jvmRepository;

    @Autowired
    private ProfilerDaemon profilerDaemon;

    public void subscribeConnectFailedListener(
        final String gid,
        final String vid,
        final String jvmId,
        final ProfilingAgentNetworkErrorListener listener
    ) {
        log.info("start subscribe profiling agent connect failed listener");

        String id = getId(gid, jvmId);

        // The consumer ignores its argument and re-reads the JVM state when it fires, so profiling
        // that stopped during the delay raises no error.
        Consumer<String> consumer = (msg) -> {
            Optional<Jvm> optionalJvm = jvmRepository.findById(jvmId);
            if (optionalJvm.isEmpty()) {
                return;
            }

            Jvm jvm = optionalJvm.get();
            if (jvm.getProfileState() != ProfileState.PROFILING) {
                return;
            }
            ProfileSession session = profilerDaemon.getAgentSession(gid, vid);
            // A null listener is accepted; the check then has no effect.
            if (session == null && listener != null) {
                listener.onError();
            }
        };

        ConnectDelayChecker connectDelayChecker = new ConnectDelayChecker(
            id,
            consumer
        );
        connectDelayCheckerMap.put(id, connectDelayChecker);
        connectDelayChecker.start();
    }

    public void unSubscribeConnectFailedListener(final String gid,
                                                 final String jvmId) {
        log.info("start unsubscribe profiling agent connect failed listener");

        // The lookup finds a checker only if this key equals the "gid|jvmId" string that subscribe
        // stored.
        String id = ProfilingAgentInfo.getId(gid, jvmId);

        ConnectDelayChecker connectDelayChecker = connectDelayCheckerMap.getOrDefault(id, null);

        if (connectDelayChecker != null) {
            // Interrupting wakes the sleep in run, which then returns without calling the
            // consumer; once the sleep has ended, the consumer still runs.
            connectDelayChecker.interrupt();
            connectDelayCheckerMap.remove(id);
        }
    }

    private String getId(final String gid,
                         final String jvmId) {
        return gid + "|" + jvmId;
    }

    private class ConnectDelayChecker extends Thread {
        private final String id;

        private Consumer<String> consumer;

        /**
         * 10 * 1000 = 10000 ms, the wait before the session check.
         */
        private final long delayMilliseconds = 10 * 1000;

        public ConnectDelayChecker(
                         final String id,
                         final Consumer<String> consumer
        ) {
            super.setName("profiling-agent-connet-delay-checker-" + no.getAndIncrement());
            this.id = id;
            this.consumer = consumer;
        }

        @Override
        public void run() {

            try {
                Thread.sleep(delayMilliseconds);
            } catch (InterruptedException e) {
                log.info("interrupt profiling agent connect delay checker");
                return;
            }

            if (consumer != null) {
                consumer.accept(id);
            }
        }
    }

}
