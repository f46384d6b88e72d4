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
     * @param userDetails    用户
     * @param createGuardian 参数
     * @return 被创建的Guardian实体
     */
    Daemon createGuardian(ThorUserDetails userDetails, GuardianCreateParams createGuardian);

    /**
     * 使用传入参数更新Guardian
     *
     * @param userDetails    用户
     * @param guardianId     guardian ID
     * @param patchGuardian  参数
     * @return 被更新的Guardian实体
     */
    Daemon updateGuardian(ThorUserDetails userDetails, String guardianId, GuardianPatchParams patchGuardian);

    /**
     * 移除Guardian
     *
     * @param userDetails 用户
     * @param guardianId  guardian ID
     * @param ssh         ssh参数
     * @param isAdmin     是否管理员
     *
     * @return 被移除的Guardian实体
     */
    Daemon removeGuardian(ThorUserDetails userDetails, String guardianId, SshParams ssh, boolean isAdmin);

    /**
     * 根据用户权限获取所有的Guardian
     *
     * @param userDetails 用户
     * @return Guardian列表
     */
    List<Daemon> getGuardians(ThorUserDetails userDetails);

    /**
     * Returns nothing. Any information it fills in must land in the passed list or its elements,
     * so callers have to reuse the same list afterwards.
     */
    void filledMessage(List<Daemon> guardians);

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
     * 根据PhysicalID与JvmID获取JVM，如果不存在则返回空
     *
     * @param physicalId ID
     * @param jvmId      ID
     * @return JVM
     */
    Optional<JvmDetail> getJvm(String physicalId, String jvmId);

    /**
     * 根据PhysicalID与JvmID获取JVM Entity，如果不存在则返回空
     *
     * @param physicalId ID
     * @param jvmId      ID
     * @return JVM
     */
    Optional<Jvm> getJvmEntity(String physicalId, String jvmId);

    /**
     * 随着启动采样类型更新物理机状态
     *
     * @param userDetails current login user
     * @param physicalId  physicalId
     * @param state       running state
     * @param samplerType simpler type
     */
    void updatePhysicalGuardianState(ThorUserDetails userDetails, String physicalId, GuardianRunningState state,
                                     String samplerType);

    /**
     * update jvm profiling state when start or stop profiling
     *
     * @param physicalId   physicalId
     * @param jvmId        jvm id
     * @param profileState profile state
     */
    void updateJvmOwner(String physicalId, String jvmId, ProfileState profileState);

    /**
     * 停止指定用户对应的所有profiling: mem trace, allocation, sampling
     *
     * @param userDetails 去顶执行操作的用户
     */
    void stopAllProfiling(ThorUserDetails userDetails);

    /**
     * 停止指定用户对应的所有profiling: mem trace, allocation, sampling
     *
     * @param userDetails 去顶执行操作的用户
     * @param jvmId jvmId
     */
    void stopAllProfiling(ThorUserDetails userDetails, String jvmId);

    /**
     * 刷新全部物理机
     */
    void refreshAllGuardians();

    /**
     * Old JVM 是否为 JVM list 的子集，是：查询task; 否：更新daemon
     *
     * @param oldPg old
     * @param jvms  new
     * @return physical guardian
     */
    PhysicalGuardian refreshJvms(PhysicalGuardian oldPg, List<VmBasicInfo> jvms);

    /**
     * 删除Guardian和相关的VM数据
     *
     * @param userDetails 操作用户
     * @param daemon      Guardian对象
     * @param isAdmin     是否管理员
     * @param sshParams   Guardian对应的ssh参数
     */
    void removeGuardianAndVms(ThorUserDetails userDetails, Daemon daemon, boolean isAdmin, SshParams sshParams);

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
     * @param physicalId 物理机id
     * @param jvmId      jvmId
     * @return Result
     */
    Result<Void> checkJvmSamplingSupport(String physicalId, String jvmId);

    /**
     * put function for comparison
     *
     * @param physicalId physicalId
     * @param jvm        jvm info
     * @return escaped physicalId
     */
    String escapePhysicalId(String physicalId, Jvm jvm);
}
