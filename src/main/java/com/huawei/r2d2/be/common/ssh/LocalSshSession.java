/*
 * Wraps an Apache SSHD ClientSession passed between the SSH helper calls.
 */
package com.huawei.r2d2.be.common.ssh;

import lombok.Builder;
import lombok.Data;

import org.apache.sshd.client.session.ClientSession;

@Data
@Builder

public class LocalSshSession {
    private ClientSession session;
}
