/*
 * Resolves the token from the filter's authentication into a user through TokenStore. Spring's
 * AbstractUserDetailsAuthenticationProvider calls retrieveUser during authenticate and then
 * additionalAuthenticationChecks, which does nothing here, so a successful token lookup is the
 * whole check. The principal must be a String and is used as the client IP.
 */
package com.huawei.r2d2.be.server.auth.http;

import com.huawei.r2d2.be.server.auth.token.CustomerAuthenticationToken;
import com.huawei.r2d2.be.server.auth.token.TokenStore;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.AbstractUserDetailsAuthenticationProvider;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;

/**
 * AuthenticationProvider
 */
@Component
public class AuthenticationProvider extends AbstractUserDetailsAuthenticationProvider {
    @Autowired
    TokenStore tokenStore;

    /**
     * <p>retrieveUser.</p>
     *
     * @param username       a {@link java.lang.String} object
     * @param authentication a {@link org.springframework.security.authentication.UsernamePasswordAuthenticationToken}
     *                       object
     * @return a {@link org.springframework.security.core.userdetails.UserDetails} object
     * @throws org.springframework.security.core.AuthenticationException if any.
     */
    @Override
    protected UserDetails retrieveUser(String username, UsernamePasswordAuthenticationToken authentication)
        throws AuthenticationException {
        // Any other principal type ends in IllegalArgumentException rather than an authentication
        // failure.
        if (authentication.getPrincipal() instanceof String) {
            String ipAddress = (String) authentication.getPrincipal();
            Object token = authentication.getCredentials();
            // Tokens built by AuthenticationFilter carry the servlet request, which is passed to
            // the lookup; other token types use the overload with a true flag.
            if (authentication instanceof CustomerAuthenticationToken) {
                CustomerAuthenticationToken customerToken = (CustomerAuthenticationToken) authentication;
                // A null credential and a lookup that finds nothing both end in
                // UsernameNotFoundException, which the parent class by default reports as
                // BadCredentialsException; the credential becomes text through String.valueOf.
                return Optional.ofNullable(token)
                    .map(String::valueOf)
                    .flatMap(aToken -> tokenStore.findUserByToken(aToken, ipAddress,
                        customerToken.getHttpServletRequest()))
                    .orElseThrow(() -> new UsernameNotFoundException("Cannot find user with token"));
            } else {
                return Optional.ofNullable(token)
                    .map(String::valueOf)
                    .flatMap(aToken -> tokenStore.findUserByToken(aToken, ipAddress, true))
                    .orElseThrow(() -> new UsernameNotFoundException("Cannot find user with token"));
            }
        } else {
            throw new IllegalArgumentException("need to set ipAddress in Filter");
        }
    }

    /**
     * No password is compared, because the token lookup in retrieveUser already decides the
     * outcome.
     */
    @Override
    protected void additionalAuthenticationChecks(UserDetails userDetails,
                                                        UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken)
        throws AuthenticationException {
        //no op
    }
}
