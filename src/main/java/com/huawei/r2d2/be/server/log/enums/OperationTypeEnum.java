/*
 * Lists the kinds of recorded operations, pairing each with a numeric code and an English detail
 * text. The constructor fixes both values per constant, and the two getters are the only way to
 * read them; nothing here looks a constant up by its code. Many detail texts hold "--" where a
 * value such as a guardianId belongs, and this enum keeps those markers as literal text.
 */
package com.huawei.r2d2.be.server.log.enums;

/**
 * 日志枚举
 */
public enum OperationTypeEnum {
    /**
     * Codes 0 to 61 run without gaps in declaration order, so for these constants getCode() equals
     * ordinal(); NONE is 0 on both counts.
     */
    NONE(0, "None"),
    /**
     * Detail texts are templates rather than finished messages: this one keeps a "--" where the
     * user name goes.
     */
    LOGIN(1, "Username: -- login system"),
    LOGOUT(2, "User logout"),
    UPDATE_PASSWORD(3, "Username: -- update password"),
    CREATE_USER(4, "Create user by --"),
    REMOVE_USER(5, "Remove user"),
    UPDATE_USER(6, "Update user"),
    /**
     * One detail can hold several markers: this one has four, one after guardianId and three
     * inside the host part --@--:--.
     */
    CREATE_GUARDIAN(7, "Send and create guardian to target host. guardianId: --, host: --@--:--"),
    REMOVE_GUARDIAN(8, "Remove guardian from target host. guardianId: --"),
    UPDATE_GUARDIAN(9, "Update guardian. guardianId: --"),
    CREATE_RECORD(10, "Start sampling and create jfr record.guardianId: --, recordId: --"),
    DELETE_RECORD(11, "Delete sampling jfr record. recordId: --"),
    CANCEL_RECORD(12, "Cancel sampling and do not save jfr record.guardianId: --, recordId: --"),
    STOP_RECORD(13, "Stop sampling and save jfr record. guardianId: --, recordId: --"),
    START_PROFILE(14, "Start profile over guardian. guardianId: --"),
    STOP_PROFILE(15, "Stop profiling. guardianId: --"),
    THREAD_DUMP(16, "Start thread dump. guardianId: --"),
    THREAD_DUMP_SAVE(17, "Save thread dump result. guardianId: --, threadDumpId: --"),
    THREAD_DUMP_UPLOAD(18, "Upload thread dump source file. threadDumpId: --"),
    THREAD_DUMP_DOWNLOAD(19, "Download thread dump source file. threadDumpId: --"),
    THREAD_DUMP_DELETE(20, "Delete thread dump file. threadDumpId: --"),
    /**
     * Markers follow the order of the names in the text, so here the alarm count comes before the
     * max count, while GC_LOG_SETTING_UPDATE lists maxGcLogCount first.
     */
    THREAD_DUMP_SETTING_UPDATE(21, "Update thread dump setting alarmThreadDumpCount to --, maxThreadDumpCount to --"),
    HEAP_DUMP(22, "Start heap dump. guardianId: --"),
    HEAP_DUMP_SAVE(23, "Save heap dump. heapId: --, name: --"),
    HEAP_DUMP_STOP(24, "Stop heap dump. guardianId: --, heapId: --"),
    HEAP_DUMP_DELETE(25, "Delete heap dump record. heapId: --"),
    HEAP_DUMP_DOWNLOAD(26, "Download heap dump record. heapId: --"),
    HEAP_DUMP_UPLOAD(27, "Upload heap dump record to system. name: --,heapId:--"),
    GC_LOG_PARSE_CHECK(28, "Start gc log parse check. guardianId: --, lvmId: --"),
    GC_LOG_PARSE(29, "Start gc log parse. guardianId: --"),
    GC_LOG_SAVE(30, "Save gc log result. guardianId: --, gcLogId: --"),
    GC_LOG_DOWNLOAD(31, "Download gc log source file. gcLogId: --"),
    GC_LOG_UPLOAD(32, "Upload gc log source file. gcLogId: --"),
    GC_LOG_DELETE(33, "Delete gc log all file. gcLogId: --"),
    STOP_GC_LOG_PARSE(34, "Stop gc log parse. guardianId: --, gcLogId: --"),
    GC_LOG_SETTING_UPDATE(35, "Update gc log setting  maxGcLogCount:--,alarmGcLogCount:--"),
    CLASS_HISTOGRAM(36, "Class histogram dump. guardianId: --"),
    START_INSTRUMENT_JDBC(37, "Start jdbc profile over guardian. guardianId: --"),
    STOP_INSTRUMENT_JDBC(38, "Stop jdbc profile over guardian. guardianId: --"),
    START_INSTRUMENT_HTTP(39, "Start http profile over guardian. guardianId: --"),
    STOP_INSTRUMENT_HTTP(40, "Stop http profile over guardian. guardianId: --"),
    BACKUP_AUDIT_LOG(41, "Download audit log"),
    GET_ALL_SERVER_LOG_LEVELS(42, "Get all log levels supported"),
    GET_SERVER_LOG_LEVEL(43, "Get currently configured server log level"),
    SET_SERVER_LOG_LEVEL(44, "Change the runtime server log level to --"),
    GET_SERVER_LOG_FILES(45, "Get server log files list"),
    BACKUP_SERVER_LOG(46, "Download the server log file based on file name"),
    START_INSTRUMENT_MONGODB(47, "Start mongodb profile over guardian. guardianId: --"),
    STOP_INSTRUMENT_MONGODB(48, "Stop mongodb profile over guardian. guardianId: --"),
    START_INSTRUMENT_SOCKET(49, "Start socket profile over guardian. guardianId: --"),
    STOP_INSTRUMENT_SOCKET(50, "Stop socket profile over guardian. guardianId: --"),
    READ_RECORD(51, "Read record recordId:--"),
    DOWNLOAD_RECORD(52, "Download sampling jfr record. recordId: --"),
    UPLOAD_RECORD(53, "Upload other jfr record to system. id: --"),
    START_INSTRUMENT_HBASE(54, "Start hBase profile over guardian. guardianId: --"),
    STOP_INSTRUMENT_HBASE(55, "Stop hBase profile over guardian. guardianId: --"),
    START_INSTRUMENT_CASSANDRA(56, "Start cassandra profile over guardian. guardianId: --"),
    STOP_INSTRUMENT_CASSANDRA(57, "Stop cassandra profile over guardian. guardianId: --"),
    START_INSTRUMENT_CONNECT_POOL(58, "Start connect-pool profile over guardian. guardianId: --"),
    STOP_INSTRUMENT_CONNECT_POOL(59, "Stop connect-pool profile over guardian. guardianId: --"),
    START_INSTRUMENT_FILE(60, "Start file profile over guardian. guardianId: --"),
    STOP_INSTRUMENT_FILE(61, "Stop file profile over guardian. guardianId: --"),
    /**
     * Codes jump from 61 to 69 here, so from this constant on getCode() is ordinal() plus 7:
     * START_HOTSPOT_ANALYSIS has ordinal 62 but code 69, and storing ordinal() instead of
     * getCode() would give different numbers.
     */
    START_HOTSPOT_ANALYSIS(69, "Start hotspot analysis info. guardianId: --"),
    STOP_HOTSPOT_ANALYSIS(70, "stop hotspot analysis info. guardianId: --"),
    CANCEL_HOTSPOT_ANALYSIS(71, "cancel hotspot analysis info. guardianId: --"),
    START_METHOD_TRACING(72, "start method tracing info. guardianId: --"),
    STOP_METHOD_TRACING(73, "stop method tracing info. guardianId: --"),
    GENERATE_CERT(74, "Generate cert"),
    UPDATE_CERT(75, "Update certificate success"),
    UPDATE_WARNING_DAYS(76, "Change certificate earlyWarningDays to --"),
    UPDATE_WORKING_KEY(77, "Update working key"),
    AGREE_DISCLAIMER(78, "Agree disclaimer"),
    ADD_LIMITATION(79, "Add limitation limitationType:--, limitationTimes:--, limitationRecords:--"),
    UPDATE_LIMITATION(80, "Update limitation limitationType:--, limitationTimes:--, limitationRecords:--"),
    UPDATE_REPORT_SETTING(81, "Change report setting maxJFRCount to --, alarmJFRCount to --"),
    UPDATE_HEAP_SETTING(82, "Change heap setting maxHeapCount to --, alarmHeapCount to --"),
    UPDATE_STACK_DEPTH(83, "Change stack depth stackDepthNum to --"),
    DOWNLOAD_FLAME_GRAPH(84, "Download flame graph"),
    SHOW_SQL_AUTHORIZED(85, "Show sql authorized"),
    /**
     * The list ends with the highest code, 86, at ordinal 79; nothing here rejects a duplicate
     * code, so a new constant needs an unused one.
     */
    EXPORT_PROFILING_RECORD(86, "Export profiling record. guardianId: --");

    /**
     * Both fields are set only in the constructor and have no setters, so each constant keeps the
     * code and detail it was declared with.
     */
    private Integer code;
    private String detail;

    /**
     * Enum constructors are implicitly private, so only the constant declarations above supply
     * these pairs.
     */
    OperationTypeEnum(Integer code, String detail) {
        this.code = code;
        this.detail = detail;
    }

    /**
     * Returns the declared code, e.g. 44 for SET_SERVER_LOG_LEVEL; it is never null because every
     * constant passes an int literal.
     */
    public Integer getCode() {
        return code;
    }

    /**
     * Returns the template with its "--" markers in place, e.g. "Change the runtime server log
     * level to --".
     */
    public String getDetail() {
        return detail;
    }
}
