/*
 * Gives the user-management client its endpoint paths and a base URL built from a local ini-style
 * config file. After construction, initConfig reads the file at configPath into the config map.
 * When the map has an HTTP_PORT entry, the base URL becomes the loopback HTTP address with that
 * port; otherwise getBaseUrl returns null. The path getters return fixed relative paths that go
 * after that base.
 */
package com.huawei.r2d2.be.server.config;

import com.huawei.thor.profiler.util.FileUtils;

import jakarta.annotation.PostConstruct;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Data
@Component
@Slf4j
public class DefaultUserManagerRemoteConfig implements UserManagerRemoteConfig {
    public static final String NGINX_BASE_HTTPS = "https://";

    private static final String USERS_URL =
        "/framework/api/v1.0/users/";

    private static final String USER_REFRESH_URL =
        "/framework/api/v1.0/users/token/";

    private static final String HTTP_REQUEST_LOCAL_URL = "http://127.0.0.1:";

    @Value("${devkit.config.path:/opt/DevKit/config/install.ini}")
    private String configPath;

    /**
     * Stays null when the file cannot be read or has no HTTP_PORT, and getBaseUrl then hands that
     * null to its callers.
     */
    private String userAuthUrl;

    private Map<String, String> config = new HashMap<>();
    @Override
    public String getUsersUrl() {
        return USERS_URL;
    }

    @PostConstruct
    private void initConfig() {
        config = readIniFile(configPath);
        String httpPort = config.get("HTTP_PORT");
        if (Objects.nonNull(httpPort)) {
            // The port text is appended as it is, with no check that it is a number.
            userAuthUrl = HTTP_REQUEST_LOCAL_URL + httpPort;
        } else {
            log.error("get nginx base url failed.");
        }
    }

    @Override
    public String getUserRefreshUrl() {
        return USER_REFRESH_URL;
    }

    @Override
    public String getBaseUrl() {
        return userAuthUrl;
    }

    /**
     * 读取ini（linux os 配置 文件）
     *
     * @param urlPath 配置文件路径
     * @return 配置map
     */
    public static Map<String, String> readIniFile(String urlPath) {
        Map<String, String> map = new HashMap<>();
        // This call sits outside the try, so any exception it throws is not caught or logged here.
        FileUtils.validatePath(urlPath);
        try (InputStream in = new FileInputStream(urlPath);
            BufferedReader br =
                new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            Properties props = new Properties();
            // Properties parsing treats lines starting with # or ! as comments and splits the
            // others at = or :, so a section header line such as [x] becomes a key with an empty
            // value.
            props.load(br);
            for (Object s : props.keySet()) {
                map.put(s.toString(), props.getProperty(s.toString()));
            }
        } catch (IOException e) {
            // The map is filled only after load succeeds, so any read or parse failure returns an
            // empty map; the exception itself is not logged.
            log.error("get ini config failed!");
        }
        return map;
    }
}
