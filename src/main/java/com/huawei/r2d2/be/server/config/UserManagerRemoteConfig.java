package com.huawei.r2d2.be.server.config;

/**
 * user manager remote config url
 *
 */
public interface UserManagerRemoteConfig {
    /**
     * get users url
     *
     * @return get users url
     */
    String getUsersUrl();

    /**
     * get user refresh url
     *
     * @return refresh user url
     */
    String getUserRefreshUrl();

    /**
     * get user base url
     *
     * @return user base url
     */
    String getBaseUrl();
}
