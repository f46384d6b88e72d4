/*
 * Creates a thread-dump reader by reflection from the class name stored on a ThreadDumpVersion.
 * The public method picks the class name, falling back to the JAVA_11 entry when no version is
 * given. The private method loads that class and calls its constructor with parseDirPath,
 * threadDirPath and jvm in that order.
 */
package com.huawei.r2d2.be.thread;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Objects;
import java.util.Optional;

/**
 * ThreadDumpReaderFactory
 *
 */
public class ThreadDumpReaderFactory {
    /**
     * Private constructor, so callers go through the static methods.
     */
    private ThreadDumpReaderFactory() {
    }

    /**
     * getThreadDumpReader method
     *
     * @param parseDirPath parseDirPath
     * @param threadDirPath threadDirPath
     * @param version version
     * @param jvm the jvm data
     * @return optional
     * @throws IOException exception
     */
    public static Optional<AbstractThreadDumpReader> getThreadDumpReader(String parseDirPath,
                                                                         String threadDirPath,
                                                                         ThreadDumpVersion version,
                                                                         String jvm) throws IOException {
        if (Objects.nonNull(version)) {
            return ThreadDumpReaderFactory.getThreadDumpReader(parseDirPath,
                    threadDirPath,
                    version.getReaderClassName(),
                    jvm);
        } else {
            return ThreadDumpReaderFactory.getThreadDumpReader(parseDirPath,
                    threadDirPath,
                    ThreadDumpVersion.JAVA_11.getReaderClassName(),
                    jvm);
        }
    }

    private static Optional<AbstractThreadDumpReader> getThreadDumpReader(String parseDirPath,
                                                                          String threadDirPath,
                                                                          String readerClazz,
                                                                          String jvm) throws IOException {
        AbstractThreadDumpReader reader = null;
        try {
            // Every listed reflection failure is rethrown as an IOException wrapping the cause; an
            // IOException from the reader's own constructor arrives here inside an
            // InvocationTargetException.
            final Class<?> classBook = Class.forName(readerClazz);
            // The reader class must declare a constructor with exactly three String parameters;
            // getDeclaredConstructor finds it whatever its visibility, but newInstance fails with
            // IllegalAccessException if it is not accessible from here.
            final Constructor<?> declaredConstructorReader = classBook.getDeclaredConstructor(String.class,
                    String.class, String.class);
            final Object objectThreadReader = declaredConstructorReader.newInstance(parseDirPath, threadDirPath, jvm);
            if (objectThreadReader instanceof AbstractThreadDumpReader) {
                reader = (AbstractThreadDumpReader) objectThreadReader;
            }
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException
                 | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new IOException(e);
        }
        return Optional.of(reader);
    }
}
