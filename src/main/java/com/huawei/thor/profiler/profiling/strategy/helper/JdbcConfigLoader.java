/*
 * Reads the JDBC vendor configuration with Jackson from a path resolved against the parent of the
 * directory that holds this class's jar, then rejects the whole file if any SQL value contains a
 * listed special character or keyword. I/O and null-pointer errors are logged and rethrown, while
 * a rejected SQL value surfaces as IllegalArgumentException.
 */
package com.huawei.thor.profiler.profiling.strategy.helper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.thor.profiler.util.FileUtils;
import com.huawei.thor.profiler.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class JdbcConfigLoader {
    private static final Logger log = Logger.getLogger(JdbcConfigLoader.class.getName());
    private static final Pattern SPECIAL_CHARS_PATTERN;
    private static final Pattern SQL_KEYWORDS_PATTERN;

    static {
        LogUtil.resetLogger(log, JdbcConfigLoader.class);
        // A character class, so each '|' inside the brackets is a literal pipe as well: "a|b" is
        // rejected just like "a;b".
        SPECIAL_CHARS_PATTERN = Pattern.compile("[;|\\t|\\r|\\n|'|\\]|\\[|\\/|\\+|<|>|%|@|#]");
        // Case-insensitive and unanchored, so a keyword inside a longer word also matches:
        // "selected_rows" is rejected because it contains "select".
        SQL_KEYWORDS_PATTERN = Pattern.compile("(?i)select|update|delete|insert|drop|alter|truncate");
    }

    public static JdbcConfig loadConfig(String filePath) throws IOException {
        ObjectMapper objectMapper = null;
        try {
            File jarDir = FileUtils.findJarDir(JdbcConfigLoader.class).orElse(null);
            // With filePath "config/vendors.json", the file is looked up under the parent of the
            // jar's directory.
            File vendorsJsonFile = new File(jarDir.getParentFile(), filePath);
            objectMapper = new ObjectMapper();
            JdbcConfig config = objectMapper.readValue(vendorsJsonFile, JdbcConfig.class);
            checkInvalidSql(config);
            return config;
        } catch (IOException | NullPointerException e) {
            log.severe("Error loading config file. stack trace : " + e);
            throw e;
        }
    }

    private static void checkInvalidSql(JdbcConfig config) {
        // Every interface entry of every vendor must pass. The first failure aborts the load with
        // IllegalArgumentException, which this class does not catch.
        config.getVendorConfigs().forEach((vendor, vendorConfig) -> {
            vendorConfig.getInterfaceConfigs().forEach((interfaceName, interfaceConfig) -> {
                String sql = interfaceConfig.getSql();
                if (!isValidSql(sql)) {
                    throw new IllegalArgumentException("Invalid SQL value: " + sql);
                }
            });
        });
    }

    private static boolean isValidSql(String sql) {
        log.config("Start to check invalid sql phases");
        // Special characters are checked before keywords, so a value failing both logs only the
        // first message.
        if (SPECIAL_CHARS_PATTERN.matcher(sql).find()) {
            log.severe("SQL sentence has invalid special characters.");
            return false;
        }
        if (SQL_KEYWORDS_PATTERN.matcher(sql).find()) {
            log.severe("SQL sentence obtains invalid SQL keywords.");
            return false;
        }
        return true;
    }

}
