/*
 * Each constant carries the string passed on as the level. WARNING maps to WARN, and
 * FOLLOW_GENERAL_CONFIGURATION carries its own name, which is no logback level.
 */
package com.huawei.r2d2.be.server.entity;

/**
 * Server log levels a user may choose. The level is the logback level name; following the
 * general configuration takes the level from the shared log configuration file.
 */
public enum ValidLogLevel {
    DEBUG("DEBUG"),
    INFO("INFO"),
    WARNING("WARN"),
    ERROR("ERROR"),
    FOLLOW_GENERAL_CONFIGURATION("FOLLOW_GENERAL_CONFIGURATION");

    private final String level;

    ValidLogLevel(String level) {
        this.level = level;
    }

    public String getLevel() {
        return level;
    }
}
