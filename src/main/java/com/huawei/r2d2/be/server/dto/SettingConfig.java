package com.huawei.r2d2.be.server.dto;

/**
 * Setting keys paired with defaults stored as strings; numeric ones are read through
 * getDefaultValInt.
 */
public enum SettingConfig {
    /**
     * Default refreshWorkingKeyDate value: empty
     */
    REFRESH_WORKING_KEY_DATE(""),

    /**
     * Default refreshWorkingKeyIsSucceed value: empty
     */
    REFRESH_WORKING_KEY_IS_SUCCEED(""),

    /**
     * Default server log level value: INFO
     */
    THOR_SERVER_LOG_LEVEL("INFO"),

    /**
     * Default certificate earlyWarningDays value: 90 days
     */
    THOR_CERTIFICATE_EARLY_WARNING_DAYS("90"),

    /**
     * Configuration of the report log module
     */
    REPORT_MAX_JFR_COUNT("15"),

    /**
     * The defaults 15 and 8 both lie inside the 1 to 20 limits checked on ReportSetting.
     */
    REPORT_ALARM_JFR_COUNT("8"),

    /**
     * Configuration of the heap dump module
     */
    HEAP_MAX_COUNT("10"),

    HEAP_ALARM_COUNT("8"),

    HEAP_MAX_SIZE("1024"),

    /**
     * Configuration of the stack depth
     */
    STACK_DEPTH_NUM("16"),

    DEFAULT_SALT(""),

    /**
     * Configuration of the GC Log module
     */
    MAX_GC_LOG_COUNT("10"),

    ALARM_GC_LOG_COUNT("8"),

    GC_LOG_MAX_SIZE("250"),

    /**
     * Configuration of the thread dump module
     */
    MAX_THREAD_DUMP_COUNT("10"),

    ALARM_THREAD_DUMP_COUNT("8"),

    THREAD_DUMP_MAX_SIZE("500");

    /**
     * returned when the default value is not a number
     */
    public static final int INT_ERR = -1;
    private final String defaultVal;
    /**
     * constructor
     *
     * @param defaultVal defaultVal
     */
    SettingConfig(String defaultVal) {
        this.defaultVal = defaultVal;
    }

    /**
     * get default value
     *
     * @return String default value
     */
    public String getDefaultVal() {
        return defaultVal;
    }

    /**
     * Parses the default as an int. A non-numeric default prints its stack trace and returns
     * INT_ERR (-1).
     */
    public int getDefaultValInt() {
        try {
            return Integer.parseInt(defaultVal);
        } catch (NumberFormatException e){
            e.printStackTrace();
            return INT_ERR;
        }
    }
}
