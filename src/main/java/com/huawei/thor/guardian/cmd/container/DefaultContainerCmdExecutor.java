/*
 * Runs a command through ContainerUtil.execCmd and splits its output on the platform line
 * separator. Null or empty output gives an empty array.
 */
package com.huawei.thor.guardian.cmd.container;

import com.huawei.thor.guardian.util.ContainerUtil;
import com.huawei.thor.profiler.util.Strings;

public final class DefaultContainerCmdExecutor implements ContainerCmdExecutor {
    @Override
    public String[] execute(String[] cmd) {
        String result = ContainerUtil.execCmd(cmd);
        if (Strings.isNullOrEmpty(result)) {
            return new String[0];
        }

        return result.split(System.lineSeparator());
    }

}
