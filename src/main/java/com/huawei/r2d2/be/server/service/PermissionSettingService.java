package com.huawei.r2d2.be.server.service;

import com.huawei.r2d2.be.server.auth.http.SecurityContextHolderWrapper;
import com.huawei.r2d2.be.server.dto.TablePermissionDto;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Slf4j
@Component
public class PermissionSettingService {
    /**
     * file separation symbol
     */
    public static final String FILE_SEPARATION_SYMBOL = "/";

    /**
     * Filled once, in the static initializer. Each key is a table name and its value lists roles
     * separated by ":". For example, "heap=admin:user" gives roles [admin, user].
     */
    private static Map<String, TablePermissionDto> configMap = new HashMap<>();

    private static String path;

    static {
        // A resourcePermission.properties on the classpath takes precedence over the default file.
        if (PermissionSettingService.class.getResource("/resourcePermission.properties") != null) {
            path = "/resourcePermission.properties";
        } else {
            path = "/defaultResourcePermission.properties";
        }
        try (InputStream inputStream = PermissionSettingService.class.getResourceAsStream(path)) {
            Properties properties = new Properties();
            properties.load(inputStream);
            Set<Object> keySet = properties.keySet();
            keySet.forEach(key -> {
                configMap.put(key.toString(), TablePermissionDto.builder()
                    .tableName(key.toString())
                    .roles(Arrays.asList(properties.getProperty(key.toString()).split(":")))
                    .build());
            });
        } catch (IOException e) {
            // A read failure is only logged. Tables missing from the map are then denied by
            // checkResourcePermission.
            log.warn("read properties failed", e);
        }
    }

    /**
     * Check whether the current user has one of the roles configured for the table.
     *
     * @param tableName the name of table
     * @return true permission
     */
    public boolean checkResourcePermission(String tableName) {
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        // A user with no authorities, or a table with no configured roles, is always denied.
        if (CollectionUtils.isEmpty(user.getAuthorities()) || Objects.isNull(configMap.get(tableName))) {
            return false;
        }
        List<GrantedAuthority> authorities = user.getAuthorities();
        List<String> configRoles = configMap.get(tableName).getRoles();

        for (GrantedAuthority authority : authorities) {
            // One matching authority is enough to grant access.
            if (configRoles.contains(authority.getAuthority())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The user whose records a listing may show: the requested one when the current user has a
     * role configured for the table, else the current user.
     *
     * @param tableName the name of table
     * @param requestedUserId the user id the request names
     * @return the user id to list
     */
    public String permittedUserId(String tableName, String requestedUserId) {
        return checkResourcePermission(tableName)
            ? requestedUserId : SecurityContextHolderWrapper.getPrincipal().getId();
    }
}
