/*
 * Holds the host, port and pki for a profiler socket; built instances default to localhost and
 * 9090, and toString leaves out pki.
 */
package com.huawei.thor.profiler;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = "pki")
public class ProfilerSocketInfo {
    @Builder.Default
    private String host = "localhost";
    @Builder.Default
    private int port = 9090;
    private String pki;

}
