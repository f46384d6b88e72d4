/*
 * Maps JVM process ids to Kubernetes container details, and builds the commands that copy files
 * into or out of those containers and exec into them. getJvmContainerInfo first calls
 * getContainerInfoMap, which lists pods through getPods, then runs the CRI ps listing and joins
 * each container row to its pod by pod ID. The locate methods find the header row and column
 * positions of each listing. Each JVM id is then read as a process id; its /proc cgroup file gives
 * a 13-character container ID through the two cgroup parsers, and that ID is looked up in the
 * joined map.
 */
package com.huawei.thor.guardian.container;

import com.huawei.thor.guardian.cmd.CmdExecutor;
import com.huawei.thor.guardian.cmd.CmdResponse;
import com.huawei.thor.guardian.cmd.container.ContainerCmdExecutor;
import com.huawei.thor.guardian.cmd.container.CriCmdType;
import com.huawei.thor.guardian.cmd.container.DefaultContainerCmdExecutor;
import com.huawei.thor.guardian.cmd.container.KubernetesCmdType;
import com.huawei.thor.guardian.cmd.container.LinuxCmdType;
import com.huawei.thor.guardian.entity.K8SContainerInfoIndex;
import com.huawei.thor.guardian.entity.K8SPodInfoIndex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * K8S容器句柄
 */
@Slf4j
public class K8SHandler implements ContainerHandler {
    /**
     * Filled with a process id, this gives the path of that process's cgroup file, which
     * getContainerIdFromCgroup reads.
     */
    private static final String PROC_CGROUP_FORMAT = "/proc/%s/cgroup";

    private static final String PROC_CGROUP_K8S_CORE_KEYWORD = "kubepods";
    private static final String PROC_CGROUP_K8S_KEYWORD_1 = "/kubepods/";   // /proc/{pid}/cgroup中包含这个关键词
    /**
     * Unlike the keyword above it, this also matches /kubepods followed by a character other than
     * a slash; getContainerIdFromCgroupCaseTwo tests lines against it.
     */
    private static final String PROC_CGROUP_K8S_KEYWORD_2 = "/kubepods";   // /proc/{pid}/cgroup中包含这个关键词

    /**
     * These markers come before the container ID inside one cgroup path segment;
     * getContainerIdFromCgroupCaseTwo keeps the text after the first of them found in a segment,
     * checked in the order declared here.
     */
    private static final String CRI_CONTAINERD_KEYWORD_1 = "cri-containerd:";   // /proc/{pid}/cgroup中包含这个关键词
    private static final String CRI_CONTAINERD_KEYWORD_2 = "cri-containerd-";   // /proc/{pid}/cgroup中包含这个关键词
    private static final String DOCKER_KEYWORD = "docker-";   // /proc/{pid}/cgroup中包含这个关键词

    /**
     * Every getJvmContainerInfo call shares this executor, while getContainerInfoMap accepts any
     * executor so the listing commands can be run through another one.
     */
    private static final ContainerCmdExecutor CONTAINER_CMD_EXECUTOR = new DefaultContainerCmdExecutor();

    /**
     * Returns only the JVM ids whose cgroup container ID matches a container found in both CRI
     * listings; ids outside Kubernetes or with no listed container are left out, and an empty
     * listing returns an empty map before any cgroup file is read.
     */
    @Override
    public Map<String, ContainerInfo> getJvmContainerInfo(Set<String> jvmIds) {
        Map<String, ContainerInfo> jvmContainerInfoMap = new HashMap<>();
        Map<String, ContainerInfo> containerInfoMap = getContainerInfoMap(CONTAINER_CMD_EXECUTOR);
        if (containerInfoMap.isEmpty()) {
            return jvmContainerInfoMap;
        }
        for (String jvmId : jvmIds) {
            // The JVM id is used as a process id under /proc, and an unreadable cgroup file yields
            // an empty ID.
            String containerId = getContainerIdFromCgroup(jvmId);
            if (containerId.isEmpty()) {
                // 没有容器id，代表容器非k8s容器
                continue;
            }
            // Keys come from the ID column of the ps listing, so a match needs that column to show
            // the same 13-character prefix that the cgroup parsers return.
            if (null == containerInfoMap.get(containerId)) {
                log.info("container id dismatch, container id: {}, container info map: {}", containerId, containerInfoMap);
                continue;
            }
            log.info("container id match, container id: {}, container info map: {}", containerId, containerInfoMap);
            jvmContainerInfoMap.put(jvmId, containerInfoMap.get(containerId));
        }
        return jvmContainerInfoMap;
    }

    /**
     * Pods are listed first because a container row is kept only when its pod ID is a key of the
     * pod map; the result is keyed by container ID and stays empty when there are no pods or no ps
     * header row.
     */
    public Map<String, ContainerInfo> getContainerInfoMap(ContainerCmdExecutor executor) {
        Map<String, ContainerInfo> containerInfoMap = new HashMap<>();
        Map<String, PodInfo> podInfoMap = getPods(executor);
        if (podInfoMap.isEmpty()) {
            return containerInfoMap;
        }
        String[] cmd = {CriCmdType.BASE_CMD.getCmd(), CriCmdType.PS.getCmd()};
        String[] containerInfoArr = executor.execute(cmd);
        K8SContainerInfoIndex containerInfoIndex = locateContainerInfoIndex(containerInfoArr);
        if (-1 == containerInfoIndex.getFirstLineNum()) {
            return containerInfoMap;
        }
        int firstLineNum = containerInfoIndex.getFirstLineNum();
        int podIdIndex = containerInfoIndex.getPodIdIndex();
        // A row whose CREATED value has three words has one token more than the header; columns
        // after CREATED are counted from the end of the row.
        int rowLength = containerInfoArr[firstLineNum].trim().split(" +").length + 1;
        // Example with header CONTAINER IMAGE CREATED STATE NAME ATTEMPT POD ID: eight tokens give
        // rowLength 9, and the row cid img 5 minutes ago Running web 0 pod1 has nine tokens, so
        // the pod ID is token 9-8=1 from the end and the name is token 9-6=3.
        for (int index = firstLineNum + 1; index < containerInfoArr.length; index++) {
            String[] infoArr = containerInfoArr[index].trim().split(" +");
            // Rows with fewer than seven tokens are logged and skipped rather than indexed.
            if (infoArr.length < 7) {
                log.error("container info error, container info arr: {}", (Object) infoArr);
                continue;
            }
            String podId = findContentFromInfoArr(infoArr, rowLength - podIdIndex);
            if (!podInfoMap.containsKey(podId)) {
                log.error("container pod info is unknown, pod id: {}, pod info map: {}", podId, podInfoMap);
                continue;
            }
            // The container ID is read by its position from the start, not from the end, which
            // holds while its column comes before CREATED and POD ID.
            String containerId = infoArr[containerInfoIndex.getContainerIdIndex()];
            containerInfoMap.put(containerId, new ContainerInfo(containerId,
                    findContentFromInfoArr(infoArr, rowLength - containerInfoIndex.getContainerNameIndex()),
                    podId, podInfoMap.get(podId).getPodName(), podInfoMap.get(podId).getNamespace(), null));
        }
        return containerInfoMap;
    }

    // 取获取行数，从后往前数非空字符串
    private String findContentFromInfoArr(String[] infoArr, int count) {
        // Returns the count-th non-blank token counted back from the last one, so count 1 is the
        // last token; a count of zero or less, or one larger than the number of non-blank tokens,
        // logs an error and returns an empty string.
        int matchCount = 0;
        for (int i = infoArr.length - 1; i >= 0; i--) {
            // 跳过为空的情况
            if (null == infoArr[i] || infoArr[i].trim().isEmpty()) {
                continue;
            } else {
                matchCount += 1;
            }
            if (matchCount == count) {
                return infoArr[i].trim();
            }
        }
        log.error("fail to find content from infoArr, infoArr : {}, count :{}", infoArr, count);
        return "";
    }

    /**
     * Maps each pod ID to a PodInfo with the pod's name and namespace; an empty map means there
     * was no POD ID header or no row after it.
     */
    private Map<String, PodInfo> getPods(ContainerCmdExecutor executor) {
        Map<String, PodInfo> podInfoMap = new HashMap<>();
        String[] cmd = {CriCmdType.BASE_CMD.getCmd(), CriCmdType.PODS.getCmd()};
        String[] podInfoArr = executor.execute(cmd);
        K8SPodInfoIndex podInfoIndex = locatePodInfoIndex(podInfoArr);
        if (-1 == podInfoIndex.getFirstLineNum()) {
            return podInfoMap;
        }
        int firstLineNum = podInfoIndex.getFirstLineNum();
        // A row whose CREATED value has three words has one token more than the header; columns
        // after CREATED are counted from the end of the row.
        int rowLength = podInfoArr[firstLineNum].trim().split(" +").length + 1;
        // 找到实际的下标，去掉固定的第一行
        for (int index = firstLineNum + 1; index < podInfoArr.length; index++) {
            String[] infoArr = podInfoArr[index].trim().split(" +");
            // Rows shorter than four tokens are logged and skipped.
            if (infoArr.length < 4) {
                log.error("pod info error, pod info arr: {}", (Object) infoArr);
                continue;
            }
            // The pod ID is read by its position from the start, e.g. token 0 for a header that
            // begins with POD ID.
            String podId = infoArr[podInfoIndex.getPodIdIndex()];
            podInfoMap.put(podId, new PodInfo(podId,
                    findContentFromInfoArr(infoArr,rowLength - podInfoIndex.getPodNameIndex()),
                    findContentFromInfoArr(infoArr,rowLength - podInfoIndex.getPodNamespaceIndex())));
        }
        return podInfoMap;
    }

    /**
     * Turns header positions into row positions: with header POD ID CREATED STATE NAME NAMESPACE
     * ATTEMPT RUNTIME, NAME at 4 becomes 4+2-1=5 and NAMESPACE at 5 becomes 6, which matches the
     * row abc 2 hours ago Ready web default 0 (default), where web is token 5 and default is token
     * 6.
     */
    private K8SPodInfoIndex locatePodInfoIndex(String[] podInfos) {
        // 因系统版本的差异性，无法配置文件中直接写入index值，所以需动态识别
        // 首先获取到包含podid的位置
        int firstLineNum = -1;
        // The header is the first line containing POD ID; when there is none, or it is the last
        // line, firstLineNum -1 is returned and callers treat that as no data.
        for (int index = 0; index < podInfos.length; index++) {
            if (podInfos[index].contains("POD ID")) {
                firstLineNum = index;
                break;
            }
        }
        if (-1 == firstLineNum || firstLineNum == podInfos.length - 1) {
            log.info("pod info index is unknown");
            return K8SPodInfoIndex.builder().firstLineNum(-1).build();
        }
        // A column missing from the header keeps index 0.
        int createdIndex = 0;
        int podIdIndex = 0;
        int podNameIndex = 0;
        int podNamespaceIndex = 0;
        // 获取第一行的对应index
        String[] firstLineInfoArr = podInfos[firstLineNum].trim().split(" +");
        for (int index = 0; index < firstLineInfoArr.length; index++) {
            if (java.util.Objects.equals("CREATED", firstLineInfoArr[index])) {
                createdIndex = index;
            }
            if (java.util.Objects.equals("NAME", firstLineInfoArr[index])) {
                podNameIndex = index;
            }
            if (java.util.Objects.equals("NAMESPACE", firstLineInfoArr[index])) {
                podNamespaceIndex = index;
            }
            // The bound keeps index + 1 inside the array while looking for the two-token POD ID
            // heading.
            if (index <= firstLineInfoArr.length - 2) {
                if (java.util.Objects.equals("POD", firstLineInfoArr[index]) &&
                        java.util.Objects.equals("ID", firstLineInfoArr[index + 1])) {
                    podIdIndex = index;
                }
            }
        }
        // created之后的列，内容比表头多出2列，index需+2
        if (podIdIndex > createdIndex) {
            podIdIndex += 2;
        }
        if (podNameIndex > createdIndex) {
            podNameIndex += 2;
        }
        if (podNamespaceIndex > createdIndex) {
            podNamespaceIndex += 2;
        }
        // pod id占两列，内容只占一列，后面的index要-1
        if (podNameIndex > podIdIndex) {
            podNameIndex--;
        }
        if (podNamespaceIndex > podIdIndex) {
            podNamespaceIndex--;
        }
        return K8SPodInfoIndex.builder().firstLineNum(firstLineNum)
                .podIdIndex(podIdIndex).podNameIndex(podNameIndex).podNamespaceIndex(podNamespaceIndex).build();
    }

    /**
     * Maps header positions to row positions in the same way as for pods, but the header is the
     * first line containing CONTAINER anywhere, and for NAME or a repeated POD ID the last
     * occurrence wins because later matches overwrite earlier ones.
     */
    private K8SContainerInfoIndex locateContainerInfoIndex(String[] containerInfos) {
        int firstLineNum = -1;
        for (int index = 0; index < containerInfos.length; index++) {
            if (containerInfos[index].contains("CONTAINER")) {
                firstLineNum = index;
                break;
            }
        }
        if (-1 == firstLineNum || firstLineNum == containerInfos.length - 1) {
            log.info("container info index is unknown");
            return K8SContainerInfoIndex.builder().firstLineNum(-1).build();
        }
        int createdIndex = 0;
        int containerIdIndex = 0;
        int containerNameIndex = 0;
        int podIdIndex = 0;
        String[] firstLineInfoArr = containerInfos[firstLineNum].trim().split(" +");
        for (int index = 0; index < firstLineInfoArr.length; index++) {
            if (java.util.Objects.equals("CREATED", firstLineInfoArr[index])) {
                createdIndex = index;
            }
            if (java.util.Objects.equals("CONTAINER", firstLineInfoArr[index])) {
                containerIdIndex = index;
            }
            if (java.util.Objects.equals("NAME", firstLineInfoArr[index])) {
                containerNameIndex = index;
            }
            if (index <= firstLineInfoArr.length - 2) {
                if (java.util.Objects.equals("POD", firstLineInfoArr[index]) &&
                        java.util.Objects.equals("ID", firstLineInfoArr[index + 1])) {
                    podIdIndex = index;
                }
            }
        }
        // created之后的列，内容比表头多出2列，index需+2
        if (containerIdIndex > createdIndex) {
            containerIdIndex += 2;
        }
        if (containerNameIndex > createdIndex) {
            containerNameIndex += 2;
        }
        if (podIdIndex > createdIndex) {
            podIdIndex += 2;
        }
        // pod id占两列，内容只占一列，后面的index要-1
        if (containerIdIndex > podIdIndex) {
            containerIdIndex--;
        }
        if (containerNameIndex > podIdIndex) {
            containerNameIndex--;
        }
        return K8SContainerInfoIndex.builder().firstLineNum(firstLineNum).containerIdIndex(containerIdIndex).
                containerNameIndex(containerNameIndex).podIdIndex(podIdIndex).build();
    }

    /**
     * Tries case one and then case two on each cgroup line and returns the first non-blank ID;
     * when no line matches or the file can't be read the result is empty, which callers treat as a
     * container outside Kubernetes.
     */
    private String getContainerIdFromCgroup(String pid) {
        String containerId = "";
        try {
            List<String> cgroupAllLines = Files.readAllLines(
                    Paths.get(String.format(Locale.ENGLISH, PROC_CGROUP_FORMAT, pid)));
            for (String line : cgroupAllLines) {
                containerId = getContainerIdFromCgroupCaseOne(line);
                if (StringUtils.isNotBlank(containerId)) {
                    return containerId;
                }
                containerId = getContainerIdFromCgroupCaseTwo(line);
                if (StringUtils.isNotBlank(containerId)) {
                    return containerId;
                }
            }
        } catch (IOException e) {
            log.warn("failed to get container id from cgroup, pid: {}, cause: {}", pid, e.getMessage());
        }
        return containerId;
    }

    /**
     * For a line containing /kubepods/, returns the first 13 characters of the last
     * slash-separated segment; for the first sample below that is 0aa824669f8b0.
     */
    public String getContainerIdFromCgroupCaseOne(String line) {
        if (line.contains(PROC_CGROUP_K8S_KEYWORD_1)) {
            // 内容示例：0::/kubepods/burstable/pod9d8f9bf8-066d-4855-ad0c-8b6e40b63f49/0aa824669f8b0b735e32659faacf3a55395a8b727e6428fed22ff0ee4001565d
            // 0::/kubepods/besteffort/pod74b5ca0c-450b-4e95-9f72-dc154751f952/1340c3583336
            String[] dataArr = line.split("/");
            // 获取最后一项即(cgroup/文件夹名称)
            // .substring(0, 13)截取前13位
            return dataArr[dataArr.length - 1].substring(0, 13);
        }
        return "";
    }

    /**
     * Only reached for lines that case one left unresolved; it scans the slash-separated segments
     * in order and, in the first segment holding a runtime marker, returns the first 13 characters
     * after that marker, e.g. cri-containerd-f7567af43c0c6... gives f7567af43c0c6, and a trailing
     * suffix such as .scope falls outside that cut.
     */
    public String getContainerIdFromCgroupCaseTwo(String line) {
        if (!line.contains(PROC_CGROUP_K8S_KEYWORD_2)) {
            return "";
        }
        // 尝试适用cri-contains的情况；1:name=systemd:/kubepods/besteffort/pod919c10ec-eae4-46e7-83df-d0ab3a33bfc3/cri-containerd-f7567af43c0c6b3f6fa8edd861ded23b8c017da0410dfcde34811a9bee4630b4
        String[] dataArr = line.split("/");
        for (int index = 0; index < dataArr.length; index++) {
            if (dataArr[index].contains(CRI_CONTAINERD_KEYWORD_1)) {
                String[] subDataArr = dataArr[index].split(CRI_CONTAINERD_KEYWORD_1);
                return subDataArr[subDataArr.length - 1].substring(0, 13);
            }
            if (dataArr[index].contains(CRI_CONTAINERD_KEYWORD_2)) {
                String[] subDataArr = dataArr[index].split(CRI_CONTAINERD_KEYWORD_2);
                return subDataArr[subDataArr.length - 1].substring(0, 13);
            }
            if (dataArr[index].contains(DOCKER_KEYWORD)) {
                String[] subDataArr = dataArr[index].split(DOCKER_KEYWORD);
                return subDataArr[subDataArr.length - 1].substring(0, 13);
            }
        }
        return "";
    }

    @Override
    public boolean checkCmd(String[] command) {
        // Array elements are compared whole, so the result is true only when one element equals
        // the CRI base command, the Kubernetes base command or the SYSTEMCTL entry; a longer
        // string that merely contains one of them does not count.
        return Arrays.asList(command).contains(CriCmdType.BASE_CMD.getCmd()) ||
                Arrays.asList(command).contains(KubernetesCmdType.BASE_CMD.getCmd()) ||
                Arrays.asList(command).contains(LinuxCmdType.SYSTEMCTL.getCmd());
    }

    /**
     * k8s命令格式如下：kubectl cp sourcePath podName:destPath -n namespace -c containName
     *
     * @return 拷贝命令
     */
    @Override
    public String[] getCopyFilesToContainerCmd(ContainerInfo containerInfo, String sourcePath, String destPath) {
        // Copying needs the pod name and namespace as well as the container name, which is why
        // getContainerInfoMap fills them from the pod listing.
        return new String[]{KubernetesCmdType.BASE_CMD.getCmd(), KubernetesCmdType.CP.getCmd(), sourcePath,
                containerInfo.podName + ":" + destPath, "-n", containerInfo.namespace, "-c", containerInfo.name};
    }

    @Override
    public String[] getCopyFilesFromContainerCmd(ContainerInfo containerInfo, String destPath, String filePath) {
        // This is the same cp form in reverse: the pod path is the source, and destPath, placed
        // last after the flags, is the local target.
        return new String[]{
                KubernetesCmdType.BASE_CMD.getCmd(), KubernetesCmdType.CP.getCmd(),
                containerInfo.podName + ":" + filePath,
                "-n", containerInfo.namespace, "-c", containerInfo.name, destPath};
    }

    @Override
    public String[] getContainerExecCmd(ContainerInfo containerInfo) {
        // The container is targeted by the ID key from the ps listing rather than by pod and
        // container name.
        return new String[]{CriCmdType.BASE_CMD.getCmd(), CriCmdType.EXEC.getCmd(), "-i", containerInfo.id};
    }

    @Override
    public boolean isCopyFilesFromContainerIncludeDirectory() {
        return false;
    }

    @Override
    public boolean isCopyFilesFromContainerNeedSetName() {
        return true;
    }

    @Override
    public boolean checkConfig() {
        // 检查一下当前是否有K8S配置，执行kubectl cluster-info命令，如果退出码为0，则有配置
        Optional<CmdResponse> optional = CmdExecutor.executeCommandNoUsedThreadPool(Arrays.asList(
                KubernetesCmdType.BASE_CMD.getCmd(), KubernetesCmdType.CLUSTER_INFO.getCmd()));
        // An empty Optional also returns false, so only a response with exit code 0 counts as
        // configured.
        if (!optional.isPresent()) {
            return false;
        }
        return 0 == optional.get().getExit();
    }
}
