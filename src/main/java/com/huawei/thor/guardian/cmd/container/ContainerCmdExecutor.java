package com.huawei.thor.guardian.cmd.container;

/**
 * Runs a host command given as an argument array, not a shell string.
 */
public interface ContainerCmdExecutor {
    /**
     * 执行cmd命令<br/>
     *
     * @param cmd 命令
     * @return cmd命令执行后的输出结果
     */
    String[] execute(String[] cmd);
}
