/*
 * Describes a profiling agent by a gid and vid, which must not be null, and an optional host. It
 * joins gid and vid into one key, so lookups by the pair and by the instance give the same string.
 */
package com.huawei.r2d2.be.profiling;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@Builder
public class ProfilingAgentInfo {
    @NonNull
    private String gid;
    @NonNull
    private String vid;
    private String host;

    public static String getId(String gid, String vid) {
        return new ProfilingAgentInfo(gid, vid).getId();
    }

    public String getId() {
        // For gid "g1" and vid "v2" the key is "g1|v2".
        return gid + "|" + vid;
    }

    public ProfilingAgentInfo(@NonNull String gid, @NonNull String vid) {
        this.gid = gid;
        this.vid = vid;
    }
}
