/*
 * Starts with an empty search path, and jars are appended one at a time through addJar.
 * Registering as parallel capable in the static block lets several threads load different classes
 * without locking the whole loader.
 */
package com.huawei.thor.profiler.agent;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Logger;

/**
 * Loads the profiler classes from the jars named in Profiler-Class-Path of the agent jar, apart
 * from the application class path. The parent is the platform class loader, so the JDK and the
 * classes on the boot class path (agent entry, activator interface, trace events) are shared,
 * while the application's own libraries are not seen.
 */
public class ProfilerClassLoader extends URLClassLoader {
    private static final Logger log = Logger.getLogger(ProfilerClassLoader.class.getName());

    static {
        ClassLoader.registerAsParallelCapable();
    }

    public ProfilerClassLoader() {
        // With the empty URL list, only the parent's classes can be reached until addJar runs.
        super(new URL[0], ClassLoader.getPlatformClassLoader());
    }

    /**
     * Adds a jar to the search path. A path that cannot be turned into a URL is logged and skipped.
     *
     * @param jarPath path of the jar file
     */
    public void addJar(String jarPath) {
        try {
            // File.toURI resolves a relative path against the working directory, and a missing
            // file is still added without error.
            addURL(new File(jarPath).toURI().toURL());
        } catch (MalformedURLException e) {
            log.warning("failed to add jar to profiler class path: " + e.getMessage());
        }
    }
}
