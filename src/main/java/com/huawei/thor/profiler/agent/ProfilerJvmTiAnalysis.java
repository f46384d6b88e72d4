/*
 * Drives a native hotspot analyser through JNI: start builds an option string from a
 * HotspotAnalysisParam and passes it, with the JDK major version and a mode, to the native start,
 * then turns the native return code into a ProfilingException if it is not 0. When disassembly is
 * requested, background threads then pull compiled-code data, interpreter data and class bytecode
 * from the native side and push them over wireIo. stop sends the final method data over wireIo or
 * the Unix socket, cancel stops without sending, and clearAll ends the threads and frees native
 * resources. A read-write lock orders these steps: start and clearAll take the write lock, while
 * stop, cancel and every sender thread hold the read lock for their whole run, so clearAll's
 * native clear waits until all senders have returned.
 */
package com.huawei.thor.profiler.agent;

import com.google.protobuf.ByteString;
import com.huawei.thor.profiler.client.UnixSocketClient;
import com.huawei.thor.profiler.exception.ProfilingErrorCode;
import com.huawei.thor.profiler.exception.ProfilingException;
import com.huawei.thor.profiler.message.ByteCodeInfo;
import com.huawei.thor.profiler.message.Hotspot;
import com.huawei.thor.profiler.message.HotspotAnalysisParam;
import com.huawei.thor.profiler.message.MethodInfo;
import com.huawei.thor.profiler.message.ProfileCommand;
import com.huawei.thor.profiler.message.ProfileResponse;
import com.huawei.thor.profiler.message.ProfileResponseCode;
import com.huawei.thor.profiler.message.ProfileType;
import com.huawei.thor.profiler.util.CommonThreadFactory;
import com.huawei.thor.profiler.util.LogUtil;
import com.huawei.thor.profiler.util.PauseCollectRuntimeDataUtil;
import com.huawei.thor.profiler.util.Strings;
import com.huawei.thor.profiler.wire.WireIo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * 源码级热点分析
 */
@SuppressWarnings("checkstyle:DesignForExtension")
public class ProfilerJvmTiAnalysis {
    private static final Logger log = Logger.getLogger(ProfilerJvmTiAnalysis.class.getName());

    /**
     * Return codes of the native start and stop; handleResult maps each one to its own
     * ProfilingErrorCode.
     */
    private static final int OK = 0;
    private static final int ARG_ERR = 100;
    private static final int CMD_ERR = 200;
    private static final int NOT_LOADED = 201;
    private static final int ALREADY_STARTED = 202;
    private static final int NOT_STOPPED = 203;
    /**
     * Upper bound in milliseconds for the compiled-data send interval, and the fixed period of the
     * bytecode pass.
     */
    private static final int SCHEDULE_TIME = 3000;
    /**
     * Step added to the compiled-data send interval after each round, so the waits run 1000, 2000,
     * 3000, 3000 and so on.
     */
    private static final int ADD_TIME = 1000;
    /**
     * Bounds used to cut the major version out of a "1.x" specification version, e.g.
     * "1.8".substring(2, 3) gives "8".
     */
    private static final int JDK_START_INDEX = 2;
    private static final int JDK_END_INDEX = 3;
    /**
     * Batch size asked of getCompileData; sendOnly keeps fetching while a batch comes back full.
     */
    private static final int SEND_COUNT = 200;
    /**
     * Status values passed to the native getters and set on ByteCodeInfo: 1 while analysis runs, 2
     * for the final data.
     */
    private static final int STATUS_RUNNING = 1;
    private static final int STATUS_END = 2;
    /**
     * Set once by the constructor and passed to the native start; it stays 0 when the version
     * string cannot be parsed.
     */
    private static int jdkVersion = 0;

    /**
     * Set to true only after the native start returns OK; stop and cancel clear it, and the sender
     * loops poll it to know when to end.
     */
    private volatile boolean isRunning = false;
    /**
     * Set only by clearAll, so sender threads that wake afterwards return without their final
     * send.
     */
    private volatile boolean isTerminate = false;
    /**
     * start and clearAll take the write lock and so exclude each other and every reader; stop,
     * cancel and the sender threads share the read lock and may run together.
     */
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock readLock = readWriteLock.readLock();
    private final Lock writeLock = readWriteLock.writeLock();

    /**
     * Parameters of the latest start; stop, cancel and clearAll rebuild their option strings from
     * it. Before any start it is null, and toOptions then gives only the bare verb.
     */
    private HotspotAnalysisParam analysisParam;
    private WireIo wireIo;
    private ProfilerInstrument instrument;
    /**
     * Method ids whose class bytecode was already sent; used only on the bytecode sender path, so
     * each method goes to the client once.
     */
    private Set<String> byteCodeMethodIdSet = new HashSet<>();
    /**
     * Event of the latest start, copied onto the final method data in stop.
     */
    private String event;
    private UnixSocketClient unixSocketClient;

    static {
        LogUtil.resetLogger(log, ProfilerJvmTiAnalysis.class);
    }

    /**
     * Holder idiom: the single instance is created on the first getInstance call.
     */
    private static class ProfilerJvmTiAnalysisHolder {
        private static final ProfilerJvmTiAnalysis INSTANCE = new ProfilerJvmTiAnalysis();
    }

    /**
     * Reads the specification version, e.g. "1.8" gives 8 and "17" gives 17. If parsing fails,
     * initEnv is skipped, so wireIo, instrument and unixSocketClient stay null for the lifetime of
     * the singleton.
     */
    private ProfilerJvmTiAnalysis() {
        String version = System.getProperty("java.specification.version");
        try {
            if (version.startsWith("1.")) {
                version = version.substring(JDK_START_INDEX, JDK_END_INDEX);
            }
            jdkVersion = Integer.parseInt(version);
            // 初始化本地环境
            initEnv();
        } catch (NumberFormatException ex) {
            log.severe("not found jdk version" + ex);
        }
    }

    public static ProfilerJvmTiAnalysis getInstance() {
        return ProfilerJvmTiAnalysisHolder.INSTANCE;
    }

    /**
     * Takes the channels from the activator's worker; if there is no worker when the singleton is
     * built, the fields stay null because the constructor runs only once.
     */
    private void initEnv() {
        if (Objects.nonNull(DefaultProfilerActivator.getWorker())) {
            this.wireIo = DefaultProfilerActivator.getWorker().getWireIo();
            this.instrument = DefaultProfilerActivator.getWorker().getProfilerInstrument();
            this.unixSocketClient = DefaultProfilerActivator.getWorker().getUnixSokcetClient();
        }
    }

    /**
     * 开启热点分析
     *
     * @param command 采集指令参数
     */
    public void start(ProfileCommand command) {
        // The flag is checked before the lock, so a second start while one is running returns at
        // once.
        if (isRunning) {
            return;
        }
        try {
            // The sender threads started below block on the read lock until this method's finally
            // releases the write lock.
            writeLock.lock();
            analysisParam = command.getHotspotAnalysisParam();
            // 保存事件类型用于停止时回传给客户端
            event = analysisParam.getEvent();
            PauseCollectRuntimeDataUtil.start(analysisParam.getShouldPauseCollectRuntimeData(),
                    analysisParam.getDuration());
            // Mode 1 means disassembly plus interpreter, 2 means disassembly only, 0 means
            // neither.
            int mode = getMode(analysisParam.getDisassemble(), analysisParam.getInterpreter());

            int result = start(toOptions("start", analysisParam), jdkVersion, mode);
            log.config("success start hotspot analysis data,result:{}" + result);
            // 结果处理
            handleResult(result);
            isRunning = true;
            // Sender threads exist only in disassembly mode; the method data in stop is fetched in
            // every mode.
            if (analysisParam.getDisassemble()) {
                // sendMessage pushes compiled-code data in batches until isRunning turns false,
                // then sends one final batch.
                new CommonThreadFactory("analysis", "start").newThread(this::sendMessage).start();
                CommonThreadFactory byteCodeFactory = new CommonThreadFactory("analysis", "start-bytecode");
                byteCodeFactory.newThread(this::sendByteCode).start();
                if (analysisParam.getInterpreter()) {
                    new CommonThreadFactory("analysis", "interpreter").newThread(this::sendInterpreter).start();
                }
            }
        } catch (UnsatisfiedLinkError ex) {
            log.warning("failed to find ProfilerJvmTiAnalysis start method not found. " + ex.getMessage());
            throw ProfilingException.create(ProfilingErrorCode.PROFILING_HOTSPOT_METHOD_NOT_FOUND);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 停止热点分析
     */
    public void stop(boolean isCLi) {
        if (isRunning) {
            try {
                readLock.lock();
                int result = stop(toOptions("stop", analysisParam));
                // Cleared before the result is checked, so the sender loops end even when the
                // native stop reports an error.
                isRunning = false;
                log.config("success stop hotspot analysis data,result:" + result);
                // 结果处理
                handleResult(result);
                // Final method data from the native side, marked with status 2 (end).
                Hotspot.Builder data = getMethodData(STATUS_END);
                // 回传事件类型让客户端展示
                data.setEvent(event);
                if (!isCLi) {
                    sendData(ProfileType.TRANSPORT_HOTSPOT_ANALYSIS_METHOD, data, null);
                } else {
                    sendUnixData(ProfileType.TRANSPORT_HOTSPOT_ANALYSIS_METHOD, data, null);
                }

                log.config("success send hotspot analysis method data,result:" + result);
                // 结果处理
                handleResult(result);
            } catch (UnsatisfiedLinkError ex) {
                log.warning("failed to find ProfilerJvmTiAnalysis stop method not found. " + ex.getMessage());
            } finally {
                // Runtime data collection is resumed on every path, including a native error or a
                // missing native method.
                PauseCollectRuntimeDataUtil.recover();
                readLock.unlock();
            }
        }
    }

    /**
     * Maps a native return code to an exception; only 0 returns normally, and any unlisted code,
     * e.g. 5, gives "unknown error,code:5".
     */
    private void handleResult(int result) {
        switch (result) {
            case OK:
                break;
            case ARG_ERR:
                throw ProfilingException.create(ProfilingErrorCode.PROFILING_HOTSPOT_ANALYSIS_ARG_ERR);
            case CMD_ERR:
                throw ProfilingException.create(ProfilingErrorCode.PROFILING_HOTSPOT_ANALYSIS_CMD_ERR);
            case NOT_LOADED:
                throw ProfilingException.create(ProfilingErrorCode.PROFILING_HOTSPOT_ANALYSIS_NOT_LOADED);
            case ALREADY_STARTED:
                throw ProfilingException.create(ProfilingErrorCode.PROFILING_HOTSPOT_ANALYSIS_ALREADY_STARTED);
            case NOT_STOPPED:
                throw ProfilingException.create(ProfilingErrorCode.PROFILING_HOTSPOT_ANALYSIS_NOT_STOPPED);
            default:
                throw new ProfilingException("unknown error,code:" + result);
        }
    }

    /**
     * 停止热点分析
     */
    public void cancel() {
        // Stops native sampling like stop does, but ignores the native result and sends no data.
        if (isRunning) {
            try {
                readLock.lock();
                stop(toOptions("stop", analysisParam));
                isRunning = false;
            } catch (UnsatisfiedLinkError ex) {
                log.warning("failed to find ProfilerJvmTiAnalysis stop method not found. " + ex.getMessage());
            } finally {
                PauseCollectRuntimeDataUtil.recover();
                readLock.unlock();
            }
        }
    }

    /**
     * 清理热点分析资源
     */
    public void clearAll() {
        // The order matters. isTerminate is set first so that waking threads skip their final
        // send, cancel clears isRunning to end their loops, and interrupt wakes the native side.
        // Only then does the write lock wait for every reader before clear runs.
        isTerminate = true;
        cancel();
        interrupt();
        try {
            writeLock.lock();
            clear(toOptions("clear", analysisParam));
            log.info("success clear hotspot analysis data");
        } catch (UnsatisfiedLinkError ex) {
            log.warning("failed to find ProfilerJvmTiAnalysis clear method not found. " + ex.getMessage());
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Builds the comma-separated option string for the native calls; zero or negative numbers and
     * empty strings are left out. Example: verb "start", frequency 10, stack depth 64, duration 30
     * and no other fields give "start,interval=10000000,jstackdepth=64,duration=30,ann".
     */
    private String toOptions(String arg, HotspotAnalysisParam analysisParam) {
        StringBuilder builder = new StringBuilder(arg);
        if (Objects.nonNull(analysisParam)) {
            // 事件
            if (!Strings.isNullOrEmpty(analysisParam.getEvent())) {
                builder.append(",event=").append(analysisParam.getEvent());
            }
            // 频率,单位毫秒
            if (analysisParam.getFrequency() > 0) {
                // The frequency is given in milliseconds and sent in nanoseconds, so 10 becomes
                // 10000000.
                builder.append(",interval=").append(analysisParam.getFrequency() * 1000000L);
            }
            // 调用栈深度
            if (analysisParam.getStackDepth() > 0) {
                builder.append(",jstackdepth=").append(analysisParam.getStackDepth());
            }
            // 采集时长
            if (analysisParam.getDuration() > 0) {
                builder.append(",duration=").append(analysisParam.getDuration());
            }
            // 包含的方法
            if (!Strings.isNullOrEmpty(analysisParam.getIncludeMethods())) {
                addMethods(analysisParam.getIncludeMethods(), builder, ",include=");
            }
            // 不包含的方法
            if (!Strings.isNullOrEmpty(analysisParam.getExcludeMethods())) {
                addMethods(analysisParam.getExcludeMethods(), builder, ",exclude=");
            }
            // 开始采集的方法
            if (!Strings.isNullOrEmpty(analysisParam.getStartMethod())) {
                builder.append(",begin=").append(analysisParam.getStartMethod());
            }
            // 结束采集的方法
            if (!Strings.isNullOrEmpty(analysisParam.getEndMethod())) {
                builder.append(",end=").append(analysisParam.getEndMethod());
            }
            // 忽略内核态时仅采集用户态
            if (analysisParam.getKernelIgnore()) {
                builder.append(",alluser");
            }
            // 反汇编指令选项
            builder.append(",ann");
        }
        return builder.toString();
    }

    private void addMethods(String methodPattern, StringBuilder builder, String key) {
        // Splits on ';', trims, and drops empty items. Example: "*run; A.b" gives
        // ",include=*run,include=*run_[j],include=*run_[i],include=*run_[k],include=A.b". The
        // suffixed forms are added only for items starting, but not ending, with '*'.
        Arrays.stream(methodPattern.split(";"))
                .map(String::trim)
                .filter(item -> !item.isEmpty())
                .forEach(item -> {
                    builder.append(key).append(item);
                    if (item.startsWith("*") && !item.endsWith("*")) {
                        // 如果不同风格的方法同时存在，需要支持[i] [j][K],需要适配用户指令的*
                        builder.append(key).append(item + "_[j]");
                        builder.append(key).append(item + "_[i]");
                        builder.append(key).append(item + "_[k]");
                    }
                });
    }

    /**
     * Holds the read lock for the whole run, so clearAll's native clear cannot start until this
     * thread returns.
     */
    private void sendMessage() {
        try {
            readLock.lock();
            int time = ADD_TIME;
            while (isRunning) {
                // 发送间隔逐步增加，最长3秒
                sendOnly(time);
                // The interval grows by 1000 ms per round and stops at 3000 ms.
                time = Math.min(SCHEDULE_TIME, time + ADD_TIME);
            }
            if (isTerminate) {
                return;
            }
            // 结束时发送所有数据
            Hotspot.Builder data = getCompileData(STATUS_END, !analysisParam.getKernelIgnore(), SEND_COUNT);
            sendData(ProfileType.TRANSPORT_HOTSPOT_ANALYSIS_COMPILE, data, null);
            log.info("success send hotspot analysis compile data");
        } finally {
            readLock.unlock();
        }
    }

    /**
     * One-shot send: it runs once, just after start releases its lock, and sends whatever
     * interpreter data the native side returns at that moment.
     */
    private void sendInterpreter() {
        try {
            readLock.lock();
            Hotspot.Builder data = getInterpreterCode();
            sendData(ProfileType.TRANSPORT_HOTSPOT_ANALYSIS_INTERPRETER, data, null);
            log.info("success send hotspot analysis interpreter data");
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Sleeps first, then drains pending compiled data in batches of SEND_COUNT. For example, 450
     * pending methods are sent as 200, 200 and then 50, and the batch of 50 ends the loop.
     */
    private void sendOnly(int time) {
        try {
            Thread.sleep(time);
            if (!isRunning || isTerminate) {
                return;
            }
            int result;
            do {
                // 运行过程中仅持续发送反汇编指令数据
                Hotspot.Builder data = getCompileData(STATUS_RUNNING, !analysisParam.getKernelIgnore(), SEND_COUNT);
                sendData(ProfileType.TRANSPORT_HOTSPOT_ANALYSIS_COMPILE, data, null);
                result = data.getDisMethodListCount();
            } while (result >= SEND_COUNT);
        } catch (InterruptedException e) {
            e.printStackTrace();
            log.severe("hotspot analysis thread is interrupted,e.getMessage" + e);
        }
    }

    /**
     * Sends class bytecode every 3 seconds while running, then does one more pass after stop to
     * catch classes loaded late, and finally sends an end marker with status 2. After clearAll it
     * returns before the extra pass and the end marker.
     */
    private void sendByteCode() {
        try {
            readLock.lock();

            // 反复获取字节码信息并发送，避免漏掉延迟加载的类
            sendByteCodes();
            if (isTerminate) {
                return;
            }

            // 获取最新的已加载的类信息
            List<String> methodIds = getClassAndMethodList();
            if (Objects.nonNull(methodIds) && !methodIds.isEmpty()) {
                sendClassByteCodeData(methodIds);
            }

            // 发送获取字节码结束标识
            sendData(ProfileType.TRANSPORT_HOTSPOT_ANALYSIS_BYTECODE, null,
                    ByteCodeInfo.newBuilder().setStatus(STATUS_END).build());
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Each round sleeps 3000 ms and then sends bytecode for newly seen methods; an interrupt ends
     * the loop.
     */
    private void sendByteCodes() {
        while (isRunning) {
            try {
                // 每3秒发送一次
                Thread.sleep(SCHEDULE_TIME);

                // 判断是否已经采集结束
                if (!isRunning || isTerminate) {
                    return;
                }

                // 获取最新的已加载的类信息
                List<String> methodIds = getClassAndMethodList();
                if (Objects.isNull(methodIds) || methodIds.isEmpty()) {
                    continue;
                }

                // 发送类字节码信息
                sendClassByteCodeData(methodIds);
            } catch (InterruptedException e) {
                e.printStackTrace();
                log.severe("hotspot analysis thread is interrupted,e.getMessage" + e);
                return;
            }
        }
    }

    /**
     * The three hotspot types carry the Hotspot builder; any other type is sent as a BYTECODE
     * response carrying byteCodeInfo. A send failure is passed to the callback, which only logs
     * it.
     */
    private void sendData(ProfileType profileType, Hotspot.Builder hotspot, ByteCodeInfo byteCodeInfo) {
        ProfileResponse response;
        switch (profileType) {
            case TRANSPORT_HOTSPOT_ANALYSIS_COMPILE:
            case TRANSPORT_HOTSPOT_ANALYSIS_METHOD:
            case TRANSPORT_HOTSPOT_ANALYSIS_INTERPRETER:
                response = ProfileResponse.newBuilder()
                        .setType(profileType)
                        .setCode(ProfileResponseCode.SUCCESS)
                        .setHotspot(hotspot)
                        .build();
                break;
            default:
                response = ProfileResponse.newBuilder()
                        .setType(ProfileType.TRANSPORT_HOTSPOT_ANALYSIS_BYTECODE)
                        .setCode(ProfileResponseCode.SUCCESS)
                        .setByteCodeInfo(byteCodeInfo)
                        .build();
                break;
        }
        wireIo.sendMessage(response,
                ex -> log.severe("failed to send hotspot data response,"
                        + "profileType:" + profileType + "  , e.getMessage() : " + ex.getMessage()));
    }

    /**
     * Builds the same response as sendData, but sends it through the Unix socket client, with no
     * failure callback here.
     */
    private void sendUnixData(ProfileType profileType, Hotspot.Builder hotspot, ByteCodeInfo byteCodeInfo) {
        ProfileResponse response;
        switch (profileType) {
            case TRANSPORT_HOTSPOT_ANALYSIS_COMPILE:
            case TRANSPORT_HOTSPOT_ANALYSIS_METHOD:
            case TRANSPORT_HOTSPOT_ANALYSIS_INTERPRETER:
                response = ProfileResponse.newBuilder()
                        .setType(profileType)
                        .setCode(ProfileResponseCode.SUCCESS)
                        .setHotspot(hotspot)
                        .build();
                break;
            default:
                response = ProfileResponse.newBuilder()
                        .setType(ProfileType.TRANSPORT_HOTSPOT_ANALYSIS_BYTECODE)
                        .setCode(ProfileResponseCode.SUCCESS)
                        .setByteCodeInfo(byteCodeInfo)
                        .build();
                break;
        }

        unixSocketClient.sendProtoMessage(response);
    }

    /**
     * Groups the not-yet-sent method ids by class. Each id must have exactly 4 '|' parts, and the
     * first part loses one character at each end and has '/' turned into '.', so
     * "Lcom/a/B;|run|()V|7" files under "com.a.B".
     */
    private Map<String, List<String>> getClassNameMethodIdMap(List<String> methodIds) {
        Map<String, List<String>> classNameMethodIdMap = new HashMap<>();
        if (Objects.isNull(methodIds) || methodIds.isEmpty()) {
            return classNameMethodIdMap;
        }

        // 防止重复采集每个类的字节码
        List<String> newMethodIds = methodIds.stream()
                .filter(method -> !byteCodeMethodIdSet.contains(method))
                .collect(Collectors.toList());
        if (newMethodIds.isEmpty()) {
            return classNameMethodIdMap;
        }

        // 构建类映射methodId的Map
        newMethodIds.forEach(methodId -> {
            String[] methodIdArr = methodId.split("\\|");
            // A malformed id is logged and skipped; since it is never added to the sent set, it is
            // logged again on every pass.
            if (methodIdArr.length != 4) {
                log.warning("wrong methodId format, info :" + methodId);
                return;
            }
            String className = methodIdArr[0].substring(1, methodIdArr[0].length() - 1)
                    .replaceAll("/", ".");
            classNameMethodIdMap.computeIfAbsent(className, info -> new ArrayList<>());
            classNameMethodIdMap.get(className).add(methodId);
        });

        return classNameMethodIdMap;
    }

    private void sendClassByteCodeData(List<String> methodIds) {
        Map<String, List<String>> classNameMethodIdMap = getClassNameMethodIdMap(methodIds);
        // The loaded-class array is fetched once per pass and shared by every class lookup in the
        // loop.
        java.lang.Class<?>[] classes = instrument.getAllLoadedClasses();
        for (String className : classNameMethodIdMap.keySet()) {
            // Each class with readable bytecode gives one BYTECODE message; classes whose bytes
            // cannot be read are skipped.
            Optional<ByteCodeInfo> optional = getByteCodeInfo(className, classNameMethodIdMap.get(className), classes);
            if (!optional.isPresent()) {
                continue;
            }

            // 发送类字节码信息
            sendData(ProfileType.TRANSPORT_HOTSPOT_ANALYSIS_BYTECODE, null, optional.get());
        }
    }

    /**
     * Returns empty when no bytes could be read, and those method ids are not marked as sent, so
     * the class is tried again on the next pass.
     */
    private Optional<ByteCodeInfo> getByteCodeInfo(String className, List<String> methodIds,
            java.lang.Class<?>[] classes) {
        ByteString byteCode = getClassByteCode(className, classes);
        if (byteCode.isEmpty()) {
            return Optional.empty();
        }

        ByteCodeInfo.Builder byteCodeInfo = ByteCodeInfo.newBuilder()
                .setClassName(className)
                .setByteCodes(byteCode)
                .setStatus(STATUS_RUNNING);

        for (String methodId : methodIds) {
            // Field order in the id: part 1 is the name, part 2 the signature and part 3 the id,
            // which MethodInfo receives.
            String[] methodIdArr = methodId.split("\\|");
            MethodInfo methodInfo = MethodInfo.newBuilder()
                    .setMethodId(methodIdArr[3])
                    .setMethodName(methodIdArr[1])
                    .setMethodSignature(methodIdArr[2])
                    .build();
            byteCodeInfo.addMethodInfos(methodInfo);

            // 记录发送给前端的方法
            byteCodeMethodIdSet.add(methodId);
        }

        return Optional.of(byteCodeInfo.build());
    }

    /**
     * Reads the .class resource of the named class through that class's own getResourceAsStream,
     * e.g. "com.a.B" is read from "/com/a/B.class". It returns an empty ByteString when the class
     * or resource is missing, and the caller treats that as "skip".
     */
    private ByteString getClassByteCode(String className, java.lang.Class<?>[] classes) {
        byte[] byteCode = new byte[0];
        String resourceName = className;
        // Lambda类通过其宿主类获取字节码
        if (resourceName.contains("$$Lambda")) {
            // A lambda class name such as "com.a.B$$Lambda$3" is cut back to the host class
            // "com.a.B", whose resource is read instead.
            resourceName = resourceName.substring(0, resourceName.indexOf("$$Lambda"));
        }
        java.lang.Class<?> clazz = instrument.findClass(resourceName, classes);
        if (Objects.isNull(clazz)) {
            log.severe("fail to findClass, className : " + className + ", resourceName : " + resourceName);
            return ByteString.copyFrom(byteCode);
        }

        resourceName = "/" + resourceName.replace('.', '/') + ".class";
        InputStream is = null;
        try {
            is = clazz.getResourceAsStream(resourceName);
            if (Objects.nonNull(is)) {
                // The buffer is sized by available() and filled with a single read call.
                byteCode = new byte[is.available()];
                is.read(byteCode);
            }
        } catch (IOException e) {
            log.severe("fail to getClassByteCode, className : " + className + ", resourceName : "
                    + resourceName + ", cause :" + e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    log.severe("fail to getClassByteCode, className : " + className
                            + ", cause :" + e.getMessage());
                }
            }
        }

        return ByteString.copyFrom(byteCode);
    }

    private int getMode(boolean isDisassemble, boolean isInterpreter) {
        // 1：同时设置反编译与解释器， 2：仅设置反编译， 0：都不设置
        if (isDisassemble && isInterpreter) {
            return 1;
        } else if (isDisassemble) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * 调用C接口开启热点分析
     */
    private native int start(String options, int jdkVersion, int mode);

    /**
     * 调用C接口中断分析
     */
    private native void interrupt();

    /**
     * 调用C接口停止热点分析
     */
    private native int stop(String options);

    /**
     * 获取方法热点数据
     *
     * @param status 数据状态1：分析中，2：分析结束
     */
    private native Hotspot.Builder getMethodData(int status);

    /**
     * 获取反编译指令数据
     */
    private native Hotspot.Builder getCompileData(int status, boolean includeKernel, int sendCount);

    /**
     * 获取解释器指令数据
     */
    private native Hotspot.Builder getInterpreterCode();

    /**
     * 获取方法集合
     */
    private native List<String> getClassAndMethodList();

    /**
     * 清理所有的资源
     */
    private native void clear(String options);
}
