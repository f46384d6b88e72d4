/*
 * Declaration order fixes each ordinal, so reordering changes ordinal() and compareTo results.
 */
package com.huawei.thor.guardian.cmd;

/**
 * State of a JFR recording, as printed by JFR.check, plus FAILED for a recording that could not be
 * made or transferred.
 */
public enum RecordingState {
    NEW,
    DELAYED,
    RUNNING,
    STOPPED,
    CLOSED,
    FAILED
}
