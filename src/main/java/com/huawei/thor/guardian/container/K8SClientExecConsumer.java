package com.huawei.thor.guardian.container;

/**
 * Has a single boolean method, so a lambda can implement it.
 */
public interface K8SClientExecConsumer {
    /**
     * 执行完毕，输出消息
     *
     * @param uploadingStatus 上传状态
     */
    void accept(boolean uploadingStatus);
}
