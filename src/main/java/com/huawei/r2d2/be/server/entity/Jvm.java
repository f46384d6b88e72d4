/*
 * JPA entity for one JVM process, built from a VmBasicInfo report and linked to the
 * PhysicalGuardian that sent it. Its identity is a random UUID, and equals and hashCode use only
 * that id. Fields marked Transient are not stored in the table.
 */
package com.huawei.r2d2.be.server.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.huawei.thor.guardian.entity.VmBasicInfo;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Transient;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Entity
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class Jvm {

    // uuid
    @Id
    private String id;

    private String occupiedBy;

    private ProfileState profileState;

    private String taskId;

    @JsonIgnore
    private String recordName;

    private String host;
    private String lvmid;

    private String name;

    private Boolean isRunningInContainer;

    private Boolean isActuallyRunningInContainer;

    private String containerId;

    @Column(length = 1024)
    private String containerName;

    private String namespace;

    private String podName;

    private float jvmVersion;

    private String owner;

    private String profilingStartTime;

    @Transient
    private String message;

    @Transient
    private boolean isEnableSampling;

    @Transient
    private boolean isEnableProfiling;

    @Column(length = 8192)
    private String argument;

    private Boolean isRunningInK8S;

    // ---------------------------- ASSOCIATION -----------------------------

    @JsonIgnore
    @ManyToMany(
        fetch = FetchType.EAGER,
        cascade = {CascadeType.PERSIST, CascadeType.MERGE},
        mappedBy = "jvms"
    )
    private Set<PhysicalGuardian> physicalGuardians;

    /**
     * Each call creates a new random id, so building twice from the same report gives two unequal
     * entities; use isSameVM to match by host and pid. State starts as RUNNING, with occupiedBy
     * and recordName null.
     */
    public Jvm(VmBasicInfo vm, PhysicalGuardian physicalGuardian) {
        this.id = UUID.randomUUID().toString();
        this.occupiedBy = null;
        this.profileState = ProfileState.RUNNING;
        this.recordName = null;
        this.host = vm.getHost();
        this.lvmid = vm.getPid();
        this.name = this.getValidName(vm);
        this.isRunningInContainer = vm.getIsRunningInContainer();
        this.isActuallyRunningInContainer = vm.getIsActuallyRunningInContainer();
        this.containerId = vm.getContainerId();
        this.containerName = vm.getContainerName();
        this.namespace = vm.getNamespace();
        this.podName = vm.getPodName();
        this.jvmVersion = vm.getJvmVersion();
        // Collections.singleton is immutable, so adding another guardian to this set throws
        // UnsupportedOperationException.
        this.physicalGuardians = Collections.singleton(physicalGuardian);
        this.owner = vm.getOwner();
        this.isRunningInK8S = vm.getIsRunningInK8S();
    }

    /**
     * Ignores id and matches on host plus pid only. Throws NullPointerException if this entity's
     * host or lvmid is null.
     */
    public boolean isSameVM(String host, VmBasicInfo vm) {
        return this.host.equals(host) && this.lvmid.equals(vm.getPid());
    }

    // names are cut to at most 255 characters
    private String getValidName(VmBasicInfo vm) {
        // For example, a 300-character name keeps its first 255 characters, and a 255-character
        // name is returned unchanged. A null name throws NullPointerException.
        if (vm.getName().length() > 255) {
            return vm.getName().substring(0, 255);
        } else {
            return vm.getName();
        }
    }

    @Override
    public int hashCode() {
        // Hashes only the id, which keeps it consistent with equals. An instance from the no-args
        // constructor or a builder without an id throws NullPointerException here.
        return this.id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // The same reference is equal at once; otherwise the other object must be a Jvm with an
        // equal id.
        return this == obj || obj instanceof Jvm && this.id.equals(((Jvm) obj).id);
    }
}
