package com.huawei.r2d2.be.server.service;

import com.huawei.r2d2.be.server.dto.SettingConfig;
import com.huawei.r2d2.be.server.repository.SettingsDataSource;
import com.huawei.thor.profiler.util.Strings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Typed access to persisted settings. Each one is stored under the enum constant's name.
 */
@Service
public class Settings {
    private static final int DEFAULT_INT = 0;

    private static final String DEFAULT_STR = "";

    @Autowired
    private SettingsDataSource settingsDataSource;

    /**
     * 获取int类型的key的value
     *
     * @param key        key
     * @param defaultVal 默认值
     * @return int类型的value值
     */
    public int getInt(SettingConfig key, int defaultVal) {
        return settingsDataSource.getInt(key.name(), defaultVal);
    }

    /**
     * 获取int类型的key的value
     *
     * @param key key
     * @return int类型的value值
     */
    public int getInt(SettingConfig key) {
        int defVal = DEFAULT_INT;
        // -1 means "no default" and falls back to 0, so a key cannot declare -1 as its real
        // default.
        if (key.getDefaultValInt() != -1) {
            defVal = key.getDefaultValInt();
        }
        return getInt(key, defVal);
    }

    /**
     * 获取String类型的key的value
     *
     * @param key        key
     * @param defaultVal 默认值
     * @return String类型的value值
     */
    public String getString(SettingConfig key, String defaultVal) {
        return settingsDataSource.getString(key.name(), defaultVal);
    }

    /**
     * 获取String类型的key的value
     *
     * @param key key
     * @return String类型的value
     */
    public String getString(SettingConfig key) {
        String defVal = DEFAULT_STR;
        // A null or empty declared default falls back to "". The stored value is looked up either
        // way.
        if (!Strings.isNullOrEmpty(key.getDefaultVal())) {
            defVal = key.getDefaultVal();
        }
        return getString(key, defVal);
    }

    /**
     * 给int类型的key设置value
     *
     * @param key   key
     * @param value value
     */
    public void setInt(SettingConfig key, int value) {
        settingsDataSource.setInt(key.name(), value);
    }

    /**
     * 给String类型的key设置value
     *
     * @param key   key
     * @param value value
     */
    public void setString(SettingConfig key, String value) {
        settingsDataSource.setString(key.name(), value);
    }
}
