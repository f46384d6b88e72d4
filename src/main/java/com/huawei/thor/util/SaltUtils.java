/*
 * Supplies one default salt for the process, computed once during class initialization: it reuses
 * the DEFAULT_SALT setting when it is present and non-empty, and otherwise generates a
 * 32-character random string and saves it to that setting.
 */
package com.huawei.thor.util;

import com.huawei.r2d2.be.server.dto.SettingConfig;
import com.huawei.r2d2.be.server.util.SettingsUtils;
import com.huawei.thor.crypto.RandomStringGenerator;

import java.util.Optional;

/**
 * 盐值工具类
 */
public class SaltUtils {
    // 默认盐值
    private static final int DEFAULT_SALT_LENGTH = 32;
    private static final String DEFAULT_SALT = createDefaultSalt();

    public static String getDefaultSalt() {
        return DEFAULT_SALT;
    }

    private static String createDefaultSalt() {
        // 优先使用设置中已保存的盐值，没有则随机生成并保存
        Optional<String> optional = SettingsUtils.getValue(SettingConfig.DEFAULT_SALT.name());
        if (!optional.isEmpty() && !optional.get().isEmpty()) {
            return optional.get();
        }
        String value = RandomStringGenerator.generate(DEFAULT_SALT_LENGTH);
        // The generated value is stored so that a later initialization takes the saved branch
        // above and returns the same salt.
        SettingsUtils.setValue(SettingConfig.DEFAULT_SALT.name(), value);
        return value;
    }

}
