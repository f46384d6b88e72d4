/*
 * Implements user management by asking the UserManagerHelper singleton, with the current
 * principal's token, for users held by a remote user manager. Users fetched this way are passed to
 * TaskUserServiceImpl to be checked and saved locally. Looking up a user by id reuses the full
 * list unless the id is the caller's own. Raw REST responses are parsed from JSON into UserDto
 * objects.
 */
package com.huawei.r2d2.be.server.service;

import com.google.gson.reflect.TypeToken;
import com.huawei.r2d2.be.server.auth.http.SecurityContextHolderWrapper;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.dto.UserDtosResponse;
import com.huawei.r2d2.be.server.dto.user.UserManagerResponse;
import com.huawei.r2d2.be.server.helper.UserManagerHelper;
import com.huawei.r2d2.be.server.util.JsonUtil;
import com.huawei.thor.api.UserManagementService;
import com.huawei.thor.dto.UserDto;

import jakarta.validation.ConstraintViolationException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class RemoteUserManagementServiceImpl implements UserManagementService {

    @Autowired
    private TaskUserServiceImpl taskUserService;


    /**
     * retrieve all authorised users
     *
     * @return List of user dto
     */
    @Override
    public List<UserDto> getAllUsers() {
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        List<UserDto> allUser = UserManagerHelper.getInstance().getAllUsers(user.getToken());

        try {
            // Data-integrity and constraint failures while saving are logged and swallowed, so the
            // remote list is still returned; other exceptions propagate.
            taskUserService.checkUserAndSave(allUser);
        } catch (DataIntegrityViolationException | ConstraintViolationException e) {
            log.error("flush user info failed");
        }

        return allUser;
    }

    @Override
    public Optional<UserDto> getCurrentUser(String token, boolean renewExpireTime) {
        return UserManagerHelper.getInstance().findUserByToken(token, renewExpireTime);
    }

    /**
     * retrieve an user by id.
     *
     * @return Optional UserDto
     */
    @Override
    public Optional<UserDto> getUser(String userId) {
        ThorUserDetails thorUserDetails = SecurityContextHolderWrapper.getPrincipal();
        // The caller's own id is answered from the principal with no remote call. Other ids fetch
        // the full list, which also saves it again, and the result is empty when no user matches.
        if (Objects.equals(userId, thorUserDetails.getId())) {
            return Optional.of(thorUserDetails.getUserDto());
        }

        return getAllUsers().stream().filter(user -> Objects.equals(user.getId(), userId)).findAny();

    }

    @Override
    public List<UserDto> handleAllUserByRest(CloseableHttpResponse response) throws IOException, ParseException {
        // The whole response body is read as one string and parsed as a payload whose data holds
        // users.
        String toString = EntityUtils.toString(response.getEntity());

        UserDtosResponse kitUsersResponse = JsonUtil.fromJson(toString, UserDtosResponse.class);

        handle(kitUsersResponse.getData().getUsers());

        return kitUsersResponse.getData().getUsers();
    }

    private void handle(List<UserDto> userDtoList) {
        // A null list is skipped, and null entries inside it are skipped by the single-user
        // overload.
        if (userDtoList != null) {
            for (UserDto userDto : userDtoList) {
                handle(userDto);
            }
        }
    }

    private void handle(UserDto userDto) {
        if (userDto == null) {
            return;
        }
        String role = userDto.getRole();
        userDto.setRole(role);
    }

    @Override
    public Optional<UserDto> handleUserDto(String responseEntityStr) {

        // The anonymous TypeToken subclass keeps the UserDto type argument at runtime, so the
        // generic response type can be deserialized.
        Type type = new TypeToken<UserManagerResponse<UserDto>>() {
        }.getType();

        UserManagerResponse<UserDto> userManagerResponse = JsonUtil.fromJson(responseEntityStr, type);

        handle(userManagerResponse.getData());

        // Empty when the response's data field is null.
        return Optional.ofNullable(userManagerResponse.getData());
    }
}
