package com.huawei.r2d2.be.server.repository;

/**
 * Settings information data source.
 *
 */
public interface SettingsDataSource {
    /**
     * Set the value of int type to data source.
     *
     * @param key key name
     * @param value setting value
     */
    void setInt(String key, int value);

    /**
     * Set the value of string type to data source.
     *
     * @param key key name
     * @param value setting value
     */
    void setString(String key, String value);

    /**
     * Obtains a value of int type as a given key from a data source.
     *
     * @param key key name
     * @param defVal default value
     * @return int type data
     */
    int getInt(String key, int defVal);

    /**
     * Obtains a value of string type as a given key from a data source.
     *
     * @param key key name
     * @param defVal default value
     * @return string type data
     */
    String getString(String key, String defVal);
}
