package com.huawei.r2d2.be.server.service;

import com.huawei.r2d2.be.server.dto.GuardianCreateParams;
import com.huawei.r2d2.be.server.dto.GuardianPatchParams;
import com.huawei.r2d2.be.server.dto.JvmDetail;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.SshParams;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.entity.Daemon;
import com.huawei.r2d2.be.server.entity.GuardianRunningState;
import com.huawei.r2d2.be.server.entity.Jvm;
import com.huawei.r2d2.be.server.entity.PhysicalGuardian;
import com.huawei.r2d2.be.server.entity.ProfileState;
import com.huawei.thor.guardian.entity.VmBasicInfo;

import java.util.List;
import java.util.Optional;

/**
 * Guardian相关操作，可以加入新缓存相关的逻辑
 */

public interface GuardianManagementService {
    /**
     * 根据用户与指定参数创建Guardian
     *
     * @param user           用户
     * @param params         参数
     * @return 被创建的Guardian实体
     */
    Daemon createGuardian(ThorUserDetails user, GuardianCreateParams params);

    /**
     * 使用传入参数更新Guardian
     *
     * @param user           用户
     * @param guardianId     guardian ID
     * @param params         参数
     * @return 被更新的Guardian实体
     */
    Daemon updateGuardian(ThorUserDetails user, String guardianId, GuardianPatchParams params);

    /**
     * 移除Guardian
     *
     * @param user        用户
     * @param guardianId  guardian ID
     * @param sshParams   ssh参数
     * @param isForce     是否强制删除
     *
     * @return 被移除的Guardian实体
     */
    Daemon removeGuardian(ThorUserDetails user, String guardianId, SshParams sshParams, boolean isForce);

    /**
     * 根据用户权限获取所有的Guardian
     *
     * @param user 用户
     * @return Guardian列表
     */
    List<Daemon> getGuardians(ThorUserDetails user);

    /**
     * Returns nothing. Any information it fills in must land in the passed list or its elements,
     * so callers have to reuse the same list afterwards.
     */
    void filledMessage(List<Daemon> daemonList);

    /**
     * 根据用户权限获取所有的Guardian
     *
     * @return Guardian列表
     */
    List<Daemon> getAllGuardians();

    /**
     * 根据guardianId 获取guardian
     *
     * @param guardianId guardianId
     * @return daemon
     */
    Optional<Daemon> getGuardian(String guardianId);

    /**
     * 根据GuardianID与JvmID获取JVM，如果不存在则返回空
     *
     * @param guardianId ID
     * @param jvmId      ID
     * @return JVM
     */
    Optional<JvmDetail> getJvm(String guardianId, String jvmId);

    /**
     * 根据PhysicalID与JvmID获取JVM Entity，如果不存在则返回空
     *
     * @param physicalId ID
     * @param jvmId      ID
     * @return JVM
     */
    Optional<Jvm> getJvmEntity(String physicalId, String jvmId);

    /**
     * 更新物理机状态及失败原因
     *
     * @param user        current login user
     * @param physicalId  physicalId
     * @param state       running state
     * @param failedCause failed cause
     */
    void updatePhysicalGuardianState(ThorUserDetails user, String physicalId, GuardianRunningState state,
                                     String failedCause);

    /**
     * update jvm profiling state when start or stop profiling
     *
     * @param jvmId        jvm id
     * @param userId       user id
     * @param state        profile state
     */
    void updateJvmOwner(String jvmId, String userId, ProfileState state);

    /**
     * 停止指定用户对应的所有profiling: mem trace, allocation, sampling
     *
     * @param user 去顶执行操作的用户
     */
    void stopAllProfiling(ThorUserDetails user);

    /**
     * 停止指定用户对应的所有profiling: mem trace, allocation, sampling
     *
     * @param user 去顶执行操作的用户
     * @param jvmId jvmId
     */
    void stopAllProfiling(ThorUserDetails user, String jvmId);

    /**
     * 刷新全部物理机
     */
    void refreshAllGuardians();

    /**
     * Old JVM 是否为 JVM list 的子集，是：查询task; 否：更新daemon
     *
     * @param originGuardian       old
     * @param runningJavaProcesses new
     * @return physical guardian
     */
    PhysicalGuardian refreshJvms(PhysicalGuardian originGuardian, List<VmBasicInfo> runningJavaProcesses);

    /**
     * 删除Guardian和相关的VM数据
     *
     * @param user         操作用户
     * @param guardian     Guardian对象
     * @param isLastDaemon 是否为物理机上最后一个Guardian
     * @param sshParams    Guardian对应的ssh参数
     */
    void removeGuardianAndVms(ThorUserDetails user, Daemon guardian, boolean isLastDaemon, SshParams sshParams);

    /**
     * 根据guardianId获取physicalId
     *
     * @param guardianId guardianId
     * @return physicalId
     */
    String getPhysicalIdByGuardianId(String guardianId);

    /**
     * 进行前置检查
     *
     * @param guardianId guardianId
     * @param jvmId      jvmId
     * @return Result
     */
    Result<Void> checkJvmSamplingSupport(String guardianId, String jvmId);

    /**
     * put function for comparison
     *
     * @param physicalId physicalId
     * @param jvm        jvm info
     * @return escaped physicalId
     */
    String escapePhysicalId(String physicalId, Jvm jvm);
}
