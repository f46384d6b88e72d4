/*
 * Checks a JVM's startup settings and suggests heap, heap-dump and GC-logging options. Callers
 * feed recorded flags through the appendData overloads and the JVM details through
 * setJvmInformation before createSuggestion runs; without JVM details no suggestion is built. The
 * heap checks apply only when a true UseG1GC flag was seen, and the logging checks search the JVM
 * argument string for option substrings. Each triggered check adds one localized entry to the
 * inherited reportContents.
 */
package com.huawei.r2d2.be.jfr.suggestion;

import com.google.common.collect.Sets;
import com.huawei.r2d2.be.jfr.dto.BooleanFlag;
import com.huawei.r2d2.be.jfr.dto.JvmInformation;
import com.huawei.r2d2.be.jfr.dto.UnsignedLongFlag;
import com.huawei.r2d2.be.jfr.util.RecordSuggestionCreatorUtil;
import com.huawei.r2d2.be.server.websocket.event.RecordSuggestion;
import com.huawei.r2d2.be.server.websocket.event.RecordType;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class CommonSettingSuggestionCreator extends AbstractSuggestionCreator {

    /**
     * Only these long-valued flags are kept; every other name passed to appendData is ignored.
     */
    private static final Set<String> PARAM_NAMES = Sets.newHashSet(
        "MaxHeapSize", "InitialHeapSize",
        "MaxNewSize", "NewSize", "NewRatio");

    private static final String COMMAND_LINE = "Command line";

    private JvmInformation jvmInformation;

    private Map<String, UnsignedLongFlag> unsignedLongFlagMap = new HashMap<>();

    private boolean isUseG1GC = false;

    public CommonSettingSuggestionCreator(String recordingId) {
        super(recordingId, RecordSuggestionCreatorUtil.SuggestionFileName.ENVIRONMENT);
    }

    public void setJvmInformation(JvmInformation jvmInformation) {
        this.jvmInformation = jvmInformation;
    }

    public void appendData(BooleanFlag booleanFlag) {
        // The flag is recorded for every collector, so its value tells whether G1 is in use.
        if (Objects.equals("UseG1GC", booleanFlag.getName()) && booleanFlag.isValue()) {
            isUseG1GC = true;
        }
    }

    public void appendData(UnsignedLongFlag unsignedLongFlag) {
        if (PARAM_NAMES.contains(unsignedLongFlag.getName())) {
            // The first flag recorded for a name wins; later duplicates are dropped.
            unsignedLongFlagMap.putIfAbsent(unsignedLongFlag.getName(), unsignedLongFlag);
        }
    }

    @Override
    Optional<RecordSuggestion> createSuggestion() {
        // With an empty result, send and saveToFile have no suggestion to send or write.
        if (jvmInformation == null) {
            return Optional.empty();
        }
        // Checks run in this order, so entries appear in the report as heap sizes, young size,
        // heap dump, then logging.
        buildXmxAndXmsSuggestion();
        buildXmnSuggestion();
        buildHeapDumpOnOomErrorSuggestion();
        buildPrintGcLogSuggestion();
        return Optional.of(new RecordSuggestion(RecordType.SUGGESTION,
            RecordSuggestionCreatorUtil.SuggestionLabel.ENVIRONMENT.name(), "", reportContents));
    }

    private void buildHeapDumpOnOomErrorSuggestion() {
        String jvmArguments = jvmInformation.getJvmArguments();
        // Missing arguments count as lacking the option, so the heap dump entry is added.
        if (jvmArguments == null || !jvmArguments.contains("-XX:+HeapDumpOnOutOfMemoryError")) {
            addSuggestion("suggestion.title.heap.dump.oom.error", "suggestion.heap.dump.oom.error");
        }
    }

    private void buildPrintGcLogSuggestion() {
        String jvmArguments = jvmInformation.getJvmArguments();

        // An -Xlog:all option adds its own entry, independent of the GC logging checks below.
        if (jvmArguments != null && jvmArguments.contains("-Xlog:all")) {
            addSuggestion("suggestion.title.print.unAll.log", "suggestion.print.all.log.jdk");
        }

        boolean isBuildFlag = checkContainPrintGcLogParameters(jvmArguments);
        if (!isBuildFlag) {
            addSuggestion("suggestion.title.print.gc.log", "suggestion.print.gc.log.jdk8.above");
        }

        // The rotation check runs only once GC logging is present, so a JVM with no GC log gets
        // the logging entry but never the rotation entry.
        if (isBuildFlag && !checkContainScrollingGcLogParameters(jvmArguments)) {
            addSuggestion("suggestion.title.scrolling.gc.log", "suggestion.scrolling.gc.log.jdk8.above");
        }
    }

    private void buildXmxAndXmsSuggestion() {
        if (!isUseG1GC) {
            return;
        }
        UnsignedLongFlag xmx = this.unsignedLongFlagMap.get("MaxHeapSize");
        UnsignedLongFlag xms = this.unsignedLongFlagMap.get("InitialHeapSize");

        // Differing maximum and initial heap sizes, e.g. values 4294967296 and 1073741824, add the
        // entry.
        if (xmx.getValue() != xms.getValue()) {
            addSuggestion("suggestion.title.xmx.xms", "suggestion.xmx.xms");
        }
    }

    private void buildXmnSuggestion() {
        if (!isUseG1GC) {
            return;
        }
        UnsignedLongFlag xmn = this.unsignedLongFlagMap.get("MaxNewSize");
        UnsignedLongFlag newSize = this.unsignedLongFlagMap.get("NewSize");
        UnsignedLongFlag newRatio = this.unsignedLongFlagMap.get("NewRatio");

        // Any one of the three young-generation flags with command-line origin adds the entry.
        boolean isBuildFlag = Objects.equals(COMMAND_LINE, xmn.getOrigin()) || Objects.equals(COMMAND_LINE,
            newSize.getOrigin()) || Objects.equals(COMMAND_LINE, newRatio.getOrigin());

        if (isBuildFlag) {
            addSuggestion("suggestion.title.xmn", "suggestion.xmn");
        }
    }

    /**
     * 需要包含 -XX:+PrintGCDetails 或 -Xlog:gc，且包含 -Xlog:gc 或 -Xloggc
     */
    private boolean checkContainPrintGcLogParameters(String jvmArguments) {
        // Needs a detail or unified GC option plus a log file target: "-XX:+PrintGCDetails" alone
        // fails, "-XX:+PrintGCDetails -Xloggc:gc.log" passes, and "-Xlog:gc" alone passes because
        // it meets both parts.
        if (jvmArguments == null) {
            return false;
        }
        if (!jvmArguments.contains("-XX:+PrintGCDetails") && !jvmArguments.contains("-Xlog:gc")) {
            return false;
        }
        return jvmArguments.contains("-Xlog:gc") || jvmArguments.contains("-Xloggc");
    }

    /**
     * jdk9以上：-Xlog:gc:gc.logfilecount=10,filesize=100M # JDK<9 -XX:NumberOfGCLogFiles=10
     */
    private boolean checkContainScrollingGcLogParameters(String jvmArguments) {
        if (jvmArguments == null) {
            return false;
        }
        // "filecount" matches the rotation setting inside a unified option such as
        // -Xlog:gc:gc.log::filecount=10.
        return jvmArguments.contains("-XX:NumberOfGCLogFiles") || jvmArguments.contains("filecount");
    }
}
