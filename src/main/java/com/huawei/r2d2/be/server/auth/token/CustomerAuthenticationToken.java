/*
 * Username/password authentication token that also carries the incoming HttpServletRequest,
 * exposed through a Lombok getter, for code that authenticates it.
 */
package com.huawei.r2d2.be.server.auth.token;

import jakarta.servlet.http.HttpServletRequest;

import lombok.Getter;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

public class CustomerAuthenticationToken extends UsernamePasswordAuthenticationToken {

    private static final long serialVersionUID = 2548001734059693683L;

    @Getter
    private HttpServletRequest httpServletRequest;

    public CustomerAuthenticationToken(Object principal, Object credentials, HttpServletRequest servletRequest) {
	// The two-argument super constructor leaves the token unauthenticated.
	super(principal, credentials);

	this.httpServletRequest = servletRequest;
    }
}
