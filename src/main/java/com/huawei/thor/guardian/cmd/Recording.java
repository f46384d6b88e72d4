/*
 * Lombok data holder for one recording, built with the builder or either constructor; any field
 * may be null.
 */
package com.huawei.thor.guardian.cmd;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A JFR recording as reported by JFR.start, JFR.check or JFR.stop.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Recording {
    private String name;
    private RecordingState state;
    private String filename;
    private String reason;
}
