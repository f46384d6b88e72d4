/*
 * Maps JVM process ids to containerd containers and builds the host-side commands that copy files
 * and run commands in them. getJvmContainerInfo lists every namespace with ctr ns ls, then every
 * task in each namespace with ctr -n <ns> task ls. It keeps only RUNNING tasks, keyed as
 * /namespace/name. Each pid's /proc/<pid>/cgroup is then searched for one of those keys. File
 * copies use host cp through /proc/<taskPid>/root, which is the container's root filesystem as
 * seen from the host.
 */
package com.huawei.thor.guardian.container;

import com.huawei.thor.guardian.cmd.container.CtrCmdType;
import com.huawei.thor.guardian.cmd.container.LinuxCmdType;
import com.huawei.thor.guardian.util.ContainerUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ContainerdHandler implements ContainerHandler {
    /**
     * A task is recorded only when its status column holds exactly this value.
     */
    private static final String RUNNING = "RUNNING";

    private static final String PROC_CGROUP_FORMAT = "/proc/%s/cgroup";

    /**
     * Host path to a process's root directory; the copy commands put it in front of container
     * paths.
     */
    private static final String PROC_ROOT_FORMAT = "/proc/%s/root";

    /**
     * Serves both as the map key and as the text searched for in cgroup lines; for example,
     * namespace k8s.io and task abc give /k8s.io/abc.
     */
    private static final String CONTAINER_NAMESPACE_NAME_FORMAT = "/%s/%s";

    @Override
    public Map<String, ContainerInfo> getJvmContainerInfo(Set<String> jvmIds) {
        Map<String, ContainerInfo> jvmContainerInfoMap = new HashMap<>();
        // Containers are listed first, so no cgroup file is read when no task is running.
        Map<String, ContainerInfo> containerInfoMap = getContainerInfoMap();
        if (containerInfoMap.isEmpty()) {
            log.debug("containerInfoMap empty");
            return jvmContainerInfoMap;
        }

        String containerId;
        for (String jvmId : jvmIds) {
            // An empty id means the cgroup file could not be read or named no known container.
            containerId = getContainerIdFromCgroup(jvmId, containerInfoMap);
            if (containerId.isEmpty()) {
                continue;
            }

            if (containerInfoMap.get(containerId) == null) {
                log.debug("containerId dismatch, containerId :{}, containerInfoMap :{}",
                        containerId, containerInfoMap);
                continue;
            }

            jvmContainerInfoMap.put(jvmId, containerInfoMap.get(containerId));
        }

        return jvmContainerInfoMap;
    }

    /**
     * 列出namespace下的容器
     *
     * @return Map<String, ContainerInfo>  ["容器id" : ContainerInfo]
     */
    private Map<String, ContainerInfo> getContainerInfoMap() {
        Map<String, ContainerInfo> containerInfoMap = new HashMap<>();
        String[] nsLsCmd = {CtrCmdType.BASE_CMD.getCmd(), CtrCmdType.NS.getCmd(),
                CtrCmdType.LS.getCmd()};
        String[] namespaceInfos = ContainerUtil.executeQueryCmd(nsLsCmd);
        // The first output line is a header, so fewer than two lines means no namespace was
        // listed.
        if (namespaceInfos.length < 2) {
            log.debug("containerd namespace is null");
            return containerInfoMap;
        }

        String taskNamespace;
        String[] taskLsCmd;
        String[] taskInfos;
        String containerId;
        for (int i = 1; i < namespaceInfos.length; i++) {
            String[] namespaceInfoArr = namespaceInfos[i].split("\\s+");
            if (namespaceInfoArr.length < 1) {
                log.debug("containerd namespace info error, namespaceInfoArr : {}", (Object) namespaceInfoArr);
                continue;
            }
            taskNamespace = namespaceInfoArr[0];

            // -n comes right after ctr, before the task subcommand, so it selects the namespace
            // for the listing.
            taskLsCmd = new String[]{CtrCmdType.BASE_CMD.getCmd(), "-n",
                    taskNamespace, CtrCmdType.TASK.getCmd(), CtrCmdType.LS.getCmd()};
            taskInfos = ContainerUtil.executeQueryCmd(taskLsCmd);
            if (taskInfos.length < 2) {
                log.debug("containerd task is null, namespace : {}", taskNamespace);
                continue;
            }

            for (int j = 1; j < taskInfos.length; j++) {
                // Columns used are [0] task name, [1] pid and [2] status, hence the minimum of
                // three; for example, row "abc 4321 RUNNING" in k8s.io becomes key /k8s.io/abc
                // with name abc and pid 4321.
                String[] taskInfoArr = taskInfos[j].split("\\s+");
                if (taskInfoArr.length < 3) {
                    log.debug("containerd task info error, namespace : {}, taskInfoArr : {}",
                            taskNamespace, taskInfoArr);
                    continue;
                }
                if (!RUNNING.equals(taskInfoArr[2])) {
                    continue;
                }

                containerId = String.format(Locale.ENGLISH, CONTAINER_NAMESPACE_NAME_FORMAT,
                        taskNamespace, taskInfoArr[0]);
                // The pod fields stay null. The task pid is stored because the copy commands build
                // /proc/<pid>/root from it.
                containerInfoMap.put(containerId,
                        new ContainerInfo(containerId, taskInfoArr[0], null, null, taskNamespace, taskInfoArr[1]));
            }
        }

        return containerInfoMap;
    }

    /**
     * 获取containerId
     * 根据 /proc/${pid}/cgroup文件中是 CONTAINER_NAMESPACE_NAME_FORMAT 格式
     *
     * @param pid             jvm id
     * @param containerInfoMap 现有容器信息
     * @return 容器ID
     */
    private String getContainerIdFromCgroup(String pid, Map<String, ContainerInfo> containerInfoMap) {
        try {
            // An IOException, for instance when the process has already exited, is caught below
            // and yields an empty id.
            List<String> allLines = Files.readAllLines(Paths.get(String.format(Locale.ENGLISH, PROC_CGROUP_FORMAT, pid)));
            String containerId;
            // Each known container is tried in turn against all the cgroup lines, and the first
            // one that matches is returned.
            for (Map.Entry<String, ContainerInfo> entry : containerInfoMap.entrySet()) {
                containerId = getContainerIdFromCgroupLines(allLines, entry.getValue());
                if (!"".equals(containerId)) {
                    return containerId;
                }
            }
        } catch (IOException e) {
            log.warn("fail to get containerid from cgroup, pid: {}, cause:{}", pid, e.getMessage());
            return "";
        }

        return "";
    }

    /**
     * Rebuilds /namespace/name from the record and looks for it as a substring of each line, not
     * as an exact match. It returns the record's id, which is also its map key.
     */
    private String getContainerIdFromCgroupLines(List<String> allLines, ContainerInfo containerInfo) {
        for (String line : allLines) {
            if (line.contains(String.format(CONTAINER_NAMESPACE_NAME_FORMAT,
                    containerInfo.getNamespace(), containerInfo.getName()))) {
                return containerInfo.getId();
            }
        }

        return "";
    }

    @Override
    public boolean checkCmd(String[] cmd) {
        // A command is approved when any of its tokens, not just the first, is ctr, systemctl or
        // cp.
        return Arrays.asList(cmd).contains(CtrCmdType.BASE_CMD.getCmd())
                || Arrays.asList(cmd).contains(LinuxCmdType.SYSTEMCTL.getCmd())
                || Arrays.asList(cmd).contains(LinuxCmdType.CP.getCmd());
    }

    /**
     * 获得拷贝文件到容器的命令
     *
     * @param containerInfo 容器信息
     * @param sourcePath    源文件路径
     * @param destPath      目标文件路径
     * @return 命令
     */
    @Override
    public String[] getCopyFilesToContainerCmd(ContainerInfo containerInfo, String sourcePath, String destPath) {
        // The destination is resolved from the host side; for example, pid 4321 and tmp/x give
        // /proc/4321/root/tmp/x.
        String realDestPath = String.format(PROC_ROOT_FORMAT, containerInfo.getPid()) + File.separator + destPath;
        // linux下文件目录分隔符是/ 若destPath以/开头，则realDestPath中两个/

        File sourceFile = new File(sourcePath);
        // If the host source is missing, an empty array is returned instead of a command.
        if (!sourceFile.exists()) {
            return new String[0];
        }

        // -r copies directories recursively, and -d copies symbolic links as links instead of
        // following them.
        return new String[]{LinuxCmdType.CP.getCmd(), "-rd", sourcePath, realDestPath};
    }

    /**
     * 获得从容器中拷贝文件的命令
     *
     * @param containerInfo 容器信息
     * @param destPath      拷贝至宿主机目标文件路径
     * @param sourcePath    容器中源文件路径
     * @return 命令
     */
    @Override
    public String[] getCopyFilesFromContainerCmd(ContainerInfo containerInfo, String destPath, String sourcePath) {
        // The existence check goes through /proc/<pid>/root, so it looks at the container's file,
        // not a host file at the same path.
        String realsourcePath = String.format(PROC_ROOT_FORMAT, containerInfo.getPid()) + File.separator + sourcePath;

        File realSourceFile = new File(realsourcePath);
        if (!realSourceFile.exists()) {
            return new String[0];
        }

        return new String[]{LinuxCmdType.CP.getCmd(), "-rd", realsourcePath, destPath};
    }

    @Override
    public String[] getContainerExecCmd(ContainerInfo containerInfo) {
        // Each call makes a new random exec id, so several execs in one task get distinct ids. The
        // command to run inside the container is not part of this array.
        return new String[]{CtrCmdType.BASE_CMD.getCmd(), "-n", containerInfo.getNamespace(),
                CtrCmdType.TASK.getCmd(), CtrCmdType.EXEC.getCmd(), "--exec-id",
                UUID.randomUUID().toString(), containerInfo.getName()};
    }

    @Override
    public boolean isCopyFilesFromContainerIncludeDirectory() {
        // Matches the recursive -r flag that the copy command uses, so directory sources are
        // supported.
        return true;
    }

    @Override
    public boolean isCopyFilesFromContainerNeedSetName() {
        return false;
    }

    @Override
    public boolean checkConfig() {
        // No containerd-specific configuration is checked.
        return true;
    }

}
