/*
 * Settings store backed by SettingsUtils, registered under the bean name settingsDataSource. Ints
 * are stored as decimal strings, so setInt("k", 42) stores "42", and getInt parses them back. Each
 * getter returns its default when the key has no value.
 */
package com.huawei.r2d2.be.server.repository;

import com.huawei.r2d2.be.server.util.SettingsUtils;

import org.springframework.stereotype.Repository;

/**
 * Settings information data source.
 *
 */
@Repository("settingsDataSource")
public class PropertyDataSource implements SettingsDataSource {
    @Override
    public void setInt(String key, int value) {
        SettingsUtils.setValue(key, String.valueOf(value));
    }

    @Override
    public void setString(String key, String value) {
        SettingsUtils.setValue(key, value);
    }

    @Override
    public int getInt(String key, int defVal) {
        // The default applies only when the key is absent. A stored value that is not a number
        // makes Integer.parseInt throw NumberFormatException.
        return SettingsUtils.getValue(key)
                .map(Integer::parseInt)
                .orElse(defVal);
    }

    @Override
    public String getString(String key, String defVal) {
        return SettingsUtils.getValue(key)
                .orElse(defVal);
    }
}
