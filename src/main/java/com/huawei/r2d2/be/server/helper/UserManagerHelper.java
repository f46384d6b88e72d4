/*
 * Looks up the current user by token and lists all users by calling a remote user management
 * endpoint over HTTP, and falls back to in-memory copies when a call fails or times out. Each
 * public method runs its request on the common pool through CompletableFuture.supplyAsync and
 * waits a bounded time. It then unwraps the cause to tell token rejections, which are rethrown as
 * AuthException, from other failures. A successful token lookup records the token and the user
 * under the user name. The fallback paths serve cached data only while the given token is still
 * mapped to a name, which findUserName checks. One lazily built instance is shared, so every
 * caller shares the same caches.
 */
package com.huawei.r2d2.be.server.helper;

import com.huawei.r2d2.be.server.config.UserManagerRemoteConfig;
import com.huawei.r2d2.be.server.dto.user.UserManagerErrorResponse;
import com.huawei.r2d2.be.server.exception.AuthException;
import com.huawei.r2d2.be.server.exception.InternalServerException;
import com.huawei.r2d2.be.server.util.HttpClientUtils;
import com.huawei.r2d2.be.server.util.JsonUtil;
import com.huawei.r2d2.be.server.util.SpringUtils;
import com.huawei.thor.api.UserManagementService;
import com.huawei.thor.dto.UserDto;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.EntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * This is utility for helping to get the user or all user which management.
 */
@Slf4j
public class UserManagerHelper {
    /**
     * The constant stand for not to get the all user error.
     */
    private static final String ALL_USER_LOG = "failed to get the all user. stack trace : ";
    /**
     * The constant stand for not to get the user by token error.
     */
    private static final String TOKEN_LOG = "failed to get the user by token. stack trace : ";
    /**
     * The this call user management constant.
     */
    private static final String CALL_USER_MANAGER_LOG = "call user management";

    /**
     * The all users cache.
     */
    private List<UserDto> allUsersCache;

    /**
     * The userName and token map.
     */
    private Map<String, String> userNameTokenMap = new ConcurrentHashMap<>();
    /**
     * The userName and user map.
     */
    private Map<String, UserDto> usersMapCache = new ConcurrentHashMap<>();

    /**
     * The user manager remote configuration.
     */
    private UserManagerRemoteConfig userManagerRemoteConfig;

    /**
     * The user management service.
     */
    private UserManagementService userManagementService;

    /**
     * Like the singleton but instantiation only the first time.
     */
    private static class Holder {
        /**
         * The nested class is initialised only when getInstance first reads it, so the helper is
         * built once, on first use, and class loading ensures a single instance across threads.
         */
        private static UserManagerHelper instance = new UserManagerHelper();
    }

    /**
     * Instantiates a new user manager helper.
     */
    private UserManagerHelper() {
        // The beans are fetched from the Spring context because this object is built by its
        // private constructor, not by Spring, so nothing is injected.
        userManagerRemoteConfig = SpringUtils.getBean(UserManagerRemoteConfig.class);
        userManagementService = SpringUtils.getBean(UserManagementService.class);
    }

    /**
     * Gets the helper instance.
     *
     * @return the instance
     */
    public static UserManagerHelper getInstance() {
        return Holder.instance;
    }

    /**
     * Find the user information by token through the user management service. If the call fails and the token is
     * known in the cache, the cached user is returned instead.
     *
     * @param token             is user token getting from gateway.
     * @param shouldUpdateTime  the should update time
     * @return user information.
     */
    public Optional<UserDto> findUserByToken(String token, boolean shouldUpdateTime) {
        InternalServerException exc;
        try {
            // The wait is in seconds: 2 when the token already maps to a cached user name, because
            // a cached user can be returned on failure, and 6 when the token is unknown and a
            // failure would throw.
            AtomicInteger timeoutAtomic = new AtomicInteger(2);
            if (findUserName(token).isEmpty()) {
                timeoutAtomic.set(6);
            }
            // The get call blocks the caller for at most the wait; on timeout the async request is
            // not cancelled and its result is discarded.
            Optional<UserDto> optionalUser = CompletableFuture.supplyAsync(() -> sendUserTokenRest(token, shouldUpdateTime))
                .get(timeoutAtomic.get(), TimeUnit.SECONDS);

            // On success a new token for the same user name replaces the old one. An empty result,
            // which comes from HttpClientUtils giving no response, drops this token's mapping
            // while the user stays in usersMapCache.
            optionalUser.ifPresentOrElse(
                item -> {
                    // cache the token and the user under the user name
                    userNameTokenMap.put(item.getUsername(), token);
                    usersMapCache.put(item.getUsername(), item);
                },
                () -> {
                    // the case that the username[key] and old token[value] in the cache is out of date
                    findUserName(token).ifPresent(name -> userNameTokenMap.remove(name));
                }
            );

            return optionalUser;
        } catch (ExecutionException ex) {
            // The ExecutionException wraps whatever sendUserTokenRest threw. An AuthException from
            // a 4xx reply in getUserDto is rethrown unchanged and never falls back to the cache.
            Throwable cause = ex.getCause();
            if (cause instanceof AuthException) {
                throw (AuthException) cause;
            }
            log.error(TOKEN_LOG, cause);

            // An InternalServerException from the request path is kept as the cause to throw,
            // while any other unchecked failure is wrapped in a new one.
            if (cause instanceof InternalServerException) {
                exc = (InternalServerException) cause;
            } else {
                exc = new InternalServerException(CALL_USER_MANAGER_LOG, cause);
            }
        } catch (InterruptedException | TimeoutException ex) {
            // An interrupt, or the wait running out, is handled like a failed call and can still
            // fall back to the cache below.
            log.error(TOKEN_LOG, ex);
            exc = new InternalServerException(CALL_USER_MANAGER_LOG, ex);
        }
        // Entries in userNameTokenMap are only added together with usersMapCache entries, which
        // are never removed, so a mapped name always finds a user here. For example, if token T is
        // cached for alice and times out after 2 seconds, alice's last UserDto is returned, while
        // an unknown token throws exc after up to 6 seconds.
        String userName = findUserName(token).orElse(null);
        if (userName != null) {
            return Optional.of(usersMapCache.get(userName));
        }
        throw exc;
    }

    /**
     * Gets the users information from the user management service. If the call fails and the token is known, the
     * cached users are returned instead.
     *
     * @param token is user token.
     * @return all users information.
     */
    public List<UserDto> getAllUsers(String token) {
        Throwable exc;
        try {
            // The wait is a fixed 2 seconds, and refresh_timeout_flag is always sent as false on
            // this path.
            List<UserDto> allUser = CompletableFuture.supplyAsync(
                () -> findAllUserByRest(token, false)).get(2, TimeUnit.SECONDS);
            // One shared list is kept for every token, and each successful call overwrites it
            // whichever token asked.
            allUsersCache = allUser;
            return allUser;
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            // HttpClientErrorException.create puts the reply status on the exception, so only a
            // 4xx reply counts as a rejected token: its mapping is dropped and AuthException is
            // raised with no fallback. Other statuses fall through to the fallback.
            if (cause instanceof HttpStatusCodeException
                && ((HttpStatusCodeException) cause).getStatusCode().is4xxClientError()) {
                findUserName(token).ifPresent(name -> userNameTokenMap.remove(name));
                throw new AuthException();
            }

            log.error(ALL_USER_LOG, ex);
            exc = cause;
        } catch (InterruptedException | TimeoutException ex) {
            log.error(ALL_USER_LOG, ex);
            exc = ex;
        }
        // The fallback needs both a previous successful list and a token already mapped by
        // findUserByToken. For example, a timeout for a token never seen by findUserByToken throws
        // even when the list cache is filled.
        if (allUsersCache != null && findUserName(token).isPresent()) {
            return allUsersCache;
        } else {
            throw new InternalServerException(CALL_USER_MANAGER_LOG, exc);
        }
    }

    /**
     * Sends the all users rest.
     *
     * @param token the token
     * @param shouldUpdateTime the should update time
     * @return the list
     */
    private List<UserDto> findAllUserByRest(String token, boolean shouldUpdateTime) {
        // The request carries the raw token and the current locale as headers, and sends the JSON
        // body with refresh_timeout_flag set to shouldUpdateTime as a GET.
        String url = userManagerRemoteConfig.getBaseUrl() + userManagerRemoteConfig.getUsersUrl();
        Map<String, Object> headers = new HashMap<>();
        headers.put(HttpHeaders.AUTHORIZATION, token);
        headers.put(HttpHeaders.ACCEPT_LANGUAGE, LocaleContextHolder.getLocale().toString());
        try {
            Map<String, Boolean> body = new HashMap<>();
            body.put("refresh_timeout_flag", shouldUpdateTime);
            String valueAsString = JsonUtil.toJson(body);
            HttpEntity httpEntity = EntityBuilder
                .create()
                .setText(valueAsString)
                .setContentEncoding(StandardCharsets.UTF_8.name())
                .setContentType(ContentType.APPLICATION_JSON)
                .build();

            // When HttpClientUtils gives no response, the method falls through to an empty list,
            // which getAllUsers treats as success and caches.
            Optional<CloseableHttpResponse> closeableHttpResponse =
                HttpClientUtils.doGet(url, headers, httpEntity, RequestConfig.DEFAULT);

            if (closeableHttpResponse.isPresent()) {
                try (CloseableHttpResponse response = closeableHttpResponse.get()) {
                    // Any status other than 200 becomes an HttpClientErrorException carrying the
                    // status and the body, which getAllUsers reads from the ExecutionException
                    // cause. HttpStatus.valueOf throws for a code Spring does not define.
                    if (response.getCode() != HttpStatus.OK.value()) {
                        HttpStatus httpStatus = HttpStatus.valueOf(response.getCode());
                        String responseBody = EntityUtils.toString(response.getEntity());
                        HttpHeaders springHeaders = new HttpHeaders();
                        springHeaders.set(HttpHeaders.AUTHORIZATION, token);
                        springHeaders.set(HttpHeaders.ACCEPT_LANGUAGE, LocaleContextHolder.getLocale().toString());
                        throw HttpClientErrorException.create(httpStatus, httpStatus.getReasonPhrase(), springHeaders,
                              responseBody.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
                    }
                    // The response is parsed inside try-with-resources, so it is read before it is
                    // closed.
                    return userManagementService.handleAllUserByRest(response);
                }
            }
        } catch (IOException | ParseException e) {
            log.error("throw an error", e);
            throw new InternalServerException(CALL_USER_MANAGER_LOG, e);
        }
        return Collections.emptyList();
    }

    /**
     * Sends the request to get the user information.
     *
     * @param token            is user token.
     * @param shouldUpdateTime should update time.
     * @return the open optional
     */
    private Optional<UserDto> sendUserTokenRest(String token, boolean shouldUpdateTime) {
        // The headers and body are the same as in findAllUserByRest, but the request is a PUT to
        // the refresh URL, and shouldUpdateTime comes from the caller.
        String url = userManagerRemoteConfig.getBaseUrl() + userManagerRemoteConfig.getUserRefreshUrl();
        try {
            Map<String, Object> headers = new HashMap<>();
            headers.put(HttpHeaders.AUTHORIZATION, token);
            headers.put(HttpHeaders.ACCEPT_LANGUAGE, LocaleContextHolder.getLocale().toString());

            Map<String, Boolean> body = new HashMap<>();
            body.put("refresh_timeout_flag", shouldUpdateTime);
            String valueAsString = JsonUtil.toJson(body);
            HttpEntity httpEntity = EntityBuilder
                .create()
                .setText(valueAsString)
                .setContentEncoding(StandardCharsets.UTF_8.name())
                .setContentType(ContentType.APPLICATION_JSON)
                .build();

            Optional<CloseableHttpResponse> httpResponse =
                HttpClientUtils.doPut(url, headers, httpEntity, RequestConfig.DEFAULT);

            // When there is no response the method returns Optional.empty, which findUserByToken
            // treats as an out-of-date token mapping.
            if (httpResponse.isPresent()) {
                try (CloseableHttpResponse response = httpResponse.get()) {
                    return getUserDto(token, response);
                }
            }
        } catch (IOException | ParseException ex) {
            // I/O and parse failures become InternalServerException, which findUserByToken
            // rethrows as it is when no cached user exists.
            log.error(TOKEN_LOG, ex);
            throw new InternalServerException(CALL_USER_MANAGER_LOG, ex);
        }
        return Optional.empty();
    }

    /**
     * Gets the user dto.
     *
     * @param token    the token
     * @param response the response
     * @return the user dto
     * @throws IOException    Throw exception when request abnormal.
     * @throws ParseException Throw exception when parse the response errorly.
     */
    private Optional<UserDto> getUserDto(String token, CloseableHttpResponse response) throws IOException, ParseException {
        // The body is read once up front because both the success path and the error path need it.
        String responseBody = EntityUtils.toString(response.getEntity());
        if (response.getCode() == HttpStatus.OK.value()) {
            return userManagementService.handleUserDto(responseBody);
        } else {
            HttpStatus httpStatus = HttpStatus.valueOf(response.getCode());
            // Any 4xx reply removes the token's mapping before throwing AuthException with the
            // detail parsed from the error JSON. Later calls with this token then get the 6-second
            // wait, and getAllUsers no longer falls back for it.
            if (httpStatus.is4xxClientError()) {
                findUserName(token).ifPresent(name -> userNameTokenMap.remove(name));
                UserManagerErrorResponse errorResponse =
                    JsonUtil.fromJson(responseBody, UserManagerErrorResponse.class);
                throw new AuthException(errorResponse.getDetail());
            }
            // Other non-200 statuses are put into an HttpClientErrorException only to log the
            // status, headers and body, and are then thrown as InternalServerException, so
            // findUserByToken may fall back to the cache.
            HttpHeaders springHeaders = new HttpHeaders();
            springHeaders.set(HttpHeaders.AUTHORIZATION, token);
            springHeaders.set(HttpHeaders.ACCEPT_LANGUAGE, LocaleContextHolder.getLocale().toString());
            HttpClientErrorException exception = HttpClientErrorException
                .create(httpStatus, httpStatus.getReasonPhrase(), springHeaders,
                    responseBody.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            log.error(TOKEN_LOG, exception);
            throw new InternalServerException(CALL_USER_MANAGER_LOG, exception);
        }
    }

    /**
     * Find userName when login.
     *
     * @param token the token
     * @return the userName open optional.
     */
    private Optional<String> findUserName(String token) {
        // This is a reverse lookup by value that scans every cached entry, so its cost grows with
        // the number of users, and findUserByToken may call it up to three times. If several names
        // hold the same token, findAny returns any one of them.
        return userNameTokenMap.entrySet()
            .stream()
            .filter(entity -> Objects.equals(entity.getValue(), token))
            .findAny()
            .map(Map.Entry::getKey);
    }

}
