/*
 * Runs a shell command through CmdExecutor.executeCommandNoUsedThreadPool that writes 200000 bytes
 * to stderr before echoing ok, and expects it to finish within 20 seconds with exit 0 and both
 * outputs complete.
 */
package com.huawei.thor.guardian.cmd;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Commands the guardian runs on its host, such as jcmd, objdump and the container tools.
 */
class CmdExecutorTest {
    /**
     * A command that writes more to stderr than a pipe holds before it ends its stdout still
     * finishes, with both outputs.
     */
    @Test
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void commandWithMuchStderrOutputFinishes() {
        // head and tr turn 200000 zero bytes into 200000 'e' bytes on stderr. The timeout runs on
        // a separate thread, so a hang still ends the test.
        CmdResponse response = CmdExecutor.executeCommandNoUsedThreadPool(
            List.of("sh", "-c", "head -c 200000 /dev/zero | tr '\\000' e >&2; echo ok")).orElseThrow();

        assertThat(response.getExit()).isZero();
        assertThat(response.getResult()).isEqualTo("ok\n");
        assertThat(response.getError()).hasSize(200000);
    }
}
