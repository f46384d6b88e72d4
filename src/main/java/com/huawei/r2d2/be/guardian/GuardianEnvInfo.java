package com.huawei.r2d2.be.guardian;

import jakarta.validation.constraints.NotNull;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;
import lombok.ToString;

/**
 * Guardian host and session info
 */
@Builder
@Data
public class GuardianEnvInfo {
    /**
     * Guardian host ip
     */
    @NonNull
    private String host;

    /**
     * Guardian host port
     */
    private int port;

    /**
     * Guardian host user
     */
    private String user;

    /**
     * Guardian host password
     */
    @ToString.Exclude
    private char[] password;

    /**
     * Guardian id
     */
    private String id;

    /**
     * Guardian host fingerprint
     */
    private String fingerprint;

    /**
     * Guardian host identity
     */
    private String identity;

    /**
     * whether is password free
     */
    @NotNull
    private boolean passwordFree;

    /**
     * guardian private key file path
     */
    private String privateKeyPath;

    /**
     * Builds the fallback id, e.g. user "admin" and host "host1" give "admin@host1".
     */
    public static String getId(String user, String host) {
        return user + "@" + host;
    }

    public String getId() {
        // An explicit id wins; a null or empty id falls back to user@host.
        return (this.id == null || this.id.isEmpty()) ? getId(this.user, this.host) : this.id;
    }

}
