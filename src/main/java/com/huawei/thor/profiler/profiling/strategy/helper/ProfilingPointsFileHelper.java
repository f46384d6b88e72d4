/*
 * Builds the file IO profiling points by pairing classes with method descriptions. Each input
 * class gets the three read overloads, each output class gets the three write overloads, and a
 * class in both lists gets one point with all six. createMethod gives every method the same seven
 * attributes. Type, throughput and time come from the method description; the thread, description
 * and fd values come from the class description.
 */
package com.huawei.thor.profiler.profiling.strategy.helper;

import com.huawei.thor.profiler.message.ProfileCommand;
import com.huawei.thor.profiler.message.ProfiledMethod;
import com.huawei.thor.profiler.message.ProfilingPoint;
import com.huawei.thor.profiler.profiling.ProfiledMethodInfo;
import com.huawei.thor.profiler.profiling.io.fileio.FileEvent;
import com.huawei.thor.profiler.profiling.io.fileio.FileProfilingPoint;
import com.huawei.thor.profiler.profiling.io.fileio.ProfiledFileInfo;
import com.huawei.thor.profiler.profiling.strategy.ProfilingPointsStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File IO profiling points: the read and write methods of the JDK file streams. Reads are
 * committed after the body so the byte count is known; an end-of-file read gives a negative
 * throughput and its event is dropped by the collector.
 */
public class ProfilingPointsFileHelper extends ProfilingPointsStrategy {
    /**
     * Expressions shared by every class and method. They run inside the instrumented method, so
     * the thread values are those of the calling thread.
     */
    private static final String THREAD_NAME = "Thread.currentThread().getName()";

    private static final String THREAD_ID = "String.valueOf(Thread.currentThread().getId())";

    private static final String PATH = "String.valueOf(this.path)";

    private static final String CLOSED = "String.valueOf(this.closed)";

    private static final String TIME = "String.valueOf(System.currentTimeMillis())";

    /**
     * Reads are afterNeed (true) because their throughput uses the return value $_. read() returns
     * a single byte or -1, so it maps to 1 or -1. The array reads report their count directly:
     * read(buf) returning 512 gives "512", and -1 at end of file gives "-1".
     */
    private static final List<ProfiledFileInfo> INPUT_METHODS = Arrays.asList(
        new ProfiledFileInfo(new ProfiledMethodInfo("read", "()I"), "String.valueOf($_ < 0 ? -1 : 1)",
            FileEvent.READ, TIME, true),
        new ProfiledFileInfo(new ProfiledMethodInfo("read", "([B)I"), "String.valueOf($_)", FileEvent.READ, TIME,
            true),
        new ProfiledFileInfo(new ProfiledMethodInfo("read", "([BII)I"), "String.valueOf($_)", FileEvent.READ, TIME,
            true));

    /**
     * Writes return void, so afterNeed is false and the throughput comes from the arguments. It is
     * 1 for a single byte, the array length for write(byte[]), and the len argument $3 for
     * write(byte[], int, int); for example, write(buf, 0, 100) gives 100.
     */
    private static final List<ProfiledFileInfo> OUTPUT_METHODS = Arrays.asList(
        new ProfiledFileInfo(new ProfiledMethodInfo("write", "(I)V"), "String.valueOf(1)", FileEvent.WRITE, TIME,
            false),
        new ProfiledFileInfo(new ProfiledMethodInfo("write", "([B)V"), "String.valueOf($1.length)", FileEvent.WRITE,
            TIME, false),
        new ProfiledFileInfo(new ProfiledMethodInfo("write", "([BII)V"), "String.valueOf($3)", FileEvent.WRITE, TIME,
            false));

    /**
     * RandomAccessFile appears here and in OUTPUT_CLASSES, which is the case the two loops below
     * handle.
     */
    private static final List<FileProfilingPoint> INPUT_CLASSES = Arrays.asList(
        new FileProfilingPoint("java.io.FileInputStream", THREAD_NAME, THREAD_ID, PATH, null, CLOSED),
        new FileProfilingPoint("java.io.RandomAccessFile", THREAD_NAME, THREAD_ID, PATH, null, CLOSED));

    private static final List<FileProfilingPoint> OUTPUT_CLASSES = Arrays.asList(
        new FileProfilingPoint("java.io.FileOutputStream", THREAD_NAME, THREAD_ID, PATH, null, CLOSED),
        new FileProfilingPoint("java.io.RandomAccessFile", THREAD_NAME, THREAD_ID, PATH, null, CLOSED));

    @Override
    public List<ProfilingPoint> getProfilingPointsList(ProfileCommand profileCommand) {
        List<ProfilingPoint> points = new ArrayList<>();
        for (FileProfilingPoint filePoint : INPUT_CLASSES) {
            ProfilingPoint.Builder point = newClassPoint(filePoint.getImplementation(), profileCommand);
            INPUT_METHODS.forEach(info -> point.addProfiledMethods(createMethod(filePoint, info)));
            // When OUTPUT_CLASSES also contains this entry, as judged by FileProfilingPoint
            // equality, the write methods join the same point. RandomAccessFile therefore gets one
            // point with six methods.
            if (OUTPUT_CLASSES.contains(filePoint)) {
                OUTPUT_METHODS.forEach(info -> point.addProfiledMethods(createMethod(filePoint, info)));
            }
            points.add(point.build());
        }
        for (FileProfilingPoint filePoint : OUTPUT_CLASSES) {
            // Entries already handled in the first loop are skipped so that no class gets two
            // points. With the lists above, this leaves only FileOutputStream for this loop.
            if (INPUT_CLASSES.contains(filePoint)) {
                continue;
            }
            ProfilingPoint.Builder point = newClassPoint(filePoint.getImplementation(), profileCommand);
            OUTPUT_METHODS.forEach(info -> point.addProfiledMethods(createMethod(filePoint, info)));
            points.add(point.build());
        }
        return points;
    }

    private ProfiledMethod.Builder createMethod(FileProfilingPoint filePoint, ProfiledFileInfo info) {
        // afterNeed comes from the method description, so only reads wait for $_.
        ProfiledMethod.Builder method = newMethod(info.getProfiledMethodInfo()).setAfterNeed(info.isAfterNeed());
        // The event type is plain text, so it is wrapped as a literal; the other attributes are
        // already expressions.
        method.addAttributes(attribute("type", literal(info.getType().getValue())));
        method.addAttributes(attribute("throughPut", info.getThroughPut()));
        method.addAttributes(attribute("time", info.getTime()));
        method.addAttributes(attribute("threadName", filePoint.getThreadName()));
        method.addAttributes(attribute("threadId", filePoint.getThreadId()));
        method.addAttributes(attribute("description", filePoint.getDescription()));
        method.addAttributes(attribute("fd", filePoint.getFd()));
        return method;
    }
}
