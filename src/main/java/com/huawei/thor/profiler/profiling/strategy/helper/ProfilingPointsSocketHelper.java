/*
 * Builds socket IO profiling points for four JDK classes. Each read and write event carries a
 * type, a byte count as throughPut and the calling thread's name. Constructor points add a create
 * event with only type and thread name. The private read, write and create helpers build these
 * method and constructor specs, and getProfilingPointsList attaches them to one point per class.
 */
package com.huawei.thor.profiler.profiling.strategy.helper;

import com.huawei.thor.profiler.message.ProfileCommand;
import com.huawei.thor.profiler.message.ProfiledConstructor;
import com.huawei.thor.profiler.message.ProfiledMethod;
import com.huawei.thor.profiler.message.ProfilingPoint;
import com.huawei.thor.profiler.profiling.ProfiledMethodInfo;
import com.huawei.thor.profiler.profiling.strategy.ProfilingPointsStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * Socket IO profiling points: the stream sockets of older JDKs (java.net.SocketInputStream and
 * SocketOutputStream), the socket implementation of newer ones (sun.nio.ch.NioSocketImpl) and
 * socket channels. Socket creation is profiled through the constructors, whose events go through
 * the filters like the others.
 */
public class ProfilingPointsSocketHelper extends ProfilingPointsStrategy {
    /**
     * Attribute expression text, not a value computed here; it yields the name of the thread that
     * runs the profiled method.
     */
    private static final String THREAD_NAME = "Thread.currentThread().getName()";

    @Override
    public List<ProfilingPoint> getProfilingPointsList(ProfileCommand profileCommand) {
        List<ProfilingPoint> points = new ArrayList<>();

        ProfilingPoint.Builder socketInput = newClassPoint("java.net.SocketInputStream", profileCommand);
        // This read returns a count, so throughPut uses $_; e.g. a read into an 8192-byte buffer
        // that returns 512 records "512", and a read that returns -1 records "-1".
        socketInput.addProfiledMethods(read(new ProfiledMethodInfo("read", "([BII)I"), "String.valueOf($_)"));
        socketInput.addProfiledConstructors(create("(Ljava/net/AbstractPlainSocketImpl;)V"));
        points.add(socketInput.build());

        ProfilingPoint.Builder socketOutput = newClassPoint("java.net.SocketOutputStream", profileCommand);
        // socketWrite returns void, so the byte count is taken from $3, its length argument:
        // socketWrite(buf, 0, 100) records "100".
        socketOutput.addProfiledMethods(write(new ProfiledMethodInfo("socketWrite", "([BII)V"), "String.valueOf($3)"));
        socketOutput.addProfiledConstructors(create("(Ljava/net/AbstractPlainSocketImpl;)V"));
        points.add(socketOutput.build());

        // NioSocketImpl gets read and write points but no constructor point, so create events here
        // come only from the other three classes.
        ProfilingPoint.Builder nioSocket = newClassPoint("sun.nio.ch.NioSocketImpl", profileCommand);
        nioSocket.addProfiledMethods(read(new ProfiledMethodInfo("read", "([BII)I"), "String.valueOf($_)"));
        nioSocket.addProfiledMethods(write(new ProfiledMethodInfo("write", "([BII)V"), "String.valueOf($3)"));
        points.add(nioSocket.build());

        ProfilingPoint.Builder channel = newClassPoint("sun.nio.ch.SocketChannelImpl", profileCommand);
        channel.addProfiledMethods(read(new ProfiledMethodInfo("read", "(Ljava/nio/ByteBuffer;)I"),
            "String.valueOf($_)"));
        // Channel writes return the number of bytes written, so unlike the void stream writes the
        // count comes from $_.
        channel.addProfiledMethods(write(new ProfiledMethodInfo("write", "(Ljava/nio/ByteBuffer;)I"),
            "String.valueOf($_)"));
        channel.addProfiledConstructors(create("(Ljava/nio/channels/spi/SelectorProvider;)V"));
        points.add(channel.build());
        return points;
    }

    private ProfiledMethod.Builder read(ProfiledMethodInfo methodInfo, String bytes) {
        return newMethod(methodInfo).setAfterNeed(true)
            .addAttributes(attribute("type", literal("read")))
            .addAttributes(attribute("throughPut", bytes))
            .addAttributes(attribute("threadName", THREAD_NAME));
    }

    private ProfiledMethod.Builder write(ProfiledMethodInfo methodInfo, String bytes) {
        return newMethod(methodInfo).setAfterNeed(true)
            .addAttributes(attribute("type", literal("write")))
            .addAttributes(attribute("throughPut", bytes))
            .addAttributes(attribute("threadName", THREAD_NAME));
    }

    /**
     * The descriptor must match a constructor of the target class exactly, e.g. the one-argument
     * constructor that takes the socket implementation.
     */
    private ProfiledConstructor.Builder create(String signature) {
        return ProfiledConstructor.newBuilder().setSignature(signature)
            .addAttributes(attribute("type", literal("create")))
            .addAttributes(attribute("threadName", THREAD_NAME));
    }
}
