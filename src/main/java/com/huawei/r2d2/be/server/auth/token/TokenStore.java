package com.huawei.r2d2.be.server.auth.token;

import com.huawei.r2d2.be.server.dto.ThorUserDetails;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

/**
 * Stores and resolves login tokens. Lookups return Optional. The request overload leaves the
 * implementation to decide needUpdateTime from the request, while the boolean overloads take it
 * from the caller.
 */
public interface TokenStore {
    /**
     * 生成Token
     *
     * @param user
     *            user
     * @return String of token
     */
    String generateToken(ThorUserDetails user);

    /**
     * 根据token销毁登录用户
     *
     * @param token
     *            token
     */
    void removeToken(String token);

    /**
     * 根据用户id销毁登录用户
     *
     * @param userId
     *            user id
     */
    void removeTokenByUserId(String userId);

    /**
     * 根据token查找
     *
     * @param token
     *            token
     * @param principal
     *            principal
     * @param needUpdateTime
     *            whether to update the last login time
     * @return Optional，not throw exception
     */
    Optional<ThorUserDetails> findUserByToken(String token, Object principal, boolean needUpdateTime);

    /**
     * 根据token查找
     *
     * @param token
     *            token
     * @param principal
     *            principal
     * @param request
     *            request
     * @return Optional，not throw exception
     */
    Optional<ThorUserDetails> findUserByToken(String token, Object principal, HttpServletRequest request);

    /**
     * 根据token查找
     *
     * @param token
     *            token
     * @param principal
     *            principal
     * @param needUpdateTime
     *            whether to update the last login time
     * @return Optional
     */
    Optional<ThorUserDetails> findUserByTokenThrowException(String token, Object principal,
        boolean needUpdateTime);
}
