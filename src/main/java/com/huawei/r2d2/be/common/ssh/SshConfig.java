/*
 * Holds SSH connection settings as a Lombok data class with a builder. Host is marked non-null,
 * and the password char array is left out of toString output.
 */
package com.huawei.r2d2.be.common.ssh;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.ToString;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SshConfig {
    @NonNull
    private String host;
    private int port;
    private String user;
    @ToString.Exclude
    private char[] password;
    private String identity;
    private String fingerprint;
    private boolean passwordFree;
    private String privateKeyPath;
}
