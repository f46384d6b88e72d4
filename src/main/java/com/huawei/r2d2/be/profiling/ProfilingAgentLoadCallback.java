/*
 * Groups three optional handlers used when a profiling agent is loaded: a consumer of
 * ProfileResponse messages, a state-change listener and a network error listener.
 */
package com.huawei.r2d2.be.profiling;

import com.huawei.r2d2.be.profiling.network.ProfilingAgentNetworkErrorListener;
import com.huawei.thor.profiler.message.ProfileResponse;

import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@Builder
public class ProfilingAgentLoadCallback {

    private Consumer<ProfileResponse> consumer;
    private ProfilingAgentListener listener;
    private ProfilingAgentNetworkErrorListener errorListener;

    /**
     * All three handlers start null; the builder or the setters fill them in.
     */
    public ProfilingAgentLoadCallback() {
    }
}
