/*
 * Works out whether the agent itself runs inside a container by reading the cgroup of pid 1 and
 * matching Kubernetes, Docker or containerd patterns. When it runs on the host, it picks a
 * container CLI handler and maps host JVM pids to container info. refreshData rebuilds those maps
 * whenever the pid set changes, removes agent files from containers that no JVM uses any more, and
 * then rebuilds the map keyed by container id. Sampling, heap dump and profiling copy the agent
 * directory and recording files into a container, register one-shot callbacks that copy results
 * back, and later delete the files. relatedJvmsInContainer counts the users of each container, so
 * the whole directory is removed only when its last JVM leaves. Per-container locks serialise
 * sending and deleting, and every external command goes through execCmd, which validates it before
 * running.
 */
package com.huawei.thor.guardian.util;

import com.huawei.thor.guardian.cmd.CmdExecutor;
import com.huawei.thor.guardian.cmd.CmdResponse;
import com.huawei.thor.guardian.cmd.container.CtrCmdType;
import com.huawei.thor.guardian.cmd.container.DockerCmdType;
import com.huawei.thor.guardian.cmd.container.KubernetesCmdType;
import com.huawei.thor.guardian.cmd.container.LinuxCmdOptionType;
import com.huawei.thor.guardian.cmd.container.LinuxCmdType;
import com.huawei.thor.guardian.container.ContainerHandler;
import com.huawei.thor.guardian.container.ContainerInfo;
import com.huawei.thor.guardian.container.ContainerdHandler;
import com.huawei.thor.guardian.container.DockerHandler;
import com.huawei.thor.guardian.container.K8SHandler;
import com.huawei.thor.guardian.exception.GuardianErrorCode;
import com.huawei.thor.guardian.exception.GuardianException;
import com.huawei.thor.guardian.message.EnablerCommand;
import com.huawei.thor.guardian.message.VmInfo;
import com.huawei.thor.guardian.recording.RecordingTransfer;
import com.huawei.thor.profiler.util.FileUtils;
import com.huawei.thor.profiler.util.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * All state lives in static fields and the constructor is private, so init must run once before
 * the other methods give meaningful answers.
 */
@Slf4j
public class ContainerUtil {

    /**
     * When true, every JVM counts as being in the agent's own container, and the per-JVM maps are
     * bypassed by the getters.
     */
    @Getter
    private static boolean isGuardianRunInContainer = false;
    @Getter
    private static String guardianContainerId = "";
    /**
     * Chosen by initContainerHandler; while it is null, refreshData and checkContainerCondition
     * return at once, so the JVM maps stay empty.
     */
    private static ContainerHandler containerHandler = null;
    /**
     * Set only in a Kubernetes environment, to find JVMs the Kubernetes handler did not match;
     * checkCmd also accepts commands this handler approves.
     */
    private static ContainerHandler containerRuntimeHandler = null;
    /**
     * Pid set from the previous refresh, compared with the new one so that an unchanged set skips
     * all container queries.
     */
    private static Set<String> jvmPidInHostBk = new HashSet<>();
    /**
     * Host pid to container info from the primary handler; the field is reassigned to a new map
     * under REFRESH_JVM_CONTAINER_LOCK.
     */
    private static Map<String, ContainerInfo> jvmContainerInfoMap = new ConcurrentHashMap<>();
    /**
     * Pids missed by the primary handler but found by the runtime handler; only
     * isJvmActuallyRunningInContainer reads it.
     */
    private static Map<String, ContainerInfo> jvmRuntimeContainerInfoMap = new ConcurrentHashMap<>();
    /**
     * Container id to info, derived from jvmContainerInfoMap only; exec, copy and symlink checks
     * look containers up here by id.
     */
    private static Map<String, ContainerInfo> containerInfoMap = new ConcurrentHashMap<>();
    /**
     * Container id to the pids whose operations use the agent files there; a missing or empty set
     * means the agent directory must be copied in again.
     */
    private static Map<String, Set<String>> relatedJvmsInContainer = new ConcurrentHashMap<>();
    /**
     * One pending callback per pid, registered when sampling starts and run then removed when the
     * recording is received or the operation fails.
     */
    private static Map<String, Consumer<EnablerCommand>> jfrCallBackConsumer = new ConcurrentHashMap<>();
    private static Map<String, Consumer<EnablerCommand>> heapDumpCallBackConsumer = new ConcurrentHashMap<>();
    /**
     * One lock per container id, created on demand and never removed, so the same id always maps
     * to the same lock.
     */
    private static final Map<String, ReentrantLock> CONTAINER_LOCK_MAP = new ConcurrentHashMap<>();
    /**
     * Makes checkJvmIsNotInContainer wait for a refresh that is replacing the JVM maps.
     */
    private static final Object REFRESH_JVM_CONTAINER_LOCK = new Object();
    private static final String DF_SHELL_CMD = "df -T -h";
    private static final String CMD_NOT_FOUND = "command not found";
    private static final String PROC_CGROUP_FORMAT = "/proc/%s/cgroup";
    private static final String PROC_MOUNTS_FORMAT = "/proc/%s/mounts";
    private static final String PROC_ROOT_FORMAT = "/proc/%s/root";
    private static final String PROC_CGROUP_K8S_KEYWORD = "/kubepods/";
    private static final String PROC_CGROUP_DOCKER_KEYWORD = "/docker/";
    private static final String CONTAINERD_SERVICE_DESCRIPTION = "containerd container runtime";
    private static final String CONTAINERD_KEYWORD = "containerd";
    /**
     * Matches a path of exactly two non-empty segments, e.g. "/ns/abc" matches but "/a/b/c" and
     * "/abc" do not.
     */
    private static final Pattern CONTAINERD_CGROUP_PATH_PATTERN = Pattern.compile("/[^/]+/[^/]+");
    private static final String LS_L_CMD_FORMAT = "ls -l %s";
    private static final String CHMOD_CMD_FORMAT = "chmod %s %s";
    private static final String RM_RF_CMD_FORMAT = "rm -rf %s";

    private ContainerUtil() {
    }

    /**
     * Assumes a container first and falls back to host mode only when no container id is found, so
     * a handler is chosen only when the agent runs on the host.
     */
    public static void init() {
        isGuardianRunInContainer = true;
        guardianContainerId = getRealGuardianContainerId();
        if (guardianContainerId.isEmpty()) {
            isGuardianRunInContainer = false;
            initContainerHandler();
        }
    }

    /**
     * Throws only for a JVM found in a container by either map, when the handler's config check
     * fails or /tmp is a separate mount there; in container mode the handler is null, so this
     * returns at once.
     */
    public static void checkContainerCondition(String jvmId) {
        if (containerHandler == null) {
            return;
        }
        if (!isJvmRunningInContainer(jvmId) && !isJvmActuallyRunningInContainer(jvmId)) {
            return;
        }
        if (!containerHandler.checkConfig()) {
            throw new GuardianException("check.kubectl.config.fail");
        }
        if (checkTmpMounted(jvmId)) {
            throw new GuardianException("check.container.tmp.mounted");
        }
    }

    /**
     * get guardian container id
     */
    public static String getRealGuardianContainerId() {
        try {
            String containerId = "";
            // Pid 1's cgroup lines decide the result; the checks run in the order Kubernetes,
            // Docker, containerd, and the first non-empty id wins.
            List<String> cgroupAllLines = Files.readAllLines(Paths.get(String.format(Locale.ENGLISH,
                    PROC_CGROUP_FORMAT, "1")));
            containerId = getRealGuardianContainerIdWhenK8S(cgroupAllLines);
            if (!Strings.isNullOrEmpty(containerId)) {
                return containerId;
            }
            containerId = getRealGuardianContainerIdWhenDocker(cgroupAllLines);
            if (!Strings.isNullOrEmpty(containerId)) {
                return containerId;
            }
            containerId = getRealGuardianContainerIdWhenContainerd(cgroupAllLines);
            if (Strings.isNullOrEmpty(containerId)) {
                return "";
            }
            return containerId;
        } catch (IOException e) {
            log.warn("fail to get guardian containerid from cgroup, cause:{}", e.getMessage());
            return "";
        }
    }

    /**
     * Tries both cgroup parsing cases on each line and stops at the first non-blank id; if no line
     * matches, the last (blank) result is returned and the caller moves on to Docker.
     */
    private static String getRealGuardianContainerIdWhenK8S(List<String> cgroupAllLines) {
        String containerId = "";
        K8SHandler k8sHandler = new K8SHandler();
        for (String line : cgroupAllLines) {
            containerId = k8sHandler.getContainerIdFromCgroupCaseOne(line);
            if (StringUtils.isNotBlank(containerId)) {
                break;
            }
            containerId = k8sHandler.getContainerIdFromCgroupCaseTwo(line);
            if (StringUtils.isNotBlank(containerId)) {
                break;
            }
        }
        return containerId;
    }

    /**
     * Uses the first line containing "/docker/" and keeps the first 12 characters after it, e.g.
     * "12:memory:/docker/0123456789abcdef" gives "0123456789ab".
     */
    private static String getRealGuardianContainerIdWhenDocker(List<String> cgroupAllLines) {
        for (String line : cgroupAllLines) {
            if (line.contains(PROC_CGROUP_DOCKER_KEYWORD)) {
                String[] dataArr = line.split(PROC_CGROUP_DOCKER_KEYWORD);
                return dataArr[1].substring(0, 12);
            }
        }
        return "";
    }

    /**
     * If systemctl reports the containerd service, containerd runs in this process's view, so the
     * agent counts as being on the host and "" is returned. Otherwise, any mount line of pid 1
     * naming containerd marks a container.
     */
    private static String getRealGuardianContainerIdWhenContainerd(List<String> cgroupAllLines) throws IOException {
        String[] cmd = {LinuxCmdType.SYSTEMCTL.getCmd(), LinuxCmdOptionType.STATUS.getOption(), CONTAINERD_KEYWORD};
        String[] resultArr = executeQueryCmd(cmd);
        for (int i = 0; i < resultArr.length; i++) {
            if (resultArr[i].contains(CONTAINERD_SERVICE_DESCRIPTION)) {
                return "";
            }
        }
        boolean isInContainer = false;
        List<String> mountsAllLines = Files.readAllLines(Paths.get(String.format(Locale.ENGLISH, PROC_MOUNTS_FORMAT, "1")));
        for (String line : mountsAllLines) {
            if (line.contains(CONTAINERD_KEYWORD)) {
                isInContainer = true;
                break;
            }
        }
        if (isInContainer) {
            for (String line : cgroupAllLines) {
                // A cgroup v2 line such as "0::/k8s/abc" splits into three fields, and its path
                // "/k8s/abc" matches the two-segment pattern and is returned as the id.
                String[] data = line.split(":");
                if (data.length == 3 && CONTAINERD_CGROUP_PATH_PATTERN.matcher(data[2]).matches()) {
                    return data[2];
                }
            }
        }
        return "";
    }

    /**
     * Kubernetes is preferred. Under it, Docker is tried before containerd as the runtime handler;
     * without Kubernetes, the first available of Docker and containerd becomes the primary
     * handler, and repeated calls keep the first choice.
     */
    private static void initContainerHandler() {
        if (containerHandler != null) {
            return;
        }
        if (checkK8S()) {
            containerHandler = new K8SHandler();
            if (checkDocker()) {
                containerRuntimeHandler = new DockerHandler();
            } else if (checkContainerd()) {
                containerRuntimeHandler = new ContainerdHandler();
            } else {
                containerRuntimeHandler = null;
            }
            log.info("Current environment is k8s, the container runtime handler is {}", containerRuntimeHandler);
        } else if (checkDocker()) {
            containerHandler = new DockerHandler();
        } else if (checkContainerd()) {
            containerHandler = new ContainerdHandler();
        } else {
            log.info("Current environment is not a container environment.");
        }
        log.info("Current container handler is {}", containerHandler);
    }

    /**
     * Each probe runs the tool's help command directly, without the thread pool.
     */
    private static boolean checkK8S() {
        return checkContainer(Arrays.asList(KubernetesCmdType.BASE_CMD.getCmd(), KubernetesCmdType.EXEC.getCmd(), "-h"));
    }

    private static boolean checkDocker() {
        return checkContainer(Arrays.asList(DockerCmdType.BASE_CMD.getCmd(), "-h"));
    }

    private static boolean checkContainerd() {
        return checkContainer(Arrays.asList(CtrCmdType.BASE_CMD.getCmd(), "-h"));
    }

    /**
     * A tool counts as present when the command produced a non-null result that lacks "command not
     * found"; no response at all means absent.
     */
    private static boolean checkContainer(List<String> commands) {
        Optional<CmdResponse> optional = CmdExecutor.executeCommandNoUsedThreadPool(commands);
        if (!optional.isPresent()) {
            return false;
        }
        CmdResponse cmdResponse = optional.get();
        return cmdResponse.getResult() != null && !cmdResponse.getResult().contains(CMD_NOT_FOUND);
    }

    /**
     * Does nothing in container mode or without a handler, and only recomputes when the set of
     * host JVM pids differs from the previous call.
     */
    public static void refreshData(List<VmInfo> newVms) {
        if (isGuardianRunInContainer || containerHandler == null) {
            return;
        }
        Set<String> newPids = newVms.stream().map(VmInfo::getPid).collect(Collectors.toSet());
        if (checkJvmChanged(jvmPidInHostBk, newPids)) {
            jvmPidInHostBk = newPids;
            synchronized (REFRESH_JVM_CONTAINER_LOCK) {
                jvmContainerInfoMap.clear();
                jvmContainerInfoMap = containerHandler.getJvmContainerInfo(jvmPidInHostBk);
                // under k8s, JVMs not found by the k8s handler are looked up through the container runtime
                if (containerRuntimeHandler != null) {
                    // Only pids the primary handler did not place in a container are passed to the
                    // runtime handler, with their order kept.
                    Set<String> tmpJvmPidInHostBk = jvmPidInHostBk.stream()
                            .filter(jvm -> !jvmContainerInfoMap.containsKey(jvm))
                            .collect(Collectors.toCollection(LinkedHashSet::new));
                    jvmRuntimeContainerInfoMap.clear();
                    jvmRuntimeContainerInfoMap = containerRuntimeHandler.getJvmContainerInfo(tmpJvmPidInHostBk);
                }
            }
            // Runs after the JVM map swap so that JVMs which have exited no longer count as using
            // their container, and before containerInfoMap is rebuilt so that containers left by
            // all their JVMs can still be reached for cleanup.
            clearTmpFileInContainer();
            updateContainerInfoMap();
        }
    }

    /**
     * Runs "df -T -h" inside the JVM's container and skips the header row; a row whose last
     * space-separated field is exactly "/tmp" means /tmp is its own mount, e.g. "tmpfs tmpfs 64M 0
     * 64M 0% /tmp" returns true.
     */
    public static boolean checkTmpMounted(String jvmId) {
        if (checkJvmIsNotInContainer(jvmId)) {
            return false;
        }
        String[] cmd = containerHandler.getContainerExecCmd(jvmContainerInfoMap.get(jvmId));
        String[] resultArr = executeQueryCmd(getExecShellCmd(cmd, DF_SHELL_CMD));
        // An empty array (failed command) or a header alone has no mount rows to inspect.
        if (resultArr.length < 2) {
            return false;
        }
        for (int i = 1; i < resultArr.length; i++) {
            String[] infoArr = resultArr[i].split(" ");
            if (("/tmp").equals(infoArr[infoArr.length - 1])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Several JVMs in one container collapse into a single entry keyed by id, and containers known
     * only through the runtime map are left out.
     */
    private static void updateContainerInfoMap() {
        containerInfoMap.clear();
        if (jvmContainerInfoMap.isEmpty()) {
            return;
        }
        jvmContainerInfoMap.values().forEach(info -> containerInfoMap.put(info.getId(), info));
    }

    /**
     * Only the primary map is consulted, so JVMs found just by the runtime handler answer false
     * here.
     */
    public static boolean isJvmRunningInContainer(String jvmId) {
        return isGuardianRunInContainer || jvmContainerInfoMap.containsKey(jvmId);
    }

    public static boolean isJvmActuallyRunningInContainer(String jvmId) {
        return isGuardianRunInContainer || jvmRuntimeContainerInfoMap.containsKey(jvmId);
    }

    /**
     * In container mode every JVM reports the agent's own container id; unknown pids give "".
     */
    public static String getJvmContainerId(String jvmId) {
        if (isGuardianRunInContainer) {
            return guardianContainerId;
        }
        return Optional.ofNullable(jvmContainerInfoMap.get(jvmId)).map(container -> container.getId()).orElse("");
    }

    /**
     * Name, namespace and pod name are not known in container mode and come back as "", as they do
     * for pids absent from the map.
     */
    public static String getJvmContainerName(String jvmId) {
        if (isGuardianRunInContainer) {
            return "";
        }
        return Optional.ofNullable(jvmContainerInfoMap.get(jvmId)).map(container -> container.getName()).orElse("");
    }

    public static String getJvmContainerNamespace(String jvmId) {
        if (isGuardianRunInContainer) {
            return "";
        }
        return Optional.ofNullable(jvmContainerInfoMap.get(jvmId)).map(container -> container.getNamespace()).orElse("");
    }

    public static String getJvmContainerPodName(String jvmId) {
        if (isGuardianRunInContainer) {
            return "";
        }
        return Optional.ofNullable(jvmContainerInfoMap.get(jvmId)).map(info -> info.getPodName()).orElse("");
    }

    /**
     * SAMPLING copies the agent directory if needed plus the .jfc settings file and registers a
     * callback to fetch the recording. HEAP_DUMP only registers its callback, so the container is
     * not tracked in relatedJvmsInContainer. PROFILING and GC_LOG copy only the agent directory.
     */
    public static void sendRelatedFilesToContainer(String jvmId, String fileName, OperateType type) {
        if (checkJvmIsNotInContainer(jvmId)) {
            return;
        }
        String containerId = jvmContainerInfoMap.get(jvmId).getId();
        switch (type) {
            case SAMPLING:
                // The settings file is copied from the host recording directory into the same
                // directory path in the container, e.g. "rec1" becomes that directory plus
                // "rec1.jfc".
                String jfcPath = RecordingTransfer.GUARDIAN_RECORDING_DATA_DIR + fileName + ".jfc";
                sendRelatedFiles(containerId, jvmId, jfcPath, RecordingTransfer.GUARDIAN_RECORDING_DATA_DIR);
                // The callback reads the pid from the command's vid and the recording file name
                // from its rid.
                jfrCallBackConsumer.put(jvmId, command -> receiveRelatedFile(command.getVid(),
                        command.getRid(), OperateType.SAMPLING));
                break;
            case HEAP_DUMP:
                heapDumpCallBackConsumer.put(jvmId, command -> receiveRelatedFile(command.getVid(),
                        command.getRid(), OperateType.HEAP_DUMP));
                break;
            default:
                sendRelatedFiles(containerId, jvmId, null, null);
                break;
        }
    }

    /**
     * Wraps the pid and rid into a command and runs the pending callback for that type once, then
     * removes it; without a callback, and for PROFILING and GC_LOG, nothing happens.
     */
    public static void receiveRelatedFileFromContainer(String jvmId, String rid, OperateType type) {
        EnablerCommand command = EnablerCommand.newBuilder().setVid(jvmId).setRid(rid).build();
        switch (type) {
            case PROFILING:
                break;
            case SAMPLING:
                if (jfrCallBackConsumer.get(jvmId) != null) {
                    jfrCallBackConsumer.get(jvmId).accept(command);
                    jfrCallBackConsumer.remove(jvmId);
                }
                break;
            case HEAP_DUMP:
                if (heapDumpCallBackConsumer.get(jvmId) != null) {
                    heapDumpCallBackConsumer.get(jvmId).accept(command);
                    heapDumpCallBackConsumer.remove(jvmId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copies the container's GC log into the per-JVM host directory "gclog_tmp_<pid>" under the
     * recording directory and returns the host path to read.
     */
    public static Optional<String> receiveGcLogFileFromContainer(String jvmId, String logPath) {
        if (checkJvmIsNotInContainer(jvmId)) {
            return Optional.empty();
        }
        String containerId = jvmContainerInfoMap.get(jvmId).getId();
        String destPath = RecordingTransfer.GUARDIAN_RECORDING_DATA_DIR + "gclog_tmp_" + jvmId;
        File tmpFile = new File(destPath);
        // A failure to create the directory is only logged; the copy is still attempted.
        if (!tmpFile.exists() &&  !tmpFile.mkdirs()) {
            log.warn("the file of {} does not exist!", destPath);
        }
        receiveFilesFromContainer(containerId, destPath, logPath);
        if (containerHandler.isCopyFilesFromContainerIncludeDirectory()) {
            // When the handler's copy places the file inside the target directory, the file name
            // is appended, e.g. "/app/logs/gc.log" gives destPath plus "/gc.log".
            return Optional.of(destPath + File.separator + logPath.substring(logPath.lastIndexOf("/") + 1));
        }
        return Optional.of(destPath);
    }

    /**
     * Removes the agent directory from every tracked container and drops all their entries,
     * without taking the per-container locks.
     */
    public static void deleteAllFilesInAllContainers() {
        if (relatedJvmsInContainer.isEmpty()) {
            return;
        }
        deleteAllFilesInContainer(relatedJvmsInContainer.keySet().toArray(new String[relatedJvmsInContainer.size()]));
    }

    /**
     * Under the container lock, the whole agent directory is removed only when this JVM is the
     * sole registered user; otherwise the JVM is just unregistered.
     */
    public static void deleteAllFilesInContainer(String jvmId) {
        if (checkJvmIsNotInContainer(jvmId)) {
            return;
        }
        String containerId = jvmContainerInfoMap.get(jvmId).getId();
        ReentrantLock lock = getContainerLock(containerId);
        lock.lock();
        try {
            if (canDeleteAllFilesInContainer(jvmId, containerId)) {
                deleteAllFilesInContainer(new String[]{containerId});
            }
            // After a full deletion the entry is already gone, so this call then has nothing to
            // remove.
            updateRelatedJvmsInContainer(jvmId, containerId);
        } finally {
            lock.unlock();
        }
    }

    /**
     * An emptied set is left in place; shouldSendFilesToContainer treats it like a missing entry,
     * so the next operation copies the files again.
     */
    private static void updateRelatedJvmsInContainer(String jvmId, String containerId) {
        Set<String> jvmSet = relatedJvmsInContainer.get(containerId);
        if (jvmSet != null) {
            jvmSet.remove(jvmId);
        }
    }

    /**
     * Cleanup after a failed operation: PROFILING deletes asynchronously, SAMPLING deletes the
     * recording files only while a callback is still pending, and HEAP_DUMP just drops its
     * callback.
     */
    public static void deleteFilesAfterError(String jvmId, String fileName, OperateType type) {
        if (checkJvmIsNotInContainer(jvmId)) {
            return;
        }
        // The id is read now because the queued deletion may run after a refresh has replaced the
        // JVM map.
        String containerId = jvmContainerInfoMap.get(jvmId).getId();
        switch (type) {
            case PROFILING:
                GuardianThreadPoolUtils.getInstance().execute(() -> deleteAllFilesInContainer(jvmId));
                break;
            case SAMPLING:
                if (jfrCallBackConsumer.get(jvmId) != null) {
                    GuardianThreadPoolUtils.getInstance().execute(() -> deleteRelatedFile(jvmId,
                            fileName, type, containerId, RecordingTransfer.GUARDIAN_RECORDING_DATA_DIR));
                    jfrCallBackConsumer.remove(jvmId);
                }
                break;
            case HEAP_DUMP:
                heapDumpCallBackConsumer.remove(jvmId);
                break;
            default:
                break;
        }
    }

    /**
     * Because entries are never removed, every caller asking for the same id locks the same
     * object.
     */
    private static ReentrantLock getContainerLock(String containerId) {
        ReentrantLock lock;
        synchronized (ContainerUtil.class) {
            lock = CONTAINER_LOCK_MAP.computeIfAbsent(containerId, key -> new ReentrantLock());
        }
        return lock;
    }

    /**
     * When no JVM is in any container, every tracked container is cleaned; otherwise only
     * containers whose tracked JVMs have all disappeared are cleaned.
     */
    private static void clearTmpFileInContainer() {
        if (jvmContainerInfoMap.isEmpty() && !relatedJvmsInContainer.isEmpty()) {
            deleteAllFilesInContainer(relatedJvmsInContainer.keySet()
                    .toArray(new String[relatedJvmsInContainer.size()]));
            return;
        }
        if (!jvmContainerInfoMap.isEmpty() && !relatedJvmsInContainer.isEmpty()) {
            Set<String> deleteContainerIds = getDeleteAllFilesContainerIds();
            if (!deleteContainerIds.isEmpty()) {
                deleteAllFilesInContainer(deleteContainerIds.toArray(new String[deleteContainerIds.size()]));
            }
        }
    }

    /**
     * Drops pids that are no longer in any container from each tracked set, then removes and
     * returns the containers whose sets became empty; sets that were already empty are kept and
     * not returned. Example: {c1:{101,102}, c2:{103}} with current pids {101} leaves c1:{101} and
     * returns c2.
     */
    private static Set<String> getDeleteAllFilesContainerIds() {
        Set<String> jvmInContainer = jvmContainerInfoMap.keySet();
        Iterator<String> containerIterator = relatedJvmsInContainer.keySet().iterator();
        Set<String> containerIds = new HashSet<>();
        while (containerIterator.hasNext()) {
            String containerId = containerIterator.next();
            Set<String> jvmSet = relatedJvmsInContainer.get(containerId);
            if (jvmSet != null && !jvmSet.isEmpty()) {
                jvmSet.removeIf(jvmId -> !jvmInContainer.contains(jvmId));
                if (jvmSet.isEmpty()) {
                    containerIterator.remove();
                    containerIds.add(containerId);
                }
            }
        }
        return containerIds;
    }

    /**
     * Pairs paths[i] with fileNames[i] joined by the separator, e.g. "/a" and "x" give "/a/x", so
     * fileNames must have at least as many entries as paths; every path is removed in every
     * container.
     */
    private static void deleteSomeFilesInContainer(String[] containerIds, String[] paths, String[] fileNames) {
        List<String> pathList = new ArrayList<>();
        for (int i = 0; i < paths.length; i++) {
            pathList.add(String.format(Locale.ENGLISH, "%s" + File.separator + "%s", paths[i], fileNames[i]));
        }
        for (String containerId : containerIds) {
            for (String path : pathList) {
                safeRmInContainer(containerId, path);
            }
        }
    }

    /**
     * Under the container lock, the first JVM of a container triggers the copy of the agent
     * directory into /tmp, opens its data and log directories with mode 777 and removes bin,
     * config and the tar from the copy. The JVM is then registered so later callers skip the copy,
     * and the optional extra file is sent last.
     */
    private static void sendRelatedFiles(String containerId, String jvmId, String filePath, String destPath) {
        ReentrantLock lock = getContainerLock(containerId);
        lock.lock();
        try {
            if (shouldSendFilesToContainer(containerId)) {
                log.debug("sendRelatedFiles containerId :{}, jvmId :{}", containerId, jvmId);
                sendFilesToContainer(containerId, RecordingTransfer.GUARDIAN_DIR, File.separator + "tmp");
                safeChmodInContainer(containerId, RecordingTransfer.GUARDIAN_DIR + "data", "777");
                safeChmodInContainer(containerId, RecordingTransfer.GUARDIAN_DIR + "log", "777");
                deleteSomeFilesInContainer(new String[]{containerId}, new String[]{
                        RecordingTransfer.GUARDIAN_DIR,
                        RecordingTransfer.GUARDIAN_DIR,
                        RecordingTransfer.GUARDIAN_DIR},
                        new String[]{"bin", "config", "thor-guardian.tar"});
            }
            // A concurrent set is used because getDeleteAllFilesContainerIds prunes these sets
            // without holding the container lock.
            relatedJvmsInContainer.computeIfAbsent(containerId, key -> ConcurrentHashMap.newKeySet()).add(jvmId);
            if (Strings.isNotEmpty(filePath)) {
                sendFilesToContainer(containerId, filePath, destPath);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Ignores missing ids or file names. Some handlers need the target file name and others a
     * target directory for the copy, and the container-side cleanup is queued on the pool
     * afterwards.
     */
    private static void receiveRelatedFile(String jvmId, String fileName, OperateType type) {
        if (Strings.isNullOrEmpty(jvmId) || Strings.isNullOrEmpty(fileName) || checkJvmIsNotInContainer(jvmId)) {
            return;
        }
        String destPath = RecordingTransfer.GUARDIAN_RECORDING_DATA_DIR;
        String containerId = jvmContainerInfoMap.get(jvmId).getId();
        String filePath = destPath + fileName;
        if (containerHandler.isCopyFilesFromContainerNeedSetName()) {
            receiveFilesFromContainer(containerId, filePath, filePath);
        } else {
            receiveFilesFromContainer(containerId, destPath, filePath);
        }
        GuardianThreadPoolUtils.getInstance().execute(() -> deleteRelatedFile(jvmId, fileName, type,
                containerId, destPath));
    }

    private static void deleteRelatedFile(String jvmId, String fileName, OperateType type, String containerId,
                                          String destPath) {
        ReentrantLock lock = getContainerLock(containerId);
        lock.lock();
        try {
            if (type == OperateType.SAMPLING) {
                deleteRelatedFileWhenSampling(jvmId, fileName, containerId, destPath);
            } else {
                deleteSomeFilesInContainer(new String[]{containerId}, new String[]{destPath}, new String[]{fileName});
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * If this JVM is the container's last user, the whole agent directory goes. Otherwise only the
     * recording and its .jfc file are removed, e.g. "rec1" and "rec1.jfc", and the JVM is
     * unregistered.
     */
    private static void deleteRelatedFileWhenSampling(String jvmId, String fileName, String containerId,
                                                      String destPath) {
        if (canDeleteAllFilesInContainer(jvmId, containerId)) {
            deleteAllFilesInContainer(new String[]{containerId});
            return;
        }
        deleteSomeFilesInContainer(new String[]{containerId}, new String[]{destPath, destPath},
                new String[]{fileName, fileName + ".jfc"});
        updateRelatedJvmsInContainer(jvmId, containerId);
    }

    private static void deleteAllFilesInContainer(String[] containerIds) {
        log.debug("deleteAllFilesInContainer containerIds :{}", (Object) containerIds);
        // The directory name under /tmp is the segment of GUARDIAN_DIR that follows the first
        // "tmp", with separators removed.
        String fileName = RecordingTransfer.GUARDIAN_DIR.split("tmp")[1].replaceAll(File.separator, "");
        deleteSomeFilesInContainer(containerIds, new String[]{"/tmp"}, new String[]{fileName});
        for (String id : containerIds) {
            relatedJvmsInContainer.remove(id);
        }
    }

    /**
     * True only when the JVM is the one and only registered user of the container.
     */
    private static boolean canDeleteAllFilesInContainer(String jvmId, String containerId) {
        Set<String> jvms = relatedJvmsInContainer.get(containerId);
        return jvms != null && jvms.size() == 1 && jvms.contains(jvmId);
    }

    private static boolean shouldSendFilesToContainer(String containerId) {
        Set<String> jvms = relatedJvmsInContainer.get(containerId);
        return jvms == null || jvms.isEmpty();
    }

    /**
     * Returns true in container mode as well, so every copy and delete operation that starts with
     * this check does nothing there.
     */
    private static boolean checkJvmIsNotInContainer(String jvmId) {
        synchronized (REFRESH_JVM_CONTAINER_LOCK) {
            if (isGuardianRunInContainer || Strings.isNullOrEmpty(jvmId)) {
                return true;
            }
            return !jvmContainerInfoMap.containsKey(jvmId);
        }
    }

    /**
     * Both paths are checked before copying, so a symbolic link on either side raises
     * IllegalArgumentException and nothing is copied.
     */
    private static void sendFilesToContainer(String containerId, String sourcePath, String destPath) {
        checkCopyHostAndContainerPath(sourcePath, containerId, destPath);
        String[] cmd = containerHandler.getCopyFilesToContainerCmd(containerInfoMap.get(containerId),
                sourcePath, destPath);
        log.debug("sendFilesToContainer cmds :{}", (Object) cmd);
        execCmd(cmd);
    }

    /**
     * destPath here is the host side and sourcePath the container side, matching
     * checkCopyHostAndContainerPath's argument order.
     */
    private static void receiveFilesFromContainer(String containerId, String destPath, String sourcePath) {
        checkCopyHostAndContainerPath(destPath, containerId, sourcePath);
        String[] cmd = containerHandler.getCopyFilesFromContainerCmd(containerInfoMap.get(containerId),
                destPath, sourcePath);
        log.debug("receiveFilesFromContainer cmds :{}", (Object) cmd);
        execCmd(cmd);
    }

    private static void checkCopyHostAndContainerPath(String hostPath, String containerId, String containerPath) {
        FileUtils.validatePath(hostPath);
        if (!checkHostPath(hostPath)) {
            throw new IllegalArgumentException("unsafe host path: " + hostPath);
        }
        FileUtils.validatePath(containerPath);
        if (!checkContainerPath(containerId, containerPath, true)) {
            throw new IllegalArgumentException("unsafe container path: " + containerPath);
        }
    }

    /**
     * Files.isSymbolicLink returns false for a path that does not exist, so a missing host path
     * passes.
     */
    private static boolean checkHostPath(String path) {
        if (Files.isSymbolicLink(Paths.get(path))) {
            log.error("check host path failed, {} is symbolic link", path);
            return false;
        }
        return true;
    }

    private static boolean checkContainerPath(String containerId, String path, boolean isCopy) {
        if (checkContainerPathSymbolicLink(containerId, path, isCopy)) {
            log.error("check container path failed, {} is symbolic link, container id {}", path, containerId);
            return false;
        }
        return true;
    }

    /**
     * For copies under containerd, the path is checked on the host through /proc/<pid>/root of the
     * container's process. Otherwise "ls -l" runs inside the container and any "->" in its output
     * counts as a link; for a directory, ls lists its entries, so a link among them also counts.
     */
    private static boolean checkContainerPathSymbolicLink(String containerId, String path, boolean isCopy) {
        if (isCopy && containerHandler instanceof ContainerdHandler) {
            String realPath = String.format(PROC_ROOT_FORMAT,
                containerInfoMap.get(containerId).getPid()) + File.separator + path;
            if (Files.isSymbolicLink(Paths.get(realPath))) {
                return true;
            }
        } else {
            String shellCmd = String.format(Locale.ENGLISH, LS_L_CMD_FORMAT, path);
            String[] execCmd = containerHandler.getContainerExecCmd(containerInfoMap.get(containerId));
            String result = execCmd(getExecShellCmd(execCmd, shellCmd));
            if (result.contains("->")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The chmod is skipped with an error log when the path is a link.
     */
    private static void safeChmodInContainer(String containerId, String path, String permission) {
        if (!checkContainerPath(containerId, path, false)) {
            log.error("chmod container path failed, container id is {}, path is {}", containerId, path);
            return;
        }
        String shellCmd = String.format(Locale.ENGLISH, CHMOD_CMD_FORMAT, permission, path);
        execExecCmd(containerId, shellCmd);
    }

    /**
     * Refuses to remove a path that is a link, logging an error instead.
     */
    private static void safeRmInContainer(String containerId, String path) {
        if (!checkContainerPath(containerId, path, false)) {
            log.error("rm container path failed, container id is {}, path is {}", containerId, path);
            return;
        }
        String shellCmd = String.format(Locale.ENGLISH, RM_RF_CMD_FORMAT, path);
        execExecCmd(containerId, shellCmd);
    }

    private static void execExecCmd(String containerId, String shellCmd) {
        String[] execCmd = containerHandler.getContainerExecCmd(containerInfoMap.get(containerId));
        execCmd(getExecShellCmd(execCmd, shellCmd));
    }

    /**
     * Joins and re-splits on single spaces, so an argument containing a space becomes several,
     * e.g. {"docker","exec","c1"} plus "ls -l /tmp" gives [docker, exec, c1, ls, -l, /tmp].
     */
    private static String[] getExecShellCmd(String[] execCmd, String shellCmd) {
        String cmd = String.join(" ", execCmd) + " " + shellCmd;
        return cmd.split(" ");
    }

    /**
     * Same size plus containment means equal sets, e.g. {1,2} against {2,3} has equal sizes but
     * fails containsAll, so it counts as changed.
     */
    public static boolean checkJvmChanged(Set<String> oldPids, Set<String> newPids) {
        if (oldPids.size() != newPids.size()) {
            return true;
        }
        return !oldPids.containsAll(newPids);
    }

    /**
     * With no handler nothing is checked. Otherwise the primary or the runtime handler must accept
     * the command, and no argument may contain a newline, |, ;, &, $, <, >, backtick, ! or
     * backslash.
     */
    private static void checkCmd(String[] command) {
        if (containerHandler == null) {
            return;
        }
        if (!containerHandler.checkCmd(command)
                && (containerRuntimeHandler == null || !containerRuntimeHandler.checkCmd(command))) {
            throw GuardianException.create(GuardianErrorCode.GUARDIAN_CMD_EXECUTION_REMOTE_FAILED);
        }
        for (String cmd : command) {
            if (isContainSpecialChar(cmd)) {
                log.warn("exec cmd failed, cause : '{}' contains specified special characters.", cmd);
                throw GuardianException.create(GuardianErrorCode.GUARDIAN_CMD_EXECUTION_REMOTE_FAILED);
            }
        }
    }

    private static boolean isContainSpecialChar(String str) {
        String regEx = "[\n|;&$<>`!\\\\]";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(str);
        return matcher.find();
    }

    /**
     * A GuardianException from checkCmd propagates, and the exit code is not examined. IO or
     * interrupt failures return "", except a "space left on device" message, which becomes a
     * GuardianException.
     */
    public static String execCmd(String[] command) {
        try {
            checkCmd(command);
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            Process process = processBuilder.start();
            // Stderr is drained on its own thread so the process cannot stall on a full error pipe
            // while stdout is being read.
            ClearErrorStreamThread clearErrorStreamThread = new ClearErrorStreamThread(process.getErrorStream());
            clearErrorStreamThread.start();
            String result = getCmdOutputContent(process.getInputStream());
            // Waits only after stdout reaches end of stream, so the full output is collected
            // first.
            process.waitFor();
            return result;
        } catch (IOException | InterruptedException e) {
            log.warn("exec cmd failed, cause : {}", e.getMessage());
            if (e.getMessage() != null && e.getMessage().contains("space left on device")) {
                throw new GuardianException("no.space.left.in.container");
            }
            return "";
        }
    }

    /**
     * Empty or failed output gives an empty array rather than one empty line.
     */
    public static String[] executeQueryCmd(String[] command) {
        String result = execCmd(command);
        if (Strings.isNullOrEmpty(result)) {
            return new String[0];
        }
        return result.split(System.lineSeparator());
    }

    /**
     * Each line, including the last, is followed by the system line separator, which split then
     * drops from the end.
     */
    private static String getCmdOutputContent(InputStream is) {
        try (InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
             BufferedReader br = new BufferedReader(isr)) {
            StringBuilder result = new StringBuilder();
            String content;
            while ((content = br.readLine()) != null) {
                result.append(content).append(System.lineSeparator());
            }
            return result.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * GC_LOG has no case of its own in the switches and takes their default branches.
     */
    public enum OperateType {
        PROFILING, SAMPLING, HEAP_DUMP, GC_LOG
    }

    /**
     * Reads and discards the whole error stream, then closes it.
     */
    private static class ClearErrorStreamThread extends Thread {
        InputStream errorStream;

        ClearErrorStreamThread(InputStream inputStream) {
            this.errorStream = inputStream;
            super.setName("guardian-clear-error-stream");
        }

        @Override
        public void run() {
            try (Scanner scanner = new Scanner(this.errorStream, StandardCharsets.UTF_8.name())) {
                // The "\A" delimiter makes next() return everything up to the end of the stream as
                // one token.
                if (scanner.useDelimiter("\\A").hasNext()) {
                    scanner.next();
                }
                this.errorStream.close();
            } catch (IOException e) {
                log.warn("fail to output error stream, stack trace : ", e);
            }
        }
    }
}
