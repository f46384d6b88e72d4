package com.huawei.r2d2.be.guardian;

import com.huawei.r2d2.be.server.entity.DiscUsage;
import com.huawei.r2d2.be.server.entity.JvmRecording;

/**
 * Pushes refresh notifications over websocket to sessions subscribed to the home-data destination.
 * A null currentUserId in sendRefreshGuardianListMsg means every subscribed user is addressed.
 */
public interface GuardianMsgService {

    /**
     * send the guardian info to the target user
     *
     * @param currentUserId
     * @param guardianOwnerId
     */
    void sendRefreshGuardianListMsg(String currentUserId, String guardianOwnerId);

    /**
     * send the guardian info to all users
     *
     * @param currentUserId
     */
    void sendRefreshGuardianListMsg(String currentUserId);

    /**
     * send the disc usage to all users
     *
     * @param info
     */
    void sendRefreshDiscUsageMsg(DiscUsage info);

    /**
     * send the sampling to all users or only to the given user
     * @param userId
     * @param isAllUser
     */
    void sendRefreshSamplingMsg(String userId, boolean isAllUser);


    /**
     * send the sampling to all users or only to the given user
     * @param userId
     * @param isAllUser
     * @param savedRecord
     */
    void sendRefreshSamplingMsg(String userId, boolean isAllUser, JvmRecording savedRecord);
}
