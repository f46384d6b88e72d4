package com.huawei.thor.guardian.attach;

import com.huawei.thor.profiler.agent.ThorAgentConfig;

/**
 * loads the profiling agent into a target virtual machine.
 */
public interface ProfilerAttachService {
    /**
     * attach the agent to the vm named by the config's vid.
     *
     * @param config agent configuration
     */
    void attach(ThorAgentConfig config);
}
