/*
 * Finds Java processes running inside Kubernetes pod containers and, the first time each container
 * is seen, pushes an install package and script into it. startCollectVmsFromPods loops without
 * end: it refreshes local data, lists pods, runs `ps -ef` in each running container on the shared
 * pool, parses the rows into VmInfo records, then sleeps 30 seconds. listVmsFromPods hands out a
 * copy of the latest result under the class lock. Until the first cycle ends, partial results go
 * to vmInfoFirstCollectCache so callers see something early. Every container command goes through
 * execCommand and executeCommand, which wait up to one second for the exec listener and report
 * failure through a boolean consumer.
 */
package com.huawei.thor.guardian.util;

import com.huawei.thor.guardian.container.K8SClientExecConsumer;
import com.huawei.thor.guardian.message.VmInfo;
import com.huawei.thor.guardian.recording.RecordingTransfer;
import com.huawei.thor.profiler.ProfilerSocketInfo;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ContainerStatus;
import io.fabric8.kubernetes.api.model.Node;
import io.fabric8.kubernetes.api.model.NodeList;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.Status;
import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.ConfigBuilder;
import io.fabric8.kubernetes.client.DefaultKubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.dsl.ExecListener;
import io.fabric8.kubernetes.client.dsl.ExecWatch;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class K8sUtil {
    /**
     * Classpath flags whose following token filterAndGetNameIndex drops together with the flag, so
     * a class path never enters a display name.
     */
    private static final String CLASSPATH_ARG_STR = "-classpath";
    private static final String CP_ARG_STR = "-cp";
    /**
     * Keys from containerKey (namespace/pod/container) of containers whose file delivery reached
     * its end; entries are only added, so each container normally gets one delivery per guardian
     * run.
     */
    private static final Set<String> containerName = new HashSet<>();
    /**
     * Node labels that mark a control-plane node; checkIsK8SMaster accepts a node that carries
     * either one.
     */
    private static final String K8S_NODE_ROLE_CONTROL_PLANE = "node-role.kubernetes.io/control-plane";
    private static final String K8S_NODE_ROLE_MASTER = "node-role.kubernetes.io/master";
    private static final String K8S_POD_RUNNING_PHASE = "Running";
    // the unit is milliseconds
    private static final int CLIENT_CONNECTION_TIMEOUT = 2000;
    private static final int CLIENT_REQUEST_TIMEOUT = 2000;
    /**
     * Pause between collection cycles: 30 * 1000 ms = 30 seconds.
     */
    private static final int COLLECT_VM_INFO_SLEEP_TIME = 30 * 1000;
    /**
     * Read buffer of 1 * 1024 * 1024 bytes (1 MiB) for streaming a local file into a container
     * upload.
     */
    private static final int UPLOAD_FILE_BUFFER_SIZE = 1 * 1024 * 1024;

    /**
     * Run through `sh -c` inside a container; isContainerPathSymbolicLink looks for `->` in this
     * listing to spot a link.
     */
    private static final String LS_L_CMD_FORMAT = "ls -l %s";
    private static final String CHMOD_CMD_FORMAT = "chmod %s %s";
    private static final String RM_RF_CMD_FORMAT = "rm -rf %s";

    /**
     * Close code for a normal close (1000 is the WebSocket normal-closure code); onClose treats
     * any other code as a failed exec.
     */
    private static final int K8S_EXEC_CLOSE_SUCCESS_CODE = 1000;
    /**
     * Process exit code that onExit treats as success; any other value marks the exec as failed.
     */
    private static final int K8S_EXEC_EXIT_SUCCESS_CODE = 0;

    /**
     * Host and port handed to the install script in each container; startCollectVmsFromPods sets
     * it, so it must run before any file delivery.
     */
    private static ProfilerSocketInfo socketInfo;

    /**
     * True until the first collection cycle finishes; it selects which list listVmsFromPods reads.
     */
    private static AtomicBoolean isVmInfoFirstCollect = new AtomicBoolean(true);
    /**
     * Filled container by container in setContainer2JavaProcess during the first cycle, so early
     * readers get partial results; cleared when that cycle ends.
     */
    private static List<VmInfo> vmInfoFirstCollectCache = new ArrayList<>();
    /**
     * Result of the latest finished cycle; doCollectVmsFromPods replaces it by reference at the
     * end of each cycle.
     */
    private static List<VmInfo> vmInfoList = new ArrayList<>();

    private static class K8SClientBuilder {
        /**
         * Builds a fresh client on each call, and each caller closes it with try-with-resources;
         * only the container tasks of one doCollectVmsFromPods cycle share a client.
         */
        public static KubernetesClient build() {
            return new DefaultKubernetesClient(K8SClientConfigBuilder.build());
        }
    }

    private static class K8SClientConfigBuilder {
        /**
         * Both timeouts are 2000 ms, so a call to an unreachable API server fails in about two
         * seconds instead of hanging.
         */
        public static Config build() {
            return new ConfigBuilder()
                    .withConnectionTimeout(CLIENT_CONNECTION_TIMEOUT)
                    .withRequestTimeout(CLIENT_REQUEST_TIMEOUT)
                    .build();
        }
    }

    /**
     * Returns false inside a container. Otherwise it returns true only when the local host name
     * equals the name of a node labelled control-plane or master, and false on any exception.
     */
    public static boolean checkIsK8SMaster() {
        if (checkIsRunningInPodOrContainer()) {
            return false;
        }
        try (KubernetesClient client = K8SClientBuilder.build()) {
            String hostName = InetAddress.getLocalHost().getHostName();
            NodeList nodeList = client.nodes().list();
            for (Node node: nodeList.getItems()) {
                // The condition reduces to this: skip a node that has no labels, or that has
                // neither the control-plane label nor the master label; a node labelled only
                // master still passes.
                if (node.getMetadata().getLabels() == null
                    || (!node.getMetadata().getLabels().containsKey(K8S_NODE_ROLE_CONTROL_PLANE)
                        && (node.getMetadata().getLabels().containsKey(K8S_NODE_ROLE_CONTROL_PLANE)
                            || !node.getMetadata().getLabels().containsKey(K8S_NODE_ROLE_MASTER)))) {
                    continue;
                }
                // Exact, case-sensitive match; a host name written differently from the node name
                // gives false.
                if (hostName.equals(node.getMetadata().getName())) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // Any failure, including the host name lookup, counts as not-master.
            log.error("Failed to obtain the k8s node list. {}", e);
            return false;
        }
    }

    /**
     * list vm from k8s pod
     *
     * @return vm info list
     */
    public static List<VmInfo> listVmsFromPods() {
        // Returns a new list, so callers may change it without touching the shared state.
        ArrayList<VmInfo> res = new ArrayList<>();
        // use sync need to consider the storage of updated data and the cost of synchronization.
        // the current scenario lists all java processes,
        // the vmInfoFirstCollectCache will be updated only once after guardian restarts
        // so no need to worry about data inconsistency
        synchronized (K8sUtil.class) {
            // Before the first cycle completes, the cache holds whichever containers have been
            // scanned so far.
            if (isVmInfoFirstCollect.get()) {
                res.addAll(vmInfoFirstCollectCache);
            } else {
                res.addAll(vmInfoList);
            }
        }
        return res;
    }

    /**
     * start cycle to collect vms
     *
     * @param gid gid
     * @param s   profiler socket info
     */
    public static List<VmInfo> startCollectVmsFromPods(String gid, ProfilerSocketInfo s) {
        // Stored before the loop so that sendRelatedFilesToCon, reached from the first cycle, can
        // read host and port.
        socketInfo = s;
        // cycle to collect vm data in order to get new java process data from k8s cluster
        while (true) {
            refreshData();
            doCollectVmsFromPods(gid);
            sleepCollectVmsFromPods();
        }
    }

    private static void refreshData() {
        // refresh containerIdSet
        List<VmInfo> vmsByLinuxCmd = VmUtil.listVmsByLinuxCmd();
        // Both refreshes get the same list under one lock on VmUtil.class, so code that
        // synchronizes on that class never sees one refreshed without the other.
        synchronized (VmUtil.class) {
            ContainerUtil.refreshData(vmsByLinuxCmd);
            PermissionUtil.refreshCache(vmsByLinuxCmd);
        }
    }

    private static void doCollectVmsFromPods(String gid) {
        // Gathers this cycle's results; it replaces vmInfoList only at the end, so readers keep
        // seeing the previous cycle meanwhile.
        List<VmInfo> tmpVmsInfoList = new ArrayList<>();
        log.info("Collect vms from pods start");
        try (KubernetesClient client = K8SClientBuilder.build()) {
            // Pods whose names start with kube or contain coredns or etcd are skipped, which keeps
            // system components out of the scan.
            List<Pod> pods = client.pods()
                .list()
                .getItems()
                .stream()
                .filter(item ->
                    !item.getMetadata().getName().startsWith("kube")
                    && !item.getMetadata().getName().contains("coredns")
                    && !item.getMetadata().getName().contains("etcd"))
                .collect(Collectors.toList());
            List<CompletableFuture<List<VmInfo>>> futures = new ArrayList<>();
            for (Pod pod : pods) {
                // Exec needs a running pod; pods with a missing status or any phase other than
                // Running are skipped.
                if (pod.getStatus() == null || !K8S_POD_RUNNING_PHASE.equals(pod.getStatus().getPhase())) {
                    log.warn("pod status is unknown or not running. namespace: {}, pod name: {}",
                        pod.getMetadata().getNamespace(),
                        pod.getMetadata().getName());
                    continue;
                }
                List<Container> containers = pod.getSpec().getContainers();
                // One task per container on the shared pool; all tasks use this cycle's client,
                // which stays open until join returns and the try block closes it.
                for (Container container : containers) {
                    CompletableFuture<List<VmInfo>> future = CompletableFuture
                        .supplyAsync(() -> setContainer2JavaProcess(client, pod, container, gid),
                            K8SThreadPoolUtils.getInstance().getThreadPool());
                    futures.add(future);
                }
            }
            // combine all future into final allFutures
            CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));

            // Each result is added under the class lock because the callback and the tasks can run
            // on different threads; a future that threw, or gives no result within 2 seconds, adds
            // nothing.
            allFutures.thenAccept(v -> futures.forEach(future -> {
                try {
                    synchronized (K8sUtil.class) {
                        tmpVmsInfoList.addAll(future.get(2, TimeUnit.SECONDS));
                    }
                } catch (InterruptedException | ExecutionException e) {
                    log.error("Task exception. ex: {}", e);
                } catch (TimeoutException e) {
                    log.error("Task timed out. Returning empty list.");
                }
            }));

            // Blocks the collecting thread until every container task has finished.
            allFutures.join();
        } catch (KubernetesClientException e) {
            // A listing failure still falls through to the swap below, so this cycle's list, which
            // may be empty, replaces the previous one.
            log.error("Failed to obtain all Java processes. {}", e);
        }
        log.info("Collect vms from pods end");
        // Ending the first cycle flips the flag and drops the cache in one locked step, so
        // listVmsFromPods switches from the cache to vmInfoList at once.
        synchronized (K8sUtil.class) {
            if (isVmInfoFirstCollect.get()) {
                isVmInfoFirstCollect.set(false);
                vmInfoFirstCollectCache.clear();
            }
            vmInfoList = tmpVmsInfoList;
        }
    }

    private static void sleepCollectVmsFromPods() {
        try {
            Thread.sleep(COLLECT_VM_INFO_SLEEP_TIME);
        } catch (InterruptedException e) {
            // The exception clears the interrupted status and it is not set again, so the loop
            // goes on into the next cycle.
            log.error("Collect vms info from pods, sleep exception. ex: {}", e);
        }
    }

    // set pod container info to java processes.
    private static List<VmInfo> setContainer2JavaProcess(KubernetesClient client,
                                                         Pod pod,
                                                         Container container,
                                                         String gid) {
        // The default output has null fields; it is read only after psExecSuccess is checked, and
        // that flag is false on every path that leaves it unset.
        K8SClientExecOutput psExecOutput = K8SClientExecOutput.builder().build();
        // `sh -c` lets the container shell find ps on its PATH; the full table carries the user
        // and command-line columns that buildJavaProcess needs.
        final String[] command = new String[]{"sh", "-c", "ps -ef"};
        // Starts true; executeCommand and the listener only ever pass false, so any failure signal
        // sticks.
        AtomicBoolean psExecSuccess = new AtomicBoolean(true);
        try {
            K8SClientExecCommandWrapper commandWrapper = K8SClientExecCommandWrapper.builder()
                .client(client)
                .namespace(pod.getMetadata().getNamespace())
                .podName(pod.getMetadata().getName())
                .containerName(container.getName())
                .command(command).build();
            psExecOutput = executeCommand(commandWrapper, execResult -> psExecSuccess.set(execResult));
        } catch (KubernetesClientException e) {
            log.error("K8sUtil execute command: ps -ef failed. namespace: {},"
                    + " pod name: {}, container name: {}", pod.getMetadata().getNamespace(),
                    pod.getMetadata().getName(), container.getName(), e);
            psExecSuccess.set(false);
        }

        List<VmInfo> result = new ArrayList<>();
        // A container where ps failed, wrote to stderr or printed nothing contributes no processes
        // and receives no files.
        if (psExecSuccess.get() && !psExecOutput.getOutput().isEmpty()) {
            // Files are sent only the first time a container of a pod is seen. The key is added to
            // containerName only at the end of sendRelatedFilesToCon, so a run cut off by the 15
            // second cancel is tried again on the next cycle. The set is keyed by namespace, pod
            // and container name.
            if (!containerName.contains(containerKey(pod, container))) {
                ExecutorService executor = K8SThreadPoolUtils.getInstance().getThreadPool();
                // A one-thread scheduler per call fires the 15-second cancel, and cancel(true)
                // interrupts the delivery task; shutdown still lets the pending cancel run by
                // default, and cancelling a future that has already finished does nothing.
                ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                Future<?> future = executor.submit(() -> sendRelatedFilesToCon(pod, container, gid));
                scheduler.schedule(() -> future.cancel(true), 15, TimeUnit.SECONDS);
                try {
                    // Blocks this container task until delivery ends or is cancelled, so processes
                    // are parsed only after the install attempt.
                    future.get();
                } catch (CancellationException e){
                    log.error("Task was cancelled.");
                } catch (InterruptedException | ExecutionException e) {
                    log.error("Task execute exception.", e);
                }
                scheduler.shutdown();
            }
            result = listVmsByLinuxCmd(psExecOutput.getOutput(), pod, container);
        }
        synchronized (K8sUtil.class) {
            if (isVmInfoFirstCollect.get()) {
                // During the first cycle each container's rows go straight into the cache, so
                // listVmsFromPods can serve them before the cycle finishes; later cycles skip
                // this.
                vmInfoFirstCollectCache.addAll(result);
            }
        }
        return result;
    }

    private static List<VmInfo> listVmsByLinuxCmd(String cmdResult,
                                                  Pod pod,
                                                  Container container) {
        List<VmInfo> result = new ArrayList<>();
        // Splits the ps -ef table into rows; row 0 is the header and the loop skips it.
        String[] resultLine = cmdResult.split("\\n");
        // The first line is the title line.
        for (int i = 1; i < resultLine.length; i++) {
            String processStr = resultLine[i];
            buildJavaProcess(result, processStr, pod, container);
        }
        return result;
    }

    private static void buildJavaProcess(List<VmInfo> result,
                                         String processStr,
                                         Pod pod,
                                         Container container) {
        // Quick pre-filter: any row that mentions java anywhere, even in a user name or an
        // argument, moves on to the stricter checks in filterProcessByCmd.
        int javaStrIndex = processStr.indexOf("java");
        if (javaStrIndex == -1) {
            return;
        }
        // when there are multiple spaces in a row, they will be split in more. So remove all space.
        String[] split = processStr.split(" ");
        // Example: `root  123  1 0 10:00 ? 00:00:05 /usr/bin/java -cp a.jar Main` becomes [root,
        // 123, 1, 0, 10:00, ?, 00:00:05, /usr/bin/java, -cp, a.jar, Main].
        List<String> processInfoList = Arrays.stream(split).filter(info -> !info.isEmpty())
            .collect(Collectors.toList());

        // Column 1 of ps -ef is the PID, 123 in the example, as ps reports it inside the
        // container.
        String pid = processInfoList.get(1);
        // The occasion that guardian is started by the ordinary user only collect the java process
        // started by the specified user
        if (PermissionUtil.IS_GUARDIAN_START_BY_ORDINARY_USER
            && !PermissionUtil.GUARDIAN_START_USER.equals(processInfoList.get(0))) {
            return;
        }

        // Keeps only the tokens after the java executable; the list is empty when there is no such
        // executable or nothing follows it.
        processInfoList = filterProcessByCmd(processInfoList);
        if (processInfoList.isEmpty()) {
            return;
        }

        String displayName = getDisplayName(processInfoList);
        // Rows whose remaining tokens are all options or @argfiles, with no main class or jar
        // name, produce no entry.
        if (displayName.isEmpty()) {
            return;
        }

        result.add(VmInfo
            .newBuilder()
            .setName(displayName)
            .setPid(pid)
            .setContainerId(getContainerId(pod, container))
            .setContainerName(container.getName())
            .setPodName(pod.getMetadata().getName())
            .setNamespace(pod.getMetadata().getNamespace())
            .setIsRunningInContainer(true)
            .setIsActuallyRunningInContainer(true)
            .build()
        );
    }

    /**
     * Looks up the runtime ID of the named container in the pod status; if several statuses share
     * the name the last one wins, and with no match the result is the empty string.
     */
    private static String getContainerId(Pod pod, Container container) {
        AtomicReference<String> containerId = new AtomicReference<>("");
        List<ContainerStatus> containerStatus = pod.getStatus().getContainerStatuses();
        containerStatus.forEach(item -> {
            if (item.getName().equals(container.getName())) {
                containerId.set(item.getContainerID());
            }
        });
        return containerId.get();
    }

    // filter java process and get java cmd
    // before filter --> [0: UID, 1: PID, 2: PPID, 3: C, 4: STIME, 5: TTY, 6: TIME, 7: CMD, ...]
    // after filter --> [cmd, ...]
    private static List<String> filterProcessByCmd(List<String> processInfoList) {
        // Rows with fewer than 8 tokens have no CMD column.
        if (processInfoList.size() < 8) {
            return Collections.emptyList();
        }
        // CMD starts at column 7 and may itself be split into many tokens.
        List<String> processes = processInfoList.subList(7, processInfoList.size());
        int javaArrIndex = -1;
        for (int index = 0; index < processes.size(); index++) {
            String itemStr = processes.get(index);
            // A token ending in java is not taken as the executable if it contains =, starts with
            // -, or comes right after a sudo token; for example JAVA_HOME=/opt/java is rejected.
            boolean shouldContainSign = itemStr.contains("=") || (index > 0 && Objects.equals(processes.get(index - 1), "sudo")) || itemStr.startsWith("-");
            // `<java home>/bin/java -options ....`
            // `@argfiles java -options -cp a.b.c Main`
            if (itemStr.endsWith("java")
                && !shouldContainSign) {
                javaArrIndex = index;
                break;
            }
        }
        // When the executable is the last token (a bare `java`) there is nothing left to name, so
        // the row is dropped.
        if (javaArrIndex == -1 || processes.size() == javaArrIndex + 1) {
            return Collections.emptyList();
        }
        // Example: [/usr/bin/java, -cp, a.jar, Main] gives [-cp, a.jar, Main].
        return processes.subList(javaArrIndex + 1, processes.size());
    }

    private static String getDisplayName(List<String> processInfoList) {
        AtomicBoolean needFilter = new AtomicBoolean(false);
        AtomicInteger processStartIndex = new AtomicInteger(-1);
        AtomicInteger sysOutStartIndex = new AtomicInteger(-1);
        AtomicInteger iteratorIndex = new AtomicInteger(-1);
        // The atomics are only mutable holders that the stream lambdas can write; the stream is
        // sequential.
        List<String> processes = filterAndGetNameIndex(processInfoList, needFilter, processStartIndex,
            sysOutStartIndex, iteratorIndex);
        if (processStartIndex.get() == -1) {
            return "";
        }
        // Example: [-Xmx1g, -cp, a.jar, com.Main, arg1, >, out.log] filters to [-Xmx1g, com.Main,
        // arg1, >, out.log]; the start index is 1 and the redirect index is 3, so the name is
        // `com.Main arg1`.
        List<String> displayNameList = processes
            .subList(processStartIndex.get(), sysOutStartIndex.get() == -1 ? processes.size() : sysOutStartIndex.get());
        StringBuilder displayName = new StringBuilder(displayNameList.get(0));
        for (int i = 1; i < displayNameList.size(); i++) {
            displayName.append(" ").append(displayNameList.get(i));
        }
        return displayName.toString();
    }

    // filter classPath and get process start index and redirect output index
    private static List<String> filterAndGetNameIndex(List<String> processSource,
                                                     AtomicBoolean needFilter,
                                                     AtomicInteger processStartIndex,
                                                     AtomicInteger sysOutStartIndex,
                                                     AtomicInteger iteratorIndex) {
        // For each element the filter runs before peek, so iteratorIndex counts only kept tokens
        // and its values match positions in the returned list.
        return processSource
            .stream()
            .filter(info -> {
                if (needFilter.get()) {
                    needFilter.set(false);
                    return false;
                }
                // A flag token (-classpath, -cp, or an option ending in a comma) is dropped and
                // sets needFilter, which drops the next token too, its value; with `-cp a.jar`
                // both vanish.
                needFilter.set(Objects.equals(info, CLASSPATH_ARG_STR)
                    || Objects.equals(info, CP_ARG_STR)
                    || (info.startsWith("-")
                    && info.endsWith(",")));
                return !needFilter.get();
            })
            .peek(info -> {
                int currentIndex = iteratorIndex.addAndGet(1);
                // The redirect check comes before the start check, so the token that starts the
                // name can never also end it.
                if (processStartIndex.get() > -1
                    && sysOutStartIndex.get() == -1
                    && info.contains(">")) {
                    sysOutStartIndex.set(currentIndex);
                }
                if (processStartIndex.get() == -1
                    && !info.startsWith("-")
                    && !info.startsWith("@")) {
                    processStartIndex.set(currentIndex);
                }
            })
            .collect(Collectors.toList());
    }

    private static void sendRelatedFilesToCon(Pod pod,
                                              Container container,
                                              String gid) {
        // upload pki keyStore
        String pkiLocalPath = RecordingTransfer.GUARDIAN_RECORDING_LOG_DIR + File.separator + ".."
            + File.separator + "pki"
            + File.separator + "7d9532e2-2201-40e3-b2a3-99ee820d81fc";
        String pkiTargetPath = File.separator + "tmp" + File.separator + "devkit"
            + File.separator + "7d9532e2-2201-40e3-b2a3-99ee820d81fc";
        // Each upload on its own refuses a symbolic-link source or target; a failed upload is
        // logged and the remaining steps still run.
        safeUploadToContainer(pkiLocalPath, pod, container, pkiTargetPath);
        // upload thor-guardian.tar
        String guardianLocalPath = RecordingTransfer.GUARDIAN_RECORDING_LOG_DIR + File.separator + ".."
            + File.separator + "thor-guardian.tar";
        String guardianTargetPath = File.separator + "tmp" + File.separator + "devkit"
            + File.separator + "thor-guardian.tar";
        safeUploadToContainer(guardianLocalPath, pod, container, guardianTargetPath);
        // upload install shell to container /tmp/devkit/install.sh
        String installShellLocalPath = RecordingTransfer.GUARDIAN_RECORDING_LOG_DIR + File.separator + ".."
            + File.separator + "script" + File.separator + "install.sh";
        String installShellTargetPath = File.separator + "tmp" + File.separator + "devkit"
            + File.separator + "install.sh";
        safeUploadToContainer(installShellLocalPath, pod, container, installShellTargetPath);

        // chmod shell to be executable
        safeChmodInContainer(pod, container, installShellTargetPath, "755");

        // run the install shell only if container `/tmp/devkit` is not a symbolic link
        if (checkContainerPath(pod, container, "/tmp/devkit")) {
            // Example: gid g1, namespace default, pod web-0 and container app give
            // g1_default_web-0_app.
            String guardianId = gid
                + "_"
                + pod.getMetadata().getNamespace()
                + "_"
                + pod.getMetadata().getName()
                + "_"
                + container.getName();
            // Host, port and ID go in as positional arguments ($1 to $3, with sh as $0) instead of
            // being written into the script text, so the shell does not parse their contents as
            // syntax; /tmp/devkit is removed only if the installer exits with 0.
            String[] command = new String[]{"sh", "-c",
                "/tmp/devkit/install.sh \"$1\" \"$2\" \"$3\" && rm -rf /tmp/devkit",
                "sh",
                String.valueOf(socketInfo.getHost()),
                String.valueOf(socketInfo.getPort()),
                guardianId};
            execCommand(pod, container, command);
        }
        // Recorded last, so an exception earlier in this method leaves the container eligible
        // again in the next cycle.
        containerName.add(containerKey(pod, container));
    }

    /**
     * The key of a container in containerName: namespace, pod and container name.
     */
    private static String containerKey(Pod pod, Container container) {
        // Example: namespace default, pod web-0 and container app give default/web-0/app; the
        // namespace keeps pods with the same name in different namespaces apart.
        return pod.getMetadata().getNamespace() + "/" + pod.getMetadata().getName() + "/" + container.getName();
    }

    /**
     * Removes files, not pods: it cleans every container of the pods that pass the same name
     * filter as collection, without checking the running phase.
     */
    public static void deleteAllPods() {
        try (KubernetesClient client = K8SClientBuilder.build()) {
            List<Pod> pods = client.pods()
                .list()
                .getItems()
                .stream()
                .filter(item ->
                    !item.getMetadata().getName().startsWith("kube")
                    && !item.getMetadata().getName().contains("coredns")
                    && !item.getMetadata().getName().contains("etcd"))
                .collect(Collectors.toList());
            deletePodFile(pods);
        } catch (KubernetesClientException e) {
            log.error("Failed to delete the file from the container.", e);
        }
    }

    private static void deletePodFile(List<Pod> pods) {
        List<CompletableFuture<?>> futures = new ArrayList<>();
        for (Pod pod: pods) {
            List<Container> containers = pod.getSpec().getContainers();
            for (Container container : containers) {
                CompletableFuture<Void> future = CompletableFuture
                    .runAsync(() -> cleanupContainer(pod, container),
                        K8SThreadPoolUtils.getInstance().getThreadPool());
                futures.add(future);
            }
        }
        // combine all future into final allFutures
        CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));

        // Waits for all cleanup tasks; if any task throws, join raises a CompletionException to
        // the caller.
        allFutures.join();
    }

    private static void cleanupContainer(Pod pod, Container container) {
        // delete container /tmp/devkit folder
        safeRmInContainer(pod, container, "/tmp/devkit");
        // delete container /tmp/.thor_* file
        safeRmInContainer(pod, container, "/tmp/.thor_*");
    }

    /**
     * Reads the cgroup paths of PID 1: a docker, containerd or kubepods segment means this process
     * runs in a container, and a missing or unreadable file counts as not in a container.
     */
    private static boolean checkIsRunningInPodOrContainer() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/1/cgroup"))) {
            String line;
            // Check docker or containerd or kubepods in /proc/1/cgroup
            while ((line = reader.readLine()) != null) {
                if (line.contains("/docker/")
                    || line.contains("/containerd/")
                    || line.contains("/kubepods/")) {
                    return true;
                }
            }
        } catch (IOException e) {
            log.error("Failed to determine whether the container is running.");
        }
        return false;
    }

    /**
     * Returns false without uploading when either path is a symbolic link or the upload throws;
     * the file is read through a 1 MiB buffer and closed together with the client.
     */
    private static boolean safeUploadToContainer(String localPath, Pod pod, Container container, String targetPath) {
        if (!checkLocalPath(localPath)) {
            return false;
        }
        if (!checkContainerPath(pod, container, targetPath)) {
            return false;
        }
        AtomicBoolean result = new AtomicBoolean(true);

        try (KubernetesClient client = K8SClientBuilder.build();
             InputStream inputStream = new BufferedInputStream(new FileInputStream(localPath), UPLOAD_FILE_BUFFER_SIZE);) {
            client.pods()
                    .inNamespace(pod.getMetadata().getNamespace())
                    .withName(pod.getMetadata().getName())
                    .inContainer(container.getName())
                    .file(targetPath)
                    .upload(inputStream);

        } catch (KubernetesClientException | IOException e) {
            log.error("failed to upload the file to the k8s container. namespace: {}, pod name: {}," +
                            " container name: {}",
                    pod.getMetadata().getNamespace(),
                    pod.getMetadata().getName(),
                    container.getName(),
                    e);
            result.set(false);
        }

        return result.get();
    }

    private static boolean safeChmodInContainer(Pod pod, Container container, String path, String permission) {
        if (!checkContainerPath(pod, container, path)) {
            return false;
        }
        // Locale.ENGLISH keeps the formatted command independent of the default locale.
        String[] command = new String[]{"sh", "-c", String.format(Locale.ENGLISH, CHMOD_CMD_FORMAT, permission, path)};
        return execCommand(pod, container, command).isExecSuccess();
    }

    /**
     * Same guard as chmod: a path that lists as a symbolic link is left alone and the method
     * returns false.
     */
    private static boolean safeRmInContainer(Pod pod, Container container, String path) {
        if (!checkContainerPath(pod, container, path)) {
            return false;
        }
        String[] command = new String[]{"sh", "-c", String.format(Locale.ENGLISH, RM_RF_CMD_FORMAT, path)};
        return execCommand(pod, container, command).isExecSuccess();
    }

    /**
     * Files.isSymbolicLink checks the final path element itself; a missing file also passes here,
     * and the later FileInputStream then fails.
     */
    private static boolean checkLocalPath(String path) {
        if (Files.isSymbolicLink(Paths.get(path))) {
            log.error("K8sUtil check local path failed, {} is symbolic link", path);
            return false;
        }
        return true;
    }

    /**
     * Passes for a regular file, a directory or a missing path; fails for a link or for any exec
     * problem.
     */
    private static boolean checkContainerPath(Pod pod, Container container, String path) {
        if (isContainerPathSymbolicLink(pod, container, path)) {
            log.error("K8sUtil check container path failed, {} is symbolic link, namespace: {}, pod name: {}, container name: {}",
                path, pod.getMetadata().getNamespace(), pod.getMetadata().getName(), container.getName());
            return false;
        }
        return true;
    }

    /**
     * Decides from `ls -l`: a failed run whose stderr says No such file or directory means the
     * path is free (false); any other failure counts as a link (true) so callers back off; a
     * successful listing that contains `->`, as in `lrwxrwxrwx ... devkit -> /x`, is a link.
     */
    private static boolean isContainerPathSymbolicLink(Pod pod, Container container, String path) {
        String[] command = new String[]{"sh", "-c", String.format(Locale.ENGLISH, LS_L_CMD_FORMAT, path)};
        K8SClientExecResult execResult = execCommand(pod, container, command);
        K8SClientExecOutput execOutput = execResult.getExecOutput();
        if (!execResult.isExecSuccess()) {
            if (StringUtils.isNotBlank(execOutput.getError())
                && execOutput.getError().contains("No such file or directory")) {
                return false;
            }
            return true;
        }

        if (StringUtils.isNotBlank(execOutput.getOutput())
            && execOutput.getOutput().contains("->")) {
            return true;
        }
        return false;
    }

    /**
     * Runs one command in one container on a fresh client and pairs the output with a success flag
     * that starts true and is cleared by any failure signal.
     */
    private static K8SClientExecResult execCommand(Pod pod, Container container, String[] command) {
        K8SClientExecOutput execOutput = K8SClientExecOutput.builder().build();
        AtomicBoolean execSuccess = new AtomicBoolean(true);
        try (KubernetesClient client = K8SClientBuilder.build()) {
            K8SClientExecCommandWrapper commandWrapper = K8SClientExecCommandWrapper.builder()
                .client(client)
                .namespace(pod.getMetadata().getNamespace())
                .podName(pod.getMetadata().getName())
                .containerName(container.getName())
                .command(command).build();
            execOutput = executeCommand(commandWrapper, isSuccess -> execSuccess.set(isSuccess));
        } catch (KubernetesClientException e) {
            log.error("K8sUtil exec command failed. namespace: {},"
                    + " pod name: {}, container name: {}", pod.getMetadata().getNamespace(),
                pod.getMetadata().getName(), container.getName(), e);
            execSuccess.set(false);
        }
        return K8SClientExecResult.builder()
            .isExecSuccess(execSuccess.get())
            .execOutput(execOutput)
            .build();
    }

    /**
     * Attaches a listener, starts the exec writing into in-memory streams, and waits up to 1000 ms
     * for the first close, exit or failure callback. Output is read only if one arrives; stderr
     * text, a timeout or an exception reports false through the consumer, and the last two leave
     * both strings empty.
     */
    private static K8SClientExecOutput executeCommand(K8SClientExecCommandWrapper execCommandWrapper,
                                                     K8SClientExecConsumer execConsumer) {
        String out = "";
        String err = "";
        K8SClientExecListener listener = new K8SClientExecListener(execCommandWrapper.getCommand(),
            execCommandWrapper.getNamespace(),
            execCommandWrapper.getPodName(),
            execCommandWrapper.getContainerName(),
            execConsumer);
        // doExecuteCommand reads the listener from the wrapper, so it must be set before the exec
        // starts.
        execCommandWrapper.setListener(listener);
        try (ByteArrayOutputStream outStream = new ByteArrayOutputStream();
             ByteArrayOutputStream errStream = new ByteArrayOutputStream();
             ExecWatch watch = doExecuteCommand(execCommandWrapper, outStream, errStream)) {
            // Closing the watch at the end of the try ends the exec session, including one still
            // running after the timeout.
            boolean isCompleted = listener.getLatch().await(1000, TimeUnit.MILLISECONDS);
            if (isCompleted) {
                out = outStream.toString();
                log.info("K8sUtil execute command. namespace: {}, pod name: {}, container name: {}, out: {}",
                    execCommandWrapper.getNamespace(),
                    execCommandWrapper.getPodName(),
                    execCommandWrapper.getContainerName(),
                    out);
                err = errStream.toString();
                // Any stderr text counts as failure even when the exit code is 0, for example a
                // warning printed by ls.
                if (!StringUtils.isEmpty(err)) {
                    if (execConsumer != null) {
                        execConsumer.accept(false);
                    }
                }
                log.info("K8sUtil execute command. namespace: {}, pod name: {}, container name: {}, err: {}",
                    execCommandWrapper.getNamespace(),
                    execCommandWrapper.getPodName(),
                    execCommandWrapper.getContainerName(),
                    err);
            } else {
                log.error("K8sUtil execute command await timeout. namespace: {}, pod name: {}, container name: {}. command: {}",
                    execCommandWrapper.getNamespace(),
                    execCommandWrapper.getPodName(),
                    execCommandWrapper.getContainerName(),
                    execCommandWrapper.getCommand());
                if (execConsumer != null) {
                    execConsumer.accept(false);
                }
            }
        } catch (KubernetesClientException | IOException | InterruptedException e) {
            log.error("K8sUtil execute command exception. namespace: {}, pod name: {}, container name: {}. command: {}",
                execCommandWrapper.getNamespace(),
                execCommandWrapper.getPodName(),
                execCommandWrapper.getContainerName(),
                execCommandWrapper.getCommand(),
                e);
            if (execConsumer != null) {
                execConsumer.accept(false);
            }
        }
        return K8SClientExecOutput.builder().output(out).error(err).build();
    }

    private static ExecWatch doExecuteCommand(K8SClientExecCommandWrapper commandWrapper, ByteArrayOutputStream outStream, ByteArrayOutputStream errStream) {
        // Uses the wrapper's client, so the caller owns its lifetime.
        return commandWrapper.getClient().pods()
            .inNamespace(commandWrapper.getNamespace())
            .withName(commandWrapper.getPodName())
            .inContainer(commandWrapper.getContainerName())
            .writingOutput(outStream)
            .writingError(errStream)
            .usingListener(commandWrapper.getListener())
            .exec(commandWrapper.getCommand());
    }

    /**
     * Success flag plus captured output, as returned by execCommand.
     */
    @Builder
    @Setter
    @Getter
    private static class K8SClientExecResult {
        private boolean isExecSuccess;
        private K8SClientExecOutput execOutput;
    }

    @Builder
    @Setter
    @Getter
    private static class K8SClientExecOutput {
        /**
         * Captured stdout; empty on timeout or error, and null only in a default-built instance.
         */
        private String output;
        /**
         * Captured stderr; any non-empty text has already marked the exec as failed.
         */
        private String error;
    }

    @Builder
    @Setter
    @Getter
    private static class K8SClientExecCommandWrapper {
        private KubernetesClient client;
        private String namespace;
        private String podName;
        private String containerName;
        private String[] command;
        private K8SClientExecListener listener;
    }

    /**
     * Turns the exec callbacks into a one-shot latch plus failure reports: whichever of close,
     * exit or failure comes first releases the waiter, later ones do no harm, and the consumer
     * only ever receives false.
     */
    private static class K8SClientExecListener implements ExecListener {
        /**
         * Count of 1: the first callback releases the await, and further countDown calls have no
         * effect.
         */
        private final CountDownLatch latch = new CountDownLatch(1);
        private String[] command;
        private String namespace;
        private String podName;
        private String containerName;
        private final K8SClientExecConsumer consumer;

        public K8SClientExecListener(String[] command,
                                     String namespace,
                                     String podName,
                                     String containerName,
                                     K8SClientExecConsumer consumer) {
            this.command = command;
            this.namespace = namespace;
            this.podName = podName;
            this.containerName = containerName;
            this.consumer = consumer;
        }

        @Override
        public void onClose(int code, String reason) {
            log.debug("k8s client exec command close. command: {}, namespace: {}, pod name: {}, container name: {}, code: {}, reason: {}",
                String.join(" ", command), namespace, podName, containerName, code, reason);
            // Any close code other than 1000 reports failure.
            if (consumer != null &&
                code != K8S_EXEC_CLOSE_SUCCESS_CODE) {
                consumer.accept(false);
            }
            latch.countDown();
        }

        @Override
        public void onFailure(Throwable throwable, Response response) {
            log.error("k8s client exec command fail. command: {}, namespace: {}, pod name: {}, container name: {}, throwable: {}, response: {}",
                String.join(" ", command), namespace, podName, containerName, throwable, response);
            // A transport or protocol failure always reports failure.
            if (consumer != null) {
                consumer.accept(false);
            }
            latch.countDown();
        }

        @Override
        public void onExit(int code, Status status) {
            log.debug("k8s client exec command exit. command: {}, namespace: {}, pod name: {}, container name: {}, code: {}, status: {}",
                String.join(" ", command), namespace, podName, containerName, code, status);
            // A non-zero exit code reports failure; onClose may also arrive for the same exec.
            if (consumer != null &&
                code != K8S_EXEC_EXIT_SUCCESS_CODE) {
                consumer.accept(false);
            }
            latch.countDown();
        }

        public CountDownLatch getLatch() {
            return latch;
        }
    }
}
