/*
 * Reads and writes single keys in a Java properties file whose path comes from the
 * thor.config.settings system property, read once when the class loads. Each call reopens the
 * file, so edits made elsewhere are seen on the next read.
 */
package com.huawei.r2d2.be.server.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SettingsUtils {
       private static final String SETTING_PATH = System.getProperty("thor.config.settings");

       static {
              // A missing property is logged once here; after that, setValue does nothing and
              // getValue returns empty.
              if (SETTING_PATH == null) {
                     log.error("propertiesPath is null");
              }
       }

       public static void setValue(String key, String value) {
              if (SETTING_PATH == null) {
                     return;
              }
              Properties properties = new Properties();
              InputStream inputStream = null;
              FileOutputStream outputStream = null;
              // Order matters: the file is fully loaded before FileOutputStream opens it, because
              // opening truncates the file and would otherwise lose every other key. A missing
              // file fails the load, so no file is created. store() rewrites all entries with a
              // timestamp comment, and comments from the old file are not kept.
              try {
                     inputStream = new FileInputStream(SETTING_PATH);
                     properties.load(inputStream);
                     properties.setProperty(key, value);
                     outputStream = new FileOutputStream(SETTING_PATH);
                     properties.store(outputStream, "");
              } catch (IOException e) {
                     log.warn("read settings failed", e);
              } finally {
                     if (inputStream != null) {
                            try {
                                   inputStream.close();
                            } catch (IOException e) {
                                   log.warn("close resource failed", e);
                            }
                     }
                     if (outputStream != null) {
                            try {
                                   outputStream.close();
                            } catch (IOException e) {
                                   log.warn("close resource failed", e);
                            }
                     }
              }
       }

       /**
        * Returns empty when the path is unset, the file cannot be read, or the key is absent.
        */
       public static Optional<String> getValue(String key) {
              if (SETTING_PATH == null) {
                     return Optional.empty();
              }

              try (InputStream inputStream = new FileInputStream(SETTING_PATH)) {
                     Properties properties = new Properties();
                     properties.load(inputStream);
                     return Optional.ofNullable(properties.get(key)).map(String::valueOf);
              } catch (IOException e) {
                     log.warn("read properties failed", e);
                     return Optional.empty();
              }
       }
}
