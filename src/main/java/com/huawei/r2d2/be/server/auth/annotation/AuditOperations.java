/*
 * Lists the operation kinds that AuditLog can name. AuditLogAspect passes a constant's name() to
 * AuditLogService.createLog as the operation, so renaming a constant changes the text every later
 * audit entry receives. NONE is the annotation's default value. Only ADD_LIMITATION and
 * UPDATE_LIMITATION change the aspect's behaviour: a placeholder path that cannot be resolved
 * yields "No change" for them and "Unknown" for every other constant. Adding a constant needs no
 * change in the aspect unless it should join that special case.
 */
package com.huawei.r2d2.be.server.auth.annotation;

/**
 * AuditOperations
 */
public enum AuditOperations {
    /**
     * none
     */
    NONE,

    /**
     * ===========================
     * = account management
     * ===========================
     */
    LOGIN,
    LOGOUT,
    UPDATE_PASSWORD,

    /**
     * ===========================
     * = create
     * ===========================
     */
    CREATE_USER,
    REMOVE_USER,
    UPDATE_USER,

    CREATE_GUARDIAN,
    REMOVE_GUARDIAN,
    UPDATE_GUARDIAN,

    CREATE_RECORD,
    DELETE_RECORD,
    CANCEL_RECORD,
    STOP_RECORD,

    START_PROFILE,
    STOP_PROFILE,

    THREAD_DUMP,
    THREAD_DUMP_SAVE,
    THREAD_DUMP_UPLOAD,
    THREAD_DUMP_DOWNLOAD,
    THREAD_DUMP_DELETE,
    THREAD_DUMP_SETTING_UPDATE,

    HEAP_DUMP,
    HEAP_DUMP_SAVE,
    HEAP_DUMP_STOP,
    HEAP_DUMP_DELETE,
    HEAP_DUMP_DOWNLOAD,
    HEAP_DUMP_UPLOAD,

    GC_LOG_PARSE_CHECK,
    GC_LOG_PARSE,
    GC_LOG_SAVE,
    GC_LOG_DOWNLOAD,
    GC_LOG_UPLOAD,
    GC_LOG_DELETE,
    STOP_GC_LOG_PARSE,
    GC_LOG_SETTING_UPDATE,

    CLASS_HISTOGRAM,

    START_INSTRUMENT_JDBC,
    STOP_INSTRUMENT_JDBC,

    START_INSTRUMENT_HTTP,
    STOP_INSTRUMENT_HTTP,

    BACKUP_AUDIT_LOG,

    GET_ALL_SERVER_LOG_LEVELS,
    GET_SERVER_LOG_LEVEL,
    SET_SERVER_LOG_LEVEL,
    GET_SERVER_LOG_FILES,
    BACKUP_SERVER_LOG,

    START_INSTRUMENT_MONGODB,
    STOP_INSTRUMENT_MONGODB,

    START_INSTRUMENT_SOCKET,
    STOP_INSTRUMENT_SOCKET,

    READ_RECORD,
    DOWNLOAD_RECORD,
    UPLOAD_RECORD,

    START_INSTRUMENT_HBASE,
    STOP_INSTRUMENT_HBASE,

    START_INSTRUMENT_CASSANDRA,
    STOP_INSTRUMENT_CASSANDRA,

    START_INSTRUMENT_CONNECT_POOL, STOP_INSTRUMENT_CONNECT_POOL, START_INSTRUMENT_FILE, STOP_INSTRUMENT_FILE,

    START_HOTSPOT_ANALYSIS,
    STOP_HOTSPOT_ANALYSIS,
    CANCEL_HOTSPOT_ANALYSIS,
    START_METHOD_TRACING,
    STOP_METHOD_TRACING,

    /**
     * ==============================
     * = cert && disclaimer && working key &&  trigger alert
     * ==============================
     */
    GENERATE_CERT,
    UPDATE_CERT,
    /**
     * UPDATE_CERT and UPDATE_CERTIFICATE are distinct constants, so entries tagged with one carry
     * a different name from entries tagged with the other.
     */
    UPDATE_CERTIFICATE,
    UPDATE_WORKING_KEY,
    UPDATE_WARNING_DAYS,
    AGREE_DISCLAIMER,

    ADD_LIMITATION,
    UPDATE_LIMITATION,
    UPDATE_REPORT_SETTING,
    UPDATE_HEAP_SETTING,
    UPDATE_STACK_DEPTH,

    DOWNLOAD_FLAME_GRAPH,
    SHOW_SQL_AUTHORIZED,

    EXPORT_PROFILING_RECORD
}
