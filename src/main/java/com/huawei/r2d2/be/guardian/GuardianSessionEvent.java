/*
 * Spring application event that carries the wire channel, remote address and session response of a
 * guardian session to listeners. The fields are set only in the constructor and read through
 * Lombok getters.
 */
package com.huawei.r2d2.be.guardian;

import com.huawei.thor.profiler.message.SessionResponse;
import com.huawei.thor.profiler.wire.WireIo;

import java.net.InetAddress;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

@Getter
public class GuardianSessionEvent extends ApplicationEvent{

    private WireIo wireIo;
    private InetAddress inetAddress;

    private SessionResponse sessionResponse;

    public GuardianSessionEvent(Object source, WireIo wireIo, InetAddress inetAddress, SessionResponse sessionResponse) {
        super(source);
        this.wireIo = wireIo;
        this.inetAddress = inetAddress;
        this.sessionResponse = sessionResponse;
    }
}
