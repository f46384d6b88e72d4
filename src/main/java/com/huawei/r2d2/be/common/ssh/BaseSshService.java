package com.huawei.r2d2.be.common.ssh;

import com.huawei.r2d2.be.guardian.DeployEnvVariableName;
import com.huawei.thor.guardian.exception.GuardianErrorCode;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * SSH 服务的基础接口。
 */
public interface BaseSshService {
    /**
     * Default command execution timeout: 60 000 ms, which is 60 seconds.
     */
    int EXECUTION_TIME_OUT_IN_MILLISECONDS = 60000;

    /**
     * Default connection timeout: 10 000 ms, which is 10 seconds.
     */
    int CONNECTION_TIME_OUT_IN_MILLISECONDS = 10000;

    /**
     * Longer connection timeout: 25 000 ms, which is 25 seconds. It can be passed as
     * connectionTimeoutInMS to the executeShell and upload overloads that take explicit timeouts.
     */
    int CONNECTION_TIME_OUT_25_SECONDS = 25000;

    /**
     * 读取目标节点的 SSH 公钥指纹。
     *
     * @param config 设备 ssh 配置。
     * @return SSH 公钥指纹。
     */
    String readFingerprint(SshConfig config);

    /**
     * 针对指定设备建立一个新的 SSH 会话。
     *
     * @param config 设备 ssh 配置。
     * @return SSH 会话。
     */
    LocalSshSession connect(SshConfig config);

    /**
     * 在目标节点执行 shell，不返回结果。
     *
     * @param session             SSH 连接会话。
     * @param command             命令。
     * @param environmentVariable 环境变量。
     */
    void executeShell(LocalSshSession session, String command, Map<DeployEnvVariableName, String> environmentVariable);

    /**
     * 在目标节点执行 shell，有执行超时时间。
     *
     * @param session               SSH 连接会话。
     * @param command               命令。
     * @param environmentVariable   环境变量。
     * @param connectionTimeoutInMS 连接超时时间（毫秒）
     * @param execTimeoutInMS       执行超时时间（毫秒）。
     */
    void executeShell(LocalSshSession session, String command, Map<DeployEnvVariableName, String> environmentVariable,
                      int connectionTimeoutInMS, int execTimeoutInMS);

    /**
     * 上传文件至远程 SSH 文件系统
     *
     * @param session               SSH 会话。
     * @param localFile             本地文件。
     * @param remoteDir             远程路径。
     * @param overwrite             是否重写远程文件。
     * @param connectionTimeoutInMS 连接超时时间（毫秒）
     */
    void upload(LocalSshSession session, File localFile, String remoteDir, boolean overwrite,
                int connectionTimeoutInMS);

    /**
     * 在目标节点执行命令 command，并返回命令输出。失败时，抛出异常。
     *
     * @param session            SSH 连接会话。
     * @param command            需要执行的命令。
     * @param errorCodeOnFailure 执行失败时的错误码。
     * @return 执行命令的所有输出字符串
     */
    List<String> executeCommand(LocalSshSession session, String command, GuardianErrorCode errorCodeOnFailure);

    /**
     * 帮助函数，关闭 SSH 会话。
     *
     * @param session SSH 会话。
     */
    void disconnectSession(LocalSshSession session);
}
