/*
 * Polls every connected physical guardian in parallel for its running Java processes and publishes
 * the results as a map keyed by physical id. It also sends heartbeat listVms calls to matching
 * guardian sessions and pushes guardian-list refresh messages to websocket users. startJvmRefresh
 * runs one refresh and one push straight away. The three scheduled methods then each repeat 5
 * seconds after their previous run returns. Readers of getVmInfoMap get the last finished
 * snapshot, because each refresh builds a new map and swaps it in only after every poll has ended.
 */
package com.huawei.r2d2.be.guardian;

import com.huawei.r2d2.be.server.entity.GuardianRunningState;
import com.huawei.r2d2.be.server.entity.PhysicalGuardian;
import com.huawei.r2d2.be.server.repository.PhysicalGuardianRepository;
import com.huawei.r2d2.be.server.service.GuardianManagementService;
import com.huawei.thor.guardian.entity.VmBasicInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class GuardianMsgManager {
    /**
     * Heartbeat flag passed to listVms: 1 for the heartbeat calls, 0 for the refresh polling
     * below.
     */
    private static final int HEART_BEAT_ENABLED = 1;

    private static final int HEART_BEAT_DISABLED = 0;

    /**
     * Replaced as a whole at the end of each refresh and never changed in place, so a returned map
     * is one round's complete result.
     */
    private static Map<String, List<VmBasicInfo>> vmInfoMap = new ConcurrentHashMap<>();

    @Autowired
    private PhysicalGuardianRepository physicalGuardianRepository;

    @Autowired
    private GuardianManagementService self;

    @Autowired
    private GuardianService guardianService;

    @Autowired
    private GuardianMsgService guardianMsgService;

    public void startJvmRefresh() {
        log.info("begin the schedule of jvm refresh");
        refreshGuardianJvms();
        keepWebSokcetSession();
    }

    @Scheduled(fixedDelay = 5000)
    public void refreshGuardianJvms() {
        log.info("refreshGuardianJvms start");
        // Copies into a HashSet so guardians that are equal under PhysicalGuardian's equals are
        // polled once.
        Set<PhysicalGuardian> physicalGuardians = new HashSet<>(physicalGuardianRepository.findAll());
        // Concurrent map because the async tasks below write to it from pool threads at the same
        // time.
        Map<String, List<VmBasicInfo>> tmpVmInfoMap = new ConcurrentHashMap<>();
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (PhysicalGuardian guardian : physicalGuardians) {
            if (guardian.getState() == GuardianRunningState.CONNECTED) {
                // runAsync without an executor runs on the common ForkJoinPool, so guardians are
                // polled concurrently.
                CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                    List<VmBasicInfo> runningJavaProcesses = guardianService.listVms(guardian.getPhysicalId(), HEART_BEAT_DISABLED);
                    self.refreshJvms(guardian, runningJavaProcesses);
                    tmpVmInfoMap.put(guardian.getPhysicalId(), runningJavaProcesses);
                }).exceptionally((ex) -> {
                    log.error("refresh guardian jvms error. stack : {}", ex.getMessage());
                    return null;
                });
                futures.add(future);
            }
        }

        CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));

        // Blocks the scheduler thread until every poll ends. With fixedDelay, the next run starts
        // 5 seconds after this returns.
        allFutures.join();
        vmInfoMap = tmpVmInfoMap;
        log.info("refreshGuardianJvms end");
    }

    @Scheduled(fixedDelay = 5000)
    public void keepGuardianHeartBeat() {
        Set<PhysicalGuardian> physicalGuardians = new HashSet<>(physicalGuardianRepository.findAll());
        Set<String> guardianSesionGids = guardianService.getGuardianSessionGids();
        for (PhysicalGuardian guardian : physicalGuardians) {
            if (guardian.getState() == GuardianRunningState.CONNECTED) {
                keepGuardianHeartbeat(guardian, guardianSesionGids);
            }
        }
    }

    private void keepGuardianHeartbeat(PhysicalGuardian guardian, Set<String> guardianSesionGids) {
        for (String gid : guardianSesionGids) {
            // Session gids are matched by prefix: every gid whose string begins with the
            // guardian's physical id gets a heartbeat.
            if (gid.startsWith(guardian.getPhysicalId())) {
                // Fire-and-forget: the returned list is discarded and nothing waits for the call.
                CompletableFuture.runAsync(() -> {
                    guardianService.listVms(gid, HEART_BEAT_ENABLED);
                });
            }
        }
    }

    @Scheduled(fixedDelay = 5000)
    public void keepWebSokcetSession() {
        // A null current user takes the broadcast path: each subscribed session receives the list
        // it is allowed to see.
        guardianMsgService.sendRefreshGuardianListMsg(null);
    }

    public Map<String, List<VmBasicInfo>> getVmInfoMap() {
        return vmInfoMap;
    }
}
