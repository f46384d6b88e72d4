/*
 * Abstracts one container runtime. Callers find which jvm pids run in containers, then build
 * runtime-specific command arrays to exec into a container or to copy files to and from it, with
 * checkCmd and checkConfig as guards.
 */
package com.huawei.thor.guardian.container;

import java.util.Map;
import java.util.Set;

/**
 * Container runtime specific commands and lookups used by the guardian.
 */
public interface ContainerHandler {
    /**
     * Maps each given host pid that runs in a container to the information of that container.
     *
     * @param jvmIds host pids of the jvms
     * @return container information keyed by pid
     */
    Map<String, ContainerInfo> getJvmContainerInfo(Set<String> jvmIds);

    /**
     * Checks that the command is one this runtime is allowed to run.
     *
     * @param cmd command and arguments
     * @return whether the command may run
     */
    boolean checkCmd(String[] cmd);

    String[] getCopyFilesToContainerCmd(ContainerInfo containerInfo, String sourcePath, String destPath);

    /**
     * Here destPath comes before sourcePath, the reverse of the copy-to method.
     */
    String[] getCopyFilesFromContainerCmd(ContainerInfo containerInfo, String destPath, String sourcePath);

    String[] getContainerExecCmd(ContainerInfo containerInfo);

    boolean isCopyFilesFromContainerIncludeDirectory();

    boolean isCopyFilesFromContainerNeedSetName();

    boolean checkConfig();
}
