/*
 * Token store that looks up users through the remote UserManagementService instead of keeping
 * tokens itself, so generating and removing tokens throw UnsupportedOperationException. A lookup
 * needs a non-null token and the caller's IP address as a String principal. The remote user is
 * then mapped into an enabled ThorUserDetails carrying that token and IP. The request-based
 * overload first decides from the URL whether the remote call should update the user's time.
 */
package com.huawei.r2d2.be.server.auth.token;

import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.exception.AuthException;
import com.huawei.r2d2.be.server.util.HttpUtil;
import com.huawei.thor.api.UserManagementService;
import com.huawei.thor.dto.UserDto;
import com.huawei.thor.profiler.util.Strings;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.stereotype.Component;

@Component
public class RemoteTokenStore implements TokenStore {
    /**
     * Matches exactly one path segment of letters, digits and hyphens under /api/guardians, e.g.
     * "/api/guardians/ab-12".
     */
    private static final String GUARDIAN_JVM_URL = "^/api/guardians/[0-9a-zA-Z-]+$";

    /**
     * these url don't need to update time
     */
    private final List<String> notNeedUpdateTime = Arrays.asList("/api/guardians", "/api/records", "/api/usage/disc");

    @Autowired
    private UserManagementService remoteUserManagementService;

    @Override
    public String generateToken(ThorUserDetails user) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeToken(String token) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeTokenByUserId(String userId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Optional<ThorUserDetails> findUserByToken(String token, Object principal, boolean needUpdateTime) {
        if (token == null) {
            return Optional.empty();
        }
        if (principal instanceof String) {
            String ipAddress = (String) principal;

            Optional<UserDto> optionalUser;

            try {
                // An AuthException and an empty result both end as an empty Optional, so callers
                // cannot tell a rejected token from an unknown one.
                optionalUser = remoteUserManagementService.getCurrentUser( token, needUpdateTime);
            } catch (AuthException ex) {
                return Optional.empty();
            }

            if (optionalUser.isEmpty()) {
                return Optional.empty();
            }

            return generateThorUserDetails(token, ipAddress, optionalUser.get());
        } else {
            // A non-String principal, including null, is rejected with an exception rather than an
            // empty result.
            throw new IllegalArgumentException("need to set ipAddress in Filter");
        }
    }

    @Override
    public Optional<ThorUserDetails> findUserByToken(String token, Object principal, HttpServletRequest request)
    {
        return findUserByToken(token, principal, checkUrl(request));
    }

    /**
     * check for the uri
     *
     * @param request check for the uri
     * @return need to update time or not
     */
    private boolean checkUrl(HttpServletRequest request) {
        final Optional<String> uri = HttpUtil.getUrl(request);
        // Only GET requests can skip the update. GET "/api/records" or "/api/guardians/ab-12"
        // gives false, while a POST to the same paths, or GET "/api/guardians/ab-12/x", gives
        // true.
        if (!Objects.isNull(request) && "GET".equals(request.getMethod()) && !Strings.isNullOrEmpty(uri.get())) {
            return !(notNeedUpdateTime.contains(uri.get()) || uri.get().matches(GUARDIAN_JVM_URL));
        }
        return true;
    }

    @Override
    public Optional<ThorUserDetails> findUserByTokenThrowException(String token, Object principal
        , boolean needUpdateTime) {
        // Delegates unchanged, so on failure it returns empty just like findUserByToken.
        return findUserByToken(token, principal, needUpdateTime);
    }

    /**
     * 包装并返回
     *
     * @param token
     *            token
     * @param ipAddress
     *            ipAddress
     * @param user
     *            用户Dto
     * @return Optional<ThorUserDetails>
     */
    private Optional<ThorUserDetails> generateThorUserDetails(String token, String ipAddress, UserDto user) {
        // The password is left null and every account flag is set true; the single role becomes
        // the only authority.
        ThorUserDetails userDetails = ThorUserDetails.builder().id(user.getId()).username(user.getUsername())
            .password(null).isAccountNonExpired(true).isAccountNonLocked(true)
            .authorities(AuthorityUtils.createAuthorityList(user.getRole())).isCredentialsNonExpired(true)
            .isEnabled(true).ip(ipAddress).token(token).build();

        return Optional.of(userDetails);
    }
}
