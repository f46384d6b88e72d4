package com.huawei.thor.guardian.message;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/**
 * None of these fields has a has method. An unset string reads as empty, an unset boolean as false
 * and jvmVersion as 0, so a missing value cannot be told apart from a real default. The two
 * container flags are separate fields and can disagree.
 */
public interface VmInfoOrBuilder extends
        // @@protoc_insertion_point(interface_extends:com.huawei.thor.guardian.message.VmInfo)
        MessageOrBuilder {

    /**
     * <pre>
     *显示名称
     * </pre>
     */
    String getName();

    /**
     * <pre>
     *显示名称
     * </pre>
     */
    ByteString getNameBytes();

    /**
     * <pre>
     *所属用户
     * </pre>
     */
    String getUser();

    /**
     * <pre>
     *所属用户
     * </pre>
     */
    ByteString getUserBytes();

    /**
     * <pre>
     *宿主IP
     * </pre>
     */
    String getHost();

    /**
     * <pre>
     *宿主IP
     * </pre>
     */
    ByteString getHostBytes();

    /**
     * <pre>
     *RunningInContainer:true表示在容器中
     * </pre>
     */
    boolean getIsRunningInContainer();

    /**
     * <pre>
     *是否真实运行在容器中
     * </pre>
     */
    boolean getIsActuallyRunningInContainer();

    /**
     * <pre>
     *容器ID
     * </pre>
     */
    String getContainerId();

    /**
     * <pre>
     *容器ID
     * </pre>
     */
    ByteString getContainerIdBytes();

    /**
     * <pre>
     *容器名称
     * </pre>
     */
    String getContainerName();

    /**
     * <pre>
     *容器名称
     * </pre>
     */
    ByteString getContainerNameBytes();

    /**
     * <pre>
     *命名空间
     * </pre>
     */
    String getNamespace();

    /**
     * <pre>
     *命名空间
     * </pre>
     */
    ByteString getNamespaceBytes();

    /**
     * <pre>
     *容器所属pod名称
     * </pre>
     */
    String getPodName();

    /**
     * <pre>
     *容器所属pod名称
     * </pre>
     */
    ByteString getPodNameBytes();

    /**
     * <pre>
     *jvm版本
     * </pre>
     */
    float getJvmVersion();

    /**
     * <pre>
     *所有者
     * </pre>
     */
    String getOwner();

    /**
     * <pre>
     *所有者
     * </pre>
     */
    ByteString getOwnerBytes();

    /**
     * <pre>
     *本地进程id
     * </pre>
     */
    String getPid();

    /**
     * <pre>
     *本地进程id
     * </pre>
     */
    ByteString getPidBytes();

    /**
     * <pre>
     *是否真实运行在k8s集群上
     * </pre>
     */
    boolean getIsRunningInK8S();
}
