/*
 * Turns diagnostic command output into a Recording, choosing the pattern by the command type given
 * at construction. Start output yields a running state and a file, and stop output yields a name.
 * Any other type is read as check output with name, state and file. Each parser uses only the
 * first match and returns null when its pattern does not occur.
 */
package com.huawei.thor.guardian.cmd;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * parse JFR.start, JFR.check and JFR.stop output into a recording.
 *
 */
public class CmdRecordingResult implements CmdResultParser<Recording> {
    /**
     * For "Recording 1: name=1 maxsize=250.0MB (running)" this captures name 1, options "
     * maxsize=250.0MB " and state running; the lazy options group stops at the first parenthesized
     * word.
     */
    private static final Pattern CHECK = Pattern.compile(
            "Recording (?<id>\\d+): name=(?<name>\\S+)(?<options>.*?)\\((?<state>\\w+)\\)");
    private static final Pattern STARTED = Pattern.compile("Started recording (?<id>\\d+)");
    /**
     * The name ends at a quote or a dot, so Stopped recording "rec" followed by a period gives
     * rec, and a name containing a dot is cut at that dot.
     */
    private static final Pattern STOPPED = Pattern.compile("Stopped recording \"?(?<name>[^\".]+)\"?");
    private static final Pattern FILENAME = Pattern.compile("filename=(?<filename>\\S+)");
    private static final Pattern WRITTEN_TO = Pattern.compile("written to:\\s+(?<filename>\\S+)");

    private final CmdType type;

    public CmdRecordingResult(CmdType type) {
        this.type = type;
    }

    /**
     * Output that names no recording, e.g. "Could not find", gives null.
     */
    @Override
    public Recording parse(String result) {
        if (result == null) {
            return null;
        }
        switch (type) {
            case RECORDING_START:
                return parseStarted(result);
            case RECORDING_STOP:
                return parseStopped(result);
            default:
                return parseChecked(result);
        }
    }

    private Recording parseStarted(String result) {
        Matcher matcher = STARTED.matcher(result);
        if (!matcher.find()) {
            return null;
        }
        // The file name is null when the output has no "written to:" line.
        Matcher file = WRITTEN_TO.matcher(result);
        return Recording.builder()
                .state(RecordingState.RUNNING)
                .filename(file.find() ? file.group("filename") : null)
                .build();
    }

    private Recording parseStopped(String result) {
        Matcher matcher = STOPPED.matcher(result);
        if (!matcher.find()) {
            return null;
        }
        return Recording.builder().name(matcher.group("name")).state(RecordingState.STOPPED).build();
    }

    private Recording parseChecked(String result) {
        Matcher matcher = CHECK.matcher(result);
        if (!matcher.find()) {
            return null;
        }
        Matcher file = FILENAME.matcher(matcher.group("options"));
        RecordingState state;
        try {
            // Upper-cased with the English locale so the case mapping does not vary with the
            // default locale; a state that RecordingState lacks becomes null.
            state = RecordingState.valueOf(matcher.group("state").toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            state = null;
        }
        return Recording.builder()
                .name(matcher.group("name"))
                .state(state)
                .filename(file.find() ? file.group("filename") : null)
                .build();
    }
}
