package com.huawei.r2d2.be.server.service;

import com.huawei.r2d2.be.server.dto.LimitationParam;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;

/**
 * Limitations are read and changed only for the given user. The implementation reports validation,
 * duplicate and ownership problems as failure results rather than exceptions.
 */
public interface LimitationService {
    /**
     * Find all limitations for jvm which own by specific user
     *
     * @param user - login user
     * @return limitations
     */
    Result<?> findByOwner(ThorUserDetails user);

    /**
     * Create a limitation for jvm
     *
     * @param user  - login user
     * @param param - limitation param
     * @return operation result
     */
    Result<?> createLimitation(ThorUserDetails user, LimitationParam param);

    /**
     * Find limitations for jvm of specific user and type
     *
     * @param user           - login user
     * @param limitationType - limitation type
     * @return limitations
     */
    Result<?> findByOwnerIdAndType(ThorUserDetails user, String limitationType);

    /**
     * Update limitation
     *
     * @param user  - login user
     * @param param - limitation param
     * @return operation result
     */
    Result<?> updateLimitation(ThorUserDetails user, LimitationParam param);
}
