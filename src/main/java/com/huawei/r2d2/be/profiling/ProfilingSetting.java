/*
 * Holds one profiling setting: two identifier strings that Lombok's @NonNull rejects when null, an
 * int threshold and a stack-trace flag.
 */
package com.huawei.r2d2.be.profiling;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProfilingSetting {

    @NonNull
    private String gid;

    @NonNull
    private String vid;

    private int threshold;

    private boolean isStackTraceSwitch;

}
