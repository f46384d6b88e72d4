/*
 * Agent configuration parsed from comma-separated agent args in the order port, host, gid, vid,
 * pki, isRunningInContainer, agentPath. generateArgs writes the same order back, except agentPath.
 * Null or empty args return the one shared DEFAULT instance, whose fields are all null. Any other
 * input gets a socket info, built from the first two fields and the pki field.
 */
package com.huawei.thor.profiler.agent;

import com.huawei.thor.profiler.ProfilerSocketInfo;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ThorAgentConfig {
    private static final ThorAgentConfig DEFAULT = new ThorAgentConfig();

    private String gid;
    private String vid;
    private ProfilerSocketInfo profilerSocketInfo;
    private String agentPath;
    private String isRunningInContainer;

    public static ThorAgentConfig parse(String agentArgs) {
        if (agentArgs == null || agentArgs.isEmpty()) {
            return DEFAULT;
        }
        // Each item is trimmed, and String.split drops trailing empty items. Example: " 8080 ,
        // host1 ,g1" gives port 8080, host "host1", gid "g1" and null vid.
        List<String> list = Stream.of(agentArgs.split(",")).map(String::trim).collect(Collectors.toList());
        ProfilerSocketInfo.ProfilerSocketInfoBuilder builder = ProfilerSocketInfo.builder();
        int argc = list.size();
        if (argc > 0) {
            try {
                // A non-numeric port prints its stack trace and leaves the builder default of
                // 9090.
                int port = Integer.parseInt(list.get(0));
                builder.port(port);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        if (argc > 1) {
            builder.host(list.get(1));
        }
        // This is ThorAgentConfig's own builder, separate from the socket builder above.
        ThorAgentConfigBuilder config = builder();
        if (argc > 2) {
            config.gid(list.get(2));
        }
        if (argc > 3) {
            config.vid(list.get(3));
        }
        if (argc > 4 && !list.get(4).isEmpty()) {
            // An empty pki slot leaves pki null, so the located root certificate is used.
            builder.pki(list.get(4));
        }
        if (argc > 5) {
            config.isRunningInContainer(list.get(5));
        }
        if (argc > 6) {
            config.agentPath(list.get(6));
        }
        // The socket info is always set here, so parsed non-empty args never yield a null
        // profilerSocketInfo.
        config.profilerSocketInfo(builder.build());
        return config.build();
    }

    /**
     * pki, isRunningInContainer and agentPath stay null.
     */
    public static ThorAgentConfig build(String gid, String vid, String host, int port) {
        ThorAgentConfigBuilder config = builder();
        config.gid(gid).vid(vid).profilerSocketInfo(ProfilerSocketInfo.builder().host(host).port(port).build());
        return config.build();
    }

    /**
     * A null config yields ",,,,,". With no socket info, port and host are left empty. Null gid,
     * vid or isRunningInContainer values are written as "null".
     */
    public static String generateArgs(ThorAgentConfig config) {
        if (config == null) {
            return ",,,,,";
        }
        // Example: port 9090, host h, gid g, vid v, no pki and container "true" give
        // "9090,h,g,v,,true". Parsing that skips the empty pki and gets the same values back.
        StringBuffer buffer = new StringBuffer();
        ProfilerSocketInfo socketInfo = config.getProfilerSocketInfo();
        if (socketInfo != null) {
            buffer.append(socketInfo.getPort());
            buffer.append(",");
            buffer.append(socketInfo.getHost());
        } else {
            // Without socket info the output starts ",,", as in ",,g,v,,c". Parsing that fails on
            // the empty port, so port falls back to 9090 and host becomes empty.
            buffer.append(",");
        }
        buffer.append(",");
        buffer.append(config.getGid());
        buffer.append(",");
        buffer.append(config.getVid());
        // The pki slot is always written, empty when there is none, so later fields keep their
        // positions.
        buffer.append(",");
        if (socketInfo != null && socketInfo.getPki() != null) {
            buffer.append(socketInfo.getPki());
        }
        buffer.append(",");
        buffer.append(config.getIsRunningInContainer());
        return buffer.toString();
    }
}
