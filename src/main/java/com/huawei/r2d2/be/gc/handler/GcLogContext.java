/*
 * Turns a target JVM's argument string into the absolute path of its GC log. parse picks the scan
 * by JDK version: the -Xlog scan runs for any version not starting with "JDK 8", and the -Xloggc
 * scan is the fallback. Both scans split on whitespace and unquote the value. A relative result is
 * prefixed with userDir, and no path gives a localized failure Result. The class keeps no state
 * between calls, so one instance can serve any number of lookups.
 */
package com.huawei.r2d2.be.gc.handler;

import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.util.Translator;

import java.io.File;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * Finds where a running JVM writes its GC log, from the "-Xlog:gc...:file=" (JDK 9+) or
 * "-Xloggc:" option in its arguments. The path keeps any %p/%t placeholders; the guardian
 * resolves them when it lists the files.
 */
@Slf4j
public class GcLogContext {
    private static final String XLOG_PREFIX = "-Xlog:";

    private static final String XLOGGC_PREFIX = "-Xloggc:";

    private static final String FILE_PREFIX = "file=";

    /**
     * 解析GC日志输出路径
     *
     * @param jvmArgs    jvm_args of the target JVM
     * @param jdkVersion JDK version line, e.g. "JDK 17.0.2"
     * @param userDir    user.dir of the target JVM, against which a relative path is resolved
     * @param garbage    enabled collectors, e.g. "G1GC"
     * @return the absolute log path as data, or a failure when no GC log file is configured
     */
    public Result<String> parse(Object jvmArgs, String jdkVersion, String userDir, String garbage) {
        // A null argument object becomes an empty string, so both scans find nothing and the
        // failure branch is taken.
        String args = Objects.isNull(jvmArgs) ? "" : jvmArgs.toString();
        String path = null;
        // Only JDK 9+ knows -Xlog; there -Xloggc is an alias that stays valid, so it is the
        // fallback for every version. The last matching option wins, as for the JVM.
        if (Objects.nonNull(jdkVersion) && !jdkVersion.startsWith("JDK 8")) {
            // A null jdkVersion skips this scan, so only -Xloggc options are considered.
            path = findXlogPath(args);
        }
        if (Objects.isNull(path)) {
            path = findXloggcPath(args);
        }
        // A bare "-Xloggc:" gives an empty path, which also fails here.
        if (Objects.isNull(path) || path.isEmpty()) {
            log.warn("no gc log file in jvm arguments, jdk: {}, collector: {}", jdkVersion, garbage);
            return Result.failure(Translator.toLocale("gc.log.file.get.failed"));
        }
        // A null userDir leaves a relative path unchanged. With userDir "/opt/app" and "gc.log",
        // the result on a '/' system is "/opt/app/gc.log".
        if (!new File(path).isAbsolute() && Objects.nonNull(userDir)) {
            path = userDir + File.separator + path;
        }
        return Result.success(path);
    }

    /**
     * "-Xlog:gc*=debug:file=/var/log/gc.log:time,uptime:filecount=5" gives "/var/log/gc.log". The
     * selection must name a gc tag (or all), and the output must be a file, with or without
     * "file=".
     */
    private String findXlogPath(String args) {
        String path = null;
        // Every -Xlog option is checked, and a later match overwrites an earlier one.
        for (String arg : args.split("\\s+")) {
            if (!arg.startsWith(XLOG_PREFIX)) {
                continue;
            }
            String[] parts = arg.substring(XLOG_PREFIX.length()).split(":");
            // parts[0] is the tag selection and parts[1] the output. "-Xlog:safepoint:file=s.log"
            // is skipped because it has no "gc", and "-Xlog:gc" is skipped because it has no
            // output part.
            if (parts.length < 2 || !(parts[0].contains("gc") || parts[0].startsWith("all"))) {
                continue;
            }
            String output = parts[1];
            if (output.startsWith(FILE_PREFIX)) {
                output = output.substring(FILE_PREFIX.length());
            }
            output = unquote(output);
            // Console outputs are passed over, so a later option or the -Xloggc fallback can still
            // supply the path.
            if (output.isEmpty() || "stdout".equals(output) || "stderr".equals(output)) {
                continue;
            }
            path = output;
        }
        return path;
    }

    /**
     * "-Xloggc:/var/log/gc-%t.log" gives "/var/log/gc-%t.log".
     */
    private String findXloggcPath(String args) {
        String path = null;
        for (String arg : args.split("\\s+")) {
            if (arg.startsWith(XLOGGC_PREFIX)) {
                // Each match replaces the previous one, so the last -Xloggc option wins.
                path = unquote(arg.substring(XLOGGC_PREFIX.length()));
            }
        }
        return path;
    }

    private String unquote(String value) {
        // Only a value that both starts and ends with a double quote is stripped. A lone quote
        // stays, and a pair of quotes with nothing between becomes empty.
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
