/*
 * Pushes refresh messages to websocket users through Spring's SimpMessagingTemplate user
 * destinations, using the sessions held by BaseWebsocketConfig. For a guardian-list refresh it
 * loads all daemons, attaches owner details from online sessions, lets
 * GuardianManagementService.filledMessage complete them, then chooses per subscribed session what
 * to send. With no current user, admins get every daemon and others get their own. With a current
 * user, that user gets their own, the affected owner (if online and different) gets theirs, and
 * other admins get all. Disc and sampling messages go to all subscribed sessions or only to one
 * user id's sessions. Every payload is wrapped by RefreshParam.buildParam with a type tag.
 */
package com.huawei.r2d2.be.guardian;

import com.huawei.r2d2.be.server.config.BaseWebsocketConfig;
import com.huawei.r2d2.be.server.config.BaseWebsocketConfig.SessionEntity;
import com.huawei.r2d2.be.server.dto.RefreshParam;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.entity.Daemon;
import com.huawei.r2d2.be.server.entity.DiscUsage;
import com.huawei.r2d2.be.server.entity.JvmRecording;
import com.huawei.r2d2.be.server.repository.GuardianRepository;
import com.huawei.r2d2.be.server.service.GuardianManagementService;
import com.huawei.thor.dto.UserDto;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class GuardianMsgServiceImpl implements GuardianMsgService {
    /**
     * Sessions record subscriptions with the "/user" prefix, so the topic checks below compare
     * against "/user" plus this value. Sends use the bare value.
     */
    private static final String REFRESH_HOME_DATA_TOPIC = "/queue/refresh/home/data";

    private static final String CHECK_WS_CONNECT_TOPIC = "/queue/check/ws/connect";

    @Autowired
    private GuardianRepository guardianRepository;

    @Autowired
    private SimpMessagingTemplate messagingTemplate;

    @Autowired
    private GuardianManagementService self;

    @Override
    public void sendRefreshGuardianListMsg(String currentUserId, String guardianOwnerId) {
        processGuardianMsgInfo(currentUserId, guardianOwnerId);
    }

    @Override
    public void sendRefreshGuardianListMsg(String currentUserId) {
        processGuardianMsgInfo(currentUserId, null);
    }

    private void processGuardianMsgInfo(String currentUserId, String guardianOwnerId) {
        // Returns before touching the repository when no session exists, so an idle server does no
        // database work.
        ConcurrentHashMap<String, SessionEntity> userSessionMap = BaseWebsocketConfig.getWebSocketSessions();
        if (userSessionMap.isEmpty()) {
            log.warn("websocket session is empty, won't send msg");
            return;
        }
        List<Daemon> daemons = guardianRepository.findAll();
        // Owners are attached before filledMessage runs, and the same order is kept for every
        // daemon list built below.
        processGuardianOwner(daemons, userSessionMap);
        self.filledMessage(daemons);

        userSessionMap.forEach((key, value) -> {
            if (value.getTopics().contains("/user" + REFRESH_HOME_DATA_TOPIC)) {
                topicExist(currentUserId, guardianOwnerId, userSessionMap, daemons, value);
            }
        });
    }

    private void topicExist(String currentUserId, String guardianOwnerId, ConcurrentHashMap<String, SessionEntity> userSessionMap, List<Daemon> daemons, SessionEntity value) {
        Optional<ThorUserDetails> onlineUser = value.getUser();
        ThorUserDetails user = onlineUser.get();
        // Objects.equals(null, x) is true only when currentUserId is null, which selects the
        // broadcast case.
        if (Objects.equals(null, currentUserId)) {
            if (!user.isAdmin()) {
                // A non-admin gets a list reloaded by their own id and decorated the same way as
                // the full list.
                List<Daemon> userDaemons = guardianRepository.findByOwnerId(user.getId());
                processGuardianOwner(userDaemons, userSessionMap);
                self.filledMessage(userDaemons);
                sendToUser(user.getUsername(), "guardian", userDaemons);
            } else {
                sendToUser(user.getUsername(), "guardian", daemons);
            }
        } else {
            currentUserNotNull(currentUserId, guardianOwnerId, daemons, user, userSessionMap);
        }
    }

    private void currentUserNotNull(String currentUserId, String guardianOwnerId, List<Daemon> daemons, ThorUserDetails user, ConcurrentHashMap<String, SessionEntity> userSessionMap) {
        // This session belongs to the user who triggered the refresh, so they receive their own
        // daemons.
        if (currentUserId.equals(user.getId())) {
            List<Daemon> userDaemons = guardianRepository.findByOwnerId(currentUserId);
            processGuardianOwner(userDaemons, userSessionMap);
            self.filledMessage(userDaemons);
            sendToUser(user.getUsername(), "guardian", userDaemons);

            // The owner is notified only when an owner id is given, differs from the current user
            // and has at least one session.
            if (!Objects.isNull(guardianOwnerId)) {
                if (!currentUserId.equals(guardianOwnerId)) {
                    if (targetUserIsOnline(guardianOwnerId, userSessionMap)) {
                        userSessionFilter(guardianOwnerId, userSessionMap);
                    }
                }
            }
        }
        // Admin sessions of other users receive the full list. A triggering admin receives only
        // their own list from the branch above. For example, if admin A triggers, A sees A's
        // daemons and admin B sees all.
        if (user.isAdmin() && !currentUserId.equals(user.getId())) {
            sendToUser(user.getUsername(), "guardian", daemons);
        }
    }

    private void userSessionFilter(String guardianOwnerId, ConcurrentHashMap<String, SessionEntity> userSessionMap) {
        userSessionMap.entrySet().stream().forEach(userSession -> {
            Optional<ThorUserDetails> userDetails = userSession.getValue().getUser();
            // Skips sessions without a user, then sends the owner's reloaded list to each session
            // that belongs to the owner.
            if (!userDetails.isEmpty() && userDetails.get().getId().equals(guardianOwnerId)) {
                List<Daemon> guardianOwnerDaemons = guardianRepository.findByOwnerId(guardianOwnerId);
                processGuardianOwner(guardianOwnerDaemons, userSessionMap);
                self.filledMessage(guardianOwnerDaemons);
                sendToUser(userDetails.get().getUsername(), "guardian", guardianOwnerDaemons);
            }
        });
    }

    /**
     * Stops at the first session whose user id equals the owner id.
     */
    private boolean targetUserIsOnline(String guardianOwnerId, ConcurrentHashMap<String, SessionEntity> userSessionMap) {
        boolean isOnlineFlag = false;
        for (Map.Entry<String, SessionEntity> userSession : userSessionMap.entrySet()) {
            if (userSession.getValue().getUser().get().getId().equals(guardianOwnerId)) {
                isOnlineFlag = true;
                break;
            }
        }
        return isOnlineFlag;
    }

    /**
     * Compares every daemon with every session (daemons × sessions checks). A daemon whose owner
     * is offline keeps whatever owner it had. An owner with several sessions is set repeatedly
     * with the same values.
     */
    private void processGuardianOwner(List<Daemon> daemons, ConcurrentHashMap<String, SessionEntity> userSessionMap) {
        daemons.stream().forEach(daemon -> {
            userSessionMap.entrySet().stream().forEach(userSession -> {
                Optional<ThorUserDetails> userDetails = userSession.getValue().getUser();
                if (userDetails.get().getId().equals(daemon.getOwnerId())) {
                    UserDto user = new UserDto();
                    user.setUsername(userDetails.get().getUsername());
                    user.setId(userDetails.get().getId());
                    daemon.setOwner(user);
                }
            });
        });
    }

    /**
     * The username selects the recipient. RefreshParam carries the type tag and a TRUE flag
     * alongside the data.
     */
    private <T> void sendToUser(String userName, String type, T data) {
        messagingTemplate.convertAndSendToUser(userName, REFRESH_HOME_DATA_TOPIC, RefreshParam.buildParam(type, Boolean.TRUE, data));
        log.info("send {} data refresh msg to user", type);
    }

    @Override
    public void sendRefreshDiscUsageMsg(DiscUsage info) {
        ConcurrentHashMap<String, SessionEntity> userSessionMap = BaseWebsocketConfig.getWebSocketSessions();
        userSessionMap.forEach((key, value) -> {
            if (value.getTopics().contains("/user" + REFRESH_HOME_DATA_TOPIC)) {
                String userName = value.getUser().get().getUsername();
                sendToUser(userName, "disc", info);
            }
        });
    }

    @Override
    public void sendRefreshSamplingMsg(String userId, boolean isAllUser) {
        ConcurrentHashMap<String, SessionEntity> userSessionMap = BaseWebsocketConfig.getWebSocketSessions();

        if (isAllUser) {
            // send message to all users
            userSessionMap.forEach((key, value) -> {
                if (value.getTopics().contains("/user" + REFRESH_HOME_DATA_TOPIC)) {
                    String userName = value.getUser().get().getUsername();
                    sendToUser(userName, "sampling", null);
                }
            });
        } else {
            //send message to the given user only
            otherUserSamplingMsg(userId, userSessionMap);
        }
    }

    @Override
    public void sendRefreshSamplingMsg(String userId, boolean isAllUser, JvmRecording savedRecord) {
        ConcurrentHashMap<String, SessionEntity> userSessionMap = BaseWebsocketConfig.getWebSocketSessions();

        if (isAllUser) {
            // send message to all users
            userSessionMap.forEach((key, value) -> {
                if (value.getTopics().contains("/user" + REFRESH_HOME_DATA_TOPIC)) {
                    String userName = value.getUser().get().getUsername();
                    sendToUser(userName, "sampling", savedRecord);
                }
            });
        } else {
            //send message to the given user only
            otherUserSamplingMsg(userId, userSessionMap, savedRecord);
        }
    }

    /**
     * Matches sessions by user id, so a user with several subscribed sessions gets one message per
     * session.
     */
    private void otherUserSamplingMsg(String userId, ConcurrentHashMap<String, SessionEntity> userSessionMap) {
        userSessionMap.forEach((key, value) -> {
            if (value.getTopics().contains("/user" + REFRESH_HOME_DATA_TOPIC)) {
                String sessionUserId = value.getUser().get().getId();
                if (sessionUserId.equals(userId)) {
                    String userName = value.getUser().get().getUsername();
                    sendToUser(userName, "sampling", null);
                }
            }
        });
    }

    private void otherUserSamplingMsg(String userId, ConcurrentHashMap<String, SessionEntity> userSessionMap, JvmRecording savedRecord) {
        userSessionMap.forEach((key, value) -> {
            if (value.getTopics().contains("/user" + REFRESH_HOME_DATA_TOPIC)) {
                String sessionUserId = value.getUser().get().getId();
                if (sessionUserId.equals(userId)) {
                    String userName = value.getUser().get().getUsername();
                    sendToUser(userName, "sampling", savedRecord);
                }
            }
        });
    }
}
