/*
 * Parses command output written in Java properties format into a Properties object. It never
 * returns null: null input gives an empty object, and a read failure is logged and returns
 * whatever had loaded.
 */
package com.huawei.thor.guardian.cmd;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

/**
 * parse cmd result to properties.
 *
 */
@Slf4j
public class CmdPropertiesResult implements CmdResultParser<Properties> {
    @Override
    public Properties parse(String result) {
        Properties properties = new Properties();
        if (result != null) {
            try (Reader reader = new StringReader(result)) {
                properties.load(reader);
            } catch (IOException e) {
                log.error("failed to parse properties. stack trace : ", e);
            }
        }
        return properties;
    }
}
