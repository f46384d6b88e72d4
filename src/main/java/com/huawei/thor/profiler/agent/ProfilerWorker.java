/*
 * Runs the agent's command loop on a daemon thread. It connects to a controller over a profiler
 * socket through WireIo, or over a Unix domain socket at a per-vid path when the configured pki is
 * "CLI". It then reads ProfileCommand messages and runs each one asynchronously through the
 * handler that handleMap holds for its type, which fills a ProfileResponse builder that
 * executeCommand sends back. In socket mode a successful connect also sends a session response and
 * starts the VM state and event collector threads, and method tracing starts a CallTraceCollector
 * fed by queues from a MethodInvokeTraceInstrument. terminate() tears down the wire and the
 * collector, clears isRunning so later responses are dropped, and wakes the thread parked in
 * waitUntilBeingTerminated.
 */
package com.huawei.thor.profiler.agent;

import com.huawei.thor.profiler.agent.methodinvoke.MethodInvokeTrace;
import com.huawei.thor.profiler.client.ConnectCallback;
import com.huawei.thor.profiler.client.ProfilerSocketClient;
import com.huawei.thor.profiler.client.UnixConnectCallback;
import com.huawei.thor.profiler.client.UnixSocketClient;
import com.huawei.thor.profiler.exception.ProfilingException;
import com.huawei.thor.profiler.message.GcLogCheckInfo;
import com.huawei.thor.profiler.message.ProfileCommand;
import com.huawei.thor.profiler.message.ProfileResponse;
import com.huawei.thor.profiler.message.ProfileResponse.Builder;
import com.huawei.thor.profiler.message.ProfileResponseCode;
import com.huawei.thor.profiler.message.ProfileType;
import com.huawei.thor.profiler.message.ResponseError;
import com.huawei.thor.profiler.message.SessionResponse;
import com.huawei.thor.profiler.message.SessionType;
import com.huawei.thor.profiler.profiling.methodinvoke.MethodInvokeTraceInstrument;
import com.huawei.thor.profiler.util.LogUtil;
import com.huawei.thor.profiler.util.PauseCollectRuntimeDataUtil;
import com.huawei.thor.profiler.wire.PbMessageReadCallback;
import com.huawei.thor.profiler.wire.WireIo;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

import lombok.NonNull;

public class ProfilerWorker extends Thread {
    private static final Logger log = Logger.getLogger(ProfilerWorker.class.getName());

    /**
     * Static and set by the constructor, so every instance sees the value written by the most
     * recently built worker; it picks the Unix-socket branch in run, sendResponse, unloadProfiler,
     * terminate and stopHotspotAnalysis.
     */
    private static boolean isCli = false;

    /**
     * Built in the constructor as separator + "tmp" + separator + vid + ".sock"; for example, a
     * vid of 42 on a Unix file system gives /tmp/42.sock.
     */
    private static String attachFile;

    private static UnixSocketClient unixSocketClient = new UnixSocketClient();

    /**
     * Monitor on which runWeb parks the worker thread until terminate calls notifyAll on it.
     */
    private final Object lock = new Object();

    @NonNull
    private ThorAgentConfig config;

    private ProfilerInstrument instrument;

    private MethodInvokeTraceInstrument methodInvokeTraceInstrument;

    /**
     * Volatile because the async command tasks and the read callbacks check it while terminate
     * clears it on another thread; each read callback returns its value, and sendResponse sends
     * nothing once it is false.
     */
    private volatile boolean isRunning = true;

    /**
     * Volatile because commitEvent reads it from other threads while terminate sets it to null; it
     * stays null in CLI mode, where onConnectComplete never runs.
     */
    private volatile EventsCollector collector;

    private VmRuntimeStateCollector vmRuntimeStateCollector;

    /**
     * Assigned only in onConnectComplete, so it is null in CLI mode; terminate sets it back to
     * null.
     */
    private WireIo wireIo;

    /**
     * Non-null from startMethodTracing until the next stopMethodTracing call.
     */
    private CallTraceCollector callTraceCollector;

    /**
     * Filled once by initHandleMap in the constructor and afterwards only read by the async
     * command tasks; a type with no entry makes executeCommand fail the command.
     */
    private final Map<ProfileType, BiConsumer<ProfileCommand, Builder>> handleMap = new HashMap<>();

    static {
        // override default logger handler
        LogUtil.resetLogger(log, ProfilerWorker.class);
    }

    /**
     * The instrumentation is handed to MethodInvokeTraceInstrument statically here, before any
     * START_METHOD_TRACING command can build one; the daemon flag keeps this thread from holding
     * the JVM open.
     */
    public ProfilerWorker(ThorAgentConfig config, Instrumentation instrumentation) {
        this.config = config;
        this.instrument = new ProfilerInstrument(instrumentation);
        MethodInvokeTraceInstrument.setInstrumentation(instrumentation);
        super.setName("hyper-tuner-profiler-worker");
        super.setDaemon(true);
        initHandleMap();
        // Calling equals on the literal means a null pki simply leaves the worker in socket mode.
        if ("CLI".equals(config.getProfilerSocketInfo().getPki())) {
            isCli = true;
        }
        attachFile = File.separator + "tmp" + File.separator + config.getVid() + ".sock";
    }

    public WireIo getWireIo() {
        return wireIo;
    }

    public UnixSocketClient getUnixSokcetClient() {
        return unixSocketClient;
    }

    public ProfilerInstrument getProfilerInstrument() {
        return this.instrument;
    }

    /**
     * Each decoded command is handed to CompletableFuture.runAsync, so a slow handler does not
     * hold up reading; as a result commands can run concurrently and finish in a different order
     * than they arrived.
     */
    private void onMessageReceived() {
        wireIo.receiveMessage(ProfileCommand.getDefaultInstance(),
            new PbMessageReadCallback<ProfileCommand>() {
                @Override
                public boolean onComplete(ProfileCommand message) {
                    CompletableFuture.runAsync(() -> executeCommand(message));
                    return isRunning;
                }

                @Override
                public void onFailure(Throwable ex) {
                    // A read failure is only logged; nothing reconnects or deactivates the agent
                    // here.
                    log.severe("failed to receive message commands. stack trace : " + ex);
                }
            });
    }

    /**
     * Same flow as onMessageReceived, but reading from the shared Unix socket client instead of
     * the wire.
     */
    private void onUnixMessageReceived() {
        unixSocketClient.receiveMessage(ProfileCommand.getDefaultInstance(),
            new PbMessageReadCallback<ProfileCommand>() {
                @Override
                public boolean onComplete(ProfileCommand message) {
                    CompletableFuture.runAsync(() -> executeCommand(message));
                    return isRunning;
                }

                @Override
                public void onFailure(Throwable ex) {
                    log.severe("failed to receive message commands. stack trace : " + ex);
                }
            });
    }

    @Override
    public void run() {
        if (!isCli) {
            runWeb();
        } else {
            runCli();
        }
    }

    /**
     * A failed connect deactivates the agent. Either way the thread then parks on lock, so run
     * only returns after terminate notifies it or the thread is interrupted.
     */
    private void runWeb() {
        ProfilerSocketClient.connect(config.getProfilerSocketInfo(), new ConnectCallback() {
            @Override
            public void onComplete(WireIo io) {
                onConnectComplete(io);
            }

            @Override
            public void onFailure(Throwable ex) {
                ProfilerAgent.deactivate();
            }
        });

        waitUntilBeingTerminated();
    }

    /**
     * The wire is stored first because sendResponse and the collectors use the field. Commands
     * start being read before the collector threads are built, so a handler may run while
     * collector is still null, which is why the handlers check it.
     */
    private void onConnectComplete(WireIo io) {
        wireIo = io;

        wireIo.addListener((state, comments) -> {
            log.config("state of the wire io is changed: " + state + " , comment " + comments);

            // Any of these four terminal states deactivates the agent; other states are only
            // logged.
            switch (state) {
                case CLOSED:
                case END_OF_STREAM:
                case TIMEOUT:
                case ERROR:
                    ProfilerAgent.deactivate();
                    break;
                default:
                    break;
            }
        });

        // Sent with a null failure callback; the gid, vid and PROFILE type identify this session
        // to the controller.
        wireIo.sendMessage(SessionResponse.newBuilder()
            .setGid(config.getGid())
            .setVid(this.config.getVid())
            .setType(SessionType.PROFILE)
            .build(),
            null);

        // start listening for incoming commands
        onMessageReceived();

        vmRuntimeStateCollector = new VmRuntimeStateCollector(this.config.getIsRunningInContainer(), getProcessID(),
            this.wireIo, new NotificationStrategy());
        vmRuntimeStateCollector.setDaemon(true);
        vmRuntimeStateCollector.setName("hyper-tuner-profiler-jvmState-collector");
        vmRuntimeStateCollector.start();

        collector = new EventsCollector(wireIo);
        collector.setDaemon(true);
        collector.setName("hyper-tuner-profiler-event-collector");
        collector.start();

        // Gives the utility a reference to the VM state collector so other code can pause its
        // collection.
        PauseCollectRuntimeDataUtil.setVmCollector(vmRuntimeStateCollector);
    }

    /**
     * Waits one second before connecting; an interrupt during that sleep is logged and the connect
     * is still attempted. Unlike runWeb, run does not park on lock in this mode and returns once
     * connect returns.
     */
    private void runCli() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            log.severe("Failed to build unixSocket connect");
        }

        unixSocketClient.connect(attachFile, new UnixConnectCallback() {
            @Override
            public void onComplete() {
                log.info("Success to build unixSocket connect");
                onUnixMessageReceived();
            }

            @Override
            public void onFailure(Throwable ex) {
                ProfilerAgent.deactivate();
            }
        });
    }

    /**
     * A single wait with no loop: it returns on notifyAll from terminate or on an interrupt, and
     * the interrupt is only logged.
     */
    private void waitUntilBeingTerminated() {
        synchronized (lock) {
            try {
                lock.wait();
            } catch (InterruptedException e) {
                log.severe("failed to wait until be terminated. e:" + e);
            }
        }
    }

    /**
     * All the STOP_PROFILER_CPU_* types share one handler, which passes the whole command on, and
     * all the CPU_* start types share another, so their behaviour differs only through the
     * command's type.
     */
    private void initHandleMap() {
        handleMap.put(ProfileType.UNLOAD_PROFILER, this::unloadProfiler);
        handleMap.put(ProfileType.STOP_PROFILER, this::stopProfilingCommand);
        handleMap.put(ProfileType.STOP_PROFILER_CPU_JDBC_METHOD, this::stopSubProfilingCommand);
        handleMap.put(ProfileType.STOP_PROFILER_CPU_NOSQL_CASSANDRA_METHOD, this::stopSubProfilingCommand);
        handleMap.put(ProfileType.STOP_PROFILER_CPU_NOSQL_HBASE_METHOD, this::stopSubProfilingCommand);
        handleMap.put(ProfileType.STOP_PROFILER_CPU_NOSQL_MONGODB_METHOD, this::stopSubProfilingCommand);
        handleMap.put(ProfileType.STOP_PROFILER_CPU_FILE_METHOD, this::stopSubProfilingCommand);
        handleMap.put(ProfileType.STOP_PROFILER_CPU_SOCKET_METHOD, this::stopSubProfilingCommand);
        handleMap.put(ProfileType.STOP_PROFILER_CPU_CONNECT_POOL_METHOD, this::stopSubProfilingCommand);
        handleMap.put(ProfileType.STOP_PROFILER_CPU_SERVLET_METHOD, this::stopSubProfilingCommand);
        handleMap.put(ProfileType.CPU_ROOT_METHOD_ONLY, this::startSubProfilingCommand);
        handleMap.put(ProfileType.CPU_NOSQL_METHOD_CASSANDRA, this::startSubProfilingCommand);
        handleMap.put(ProfileType.CPU_NOSQL_METHOD_HBASE, this::startSubProfilingCommand);
        handleMap.put(ProfileType.CPU_NOSQL_METHOD_MONGODB, this::startSubProfilingCommand);
        handleMap.put(ProfileType.CPU_SERVLET_METHOD, this::startSubProfilingCommand);
        handleMap.put(ProfileType.CPU_FILE_METHOD, this::startSubProfilingCommand);
        handleMap.put(ProfileType.CPU_SOCKET_METHOD, this::startSubProfilingCommand);
        handleMap.put(ProfileType.CPU_JDBC_METHOD, this::startSubProfilingCommand);
        handleMap.put(ProfileType.CPU_CONNECT_POOL_METHOD, this::startSubProfilingCommand);
        handleMap.put(ProfileType.GC_LOG_CHECK_INFO, this::buildGcLogCheckInfo);
        handleMap.put(ProfileType.START_HOTSPOT_ANALYSIS, this::startHotspotAnalysis);
        handleMap.put(ProfileType.STOP_HOTSPOT_ANALYSIS, this::stopHotspotAnalysis);
        handleMap.put(ProfileType.CANCEL_HOTSPOT_ANALYSIS, this::cancelHotspotAnalysis);
        handleMap.put(ProfileType.START_METHOD_TRACING, this::startMethodTracing);
        handleMap.put(ProfileType.STOP_METHOD_TRACING, this::stopMethodTracing);
        handleMap.put(ProfileType.TRANSPORT_HOTSPOT_ANALYSIS_QUERY_METHODS, this::transportHotspotQueryMethods);
        handleMap.put(ProfileType.TRANSPORT_HOTSPOT_ANALYSIS_QUERY_LOADCLASS, this::transportHotspotQueryLoadClass);
    }

    /**
     * A null command is ignored and no response is sent. Otherwise the finally block always sends
     * the builder; a ProfilingException, including the one raised for an unmapped type, is turned
     * into a FAILED code plus its message. Other exceptions are not caught here, and the builder
     * is still sent as it stands.
     */
    private void executeCommand(ProfileCommand command) {
        if (command == null) {
            return;
        }

        ProfileResponse.Builder response = ProfileResponse.newBuilder();

        log.config("receiving command. type " + command.getType());

        try {
            BiConsumer<ProfileCommand, Builder> consumer = handleMap.get(command.getType());
            if (consumer == null) {
                throw new ProfilingException("profiling is not supported, no command type matched");
            }

            consumer.accept(command, response);
        } catch (ProfilingException ex) {
            response.setCode(ProfileResponseCode.FAILED);
            response.setError(ResponseError.newBuilder()
                .setMessage(ex.getMessage())
            );
        } finally {
            sendResponse(response);
        }
    }

    /**
     * Passes false, so the collector threads keep running; only method tracing and the installed
     * transforms are removed.
     */
    private void stopProfilingCommand(ProfileCommand command, Builder response) {
        response.setType(command.getType());
        stopProfiling(false);
    }

    /**
     * Removes only the events and transforms that match this command's type, leaving other
     * sub-profilers active.
     */
    private void stopSubProfilingCommand(ProfileCommand command, Builder response) {
        response.setType(command.getType());
        stopProfiling(command);
    }

    /**
     * The type is set after the work, so if startProfiling throws, the response goes out without
     * its type.
     */
    private void startSubProfilingCommand(ProfileCommand command, Builder response) {
        startProfiling(command);
        response.setType(command.getType());
    }

    // 热点分析
    private void startHotspotAnalysis(ProfileCommand command, Builder response) {
        response.setType(command.getType());
        ProfilerJvmTiAnalysis.getInstance().start(command);
    }

    private void stopHotspotAnalysis(ProfileCommand command, Builder response) {
        response.setType(command.getType());
        // isCli is passed so the analysis knows which transport is active.
        ProfilerJvmTiAnalysis.getInstance().stop(isCli);
    }

    private void cancelHotspotAnalysis(ProfileCommand command, Builder response) {
        response.setType(command.getType());
        ProfilerJvmTiAnalysis.getInstance().cancel();
    }

    private void stopMethodTracing(ProfileCommand command, Builder response) {
        response.setType(command.getType());
        stopMethodTracing();
    }

    private void transportHotspotQueryMethods(ProfileCommand command, Builder response) {
        response.setType(command.getType());
        // Fills the same builder that executeCommand sends, so the method data travels in the
        // single response to this command.
        ProfilerTraceAnalysis.getInstance().getMethodInfo(this.instrument, command, response);
    }

    private void transportHotspotQueryLoadClass(ProfileCommand command, Builder response) {
        response.setType(command.getType());
        // The class names go out as separate responses before this command's own response, which
        // carries only its type.
        sendBatchClassName();
    }

    /**
     * Sends the loaded class names in chunks of 10000, each chunk also carrying the total count.
     * For example, 25000 names give messages of 10000, 10000 and 5000, each with a count of 25000;
     * exactly 20000 names give two messages because the tail list is then empty, and an empty list
     * sends nothing.
     */
    private void sendBatchClassName() {
        List<String> loadCLassName = ProfilerTraceAnalysis.getInstance().getLoadCLassName(this.instrument);
        int batchNum = 10000;
        int initNum = 0;
        List<String> classNames = new ArrayList<>(batchNum);
        int classNameNum = loadCLassName.size();
        for (String className : loadCLassName) {
            initNum++;
            classNames.add(className);
            if (initNum >= batchNum) {
                Builder builder = ProfileResponse.newBuilder().addAllClassOrMethodName(classNames).setClassNameNum(classNameNum).setType(ProfileType.TRANSPORT_HOTSPOT_ANALYSIS_LOADCLASS);
                sendResponse(builder);
                // The list is reused after clear(), since addAllClassOrMethodName has already
                // copied its entries into the builder.
                classNames.clear();
                initNum = 0;
            }
        }

        if (!classNames.isEmpty()) {
            Builder builder = ProfileResponse.newBuilder().addAllClassOrMethodName(classNames).setClassNameNum(classNameNum).setType(ProfileType.TRANSPORT_HOTSPOT_ANALYSIS_LOADCLASS);
            sendResponse(builder);
        }
    }

    /**
     * After terminate() has set isRunning to false, the response is dropped without logging. A
     * send failure is only logged. In CLI mode the response goes over the Unix socket.
     */
    private void sendResponse(Builder response) {
        // The Unix client send takes no failure callback, so errors in that path are left to the
        // client.
        if (isRunning && isCli) {
            unixSocketClient.sendProtoMessage(response.build());
        } else if (isRunning) {
            wireIo.sendMessage(response.build(),
                ex -> log.severe("failed to send response for profiling message "
                    + response.getType() + ", e:" + ex));
        }
    }

    /**
     * In socket mode the response is written to the wire directly, before the teardown below. In
     * CLI mode the Unix socket is closed instead and no response is written here. Any exception
     * skips the remaining steps, including deactivate, and is only logged.
     */
    private void unloadProfiler(ProfileCommand command, Builder response) {
        try {
            response.setType(command.getType());
            if (!isCli) {
                wireIo.sendMessage(
                    response.build(),
                    ex -> log.severe("failed to send response for profiling message "
                        + command.getType() + ",  e:" + ex)
                );
            } else {
                unixSocketClient.closeSocket();
            }
            if (collector != null) {
                collector.removeSpecifiedEvents(ProfileType.UNLOAD_PROFILER);
            }

            if (callTraceCollector != null) {
                callTraceCollector.stopCollectingEvents();
            }

            ProfilerAgent.deactivate();
        } catch (Exception ex) {
            log.warning("failed to deactivate agent. ex:" + ex);
            log.fine("failed to deactivate agent. stack trace : " + ex);
        }
    }

    /**
     * Any running method trace is stopped first so it never overlaps with sub-profiling. The null
     * checks matter in CLI mode, where collector is never created and only the instrumentation is
     * applied.
     */
    private void startProfiling(ProfileCommand command) {
        stopMethodTracing();
        if (instrument != null) {
            instrument.instrumentForProfileCommand(command);
        }

        if (collector != null) {
            collector.startCollectingEvents();
        }
    }

    private void buildGcLogCheckInfo(ProfileCommand command, Builder response) {
        response.setType(command.getType());
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        GcLogCheckInfo gcLogCheckInfo = GcLogCheckInfo.newBuilder()
            .setJvmStartTime(runtimeMXBean.getStartTime())
            .setPid(runtimeMXBean.getName().split("@")[0])
            .setTimeZoneId(TimeZone.getDefault().getID())
            .build();
        response.setGcLogCheckInfo(gcLogCheckInfo);
    }

    /**
     * Exceptions are only logged, so the command is still answered without a FAILED code.
     */
    private void stopProfiling(ProfileCommand command) {
        try {
            if (collector != null) {
                collector.removeSpecifiedEvents(command.getType());
            }

            if (instrument != null) {
                instrument.removeAllOldTransformsByProfileCommand(command);
            }
        } catch (Exception ex) {
            log.warning("failed of removing old transforms");
        }
    }

    /**
     * Full stop, used by terminate: it also halts the collector threads, then clears the hotspot
     * analysis. An UnsatisfiedLinkError, which the JVM raises when a native method has no linked
     * implementation, is only logged.
     */
    private void stopProfiling() {
        try {
            stopProfiling(true);
            ProfilerJvmTiAnalysis.getInstance().clearAll();
        } catch (UnsatisfiedLinkError ex) {
            log.warning("failed to find ProfilerJvmTiAnalysis stop method not found. ex" + ex);
        }
    }

    /**
     * With true, the VM state collector is interrupted and the event collector is stopped and
     * interrupted; in both cases method tracing ends and every transform is removed. Each step has
     * its own try, so one failure does not skip the rest.
     */
    private void stopProfiling(boolean isStopCollecting) {
        log.info("start to stop profiling");
        if (isStopCollecting) {
            log.info("stopping collecting events");
            try {
                if (vmRuntimeStateCollector != null) {
                    vmRuntimeStateCollector.interrupt();
                }
            } catch (Exception ex) {
                log.warning("failed to stop vm runtime state collector. ex" + ex);
            }

            try {
                if (collector != null) {
                    collector.stopCollectingEvents();
                    collector.interrupt();
                }
            } catch (Exception ex) {
                log.warning("failed to stop vm events collector. ex:" + ex);
            }
        }

        stopMethodTracing();

        try {
            if (instrument != null) {
                instrument.removeAllOldTransformsIfHave();
            }
        } catch (Exception ex) {
            log.warning("failed to remove old transforms. ex" + ex);
        }
    }

    /**
     * Returns early once isRunning is false, but the finally block still notifies lock on every
     * call. The wire is shut down and nulled before the collector, and isRunning is cleared only
     * after both. CLI mode skips stopProfiling.
     */
    void terminate() {
        try {
            if (!isRunning) {
                return;
            }

            if (!isCli) {
                stopProfiling();
            }

            try {
                if (wireIo != null) {
                    wireIo.terminate();
                    wireIo.shutdownThreadPool();
                    wireIo = null;
                }
            } catch (Exception ex) {
                log.warning("failed to terminate wire io. ex:" + ex);
            }

            try {
                if (collector != null) {
                    collector.terminate();
                    collector = null;
                }
            } catch (Exception ex) {
                log.warning("failed to terminate collector. ex:" + ex);
            }

            isRunning = false;

            try {
                // Interrupting the worker thread also breaks it out of lock.wait if the notify
                // does not reach it.
                this.interrupt();
            } catch (Exception ex) {
                log.warning("failed to terminate profiler worker. ex" + ex);
            }
        } finally {
            // wake up the thread waiting in waitUntilBeingTerminated
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    public void commitEvent(MethodTraceEvent event) {
        // Copied to a local so the null check and the call use the same collector even if
        // terminate nulls the field in between.
        EventsCollector current = collector;
        if (current != null) {
            current.collectEvent(event);
        }
    }

    private String getProcessID() {
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        return runtimeMXBean.getName().split("@")[0];
    }

    /**
     * Synchronized on this object rather than lock, so it is serialized with startMethodTracing.
     * The trace collector is stopped before the instrument, and both fields are nulled, so a
     * second call does nothing.
     */
    private synchronized void stopMethodTracing() {
        log.info("start to stop stopMethodTracing");
        try {
            if (callTraceCollector != null) {
                callTraceCollector.stopCollectingEvents();
                callTraceCollector.interrupt();
                callTraceCollector = null;
            }

            if (methodInvokeTraceInstrument != null) {
                methodInvokeTraceInstrument.stopMethodTrace();
                methodInvokeTraceInstrument = null;
            }
        } catch (Exception ex) {
            log.warning("failed to stop vm events collector. ex:" + ex);
        }
    }

    /**
     * stopProfiling(false) first removes transforms and ends any previous trace; this works
     * because synchronized methods are re-entrant on the same monitor. The instrument is started
     * before its queues and trace count are read, and the collector thread starts last, after all
     * of its queues are set.
     */
    private synchronized void startMethodTracing(ProfileCommand command, Builder response) {
        response.setType(command.getType());
        stopProfiling(false);
        callTraceCollector = new CallTraceCollector(this.wireIo);
        callTraceCollector.setReceiveTracingQueue(MethodInvokeTrace.getTracingQueue());
        methodInvokeTraceInstrument = new MethodInvokeTraceInstrument(command.getMethodTracingQueryParam());
        methodInvokeTraceInstrument.start();
        callTraceCollector.setReceiveInstrumentQueue(methodInvokeTraceInstrument.getEnterReportQueue());
        callTraceCollector.setReceiveMethodMappingQueue(methodInvokeTraceInstrument.getId2NameQueue());
        callTraceCollector.setCount(methodInvokeTraceInstrument.getTraceCount());
        callTraceCollector.start();
    }
}
