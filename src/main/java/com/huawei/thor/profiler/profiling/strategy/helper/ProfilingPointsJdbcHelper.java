/*
 * Turns a profile command into JDBC profiling points. For the requested vendor, or for every
 * configured vendor except GENERIC when GENERIC is requested, each configured interface yields one
 * point. That point names the implementation and lists the execute methods to watch, each tagged
 * with the configured SQL. Static initialisation fills a fixed table from interface kind to method
 * signatures, then loads per-vendor settings from config/vendors.json through JdbcConfigLoader.
 * Load failures are only logged, so later commands may find no vendor settings and produce no
 * points.
 */
package com.huawei.thor.profiler.profiling.strategy.helper;

import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.huawei.thor.profiler.message.Attribute;
import com.huawei.thor.profiler.message.ProfileCommand;
import com.huawei.thor.profiler.message.ProfileType;
import com.huawei.thor.profiler.message.ProfiledMethod;
import com.huawei.thor.profiler.message.ProfilingPoint;
import com.huawei.thor.profiler.message.SupportedVendor;
import com.huawei.thor.profiler.profiling.ProfiledMethodInfo;
import com.huawei.thor.profiler.profiling.jdbc.JdbcProfilingPoint;
import com.huawei.thor.profiler.profiling.jdbc.SupportedJdbcInterface;
import com.huawei.thor.profiler.profiling.strategy.ProfilingPointsStrategy;
import com.huawei.thor.profiler.util.LogUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

public class ProfilingPointsJdbcHelper extends ProfilingPointsStrategy {
    /**
     * Named after ProfilingPointsStrategy rather than this class, so its records appear under the
     * parent's logger name.
     */
    private static final Logger log = Logger.getLogger(ProfilingPointsStrategy.class.getName());
    /**
     * Several interface kinds share one list instance, so the JDBC 5 and 6 variants watch exactly
     * the same methods.
     */
    private static Map<SupportedJdbcInterface, List<ProfiledMethodInfo>> supportedProfilingInterfaces;
    /**
     * This map is assigned before vendors.json is read. Any exception from loadConfig leaves it
     * empty.
     */
    private static Map<SupportedVendor, Map<SupportedJdbcInterface, JdbcProfilingPoint>> supportedJdbcProfilingVendorSettings;
    /**
     * Each entry is a method name plus JVM descriptor, e.g. "()Z" is a no-argument method
     * returning boolean. The second entry matches an overload taking PostgreSQL driver core types.
     */
    private static List<ProfiledMethodInfo> preparedStatementProfiledMethodInfoList = Arrays.asList(
            new ProfiledMethodInfo("execute", "()Z"),
            new ProfiledMethodInfo("execute",
                    "(Lorg/postgresql/core/Query;Lorg/postgresql/core/ParameterList;Lorg/postgresql/core/ResultHandler;III)V"),
            new ProfiledMethodInfo("executeQuery", "()Ljava/sql/ResultSet;"),
            new ProfiledMethodInfo("executeUpdate", "()I")
    );
    /**
     * Covers the SQL-string overloads of execute, executeUpdate and executeLargeUpdate (alone,
     * with an int, an int[] or a String[]), plus executeQuery and a PostgreSQL core execute: 14
     * methods in all.
     */
    private static List<ProfiledMethodInfo> statementProfiledMethodInfoList = Arrays.asList(
            new ProfiledMethodInfo("execute", "(Ljava/lang/String;)Z"),
            new ProfiledMethodInfo("execute", "(Ljava/lang/String;I)Z"),
            new ProfiledMethodInfo("execute", "(Ljava/lang/String;[I)Z"),
            new ProfiledMethodInfo("execute", "(Ljava/lang/String;[Ljava/lang/String;)Z"),
            new ProfiledMethodInfo("execute",
                    "(Lorg/postgresql/core/Query;Lorg/postgresql/core/ParameterList;Lorg/postgresql/core/ResultHandler;III)V"),
            new ProfiledMethodInfo("executeQuery", "(Ljava/lang/String;)Ljava/sql/ResultSet;"),
            new ProfiledMethodInfo("executeUpdate", "(Ljava/lang/String;)I"),
            new ProfiledMethodInfo("executeUpdate", "(Ljava/lang/String;I)I"),
            new ProfiledMethodInfo("executeUpdate", "(Ljava/lang/String;[I)I"),
            new ProfiledMethodInfo("executeUpdate",
                    "(Ljava/lang/String;[Ljava/lang/String;)I"),
            new ProfiledMethodInfo("executeLargeUpdate", "(Ljava/lang/String;)J"),
            new ProfiledMethodInfo("executeLargeUpdate", "(Ljava/lang/String;I)J"),
            new ProfiledMethodInfo("executeLargeUpdate", "(Ljava/lang/String;[I)J"),
            new ProfiledMethodInfo("executeLargeUpdate",
                    "(Ljava/lang/String;[Ljava/lang/String;)J")
    );

    static {
        LogUtil.resetLogger(log, ProfilingPointsStrategy.class);

        supportedProfilingInterfaces = new HashMap<>();
        supportedProfilingInterfaces.put(SupportedJdbcInterface.PREPARED_STATEMENT, preparedStatementProfiledMethodInfoList);
        supportedProfilingInterfaces.put(SupportedJdbcInterface.PREPARED_STATEMENT_JDBC_6, preparedStatementProfiledMethodInfoList);
        supportedProfilingInterfaces.put(SupportedJdbcInterface.PREPARED_STATEMENT_JDBC_5, preparedStatementProfiledMethodInfoList);
        supportedProfilingInterfaces.put(SupportedJdbcInterface.STATEMENT, statementProfiledMethodInfoList);
        supportedProfilingInterfaces.put(SupportedJdbcInterface.STATEMENT_5, statementProfiledMethodInfoList);
        // NullPointerException, IllegalArgumentException and IOException subtypes are caught and
        // logged.
        supportedJdbcProfilingVendorSettings = new HashMap<>();
        // Runs once at class load; the file is never re-read, so configuration changes need a
        // restart.
        try {
            JdbcConfig config = JdbcConfigLoader.loadConfig("config/vendors.json");
            config.getVendorConfigs().forEach((vendor, vendorConfig) -> {
                // Each vendor gets its own map of interface kind to implementation and SQL.
                Map<SupportedJdbcInterface, JdbcProfilingPoint> interfaceMap = new HashMap<>();
                vendorConfig.getInterfaceConfigs().forEach((jdbcInterface, interfaceConfig) -> {
                    JdbcProfilingPoint point = new JdbcProfilingPoint(
                            interfaceConfig.getImplementation(),
                            interfaceConfig.getSql());
                    interfaceMap.put(jdbcInterface, point);
                });
                supportedJdbcProfilingVendorSettings.put(vendor, interfaceMap);
            });
        } catch (NullPointerException e) {
            log.severe("contents of the vendors.json file could not be null. stack trace : " + e);
        } catch (MismatchedInputException e) {
            log.severe("contents of the vendors.json file mismatch the format of JdbcConfig class. stack trace : " + e);
        } catch (IOException e) {
            // Every other IOException lands here, including parse and read errors, not only a
            // missing file.
            log.severe("vendors.json file is not found. stack trace : " + e);
        } catch (IllegalArgumentException e) {
            log.severe("contents of the vendors.json file were rejected. stack trace : " + e);
        }
    }

    /**
     * algorithm that generates profiling point list according to the defined profiling command
     *
     * @param profileCommand profiling command to be obeyed in the profiling code logic
     * @return List of profiling points that will apply in the instrumentor
     */
    @Override
    public List<ProfilingPoint> getProfilingPointsList(ProfileCommand profileCommand) {
        // The threshold is narrowed to int and reused both on the command and on every point.
        int threshold = (int) profileCommand.getThreshold();
        boolean hasStackTrace = profileCommand.getStackTraceSwitch();
        SupportedVendor vendor = profileCommand.getVendor();
        ProfileCommand.Builder command = ProfileCommand.newBuilder().setType(ProfileType.CPU_JDBC_METHOD).setThreshold(threshold);
        if (SupportedVendor.GENERIC.equals(vendor)) {
            // HashMap key order is unspecified, so with GENERIC the order of the vendors' points
            // can differ between runs.
            supportedJdbcProfilingVendorSettings.keySet().forEach(specified -> {
                if (SupportedVendor.GENERIC.equals(specified)) {
                    // the GENERIC vendor's own settings are left out when collecting every vendor
                    return;
                }
                appendSpecifiedJdbcProfilingPoints(specified, threshold, command, hasStackTrace);
            });
        } else {
            appendSpecifiedJdbcProfilingPoints(vendor, threshold, command, hasStackTrace);
        }
        // Only the points are returned; the CPU_JDBC_METHOD type and threshold set on the command
        // builder are dropped.
        return command.build().getProfilingPointsList();
    }

    private static void appendSpecifiedJdbcProfilingPoints(SupportedVendor vendor, int threshold, ProfileCommand.Builder command, boolean hasStackTrace) {
        if (command == null) {
            return;
        }
        // A vendor missing from the loaded settings, e.g. after a failed load, adds no points and
        // raises no error.
        Optional.ofNullable(supportedJdbcProfilingVendorSettings.get(vendor)).ifPresent(settings -> {
            settings.forEach((interFace, setting) -> {
                ProfilingPoint.Builder profilingPoint = ProfilingPoint.newBuilder().setThreshold(threshold);
                // Settings for the GENERIC vendor are matched by interface name; every other
                // vendor's settings name a concrete class.
                if (SupportedVendor.GENERIC.equals(vendor)) {
                    profilingPoint.setInterfaceName(setting.getImplementation());
                } else {
                    profilingPoint.setClassName(setting.getImplementation());
                }
                profilingPoint.setStackTraceSwitch(hasStackTrace);
                // Each point receives the whole method table for its interface kind: a STATEMENT
                // entry yields 14 profiled methods, a PREPARED_STATEMENT entry 4.
                supportedProfilingInterfaces.get(interFace).forEach(methodInfo -> {
                    ProfiledMethod.Builder profiledMethod = ProfiledMethod.newBuilder()
                            .setMethodName(methodInfo.getMethod()).setSignature(methodInfo.getSignature());
                    // Every method of one point carries the same "sql" attribute taken from that
                    // interface's setting.
                    Attribute attribute = Attribute.newBuilder().setName("sql").setValue(setting.getSql()).build();
                    profiledMethod.addAttributes(attribute);
                    profilingPoint.addProfiledMethods(profiledMethod);
                });
                // The point is added only after all its methods have been appended, so the command
                // gets the complete point.
                command.addProfilingPoints(profilingPoint);
            });

        });

    }
}
