/*
 * Declares user lookups by session, by id or as a full list, and parsers that turn an HTTP
 * response or a data string into user DTOs; the id-keyed map is built from the full list.
 */
package com.huawei.thor.api;

import com.huawei.thor.dto.UserDto;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ParseException;

public interface UserManagementService {

    /**
     * 获取所有用户
     * @return
     */
    List<UserDto> getAllUsers();

    /**
     * 根据sessionId获取用户信息
     */
    Optional<UserDto> getCurrentUser(String sessionId, boolean useContainer);

    Optional<UserDto> getUser(String id);

    default Map<String, UserDto> getAllUserMapping() {
        // Keys each user by getId; Collectors.toMap throws IllegalStateException if two users
        // share an id.
        return getAllUsers().stream().collect(Collectors.toMap(userDto -> userDto.getId(), userDto -> userDto));
    }

    List<UserDto> handleAllUserByRest(CloseableHttpResponse httpResponse) throws IOException, ParseException;

    Optional<UserDto> handleUserDto(String data);
}
