package com.huawei.thor.guardian.message;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/**
 * Read-only view shared by EnablerCommand and its builder. It mirrors the message definition, so
 * field changes belong there, not here. For string fields with a has method, the plain getter
 * returns an empty string when the field is unset, so check has before treating the value as real.
 * getTypeValue keeps numbers that getType cannot map.
 */
public interface EnablerCommandOrBuilder extends
        // @@protoc_insertion_point(interface_extends:com.huawei.thor.guardian.message.EnablerCommand)
        MessageOrBuilder {

    /**
     * <pre>
     *EnablerCommandType
     * </pre>
     */
    int getTypeValue();

    /**
     * <pre>
     *EnablerCommandType
     * </pre>
     */
    EnablerCommandType getType();

    /**
     * <pre>
     * Session id or gateway id
     * </pre>
     */
    boolean hasCid();

    /**
     * <pre>
     * Session id or gateway id
     * </pre>
     */
    String getCid();

    /**
     * <pre>
     * Session id or gateway id
     * </pre>
     */
    ByteString getCidBytes();

    /**
     * <pre>
     *Session Id
     * </pre>
     */
    boolean hasSid();

    /**
     * <pre>
     *Session Id
     * </pre>
     */
    String getSid();

    /**
     * <pre>
     *Session Id
     * </pre>
     */
    ByteString getSidBytes();

    /**
     * <pre>
     *VM Id
     * </pre>
     */
    boolean hasVid();

    /**
     * <pre>
     *VM Id
     * </pre>
     */
    String getVid();

    /**
     * <pre>
     *VM Id
     * </pre>
     */
    ByteString getVidBytes();

    /**
     * <pre>
     *Thread Ids
     * </pre>
     */
    boolean hasTid();

    /**
     * <pre>
     *Thread Ids
     * </pre>
     */
    String getTid();

    /**
     * <pre>
     *Thread Ids
     * </pre>
     */
    ByteString getTidBytes();

    /**
     * <pre>
     *VM command
     * </pre>
     */
    boolean hasVmCmd();

    /**
     * <pre>
     *VM command
     * </pre>
     */
    VmCmd getVmCmd();

    /**
     * <pre>
     *VM command
     * </pre>
     */
    VmCmdOrBuilder getVmCmdOrBuilder();

    /**
     * <pre>
     *file name
     * </pre>
     */
    boolean hasFileName();

    /**
     * <pre>
     *file name
     * </pre>
     */
    String getFileName();

    /**
     * <pre>
     *file name
     * </pre>
     */
    ByteString getFileNameBytes();

    /**
     * <pre>
     *Recording Id
     * </pre>
     */
    boolean hasRid();

    /**
     * <pre>
     *Recording Id
     * </pre>
     */
    String getRid();

    /**
     * <pre>
     *Recording Id
     * </pre>
     */
    ByteString getRidBytes();

    /**
     * <pre>
     *Monitor setting
     * </pre>
     */
    boolean hasMonitorSetting();

    /**
     * <pre>
     *Monitor setting
     * </pre>
     */
    MonitorSetting getMonitorSetting();

    /**
     * <pre>
     *Monitor setting
     * </pre>
     */
    MonitorSettingOrBuilder getMonitorSettingOrBuilder();

    /**
     * <pre>
     *Certificate
     * </pre>
     */
    boolean hasCert();

    /**
     * <pre>
     *Certificate
     * </pre>
     */
    String getCert();

    /**
     * <pre>
     *Certificate
     * </pre>
     */
    ByteString getCertBytes();

    /**
     * <pre>
     *GcLogInfo
     * </pre>
     */
    boolean hasGcLogInfo();

    /**
     * <pre>
     *GcLogInfo
     * </pre>
     */
    GcLogInfo getGcLogInfo();

    /**
     * <pre>
     *GcLogInfo
     * </pre>
     */
    GcLogInfoOrBuilder getGcLogInfoOrBuilder();

    /**
     * <pre>
     *KernelMethodOrigins
     * </pre>
     */
    boolean hasOrigins();

    /**
     * <pre>
     *KernelMethodOrigins
     * </pre>
     */
    KernelMethodOrigins getOrigins();

    /**
     * <pre>
     *KernelMethodOrigins
     * </pre>
     */
    KernelMethodOriginsOrBuilder getOriginsOrBuilder();

    /**
     * <pre>
     *isRunningContainer:true表示在容器中
     * </pre>
     */
    boolean hasIsRunningContainer();

    /**
     * <pre>
     *isRunningContainer:true表示在容器中
     * </pre>
     */
    String getIsRunningContainer();

    /**
     * <pre>
     *isRunningContainer:true表示在容器中
     * </pre>
     */
    ByteString getIsRunningContainerBytes();

    /**
     * <pre>
     *心跳
     * </pre>
     */
    boolean hasIsHeartBeat();

    /**
     * <pre>
     *心跳
     * </pre>
     */
    long getIsHeartBeat();

    /**
     * Tells which field of the SessionIds oneof is set. Setting one member clears the others.
     * Reading an unset member gives its default, so branch on this case rather than on empty
     * strings.
     */
    EnablerCommand.SessionIdsCase getSessionIdsCase();

    /**
     * Same rule for the ResourceIds oneof: at most one member holds a value at a time, and the
     * not-set constant means none was given.
     */
    EnablerCommand.ResourceIdsCase getResourceIdsCase();

    /**
     * Same rule for the Content oneof. Switches over this case must handle the not-set constant.
     */
    EnablerCommand.ContentCase getContentCase();
}
