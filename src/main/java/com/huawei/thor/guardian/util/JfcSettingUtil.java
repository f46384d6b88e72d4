/*
 * Builds a JFR configuration file from a RecordingStartRequest, writes it where the recording's
 * data lives, and returns the option text that makes JFR.start use it. prepareRecordingSetting
 * takes the recording name from the existing options, gets the XML from toJfc and writes it to
 * disk. toJfc fills an ordered map from event name to settings, using settings to build each
 * key/value map and orDefault to replace intervals that are not positive. Some events are always
 * on (system information, CPU load, GC, locks and allocation); the request switches method
 * sampling, thread dumps, file and socket IO, and old object sampling.
 */
package com.huawei.thor.guardian.util;

import com.huawei.thor.guardian.cmd.CmdParameter;
import com.huawei.thor.guardian.exception.GuardianException;
import com.huawei.thor.guardian.message.RecordingStartRequest;
import com.huawei.thor.guardian.recording.RecordingTransfer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes the JFR settings (.jfc) of a sampling recording from the features the user chose, next to
 * the recording in the recording data dir as "&lt;recording name&gt;.jfc".
 */
public final class JfcSettingUtil {
    private static final String JFC_SUFFIX = ".jfc";

    /**
     * A default applies whenever the request gives zero or a negative value; the unit is in the
     * constant's name and is added as text when the setting is written.
     */
    private static final long DEFAULT_JAVA_SAMPLING_MS = 20L;

    private static final long DEFAULT_NATIVE_SAMPLING_MS = 20L;

    private static final long DEFAULT_THREAD_DUMP_SECONDS = 10L;

    private static final long DEFAULT_IO_THRESHOLD_US = 10000L;

    private JfcSettingUtil() {
    }

    /**
     * Writes the settings file of the recording named in options and returns the JFR.start option
     * that points to it, " settings=&lt;path&gt;". Without a recording name no file is written and ""
     * is returned.
     *
     * @param request sampling features
     * @param options JFR.start options, holding name=&lt;recording name&gt;
     * @return settings option to append
     */
    public static String prepareRecordingSetting(RecordingStartRequest request, String options) {
        // The recording name is needed because it names the file; without it the caller's options
        // are left as they are.
        String name = CmdParameter.parseOption(options, "name");
        if (name.isEmpty()) {
            return "";
        }
        // Plain concatenation, so the data dir constant must end with a separator for the file to
        // land inside it; for example, name=1 gives "<data dir>1.jfc".
        String path = RecordingTransfer.GUARDIAN_RECORDING_DATA_DIR + name + JFC_SUFFIX;
        try {
            // Files.write creates or truncates the file, so a later recording with the same name
            // overwrites the earlier settings.
            Files.write(Paths.get(path), toJfc(request).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The IO failure is thrown on as a GuardianException, so no settings option is ever
            // returned for a file that was not written.
            throw new GuardianException("failed to write recording settings: " + e.getMessage());
        }
        // The leading space lets the caller append the result directly, so "name=1" becomes
        // "name=1 settings=<path>".
        return " settings=" + path;
    }

    private static String toJfc(RecordingStartRequest request) {
        // LinkedHashMap keeps insertion order, so events appear in the file in the order they are
        // put here; putting the same name twice would replace its settings in place.
        Map<String, Map<String, String>> events = new LinkedHashMap<>();
        // basic information, written once per chunk
        for (String event : new String[]{"jdk.JVMInformation", "jdk.OSInformation", "jdk.CPUInformation",
            "jdk.PhysicalMemory", "jdk.BooleanFlag", "jdk.UnsignedLongFlag", "jdk.GCConfiguration",
            "jdk.GCHeapConfiguration", "jdk.GCSurvivorConfiguration", "jdk.GCTLABConfiguration",
            "jdk.YoungGenerationConfiguration", "jdk.InitialSystemProperty", "jdk.InitialEnvironmentVariable"}) {
            // beginChunk writes these events once at the start of each chunk instead of
            // periodically.
            events.put(event, settings("enabled", "true", "period", "beginChunk"));
        }
        events.put("jdk.ActiveRecording", settings("enabled", "true"));
        events.put("jdk.CPULoad", settings("enabled", "true", "period", "1000 ms"));
        events.put("jdk.GarbageCollection", settings("enabled", "true", "threshold", "0 ms"));
        events.put("jdk.GCHeapSummary", settings("enabled", "true"));
        events.put("jdk.MetaspaceSummary", settings("enabled", "true"));
        events.put("jdk.JavaMonitorEnter", settings("enabled", "true", "stackTrace", "true", "threshold", "20 ms"));
        events.put("jdk.ObjectAllocationInNewTLAB", settings("enabled", "true", "stackTrace", "true"));
        events.put("jdk.ObjectAllocationOutsideTLAB", settings("enabled", "true", "stackTrace", "true"));

        boolean isMethodSampling = request.getMethodSamplingEnabled();
        // Java and native sampling share one switch but have separate intervals; for example, a
        // Java interval of 0 becomes "20 ms".
        events.put("jdk.ExecutionSample", settings("enabled", String.valueOf(isMethodSampling), "period",
                orDefault(request.getJavaMethodSamplingIntervalInMs(), DEFAULT_JAVA_SAMPLING_MS) + " ms"));
        events.put("jdk.NativeMethodSample", settings("enabled", String.valueOf(isMethodSampling), "period",
                orDefault(request.getNativeMethodSamplingIntervalInMs(), DEFAULT_NATIVE_SAMPLING_MS) + " ms"));

        // The thread dump period is in seconds; for example, an interval of 0 becomes "10 s".
        events.put("jdk.ThreadDump", settings("enabled", String.valueOf(request.getThreadDumpEnabled()), "period",
                orDefault(request.getThreadDumpIntervalInSecond(), DEFAULT_THREAD_DUMP_SECONDS) + " s"));

        // For IO the interval acts as a duration threshold, so only operations lasting at least
        // that long are recorded; for example, 0 becomes "10000 us", which is 10 ms.
        String fileThreshold = orDefault(request.getFileIOIntervalInUs(), DEFAULT_IO_THRESHOLD_US) + " us";
        for (String event : new String[]{"jdk.FileRead", "jdk.FileWrite", "jdk.FileForce"}) {
            events.put(event, settings("enabled", String.valueOf(request.getFileIOEnable()), "stackTrace", "true",
                    "threshold", fileThreshold));
        }
        String socketThreshold = orDefault(request.getSocketIOIntervalInUs(), DEFAULT_IO_THRESHOLD_US) + " us";
        for (String event : new String[]{"jdk.SocketRead", "jdk.SocketWrite"}) {
            events.put(event, settings("enabled", String.valueOf(request.getSocketIOEnable()), "stackTrace", "true",
                    "threshold", socketThreshold));
        }

        boolean isOldObjectSample = request.getOldObjectSampleEnable();
        // Setting cutoff to infinity puts no time limit on finding paths to GC roots for old
        // object samples; the object count histogram follows the same switch.
        events.put("jdk.OldObjectSample", settings("enabled", String.valueOf(isOldObjectSample), "stackTrace", "true",
                "cutoff", "infinity"));
        events.put("jdk.ObjectCount", settings("enabled", String.valueOf(isOldObjectSample), "period", "everyChunk"));

        // Values are appended without XML escaping; every value here is fixed text or a number, so
        // none needs escaping.
        StringBuilder jfc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<configuration version=\"2.0\" label=\"sampling\">\n");
        events.forEach((event, settings) -> {
            jfc.append("  <event name=\"").append(event).append("\">\n");
            settings.forEach((key, value) -> jfc.append("    <setting name=\"").append(key).append("\">")
                    .append(value).append("</setting>\n"));
            jfc.append("  </event>\n");
        });
        return jfc.append("</configuration>\n").toString();
    }

    private static long orDefault(long value, long defaultValue) {
        // Zero and negative values both mean "not set"; for example, -5 gives the default.
        return value > 0 ? value : defaultValue;
    }

    private static Map<String, String> settings(String... keyValues) {
        Map<String, String> settings = new LinkedHashMap<>();
        // Arguments are read two at a time, and a trailing key with no value is ignored; for
        // example, (a, 1, b) gives {a=1}.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            settings.put(keyValues[i], keyValues[i + 1]);
        }
        return settings;
    }
}
