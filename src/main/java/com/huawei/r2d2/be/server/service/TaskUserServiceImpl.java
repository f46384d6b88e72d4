/*
 * Brings the local user table into line with a user list supplied by the caller. Each incoming
 * UserDto is first copied into a new, enabled ThorUser with a fresh random id. The source id is
 * kept as originId, which is the only key used to match stored rows. Stored rows are updated in
 * place or disabled, and incoming users with no stored match are inserted. Both batches are then
 * saved and flushed.
 */
package com.huawei.r2d2.be.server.service;

import com.huawei.r2d2.be.server.entity.ThorUser;
import com.huawei.r2d2.be.server.repository.UserRepository;
import com.huawei.thor.dto.UserDto;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 本地用户表实现类
 *
 */
@Component
@Slf4j
public class TaskUserServiceImpl {
    @Autowired
    private UserRepository userRepository;

    public void checkUserAndSave(List<UserDto> allUser) {
        // 适配ThorUser对象
        List<ThorUser> allUsers = new ArrayList<>();
        allUser.forEach(thorUser -> {
            ThorUser user = new ThorUser();
            // The random id is used only for rows that end up inserted as new. Matched stored rows
            // keep their existing id.
            user.setId(UUID.randomUUID().toString());
            user.setOriginId(thorUser.getId());
            user.setUsername(thorUser.getUsername());
            user.setRoles(thorUser.getRole());
            user.setEnabled(true);
            allUsers.add(user);
        });
        List<ThorUser> users = userRepository.findAll();
        // With an empty table, every incoming user is inserted. No save happens when both the
        // table and the list are empty.
        if (users.isEmpty()) {
            if (!allUsers.isEmpty()) {
                userRepository.saveAllAndFlush(allUsers);
            }
            return;
        }
        List<ThorUser> updatedUsers = new ArrayList<>();
        List<String> matchedOriginIds = new ArrayList<>();
        users.forEach(item -> {
            // 新的用户列表中如果不存在则设置为非启用状态
            List<ThorUser> matchedUsers = allUsers.stream()
                    .filter(user -> user.getOriginId().equals(item.getOriginId()))
                    .collect(Collectors.toList());
            // A stored user missing from the list is disabled. Matched users take the incoming
            // name and roles and are enabled again. An empty incoming list
            // disables everyone.
            if (matchedUsers.isEmpty()) {
                item.setEnabled(false);
                updatedUsers.add(item);
            } else {
                // If several incoming users share an originId, only the first one updates the
                // stored row.
                ThorUser incoming = matchedUsers.get(0);
                item.setUsername(incoming.getUsername());
                item.setRoles(incoming.getRoles());
                item.setEnabled(true);
                updatedUsers.add(item);
                matchedOriginIds.add(item.getOriginId());
            }
        });
        // 保存新的用户列表
        List<ThorUser> newUsers = allUsers.stream()
                .filter(user -> !matchedOriginIds.contains(user.getOriginId()))
                .collect(Collectors.toList());
        // New users are flushed before the updated and disabled rows are saved.
        userRepository.saveAllAndFlush(newUsers);

        // 保存已更新的用户，并将数据库中存在而新的用户列表中不存在的用户信息设置为非启用
        userRepository.saveAllAndFlush(updatedUsers);
    }
}
