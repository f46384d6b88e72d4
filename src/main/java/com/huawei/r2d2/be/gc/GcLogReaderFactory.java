/*
 * Picks and builds a GC log reader. A given version supplies the reader class name directly.
 * Otherwise the files in the log directory are scanned line by line for collector-specific markers
 * until one file yields a class name. That name is loaded by reflection, and its (String, String,
 * String) constructor is called with the result path, log path and JVM identifier. Detection and
 * construction failures surface as IOException.
 */
package com.huawei.r2d2.be.gc;

import com.huawei.r2d2.be.gc.code.GcLogVersion;
import com.huawei.r2d2.be.gc.parse.AbstractGcLogReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;

/**
 * Introduction:解析器工厂类
 */
public class GcLogReaderFactory {
    private GcLogReaderFactory() {
    }

    /**
     * 获取GC日志的解析器；未指定版本时根据日志内容识别
     *
     * @param parseDirPath 解析结果路径
     * @param logDirPath   日志所在路径
     * @param version      日志版本
     * @param jvm          JVM标识
     * @return GC解析器
     * @throws IOException 无法识别日志或创建解析器失败
     */
    public static AbstractGcLogReader getLogReader(String parseDirPath, String logDirPath, GcLogVersion version, String jvm)
            throws IOException {
        // An explicit version skips content detection, so the logs are never checked against it.
        if (Objects.nonNull(version)) {
            return getGcLogReader(parseDirPath, logDirPath, version.getReaderClassName(), jvm);
        }
        File logDir = new File(logDirPath);
        String readerClazz = null;
        if (logDir.exists() && logDir.isDirectory()) {
            // The first file in listFiles order that gives a class name decides the reader. A null
            // listing makes requireNonNull throw NullPointerException, not IOException.
            for (File file : Objects.requireNonNull(logDir.listFiles())) {
                Optional<String> logClazzNameOpt = getLogClazzName(file);
                if (logClazzNameOpt.isPresent()) {
                    readerClazz = logClazzNameOpt.get();
                    break;
                }
            }
        }
        if (Objects.nonNull(readerClazz)) {
            return getGcLogReader(parseDirPath, logDirPath, readerClazz,jvm);
        }
        // Reached when the path is missing or not a directory, the directory is empty, or no file
        // holds a known marker.
        throw new IOException("GC logs are not complete or cannot be parsed.");
    }

    private static AbstractGcLogReader getGcLogReader(String parseDirPath, String logDirPath, String readerClazz, String jvm)
            throws IOException {
        AbstractGcLogReader reader = null;
        try {
            Class<?> classBook = Class.forName(readerClazz);
            Constructor<?> declaredConstructorReader = classBook.getDeclaredConstructor(String.class, String.class, String.class);
            Object objectGCLogReader = declaredConstructorReader.newInstance(parseDirPath, logDirPath, jvm);
            // A class that is not an AbstractGcLogReader yields null rather than an exception.
            if (objectGCLogReader instanceof AbstractGcLogReader) {
                reader = (AbstractGcLogReader) objectGCLogReader;
            }
            return reader;
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // Reflective failures, including exceptions thrown by the reader's constructor, become
            // an IOException carrying the original cause.
            throw new IOException(e);
        }
    }

    private static Optional<String> getLogClazzName(File file) throws IOException {
        String version = null;
        // Reads as US-ASCII with a 128 KiB buffer. The markers are plain ASCII, so other bytes
        // only become replacement characters.
        try (LineNumberReader reader = new LineNumberReader(new InputStreamReader(
            new FileInputStream(file), StandardCharsets.US_ASCII), 128 * 1024)) {
            String logLine;
            boolean shouldContinue = true;
            // The first G1, ZGC, generational ZGC or CMS marker ends the scan. Branch order
            // matters, since one line may pass several tests.
            while (shouldContinue && (logLine = reader.readLine()) != null) {
                // Example: "[0.010s][info][gc] Using G1" contains both "][gc" and "Using G1", so
                // the JDK 9+ G1 reader is chosen.
                if (logLine.contains("][gc") && (logLine.contains("Using G1") || logLine.contains("(G1"))) {
                    version = GcLogVersion.JAVA_9_PLUS_G1.getReaderClassName();
                    shouldContinue = false;
                } else if (logLine.contains("GC(0) Garbage Collection (") || logLine.contains("Garbage Collection (")) {
                    version = GcLogVersion.JAVA_17_PLUS_ZGC.getReaderClassName();
                    shouldContinue = false;
                } else if (logLine.contains("GC(0) Major Collection (") || logLine.contains("Minor Collection (")
                    || logLine.contains("Major Collection (")) {
                    version = GcLogVersion.JAVA_21_PLUS_ZGC.getReaderClassName();
                    shouldContinue = false;
                } else if (logLine.contains("-XX:+UseG1GC") || logLine.contains(" (mixed)") || logLine.contains(
                    " (young)") || logLine.contains("G1Ergonomics")) {
                    version = GcLogVersion.JAVA_1_8_G1.getReaderClassName();
                    shouldContinue = false;
                } else if (logLine.contains("-XX:+UseConcMarkSweepGC") || logLine.contains("[CMS-") || logLine.contains(
                    "(CMS ")) {
                    version = GcLogVersion.JAVA_1_8_CMS.getReaderClassName();
                    shouldContinue = false;
                } else if (logLine.contains("-XX:+UseParallelGC") || logLine.contains("-XX:+UseParallelOldGC")) {
                    version = GcLogVersion.JAVA_1_8_PS.getReaderClassName();
                }
            }
            // Empty when no line matched, which lets the caller move on to the next file.
            return Optional.ofNullable(version);
        }
    }
}
