/*
 * Maps JVM pids to Docker containers and builds docker cp and exec command lines.
 * getJvmContainerInfo lists containers with docker ps, then runs docker top on each one. Every
 * listed pid that is among the requested JVM ids is recorded. The scan stops once the number of
 * matches equals the number of requested ids. Only the container id and name are filled in
 * ContainerInfo.
 */
package com.huawei.thor.guardian.container;

import com.huawei.thor.guardian.cmd.container.DockerCmdType;
import com.huawei.thor.guardian.cmd.container.LinuxCmdType;
import com.huawei.thor.guardian.util.ContainerUtil;
import com.huawei.thor.profiler.util.Strings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DockerHandler implements ContainerHandler {
    @Override
    public Map<String, ContainerInfo> getJvmContainerInfo(Set<String> jvmIds) {
        Map<String, ContainerInfo> jvmContainerInfoMap = new HashMap<>();
        String[] cmd = {DockerCmdType.BASE_CMD.getCmd(), DockerCmdType.PS.getCmd()};
        String[] containerInfos = ContainerUtil.executeQueryCmd(cmd);
        // The first line of docker ps output is a header, so fewer than two lines means no
        // container rows.
        if (containerInfos.length < 2) {
            return jvmContainerInfoMap;
        }

        String[] infoArr;
        int matchedCount = 0;
        for (int i = 1; i < containerInfos.length; i++) {
            // Splits on single spaces, so padding turns into empty tokens: [0] is the container id
            // and the last element is the final column, NAMES.
            infoArr = containerInfos[i].split(" ");
            matchedCount +=
                    execDockerTopCmdAndBuildData(infoArr[0], infoArr[infoArr.length - 1], jvmIds, jvmContainerInfoMap);
            // Early exit: if two ids are requested and both are found in the first container,
            // docker top is skipped for the rest.
            if (jvmIds.size() == matchedCount) {
                break;
            }
        }

        return jvmContainerInfoMap;
    }

    private int execDockerTopCmdAndBuildData(String containerId, String dockerContainerName,
                                             Set<String> jvmIds, Map<String, ContainerInfo> jvmContainerInfoMap) {
        String[] cmd = {DockerCmdType.BASE_CMD.getCmd(), DockerCmdType.TOP.getCmd(), containerId};
        String[] dockerPidInfos = ContainerUtil.executeQueryCmd(cmd);
        // The first line of docker top output is a header row.
        if (dockerPidInfos.length < 2) {
            return 0;
        }

        int matchedCount = 0;
        String pid;
        for (int i = 1; i < dockerPidInfos.length; i++) {
            // docker top rows start with the UID column, and the pid is read from the column after
            // it.
            pid = findPid(dockerPidInfos[i]);
            if (jvmIds.contains(pid)) {
                ++matchedCount;
                jvmContainerInfoMap.put(pid, new ContainerInfo(containerId, dockerContainerName, null, null, null, null));
            }
        }

        return matchedCount;
    }

    /**
     * Skips token 0 and returns the first non-blank token after it; for example, "root    1234
     * ..." splits into ["root", "", "", "", "1234", ...] and gives 1234.
     */
    private String findPid(String info) {
        String[] infoArr = info.split(" ");
        for (int i = 1; i < infoArr.length; i++) {
            if (Strings.isNotEmpty(infoArr[i])) {
                return infoArr[i];
            }
        }

        return "";
    }

    @Override
    public boolean checkCmd(String[] cmd) {
        // Approves commands that contain docker or systemctl anywhere among their tokens; unlike
        // the containerd handler, cp is not accepted.
        return Arrays.asList(cmd).contains(DockerCmdType.BASE_CMD.getCmd())
                || Arrays.asList(cmd).contains(LinuxCmdType.SYSTEMCTL.getCmd());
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
        // docker cp addresses a container path as <id>:<path>; for example, id abc123 and /tmp/x
        // give abc123:/tmp/x.
        return new String[]{DockerCmdType.BASE_CMD.getCmd(), DockerCmdType.CP.getCmd(),
                sourcePath, containerInfo.id + ":" + destPath};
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
        // The container path is the source here, and no existence check is made before the command
        // is built.
        return new String[]{DockerCmdType.BASE_CMD.getCmd(), DockerCmdType.CP.getCmd(),
                containerInfo.id + ":" + sourcePath, destPath};
    }

    @Override
    public String[] getContainerExecCmd(ContainerInfo containerInfo) {
        // -i keeps stdin attached; the command to run inside the container is not part of this
        // array.
        return new String[]{DockerCmdType.BASE_CMD.getCmd(), DockerCmdType.EXEC.getCmd(), "-i", containerInfo.id};
    }

    @Override
    public boolean isCopyFilesFromContainerIncludeDirectory() {
        return true;
    }

    @Override
    public boolean isCopyFilesFromContainerNeedSetName() {
        return false;
    }

    @Override
    public boolean checkConfig() {
        return true;
    }
}
