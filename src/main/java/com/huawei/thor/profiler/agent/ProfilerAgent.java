/*
 * Java agent entry point: premain (at startup) and agentmain (on attach) both go through activate.
 * activate parses the args, tears down any earlier activator and loader, and builds a
 * ProfilerClassLoader from the jars named in the agent jar manifest. Through that loader it
 * creates DefaultProfilerActivator by reflection. The activator sits in a volatile static field
 * that commit reads, so events go to the current activator or are dropped when there is none.
 */
package com.huawei.thor.profiler.agent;

import com.huawei.thor.profiler.ActivateMode;
import com.huawei.thor.profiler.ProfilerActivator;
import com.huawei.thor.profiler.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Logger;

/**
 * JavaAgent的入口类.
 */
public class ProfilerAgent {
    private static final Logger logger = Logger.getLogger(ProfilerAgent.class.getName());
    /**
     * volatile lets commit, called from traced threads or future callbacks, see a swap or a clear
     * made by activate or deactivate without locking.
     */
    public static volatile ProfilerActivator activator = null;
    /**
     * Set on each activation and reset to null whenever it is closed.
     */
    public static ProfilerClassLoader classLoader;

    static {
        LogUtil.resetLogger(logger, ProfilerAgent.class);
    }

    /**
     * 程序运行中注入JavaAgent,此函数会被调用
     *
     * @param agentArgs 注入过程中传入的参数
     * @param inst      JVM服务
     */
    public static void agentmain(final String agentArgs, Instrumentation inst) {
        logger.info("agentmain start");
        activate(agentArgs, inst, ActivateMode.ATTACH);
    }

    /**
     * 程序启动前启动JavaAgent,此函数会被调用
     *
     * @param agentArgs 注入过程中传入的参数
     * @param inst      JVM服务
     */
    public static void premain(final String agentArgs, Instrumentation inst) {
        logger.info("premain start");
        activate(agentArgs, inst, ActivateMode.STARTUP);
    }

    private static void activate(final String agentArgs, Instrumentation inst, ActivateMode activateMode) {
        ThorAgentConfig agentConfig = ThorAgentConfig.parse(agentArgs);
        try {
            // Deactivating first means a repeated attach replaces the old activator and class
            // loader instead of leaving them running.
            deactivate();
            ProfilerClassLoader profilerClassLoader = getProfilerClassLoader(agentConfig.getAgentPath());
            classLoader = profilerClassLoader;
            Class<?> activatorClass =
                profilerClassLoader.loadClass("com.huawei.thor.profiler.agent.DefaultProfilerActivator");
            Object obj = activatorClass.getDeclaredConstructor().newInstance();
            // If the created object is not a ProfilerActivator, activator stays null after
            // deactivate, and nothing is activated.
            if (obj instanceof ProfilerActivator) {
                activator = (ProfilerActivator) obj;
            }
            if (activator != null) {
                activator.activate(agentConfig, activateMode, inst);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Closing drops the loader built for this attempt when loading, construction or
            // activation throws.
            closeProfilerClassLoader();
        }
    }

    private static void closeProfilerClassLoader() {
        try {
            if (classLoader != null) {
                classLoader.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // Clearing in finally makes later closes no-ops even when close threw.
            classLoader = null;
        }
    }

    /**
     * 如果JavaAgent还在运行,则关闭之.
     */
    public static void deactivate() {
        if (activator != null) {
            activator.deactivate();
            activator = null;
        }
        closeProfilerClassLoader();
    }

    /**
     * 创建ClassLoader,并加入agent jar中Profiler-Class-Path列出的jar
     *
     * @param javaAgentPath agent jar的路径
     * @return 加载profiler类的ClassLoader
     */
    private static ProfilerClassLoader getProfilerClassLoader(String javaAgentPath) {
        ProfilerClassLoader loader = new ProfilerClassLoader();
        try {
            File file = new File(javaAgentPath);
            // Only a path ending in .jar has its manifest read; otherwise the loader has no jars
            // added. Entries are separated by spaces and resolved against the agent jar's
            // directory. Example: agent /opt/a/agent.jar with "x.jar lib/y.jar" adds /opt/a/x.jar
            // and /opt/a/lib/y.jar.
            if (file.getPath().endsWith(".jar")) {
                String dir = file.getParent();
                try (JarFile jarFile = new JarFile(file)) {
                    Manifest manifest = jarFile.getManifest();
                    Attributes mainAttributes = manifest.getMainAttributes();
                    String classPath = mainAttributes.getValue("Profiler-Class-Path");
                    List<String> jars = Arrays.asList(classPath.split(" "));
                    jars.stream().map(path -> dir + File.separator + path).forEach(loader::addJar);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return loader;
    }


    static void commit(MethodTraceEvent event) {
        // Reading the field once means the null check and the call use the same activator even if
        // deactivate runs at the same time.
        ProfilerActivator current = activator;
        if (current != null) {
            current.commit(event);
        }
    }
}
