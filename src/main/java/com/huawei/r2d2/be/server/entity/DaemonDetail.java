/*
 * Builds a flat detail view of a daemon by merging its logical identity (id, name, owner) with
 * runtime data from its physical guardian, when one is attached. buildFromDaemon first fills the
 * logical fields through setLogicInfo. It then either marks the detail as disconnected or copies
 * the connection, JVM, container and deploy-message data through setPhysicalInfo. The JVM set
 * keeps a fixed sorted order, and the namespaces are derived from the same JVM list.
 */
package com.huawei.r2d2.be.server.entity;

import com.huawei.r2d2.be.guardian.DeployMsgService;
import com.huawei.r2d2.be.server.websocket.event.GuardianDeployMessage;
import com.huawei.thor.dto.UserDto;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DaemonDetail {
    private String id;
    private String physicalId;
    private String name;
    private String ip;
    private String sshUser;
    private Integer sshPort;
    private String fingerprint;
    private UserDto owner;
    private GuardianRunningState state;
    private String cause;
    private Set<Jvm> jvms;
    private Set<String> namespaces;
    private Boolean isRunningInContainer;
    private String containerId;
    private GuardianDeployMessage msg;

    /**
     * Without a physical guardian, fields such as ip, sshPort, jvms, namespaces and msg stay null,
     * while state, cause and the container flag get fixed disconnected values.
     */
    public static DaemonDetail buildFromDaemon(Daemon daemon) {
        DaemonDetail daemonDetail = setLogicInfo(daemon);
        PhysicalGuardian pGuardian = daemon.getPhysicalGuardian();
        if (pGuardian == null) {
            daemonDetail.setState(GuardianRunningState.DISCONNECTED);
            daemonDetail.setCause("the guardian thread of remote host does not exist.");
            daemonDetail.setIsRunningInContainer(false);
        } else {
            setPhysicalInfo(daemonDetail, pGuardian);
        }
        return daemonDetail;
    }

    private static void setPhysicalInfo(DaemonDetail daemonDetail, PhysicalGuardian pGuardian) {
        daemonDetail.setPhysicalId(pGuardian.getPhysicalId());
        daemonDetail.setSshUser(pGuardian.getSshUser());
        daemonDetail.setSshPort(pGuardian.getSshPort());
        daemonDetail.setFingerprint(pGuardian.getFingerprint());
        daemonDetail.setIp(pGuardian.getIp());
        daemonDetail.setState(pGuardian.getState());
        daemonDetail.setCause(pGuardian.getCause());
        
        // 对jvms按namespace、podName、containerName、name进行升序排序
        Set<Jvm> sortedJvms = pGuardian.getJvms().stream()
            .sorted(Comparator.comparing(Jvm::getNamespace)
                .thenComparing(Jvm::getPodName)
                .thenComparing(Jvm::getContainerName)
                .thenComparing(Jvm::getName))
            .collect(Collectors.toCollection(LinkedHashSet::new));
        // Every JVM needs non-null namespace, podName, containerName and name, because
        // Comparator.comparing throws NullPointerException on a null key; the LinkedHashSet keeps
        // the sorted order on iteration.
        daemonDetail.setJvms(sortedJvms);
        
        // Namespaces go into an unordered set, so repeats across JVMs collapse, for example JVMs
        // in namespaces a, a, b give {a, b}.
        daemonDetail.setNamespaces(pGuardian.getJvms().stream().map(Jvm::getNamespace).collect(Collectors.toSet()));
        daemonDetail.setIsRunningInContainer(pGuardian.getIsRunningInContainer());
        daemonDetail.setContainerId(pGuardian.getContainerId());
        // The deploy message is looked up by physical id each time a detail is built.
        daemonDetail.setMsg(DeployMsgService.getGuardianDeployMessage(pGuardian.getPhysicalId()));
    }

    /**
     * Sets only id, name and owner; every other field stays null until buildFromDaemon fills it.
     */
    private static DaemonDetail setLogicInfo(Daemon daemon) {
        return DaemonDetail.builder().id(daemon.getId()).name(daemon.getName()).owner(daemon.getOwner()).build();
    }
}
