/*
 * Adapts a ThorRoles value to Spring Security's GrantedAuthority, reporting the held value's
 * name() as the authority string.
 */
package com.huawei.r2d2.be.server.dto;

import com.huawei.r2d2.be.server.auth.ThorRoles;

import org.springframework.security.core.GrantedAuthority;

/**
 * Thor Granted Authority.
 */
public class ThorGrantedAuthority implements GrantedAuthority {
    private static final long serialVersionUID = 8967392361812526615L;

    private ThorRoles authority;

    /**
     * get Authority.
     *
     * @return authority
     */
    @Override
    public String getAuthority() {
        // Throws NullPointerException if setAuthority was never called, since the field starts
        // null.
        return authority.name();
    }

    /**
     * set authority.
     *
     * @param authority authority
     */
    public void setAuthority(ThorRoles authority) {
        this.authority = authority;
    }
}
