/*
 * Queues deploy-state updates and pushes them from a dedicated thread to a user's messaging
 * session. A DeployMsgBase is registered per guardian event id. saveDeployMsgToSend copies its
 * guardian id, user, template and locale with a new state into a bounded queue. run takes each
 * item, translates the state's message key for the locale, sends it to the user and caches the
 * last message per guardian id. The maps are static, so every instance shares them.
 */
package com.huawei.r2d2.be.guardian;

import com.huawei.r2d2.be.server.util.Translator;
import com.huawei.r2d2.be.server.websocket.event.DeployMsgBase;
import com.huawei.r2d2.be.server.websocket.event.GuardianDeployMessage;
import com.huawei.r2d2.be.server.websocket.event.GuardianDeployState;

import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * use blocking Queue save msg to send to guardian deploy state,
 * then a thread polls the queue and pushes msg to user session
 *
 */
@Slf4j
@Service
public class DeployMsgService extends Thread {
    private static final String DEPLOY_MSG_TOPIC = "/queue/guardians/deploystate";
    /**
     * Registrations keyed by guardian event id; they are read when building queued messages.
     */
    private static final ConcurrentHashMap<String, DeployMsgBase> MSG_BASE_MAP = new ConcurrentHashMap<>();
    /**
     * Last message sent, keyed by guardian id; it is written only after a send succeeds.
     */
    private static final ConcurrentHashMap<String, GuardianDeployMessage> GUARDIAN_DEPLOY_MESSAGE = new ConcurrentHashMap<>();
    /**
     * Makes the paired removal from both maps happen as one step.
     */
    private static final Object LOCK = new Object();
    private boolean isRunning = true;
    @Getter
    private final BlockingQueue<DeployMsgBase> deployMsgQueue = new ArrayBlockingQueue<>(10);

    /**
     * constructor
     */
    public DeployMsgService() {
        // The thread starts inside the constructor, so run is already taking from the queue before
        // the exception handler is set.
        super("hyper-tuner-thor-deploy-state-send");
        this.start();
        this.setUncaughtExceptionHandler((thread, ex) -> log.info("{}:{}", thread.getName(), ex.getMessage()));
    }

    /**
     * remove msg base info
     */
    public static void removeMsgBaseInfo(String guardianEventId, DeployMsgBase deployMsgBase) {
        synchronized (LOCK) {
            // The two-argument remove succeeds only if the id still maps to this same base, so a
            // newer registration keeps its cached message.
            boolean canRemove = MSG_BASE_MAP.remove(guardianEventId, deployMsgBase);
            if (canRemove) {
                GUARDIAN_DEPLOY_MESSAGE.remove(deployMsgBase.getGuardianId());
            }
        }
    }

    /**
     * get guardian deploy msg
     */
    public static GuardianDeployMessage getGuardianDeployMessage(String physicalId) {
        return GUARDIAN_DEPLOY_MESSAGE.get(physicalId);
    }

    public static void setMsgBaseInfo(String guardianEventId, DeployMsgBase deployMsgBase) {
        MSG_BASE_MAP.put(guardianEventId, deployMsgBase);
    }

    /**
     * save deploy msg to send
     */
    public void saveDeployMsgToSend(String eventGuardianId, GuardianDeployState state) {
        // An unregistered id yields null here, and the builder calls below then throw
        // NullPointerException, which this method does not catch.
        DeployMsgBase deployMsgBase = MSG_BASE_MAP.get(eventGuardianId);
        try {
            DeployMsgBase sendMsgBase = DeployMsgBase.builder()
                .guardianId(deployMsgBase.getGuardianId())
                .user(deployMsgBase.getUser())
                .messagingTemplate(deployMsgBase.getMessagingTemplate())
                .locale(deployMsgBase.getLocale())
                .deployState(state)
                .build();
            // Blocks while the queue is full; an interrupt is logged and the message is dropped.
            deployMsgQueue.put(sendMsgBase);
        } catch (InterruptedException e) {
            log.warn("failed to save deploy msg because of {}", e.getMessage());
        }
    }

    @Override
    public void run() {
        while (isRunning) {
            try {
                // Blocks until an item arrives.
                DeployMsgBase deployInfo = deployMsgQueue.take();
                // Items missing any required field are discarded without being sent.
                if (checkDeployIsNull(deployInfo)) {
                    continue;
                }
                String msgSr = Translator.toLocale(deployInfo.getDeployState().getMessageKey(), deployInfo.getLocale());
                GuardianDeployMessage msg = GuardianDeployMessage.builder()
                    .guardianId(deployInfo.getGuardianId())
                    .state(deployInfo.getDeployState().getState())
                    .message(msgSr)
                    .build();
                deployInfo.getMessagingTemplate()
                    .convertAndSendToUser(deployInfo.getUser().getUsername(), DEPLOY_MSG_TOPIC, msg);
                // Caching happens only after the send returns; a RuntimeException from sending is
                // logged and the loop goes on.
                GUARDIAN_DEPLOY_MESSAGE.put(msg.getGuardianId(), msg);
                log.debug("send user success ,{}", msg);
            } catch (InterruptedException e) {
                log.warn("failed to get deploy msg because of {}", e.getMessage());
            } catch (RuntimeException e) {
                log.warn("failed to send deploy msg because of {}", e.getMessage());
            }
        }
    }

    /**
     * True if any of the five fields needed for translation and sending is null.
     */
    private boolean checkDeployIsNull(DeployMsgBase deployInfo) {
        return Objects.isNull(deployInfo.getMessagingTemplate())
            || Objects.isNull(deployInfo.getDeployState())
            || Objects.isNull(deployInfo.getGuardianId())
            || Objects.isNull(deployInfo.getUser())
            || Objects.isNull(deployInfo.getLocale());
    }
}
