/*
 * Holds a protobuf command message for the Enabler: an enum type plus three one-of groups, where
 * the session group carries cid or sid, the resource group carries vid or tid, and the content
 * group carries at most one of nine payloads numbered 101 to 109. Each group keeps its active
 * field number in an int case field and its value in one shared Object slot, so setting one member
 * drops the other. Non-default instances come from the nested Builder, through setters or through
 * mergeFrom reading a CodedInputStream, and buildPartial copies the builder's slots into a new
 * message. Serialization, equality and hashing all branch on the case fields, and size and hash
 * are cached once computed.
 */
package com.huawei.thor.guardian.message;

/**
 * <pre>
 ** Control messages which may be sent to Enabler
 * </pre>
 *
 * Protobuf type {@code guardian.EnablerCommand}
 */
public final class EnablerCommand extends
      com.google.protobuf.GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:guardian.EnablerCommand)
    EnablerCommandOrBuilder {
private static final long serialVersionUID = 0L;
  // Use EnablerCommand.newBuilder() to construct.
  private EnablerCommand(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
    // Only the builder's parent state is passed up here; type_ and the one-of slots keep their
    // initial values until Builder.buildPartial copies them in after construction.
    super(builder);
  }

  /**
   * Produces the empty message behind DEFAULT_INSTANCE and newInstance: type_ is 0 and every case
   * field stays 0, so each getter falls back to its empty string, zero or default sub-message.
   */
  private EnablerCommand() {
    type_ = 0;
  }

  @java.lang.Override
  @SuppressWarnings({"unused"})
  protected java.lang.Object newInstance(
      UnusedPrivateParameter unused) {
    // Hands the protobuf runtime a fresh empty instance; the unused parameter only selects this
    // overload.
    return new EnablerCommand();
  }

  /**
   * Returns the descriptor held by GuardianMessages; hashCode mixes this descriptor's hash into
   * every message hash, so messages of different types rarely collide.
   */
  public static final com.google.protobuf.Descriptors.Descriptor getDescriptor() {
    return com.huawei.thor.guardian.message.GuardianMessages.internal_static_guardian_EnablerCommand_descriptor;
  }

  @java.lang.Override
  protected com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The accessor table lets reflective calls such as getField and setField reach this class and
    // its Builder; ensureFieldAccessorsInitialized fills it on first use.
    return com.huawei.thor.guardian.message.GuardianMessages.internal_static_guardian_EnablerCommand_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.huawei.thor.guardian.message.EnablerCommand.class, com.huawei.thor.guardian.message.EnablerCommand.Builder.class);
  }

  /**
   * Field number of the active session member: 2 means cid, 3 means sid, 0 means neither. Every
   * getter, writeTo and equals check this before reading sessionIds_.
   */
  private int sessionIdsCase_ = 0;
  /**
   * Shared slot for cid and sid; it holds a String or a UTF-8 ByteString, and the string getters
   * swap one form for the other on demand.
   */
  private java.lang.Object sessionIds_;
  /**
   * Maps the session case numbers to named constants so callers can switch on the active member
   * instead of comparing raw numbers.
   */
  public enum SessionIdsCase
      implements com.google.protobuf.Internal.EnumLite,
          com.google.protobuf.AbstractMessageLite.InternalOneOfEnum {
    CID(2),
    SID(3),
    SESSIONIDS_NOT_SET(0);
    private final int value;
    private SessionIdsCase(int value) {
      this.value = value;
    }
    /**
     * @param value The number of the enum to look for.
     * @return The enum associated with the given number.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static SessionIdsCase valueOf(int value) {
      return forNumber(value);
    }

    /**
     * Turns a field number into its case, returning null for anything but 2, 3 or 0; for example
     * forNumber(10) is null because 10 belongs to the resource group.
     */
    public static SessionIdsCase forNumber(int value) {
      switch (value) {
        case 2: return CID;
        case 3: return SID;
        case 0: return SESSIONIDS_NOT_SET;
        default: return null;
      }
    }
    @java.lang.Override
    public int getNumber() {
      return this.value;
    }
  };

  @java.lang.Override
  public SessionIdsCase
  getSessionIdsCase() {
    // Converts the stored number on every call; since the case field is only ever set to 0, 2 or
    // 3, the result here is one of the three constants.
    return SessionIdsCase.forNumber(
        sessionIdsCase_);
  }

  /**
   * Field number of the active resource member: 10 means vid, 11 means tid, 0 means neither;
   * resourceIds_ holds the value in String or ByteString form.
   */
  private int resourceIdsCase_ = 0;
  private java.lang.Object resourceIds_;
  /**
   * Named cases for the resource group, numbered by the field numbers of vid and tid.
   */
  public enum ResourceIdsCase
      implements com.google.protobuf.Internal.EnumLite,
          com.google.protobuf.AbstractMessageLite.InternalOneOfEnum {
    VID(10),
    TID(11),
    RESOURCEIDS_NOT_SET(0);
    private final int value;
    private ResourceIdsCase(int value) {
      this.value = value;
    }
    /**
     * @param value The number of the enum to look for.
     * @return The enum associated with the given number.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static ResourceIdsCase valueOf(int value) {
      return forNumber(value);
    }

    /**
     * Same mapping for the resource group; numbers outside 10, 11 and 0, such as 2, yield null.
     */
    public static ResourceIdsCase forNumber(int value) {
      switch (value) {
        case 10: return VID;
        case 11: return TID;
        case 0: return RESOURCEIDS_NOT_SET;
        default: return null;
      }
    }
    @java.lang.Override
    public int getNumber() {
      return this.value;
    }
  };

  @java.lang.Override
  public ResourceIdsCase
  getResourceIdsCase() {
    // Decodes resourceIdsCase_ into its enum constant each time it is called.
    return ResourceIdsCase.forNumber(
        resourceIdsCase_);
  }

  /**
   * Field number of the active content member, from 101 to 109, or 0 when no content is set;
   * content_ is read only through the type matching this number.
   */
  private int contentCase_ = 0;
  /**
   * Shared content slot: a VmCmd, MonitorSetting, GcLogInfo or KernelMethodOrigins message for
   * 101, 104, 106 and 107, a String or ByteString for 102, 103, 105 and 108, and a boxed Long for
   * 109.
   */
  private java.lang.Object content_;
  /**
   * Named cases for the nine content members, each numbered by its field number, plus
   * CONTENT_NOT_SET for 0.
   */
  public enum ContentCase
      implements com.google.protobuf.Internal.EnumLite,
          com.google.protobuf.AbstractMessageLite.InternalOneOfEnum {
    VMCMD(101),
    FILENAME(102),
    RID(103),
    MONITORSETTING(104),
    CERT(105),
    GCLOGINFO(106),
    ORIGINS(107),
    ISRUNNINGCONTAINER(108),
    ISHEARTBEAT(109),
    CONTENT_NOT_SET(0);
    private final int value;
    private ContentCase(int value) {
      this.value = value;
    }
    /**
     * @param value The number of the enum to look for.
     * @return The enum associated with the given number.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static ContentCase valueOf(int value) {
      return forNumber(value);
    }

    /**
     * Returns null for any number outside 101 to 109 and 0; for instance 110 or 2 map to null.
     */
    public static ContentCase forNumber(int value) {
      switch (value) {
        case 101: return VMCMD;
        case 102: return FILENAME;
        case 103: return RID;
        case 104: return MONITORSETTING;
        case 105: return CERT;
        case 106: return GCLOGINFO;
        case 107: return ORIGINS;
        case 108: return ISRUNNINGCONTAINER;
        case 109: return ISHEARTBEAT;
        case 0: return CONTENT_NOT_SET;
        default: return null;
      }
    }
    @java.lang.Override
    public int getNumber() {
      return this.value;
    }
  };

  @java.lang.Override
  public ContentCase
  getContentCase() {
    // Decodes contentCase_ into its enum constant; equals compares these constants before
    // comparing content values.
    return ContentCase.forNumber(
        contentCase_);
  }

  public static final int TYPE_FIELD_NUMBER = 1;
  /**
   * Raw wire number of the command type; it may hold a number the EnablerCommandType enum does not
   * know, which getType then reports as UNRECOGNIZED.
   */
  private int type_ = 0;
  /**
   * <pre>
   * Different Enabler commands contain different contents
   * </pre>
   *
   * <code>.guardian.EnablerCommandType type = 1;</code>
   * @return The enum numeric value on the wire for type.
   */
  @java.lang.Override public int getTypeValue() {
    // Returns the stored number unchanged, so an unknown number read from the wire survives and is
    // written back out by writeTo.
    return type_;
  }
  /**
   * <pre>
   * Different Enabler commands contain different contents
   * </pre>
   *
   * <code>.guardian.EnablerCommandType type = 1;</code>
   * @return The type.
   */
  @java.lang.Override public com.huawei.thor.guardian.message.EnablerCommandType getType() {
    // forNumber yields null for a number with no constant, and that case is mapped to UNRECOGNIZED
    // so callers never receive null.
    com.huawei.thor.guardian.message.EnablerCommandType result = com.huawei.thor.guardian.message.EnablerCommandType.forNumber(type_);
    return result == null ? com.huawei.thor.guardian.message.EnablerCommandType.UNRECOGNIZED : result;
  }

  public static final int CID_FIELD_NUMBER = 2;
  /**
   * <code>string cid = 2;</code>
   * @return Whether the cid field is set.
   */
  public boolean hasCid() {
    // True only while cid is the active session member; a set sid makes this false even though
    // both share one slot.
    return sessionIdsCase_ == 2;
  }
  /**
   * <code>string cid = 2;</code>
   * @return The cid.
   */
  public java.lang.String getCid() {
    // Starts from the empty string so an unset or replaced cid reads as "" rather than null or the
    // sid value.
    java.lang.Object ref = "";
    if (sessionIdsCase_ == 2) {
      ref = sessionIds_;
    }
    // A String is returned directly; any other object must be the ByteString form left by parsing
    // or by setCidBytes.
    if (ref instanceof java.lang.String) {
      return (java.lang.String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      // Decodes the bytes as UTF-8; the result is written back so later calls skip the decoding.
      java.lang.String s = bs.toStringUtf8();
      // The case is checked again so the cached String is stored only into cid's own slot, never
      // over a sid value or an empty default.
      if (sessionIdsCase_ == 2) {
        sessionIds_ = s;
      }
      return s;
    }
  }
  /**
   * <code>string cid = 2;</code>
   * @return The bytes for cid.
   */
  public com.google.protobuf.ByteString
      getCidBytes() {
    // Byte view of cid; an unset cid yields the bytes of the empty string.
    java.lang.Object ref = "";
    if (sessionIdsCase_ == 2) {
      ref = sessionIds_;
    }
    // Encodes a String value once and stores the ByteString back, so repeated serialization does
    // not re-encode; getCid later converts it back when asked.
    if (ref instanceof java.lang.String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (java.lang.String) ref);
      if (sessionIdsCase_ == 2) {
        sessionIds_ = b;
      }
      return b;
    } else {
      // Already in byte form, whether from parsing or an earlier call, so it is returned as is.
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int SID_FIELD_NUMBER = 3;
  /**
   * <code>string sid = 3;</code>
   * @return Whether the sid field is set.
   */
  public boolean hasSid() {
    // True only while sid is the active session member, which excludes cid.
    return sessionIdsCase_ == 3;
  }
  /**
   * <code>string sid = 3;</code>
   * @return The sid.
   */
  public java.lang.String getSid() {
    // Mirrors getCid with case 3: empty string when unset, otherwise the slot decoded from bytes
    // once and cached.
    java.lang.Object ref = "";
    if (sessionIdsCase_ == 3) {
      ref = sessionIds_;
    }
    if (ref instanceof java.lang.String) {
      return (java.lang.String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      java.lang.String s = bs.toStringUtf8();
      if (sessionIdsCase_ == 3) {
        sessionIds_ = s;
      }
      return s;
    }
  }
  /**
   * <code>string sid = 3;</code>
   * @return The bytes for sid.
   */
  public com.google.protobuf.ByteString
      getSidBytes() {
    // Byte form of sid, encoded from a String at most once while sid stays active.
    java.lang.Object ref = "";
    if (sessionIdsCase_ == 3) {
      ref = sessionIds_;
    }
    if (ref instanceof java.lang.String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (java.lang.String) ref);
      if (sessionIdsCase_ == 3) {
        sessionIds_ = b;
      }
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int VID_FIELD_NUMBER = 10;
  /**
   * <code>string vid = 10;</code>
   * @return Whether the vid field is set.
   */
  public boolean hasVid() {
    // True only while vid is the active resource member.
    return resourceIdsCase_ == 10;
  }
  /**
   * <code>string vid = 10;</code>
   * @return The vid.
   */
  public java.lang.String getVid() {
    // Reads vid from the resource slot when case 10 is active, decoding a ByteString once and
    // caching the String.
    java.lang.Object ref = "";
    if (resourceIdsCase_ == 10) {
      ref = resourceIds_;
    }
    if (ref instanceof java.lang.String) {
      return (java.lang.String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      java.lang.String s = bs.toStringUtf8();
      if (resourceIdsCase_ == 10) {
        resourceIds_ = s;
      }
      return s;
    }
  }
  /**
   * <code>string vid = 10;</code>
   * @return The bytes for vid.
   */
  public com.google.protobuf.ByteString
      getVidBytes() {
    // Byte form of vid; the conversion result is stored back only while case 10 is still active.
    java.lang.Object ref = "";
    if (resourceIdsCase_ == 10) {
      ref = resourceIds_;
    }
    if (ref instanceof java.lang.String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (java.lang.String) ref);
      if (resourceIdsCase_ == 10) {
        resourceIds_ = b;
      }
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int TID_FIELD_NUMBER = 11;
  /**
   * <code>string tid = 11;</code>
   * @return Whether the tid field is set.
   */
  public boolean hasTid() {
    // True only while tid is the active resource member.
    return resourceIdsCase_ == 11;
  }
  /**
   * <code>string tid = 11;</code>
   * @return The tid.
   */
  public java.lang.String getTid() {
    // Reads tid from the resource slot when case 11 is active, otherwise returns the empty string.
    java.lang.Object ref = "";
    if (resourceIdsCase_ == 11) {
      ref = resourceIds_;
    }
    if (ref instanceof java.lang.String) {
      return (java.lang.String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      java.lang.String s = bs.toStringUtf8();
      if (resourceIdsCase_ == 11) {
        resourceIds_ = s;
      }
      return s;
    }
  }
  /**
   * <code>string tid = 11;</code>
   * @return The bytes for tid.
   */
  public com.google.protobuf.ByteString
      getTidBytes() {
    // Byte form of tid; an inactive tid yields the bytes of "".
    java.lang.Object ref = "";
    if (resourceIdsCase_ == 11) {
      ref = resourceIds_;
    }
    if (ref instanceof java.lang.String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (java.lang.String) ref);
      if (resourceIdsCase_ == 11) {
        resourceIds_ = b;
      }
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int VMCMD_FIELD_NUMBER = 101;
  /**
   * <code>.guardian.VmCmd vmcmd = 101;</code>
   * @return Whether the vmcmd field is set.
   */
  @java.lang.Override
  public boolean hasVmCmd() {
    // True only when the content slot holds a VmCmd; any other content member makes this false.
    return contentCase_ == 101;
  }
  /**
   * <code>.guardian.VmCmd vmcmd = 101;</code>
   * @return The vmcmd.
   */
  @java.lang.Override
  public com.huawei.thor.guardian.message.VmCmd getVmCmd() {
    // Never returns null: with another or no content member active, the VmCmd default instance
    // stands in, which is empty rather than absent.
    if (contentCase_ == 101) {
      return (com.huawei.thor.guardian.message.VmCmd) content_;
    }
    return com.huawei.thor.guardian.message.VmCmd.getDefaultInstance();
  }
  /**
   * <code>.guardian.VmCmd vmcmd = 101;</code>
   */
  @java.lang.Override
  public com.huawei.thor.guardian.message.VmCmdOrBuilder getVmCmdOrBuilder() {
    // On a built message the stored VmCmd already serves as its own read-only view, so the same
    // object is returned.
    if (contentCase_ == 101) {
       return (com.huawei.thor.guardian.message.VmCmd) content_;
    }
    return com.huawei.thor.guardian.message.VmCmd.getDefaultInstance();
  }

  public static final int FILENAME_FIELD_NUMBER = 102;
  /**
   * <code>string filename = 102;</code>
   * @return Whether the filename field is set.
   */
  public boolean hasFileName() {
    // True only while filename is the active content member.
    return contentCase_ == 102;
  }
  /**
   * <code>string filename = 102;</code>
   * @return The filename.
   */
  public java.lang.String getFileName() {
    // Reads filename from content_ when case 102 is active, decoding bytes once and caching the
    // String back into content_.
    java.lang.Object ref = "";
    if (contentCase_ == 102) {
      ref = content_;
    }
    if (ref instanceof java.lang.String) {
      return (java.lang.String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      java.lang.String s = bs.toStringUtf8();
      if (contentCase_ == 102) {
        content_ = s;
      }
      return s;
    }
  }
  /**
   * <code>string filename = 102;</code>
   * @return The bytes for filename.
   */
  public com.google.protobuf.ByteString
      getFileNameBytes() {
    // Byte form of filename, encoded from a String at most once while case 102 stays active.
    java.lang.Object ref = "";
    if (contentCase_ == 102) {
      ref = content_;
    }
    if (ref instanceof java.lang.String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (java.lang.String) ref);
      if (contentCase_ == 102) {
        content_ = b;
      }
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int RID_FIELD_NUMBER = 103;
  /**
   * <code>string rid = 103;</code>
   * @return Whether the rid field is set.
   */
  public boolean hasRid() {
    // True only while rid is the active content member.
    return contentCase_ == 103;
  }
  /**
   * <code>string rid = 103;</code>
   * @return The rid.
   */
  public java.lang.String getRid() {
    // Reads rid from content_ when case 103 is active; otherwise returns "".
    java.lang.Object ref = "";
    if (contentCase_ == 103) {
      ref = content_;
    }
    if (ref instanceof java.lang.String) {
      return (java.lang.String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      java.lang.String s = bs.toStringUtf8();
      if (contentCase_ == 103) {
        content_ = s;
      }
      return s;
    }
  }
  /**
   * <code>string rid = 103;</code>
   * @return The bytes for rid.
   */
  public com.google.protobuf.ByteString
      getRidBytes() {
    // Byte form of rid, with the encoded bytes cached while case 103 is active.
    java.lang.Object ref = "";
    if (contentCase_ == 103) {
      ref = content_;
    }
    if (ref instanceof java.lang.String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (java.lang.String) ref);
      if (contentCase_ == 103) {
        content_ = b;
      }
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int MONITORSETTING_FIELD_NUMBER = 104;
  /**
   * <code>.guardian.MonitorSetting monitorSetting = 104;</code>
   * @return Whether the monitorSetting field is set.
   */
  @java.lang.Override
  public boolean hasMonitorSetting() {
    // True only while the content slot holds a MonitorSetting.
    return contentCase_ == 104;
  }
  /**
   * <code>.guardian.MonitorSetting monitorSetting = 104;</code>
   * @return The monitorSetting.
   */
  @java.lang.Override
  public com.huawei.thor.guardian.message.MonitorSetting getMonitorSetting() {
    // Returns the MonitorSetting default instance when case 104 is not active, so callers never
    // see null.
    if (contentCase_ == 104) {
      return (com.huawei.thor.guardian.message.MonitorSetting) content_;
    }
    return com.huawei.thor.guardian.message.MonitorSetting.getDefaultInstance();
  }
  /**
   * <code>.guardian.MonitorSetting monitorSetting = 104;</code>
   */
  @java.lang.Override
  public com.huawei.thor.guardian.message.MonitorSettingOrBuilder getMonitorSettingOrBuilder() {
    if (contentCase_ == 104) {
       return (com.huawei.thor.guardian.message.MonitorSetting) content_;
    }
    return com.huawei.thor.guardian.message.MonitorSetting.getDefaultInstance();
  }

  public static final int CERT_FIELD_NUMBER = 105;
  /**
   * <code>string cert = 105;</code>
   * @return Whether the cert field is set.
   */
  public boolean hasCert() {
    // True only while cert is the active content member.
    return contentCase_ == 105;
  }
  /**
   * <code>string cert = 105;</code>
   * @return The cert.
   */
  public java.lang.String getCert() {
    // Reads cert from content_ when case 105 is active, caching the decoded String.
    java.lang.Object ref = "";
    if (contentCase_ == 105) {
      ref = content_;
    }
    if (ref instanceof java.lang.String) {
      return (java.lang.String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      java.lang.String s = bs.toStringUtf8();
      if (contentCase_ == 105) {
        content_ = s;
      }
      return s;
    }
  }
  /**
   * <code>string cert = 105;</code>
   * @return The bytes for cert.
   */
  public com.google.protobuf.ByteString
      getCertBytes() {
    // Byte form of cert, encoded once and cached while case 105 is active.
    java.lang.Object ref = "";
    if (contentCase_ == 105) {
      ref = content_;
    }
    if (ref instanceof java.lang.String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (java.lang.String) ref);
      if (contentCase_ == 105) {
        content_ = b;
      }
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int GCLOGINFO_FIELD_NUMBER = 106;
  /**
   * <code>.guardian.GcLogInfo gcLogInfo = 106;</code>
   * @return Whether the gcLogInfo field is set.
   */
  @java.lang.Override
  public boolean hasGcLogInfo() {
    // True only while the content slot holds a GcLogInfo.
    return contentCase_ == 106;
  }
  /**
   * <code>.guardian.GcLogInfo gcLogInfo = 106;</code>
   * @return The gcLogInfo.
   */
  @java.lang.Override
  public com.huawei.thor.guardian.message.GcLogInfo getGcLogInfo() {
    // Falls back to the GcLogInfo default instance whenever case 106 is not active.
    if (contentCase_ == 106) {
      return (com.huawei.thor.guardian.message.GcLogInfo) content_;
    }
    return com.huawei.thor.guardian.message.GcLogInfo.getDefaultInstance();
  }
  /**
   * <code>.guardian.GcLogInfo gcLogInfo = 106;</code>
   */
  @java.lang.Override
  public com.huawei.thor.guardian.message.GcLogInfoOrBuilder getGcLogInfoOrBuilder() {
    if (contentCase_ == 106) {
       return (com.huawei.thor.guardian.message.GcLogInfo) content_;
    }
    return com.huawei.thor.guardian.message.GcLogInfo.getDefaultInstance();
  }

  public static final int ORIGINS_FIELD_NUMBER = 107;
  /**
   * <code>.guardian.KernelMethodOrigins origins = 107;</code>
   * @return Whether the origins field is set.
   */
  @java.lang.Override
  public boolean hasOrigins() {
    // True only while the content slot holds a KernelMethodOrigins message.
    return contentCase_ == 107;
  }
  /**
   * <code>.guardian.KernelMethodOrigins origins = 107;</code>
   * @return The origins.
   */
  @java.lang.Override
  public com.huawei.thor.guardian.message.KernelMethodOrigins getOrigins() {
    // Falls back to the KernelMethodOrigins default instance whenever case 107 is not active.
    if (contentCase_ == 107) {
      return (com.huawei.thor.guardian.message.KernelMethodOrigins) content_;
    }
    return com.huawei.thor.guardian.message.KernelMethodOrigins.getDefaultInstance();
  }
  /**
   * <code>.guardian.KernelMethodOrigins origins = 107;</code>
   */
  @java.lang.Override
  public com.huawei.thor.guardian.message.KernelMethodOriginsOrBuilder getOriginsOrBuilder() {
    if (contentCase_ == 107) {
       return (com.huawei.thor.guardian.message.KernelMethodOrigins) content_;
    }
    return com.huawei.thor.guardian.message.KernelMethodOrigins.getDefaultInstance();
  }

  public static final int ISRUNNINGCONTAINER_FIELD_NUMBER = 108;
  /**
   * <code>string isRunningContainer = 108;</code>
   * @return Whether the isRunningContainer field is set.
   */
  public boolean hasIsRunningContainer() {
    // True only while isRunningContainer is the active content member; despite its name the value
    // is a string.
    return contentCase_ == 108;
  }
  /**
   * <code>string isRunningContainer = 108;</code>
   * @return The isRunningContainer.
   */
  public java.lang.String getIsRunningContainer() {
    // Reads isRunningContainer from content_ when case 108 is active, caching the decoded String.
    java.lang.Object ref = "";
    if (contentCase_ == 108) {
      ref = content_;
    }
    if (ref instanceof java.lang.String) {
      return (java.lang.String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      java.lang.String s = bs.toStringUtf8();
      if (contentCase_ == 108) {
        content_ = s;
      }
      return s;
    }
  }
  /**
   * <code>string isRunningContainer = 108;</code>
   * @return The bytes for isRunningContainer.
   */
  public com.google.protobuf.ByteString
      getIsRunningContainerBytes() {
    java.lang.Object ref = "";
    if (contentCase_ == 108) {
      ref = content_;
    }
    if (ref instanceof java.lang.String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (java.lang.String) ref);
      if (contentCase_ == 108) {
        content_ = b;
      }
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int ISHEARTBEAT_FIELD_NUMBER = 109;
  /**
   * <code>int64 isHeartBeat = 109;</code>
   * @return Whether the isHeartBeat field is set.
   */
  @java.lang.Override
  public boolean hasIsHeartBeat() {
    // True only while case 109 is active; an explicitly set 0 still counts as present because
    // presence comes from the case field, not the value.
    return contentCase_ == 109;
  }
  /**
   * <code>int64 isHeartBeat = 109;</code>
   * @return The isHeartBeat.
   */
  @java.lang.Override
  public long getIsHeartBeat() {
    if (contentCase_ == 109) {
      // The slot holds a boxed Long here, unboxed on return; with any other case active the result
      // is 0.
      return (java.lang.Long) content_;
    }
    return 0L;
  }

  /**
   * Caches the initialization check: -1 means not yet checked, 1 means initialized.
   */
  private byte memoizedIsInitialized = -1;
  @java.lang.Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field of this message is required, so the first check records 1 and every later call
    // returns true from the cache.
    memoizedIsInitialized = 1;
    return true;
  }

  @java.lang.Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws java.io.IOException {
    // The type is written only when it differs from BLANK's number, so a command of type BLANK
    // adds no bytes for field 1.
    if (type_ != com.huawei.thor.guardian.message.EnablerCommandType.BLANK.getNumber()) {
      output.writeEnum(1, type_);
    }
    // writeString accepts either a String or a ByteString, so the slot is written in whichever
    // form it currently holds.
    if (sessionIdsCase_ == 2) {
      com.google.protobuf.GeneratedMessageV3.writeString(output, 2, sessionIds_);
    }
    if (sessionIdsCase_ == 3) {
      com.google.protobuf.GeneratedMessageV3.writeString(output, 3, sessionIds_);
    }
    // Only one of fields 10 and 11 can match, since both depend on the single resourceIdsCase_
    // value.
    if (resourceIdsCase_ == 10) {
      com.google.protobuf.GeneratedMessageV3.writeString(output, 10, resourceIds_);
    }
    if (resourceIdsCase_ == 11) {
      com.google.protobuf.GeneratedMessageV3.writeString(output, 11, resourceIds_);
    }
    // Message members are written length-prefixed under their field number; the cast relies on
    // case 101 always pairing with a VmCmd in content_.
    if (contentCase_ == 101) {
      output.writeMessage(101, (com.huawei.thor.guardian.message.VmCmd) content_);
    }
    if (contentCase_ == 102) {
      com.google.protobuf.GeneratedMessageV3.writeString(output, 102, content_);
    }
    if (contentCase_ == 103) {
      com.google.protobuf.GeneratedMessageV3.writeString(output, 103, content_);
    }
    if (contentCase_ == 104) {
      output.writeMessage(104, (com.huawei.thor.guardian.message.MonitorSetting) content_);
    }
    if (contentCase_ == 105) {
      com.google.protobuf.GeneratedMessageV3.writeString(output, 105, content_);
    }
    if (contentCase_ == 106) {
      output.writeMessage(106, (com.huawei.thor.guardian.message.GcLogInfo) content_);
    }
    if (contentCase_ == 107) {
      output.writeMessage(107, (com.huawei.thor.guardian.message.KernelMethodOrigins) content_);
    }
    if (contentCase_ == 108) {
      com.google.protobuf.GeneratedMessageV3.writeString(output, 108, content_);
    }
    if (contentCase_ == 109) {
      // The boxed Long is unboxed and written as a varint under field 109, even when its value is
      // 0.
      output.writeInt64(
          109, (long)((java.lang.Long) content_));
    }
    // Unknown fields captured while parsing are appended last, so fields this schema does not know
    // survive a read-and-write round trip.
    getUnknownFields().writeTo(output);
  }

  @java.lang.Override
  public int getSerializedSize() {
    // -1 marks an uncomputed size; after the first run the stored total is returned, which holds
    // because a built message does not change.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    // Follows the same conditions as writeTo, so the computed size equals the number of bytes
    // writeTo emits.
    if (type_ != com.huawei.thor.guardian.message.EnablerCommandType.BLANK.getNumber()) {
      size += com.google.protobuf.CodedOutputStream
        .computeEnumSize(1, type_);
    }
    // computeStringSize handles both String and ByteString slot contents, mirroring writeString.
    if (sessionIdsCase_ == 2) {
      size += com.google.protobuf.GeneratedMessageV3.computeStringSize(2, sessionIds_);
    }
    if (sessionIdsCase_ == 3) {
      size += com.google.protobuf.GeneratedMessageV3.computeStringSize(3, sessionIds_);
    }
    if (resourceIdsCase_ == 10) {
      size += com.google.protobuf.GeneratedMessageV3.computeStringSize(10, resourceIds_);
    }
    if (resourceIdsCase_ == 11) {
      size += com.google.protobuf.GeneratedMessageV3.computeStringSize(11, resourceIds_);
    }
    // Nested messages count their tag, their length prefix and their own serialized size.
    if (contentCase_ == 101) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(101, (com.huawei.thor.guardian.message.VmCmd) content_);
    }
    if (contentCase_ == 102) {
      size += com.google.protobuf.GeneratedMessageV3.computeStringSize(102, content_);
    }
    if (contentCase_ == 103) {
      size += com.google.protobuf.GeneratedMessageV3.computeStringSize(103, content_);
    }
    if (contentCase_ == 104) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(104, (com.huawei.thor.guardian.message.MonitorSetting) content_);
    }
    if (contentCase_ == 105) {
      size += com.google.protobuf.GeneratedMessageV3.computeStringSize(105, content_);
    }
    if (contentCase_ == 106) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(106, (com.huawei.thor.guardian.message.GcLogInfo) content_);
    }
    if (contentCase_ == 107) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(107, (com.huawei.thor.guardian.message.KernelMethodOrigins) content_);
    }
    if (contentCase_ == 108) {
      size += com.google.protobuf.GeneratedMessageV3.computeStringSize(108, content_);
    }
    if (contentCase_ == 109) {
      // An int64 varint counts its tag plus one to ten bytes depending on the value; negative
      // values take the full ten.
      size += com.google.protobuf.CodedOutputStream
        .computeInt64Size(
            109, (long)((java.lang.Long) content_));
    }
    // Unknown fields add their serialized length to the total, matching the last step of writeTo.
    size += getUnknownFields().getSerializedSize();
    // Stores the total so later calls, including the one made when writing a length prefix, return
    // immediately.
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final java.lang.Object obj) {
    // Identity short-circuits the comparison.
    if (obj == this) {
     return true;
    }
    // Objects of any other class go to the parent comparison rather than returning false directly.
    if (!(obj instanceof com.huawei.thor.guardian.message.EnablerCommand)) {
      return super.equals(obj);
    }
    com.huawei.thor.guardian.message.EnablerCommand other = (com.huawei.thor.guardian.message.EnablerCommand) obj;

    // Compares raw type numbers, so two different unknown numbers count as different even though
    // both read as UNRECOGNIZED.
    if (type_ != other.type_) return false;
    // Cases must match first; for example cid "a" and sid "a" differ here, before either value is
    // read.
    if (!getSessionIdsCase().equals(other.getSessionIdsCase())) return false;
    // With equal cases only the active member's value needs comparing; case 0 and unknown numbers
    // fall through with nothing to compare.
    switch (sessionIdsCase_) {
      case 2:
        if (!getCid()
            .equals(other.getCid())) return false;
        break;
      case 3:
        if (!getSid()
            .equals(other.getSid())) return false;
        break;
      case 0:
      default:
    }
    // Same two-step check for the resource group: case first, then the active value.
    if (!getResourceIdsCase().equals(other.getResourceIdsCase())) return false;
    switch (resourceIdsCase_) {
      case 10:
        if (!getVid()
            .equals(other.getVid())) return false;
        break;
      case 11:
        if (!getTid()
            .equals(other.getTid())) return false;
        break;
      case 0:
      default:
    }
    // Content messages are compared with their own equals, and strings after any byte-to-text
    // decoding done by the getters.
    if (!getContentCase().equals(other.getContentCase())) return false;
    switch (contentCase_) {
      case 101:
        if (!getVmCmd()
            .equals(other.getVmCmd())) return false;
        break;
      case 102:
        if (!getFileName()
            .equals(other.getFileName())) return false;
        break;
      case 103:
        if (!getRid()
            .equals(other.getRid())) return false;
        break;
      case 104:
        if (!getMonitorSetting()
            .equals(other.getMonitorSetting())) return false;
        break;
      case 105:
        if (!getCert()
            .equals(other.getCert())) return false;
        break;
      case 106:
        if (!getGcLogInfo()
            .equals(other.getGcLogInfo())) return false;
        break;
      case 107:
        if (!getOrigins()
            .equals(other.getOrigins())) return false;
        break;
      case 108:
        if (!getIsRunningContainer()
            .equals(other.getIsRunningContainer())) return false;
        break;
      case 109:
        // The heartbeat is a primitive long, so plain inequality is used instead of equals.
        if (getIsHeartBeat()
            != other.getIsHeartBeat()) return false;
        break;
      case 0:
      default:
    }
    // Unknown fields take part in equality, so two messages that differ only in unknown data are
    // not equal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // 0 marks an uncomputed hash; once computed the value is reused.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Starts at 41, mixes in the descriptor hash with 19, then each present field as 37 times hash
    // plus field number and 53 times hash plus value; for type 0 the type step adds 37*h+1 and
    // then 53*h+0.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + TYPE_FIELD_NUMBER;
    hash = (53 * hash) + type_;
    switch (sessionIdsCase_) {
      case 2:
        // Mixing in the field number first separates members with equal values, so cid "a" and sid
        // "a" hash differently through 2 and 3.
        hash = (37 * hash) + CID_FIELD_NUMBER;
        hash = (53 * hash) + getCid().hashCode();
        break;
      case 3:
        hash = (37 * hash) + SID_FIELD_NUMBER;
        hash = (53 * hash) + getSid().hashCode();
        break;
      case 0:
      default:
    }
    // Only the active resource member contributes; with case 0 the hash is left unchanged.
    switch (resourceIdsCase_) {
      case 10:
        hash = (37 * hash) + VID_FIELD_NUMBER;
        hash = (53 * hash) + getVid().hashCode();
        break;
      case 11:
        hash = (37 * hash) + TID_FIELD_NUMBER;
        hash = (53 * hash) + getTid().hashCode();
        break;
      case 0:
      default:
    }
    // Each content member adds its own field number and value hash; message members use their own
    // hashCode.
    switch (contentCase_) {
      case 101:
        hash = (37 * hash) + VMCMD_FIELD_NUMBER;
        hash = (53 * hash) + getVmCmd().hashCode();
        break;
      case 102:
        hash = (37 * hash) + FILENAME_FIELD_NUMBER;
        hash = (53 * hash) + getFileName().hashCode();
        break;
      case 103:
        hash = (37 * hash) + RID_FIELD_NUMBER;
        hash = (53 * hash) + getRid().hashCode();
        break;
      case 104:
        hash = (37 * hash) + MONITORSETTING_FIELD_NUMBER;
        hash = (53 * hash) + getMonitorSetting().hashCode();
        break;
      case 105:
        hash = (37 * hash) + CERT_FIELD_NUMBER;
        hash = (53 * hash) + getCert().hashCode();
        break;
      case 106:
        hash = (37 * hash) + GCLOGINFO_FIELD_NUMBER;
        hash = (53 * hash) + getGcLogInfo().hashCode();
        break;
      case 107:
        hash = (37 * hash) + ORIGINS_FIELD_NUMBER;
        hash = (53 * hash) + getOrigins().hashCode();
        break;
      case 108:
        hash = (37 * hash) + ISRUNNINGCONTAINER_FIELD_NUMBER;
        hash = (53 * hash) + getIsRunningContainer().hashCode();
        break;
      case 109:
        hash = (37 * hash) + ISHEARTBEAT_FIELD_NUMBER;
        // hashLong folds the 64-bit heartbeat into an int so both halves affect the hash.
        hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
            getIsHeartBeat());
        break;
      case 0:
      default:
    }
    // Unknown fields are mixed in last with factor 29, matching their part in equals.
    hash = (29 * hash) + getUnknownFields().hashCode();
    // Caches the result for later calls; the message is treated as unchanging once built.
    memoizedHashCode = hash;
    return hash;
  }

  public static com.huawei.thor.guardian.message.EnablerCommand parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    // Parses a complete message from the buffer's remaining bytes; malformed input raises
    // InvalidProtocolBufferException.
    return PARSER.parseFrom(data);
  }
  public static com.huawei.thor.guardian.message.EnablerCommand parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    // The registry is passed through so extensions can be recognized while parsing.
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.huawei.thor.guardian.message.EnablerCommand parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    // Parses from a ByteString with the shared PARSER.
    return PARSER.parseFrom(data);
  }
  public static com.huawei.thor.guardian.message.EnablerCommand parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.huawei.thor.guardian.message.EnablerCommand parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    // Parses from a byte array; the whole array must hold one message.
    return PARSER.parseFrom(data);
  }
  public static com.huawei.thor.guardian.message.EnablerCommand parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.huawei.thor.guardian.message.EnablerCommand parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Stream parsing reports read failures as plain IOException instead of the protocol exception.
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static com.huawei.thor.guardian.message.EnablerCommand parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.huawei.thor.guardian.message.EnablerCommand parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Reads a varint length prefix first and then exactly that many bytes, so several messages can
    // be read one after another from one stream.
    return com.google.protobuf.GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static com.huawei.thor.guardian.message.EnablerCommand parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.huawei.thor.guardian.message.EnablerCommand parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    // Parses from an already open CodedInputStream, reading until its end or an end-group tag.
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static com.huawei.thor.guardian.message.EnablerCommand parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starts from the default instance, whose toBuilder returns an empty Builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(com.huawei.thor.guardian.message.EnablerCommand prototype) {
    // Copies every set field of the prototype into a fresh builder through mergeFrom.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @java.lang.Override
  public Builder toBuilder() {
    // The default instance has nothing to merge, so it gets an empty Builder directly; any other
    // message is merged into a new one.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected Builder newBuilderForType(
      com.google.protobuf.GeneratedMessageV3.BuilderParent parent) {
    // The parent lets a builder nested inside another builder report its changes upward.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * <pre>
   ** Control messages which may be sent to Enabler
   * </pre>
   *
   * Protobuf type {@code guardian.EnablerCommand}
   */
  public static final class Builder extends
      com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:guardian.EnablerCommand)
      com.huawei.thor.guardian.message.EnablerCommandOrBuilder {
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      // Same descriptor as the message class, so builder and message describe the same fields.
      return com.huawei.thor.guardian.message.GuardianMessages.internal_static_guardian_EnablerCommand_descriptor;
    }

    @java.lang.Override
    protected com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return com.huawei.thor.guardian.message.GuardianMessages.internal_static_guardian_EnablerCommand_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              com.huawei.thor.guardian.message.EnablerCommand.class, com.huawei.thor.guardian.message.EnablerCommand.Builder.class);
    }

    // Construct using com.huawei.thor.guardian.message.EnablerCommand.newBuilder()
    private Builder() {

    }

    private Builder(
        com.google.protobuf.GeneratedMessageV3.BuilderParent parent) {
      // Registers the parent so onChanged calls on this builder notify an enclosing builder.
      super(parent);

    }
    @java.lang.Override
    public Builder clear() {
      // Resets the builder to the empty state; the parent clears unknown fields before the local
      // slots are reset.
      super.clear();
      // Clearing the bit makes buildPartial skip copying type_, leaving the result's type at 0.
      bitField0_ = 0;
      type_ = 0;
      sessionIdsCase_ = 0;
      sessionIds_ = null;
      resourceIdsCase_ = 0;
      resourceIds_ = null;
      // Existing nested builders are cleared but kept, so a later getXBuilder call reuses them
      // instead of allocating new ones.
      if (vmCmdBuilder_ != null) {
        vmCmdBuilder_.clear();
      }
      if (monitorSettingBuilder_ != null) {
        monitorSettingBuilder_.clear();
      }
      if (gcLogInfoBuilder_ != null) {
        gcLogInfoBuilder_.clear();
      }
      if (originsBuilder_ != null) {
        originsBuilder_.clear();
      }
      // The content case is reset after the nested builders, so no content member counts as set
      // afterwards.
      contentCase_ = 0;
      content_ = null;
      return this;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return com.huawei.thor.guardian.message.GuardianMessages.internal_static_guardian_EnablerCommand_descriptor;
    }

    @java.lang.Override
    public com.huawei.thor.guardian.message.EnablerCommand getDefaultInstanceForType() {
      return com.huawei.thor.guardian.message.EnablerCommand.getDefaultInstance();
    }

    @java.lang.Override
    public com.huawei.thor.guardian.message.EnablerCommand build() {
      // Because isInitialized always returns true, the uninitialized exception branch is not
      // reached with the code shown.
      com.huawei.thor.guardian.message.EnablerCommand result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @java.lang.Override
    public com.huawei.thor.guardian.message.EnablerCommand buildPartial() {
      // Creates the message and then copies state into it; the builder stays usable after the
      // call.
      com.huawei.thor.guardian.message.EnablerCommand result = new com.huawei.thor.guardian.message.EnablerCommand(this);
      // Skips the per-field copy when no plain field was set, since the new message already has
      // type_ 0.
      if (bitField0_ != 0) { buildPartial0(result); }
      // One-of groups are copied unconditionally, because their case fields, not bitField0_,
      // record presence.
      buildPartialOneofs(result);
      // Tells the runtime the builder has produced a message, which affects how later changes are
      // propagated to parents.
      onBuilt();
      return result;
    }

    private void buildPartial0(com.huawei.thor.guardian.message.EnablerCommand result) {
      int from_bitField0_ = bitField0_;
      // Bit 0 tracks type; only when it is set is the builder's type copied, so clearType results
      // in the message default.
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.type_ = type_;
      }
    }

    private void buildPartialOneofs(com.huawei.thor.guardian.message.EnablerCommand result) {
      // The raw slot is shared between builder and message; for strings this is the String or
      // ByteString reference, not a copy.
      result.sessionIdsCase_ = sessionIdsCase_;
      result.sessionIds_ = this.sessionIds_;
      result.resourceIdsCase_ = resourceIdsCase_;
      result.resourceIds_ = this.resourceIds_;
      result.contentCase_ = contentCase_;
      result.content_ = this.content_;
      // When a nested builder exists, content_ is null for that member, so the message is built
      // from the builder instead; the contentCase_ test keeps a stale builder from overriding
      // another content member.
      if (contentCase_ == 101 &&
          vmCmdBuilder_ != null) {
        result.content_ = vmCmdBuilder_.build();
      }
      if (contentCase_ == 104 &&
          monitorSettingBuilder_ != null) {
        result.content_ = monitorSettingBuilder_.build();
      }
      if (contentCase_ == 106 &&
          gcLogInfoBuilder_ != null) {
        result.content_ = gcLogInfoBuilder_.build();
      }
      if (contentCase_ == 107 &&
          originsBuilder_ != null) {
        result.content_ = originsBuilder_.build();
      }
    }

    @java.lang.Override
    public Builder clone() {
      return super.clone();
    }
    @java.lang.Override
    public Builder setField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        java.lang.Object value) {
      return super.setField(field, value);
    }
    @java.lang.Override
    public Builder clearField(
        com.google.protobuf.Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @java.lang.Override
    public Builder clearOneof(
        com.google.protobuf.Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @java.lang.Override
    public Builder setRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        int index, java.lang.Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @java.lang.Override
    public Builder addRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        java.lang.Object value) {
      return super.addRepeatedField(field, value);
    }
    @java.lang.Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      // Messages of this exact type take the field-aware merge; any other message goes through the
      // parent's reflective merge.
      if (other instanceof com.huawei.thor.guardian.message.EnablerCommand) {
        return mergeFrom((com.huawei.thor.guardian.message.EnablerCommand)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(com.huawei.thor.guardian.message.EnablerCommand other) {
      // Merging the default instance changes nothing, so it returns at once without calling
      // onChanged.
      if (other == com.huawei.thor.guardian.message.EnablerCommand.getDefaultInstance()) return this;
      // A type of 0 in the source is treated as unset and does not overwrite this builder's type.
      if (other.type_ != 0) {
        setTypeValue(other.getTypeValue());
      }
      switch (other.getSessionIdsCase()) {
        case CID: {
          sessionIdsCase_ = 2;
          // A set source member replaces whatever session member this builder had; for example
          // merging a sid into a builder holding a cid leaves only the sid.
          sessionIds_ = other.sessionIds_;
          onChanged();
          break;
        }
        case SID: {
          sessionIdsCase_ = 3;
          sessionIds_ = other.sessionIds_;
          onChanged();
          break;
        }
        case SESSIONIDS_NOT_SET: {
          break;
        }
      }
      switch (other.getResourceIdsCase()) {
        case VID: {
          resourceIdsCase_ = 10;
          resourceIds_ = other.resourceIds_;
          onChanged();
          break;
        }
        case TID: {
          resourceIdsCase_ = 11;
          resourceIds_ = other.resourceIds_;
          onChanged();
          break;
        }
        case RESOURCEIDS_NOT_SET: {
          break;
        }
      }
      // Message content members are merged field by field into any existing value of the same
      // member, while scalar and string members simply replace the slot.
      switch (other.getContentCase()) {
        case VMCMD: {
          // mergeVmCmd merges into an existing VmCmd when case 101 is already active, otherwise
          // replaces the content slot.
          mergeVmCmd(other.getVmCmd());
          break;
        }
        case FILENAME: {
          contentCase_ = 102;
          content_ = other.content_;
          onChanged();
          break;
        }
        case RID: {
          contentCase_ = 103;
          content_ = other.content_;
          onChanged();
          break;
        }
        case MONITORSETTING: {
          mergeMonitorSetting(other.getMonitorSetting());
          break;
        }
        case CERT: {
          contentCase_ = 105;
          content_ = other.content_;
          onChanged();
          break;
        }
        case GCLOGINFO: {
          mergeGcLogInfo(other.getGcLogInfo());
          break;
        }
        case ORIGINS: {
          mergeOrigins(other.getOrigins());
          break;
        }
        case ISRUNNINGCONTAINER: {
          contentCase_ = 108;
          content_ = other.content_;
          onChanged();
          break;
        }
        case ISHEARTBEAT: {
          // The heartbeat is copied through its setter, which also switches contentCase_ to 109.
          setIsHeartBeat(other.getIsHeartBeat());
          break;
        }
        case CONTENT_NOT_SET: {
          break;
        }
      }
      // Unknown fields from the source are added to this builder's unknown field set.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @java.lang.Override
    public final boolean isInitialized() {
      // With no required fields, the builder is always ready to build.
      return true;
    }

    @java.lang.Override
    public Builder mergeFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      // A registry is required even when no extensions are used; callers without extensions pass
      // an empty one.
      if (extensionRegistry == null) {
        throw new java.lang.NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // Each tag is the field number shifted left by three plus the wire type; readTag returns
          // 0 at end of input.
          int tag = input.readTag();
          switch (tag) {
            // Tag 0 ends the loop, marking the end of the message.
            case 0:
              done = true;
              break;
            // Tag 8 is field 1 with wire type 0 (1*8+0); the enum number is stored raw, even when
            // unknown, and its presence bit set.
            case 8: {
              type_ = input.readEnum();
              bitField0_ |= 0x00000001;
              break;
            } // case 8
            // Tag 18 is field 2 with wire type 2 (2*8+2); a string that is not valid UTF-8 makes
            // readStringRequireUtf8 throw.
            case 18: {
              java.lang.String s = input.readStringRequireUtf8();
              sessionIdsCase_ = 2;
              sessionIds_ = s;
              break;
            } // case 18
            // Tag 26 is field 3 (3*8+2); reading it replaces any cid read earlier, since both use
            // the session slot.
            case 26: {
              java.lang.String s = input.readStringRequireUtf8();
              sessionIdsCase_ = 3;
              sessionIds_ = s;
              break;
            } // case 26
            // Tag 82 is field 10 (10*8+2), the vid string of the resource group.
            case 82: {
              java.lang.String s = input.readStringRequireUtf8();
              resourceIdsCase_ = 10;
              resourceIds_ = s;
              break;
            } // case 82
            // Tag 90 is field 11 (11*8+2), the tid string; it displaces any vid read earlier.
            case 90: {
              java.lang.String s = input.readStringRequireUtf8();
              resourceIdsCase_ = 11;
              resourceIds_ = s;
              break;
            } // case 90
            // Tag 810 is field 101 with wire type 2 (101*8+2), a length-delimited VmCmd.
            case 810: {
              // The sub-message is read straight into the nested builder, so a second occurrence
              // of field 101 merges into the first; getVmCmdFieldBuilder creates the builder and
              // sets case 101, dropping any string or other content value read before.
              input.readMessage(
                  getVmCmdFieldBuilder().getBuilder(),
                  extensionRegistry);
              contentCase_ = 101;
              break;
            } // case 810
            // Tag 818 is field 102 (102*8+2), the filename string.
            case 818: {
              java.lang.String s = input.readStringRequireUtf8();
              contentCase_ = 102;
              content_ = s;
              break;
            } // case 818
            // Tag 826 is field 103 (103*8+2), the rid string.
            case 826: {
              java.lang.String s = input.readStringRequireUtf8();
              contentCase_ = 103;
              content_ = s;
              break;
            } // case 826
            // Tag 834 is field 104 (104*8+2), read into the MonitorSetting nested builder.
            case 834: {
              input.readMessage(
                  getMonitorSettingFieldBuilder().getBuilder(),
                  extensionRegistry);
              contentCase_ = 104;
              break;
            } // case 834
            // Tag 842 is field 105 (105*8+2), the cert string.
            case 842: {
              java.lang.String s = input.readStringRequireUtf8();
              contentCase_ = 105;
              content_ = s;
              break;
            } // case 842
            // Tag 850 is field 106 (106*8+2), read into the GcLogInfo nested builder.
            case 850: {
              input.readMessage(
                  getGcLogInfoFieldBuilder().getBuilder(),
                  extensionRegistry);
              contentCase_ = 106;
              break;
            } // case 850
            // Tag 858 is field 107 (107*8+2), read into the KernelMethodOrigins nested builder.
            case 858: {
              input.readMessage(
                  getOriginsFieldBuilder().getBuilder(),
                  extensionRegistry);
              contentCase_ = 107;
              break;
            } // case 858
            // Tag 866 is field 108 (108*8+2), the isRunningContainer string.
            case 866: {
              java.lang.String s = input.readStringRequireUtf8();
              contentCase_ = 108;
              content_ = s;
              break;
            } // case 866
            // Tag 872 is field 109 with wire type 0 (109*8+0), a varint heartbeat.
            case 872: {
              // The long is autoboxed into content_, which is why the getters cast it back to
              // Long.
              content_ = input.readInt64();
              contentCase_ = 109;
              break;
            } // case 872
            default: {
              // Unrecognized tags are kept as unknown fields; a false return means an end-group
              // tag was met, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // An IOException wrapped inside the protocol exception is rethrown in its original form.
        throw e.unwrapIOException();
      } finally {
        // Runs even after a failure, so parents learn of fields that were read before the error.
        onChanged();
      } // finally
      return this;
    }
    /**
     * The builder keeps its own copies of the case fields and slots; buildPartialOneofs transfers
     * them to the message.
     */
    private int sessionIdsCase_ = 0;
    private java.lang.Object sessionIds_;
    public SessionIdsCase
        getSessionIdsCase() {
      return SessionIdsCase.forNumber(
          sessionIdsCase_);
    }

    /**
     * Drops whichever session member is set; the no-argument form covers both cid and sid.
     */
    public Builder clearSessionIds() {
      sessionIdsCase_ = 0;
      sessionIds_ = null;
      onChanged();
      return this;
    }

    private int resourceIdsCase_ = 0;
    private java.lang.Object resourceIds_;
    public ResourceIdsCase
        getResourceIdsCase() {
      return ResourceIdsCase.forNumber(
          resourceIdsCase_);
    }

    /**
     * Drops whichever resource member is set, vid or tid.
     */
    public Builder clearResourceIds() {
      resourceIdsCase_ = 0;
      resourceIds_ = null;
      onChanged();
      return this;
    }

    private int contentCase_ = 0;
    private java.lang.Object content_;
    public ContentCase
        getContentCase() {
      return ContentCase.forNumber(
          contentCase_);
    }

    /**
     * Resets the content case and slot, but nested message builders stay allocated;
     * buildPartialOneofs ignores them because case 0 matches none of them.
     */
    public Builder clearContent() {
      contentCase_ = 0;
      content_ = null;
      onChanged();
      return this;
    }

    /**
     * Presence bits for plain fields; only bit 0, for type, is used, and buildPartial0 reads it.
     */
    private int bitField0_;

    private int type_ = 0;
    /**
     * <pre>
     * Different Enabler commands contain different contents
     * </pre>
     *
     * <code>.guardian.EnablerCommandType type = 1;</code>
     * @return The enum numeric value on the wire for type.
     */
    @java.lang.Override public int getTypeValue() {
      // Returns the builder's raw type number, which may be unknown to the enum.
      return type_;
    }
    /**
     * <pre>
     * Different Enabler commands contain different contents
     * </pre>
     *
     * <code>.guardian.EnablerCommandType type = 1;</code>
     * @param value The enum numeric value on the wire for type to set.
     * @return This builder for chaining.
     */
    public Builder setTypeValue(int value) {
      // Accepts any int, including numbers the enum lacks, and marks type as set so buildPartial
      // copies it.
      type_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Different Enabler commands contain different contents
     * </pre>
     *
     * <code>.guardian.EnablerCommandType type = 1;</code>
     * @return The type.
     */
    @java.lang.Override
    public com.huawei.thor.guardian.message.EnablerCommandType getType() {
      // Unknown numbers read as UNRECOGNIZED instead of null, matching the message getter.
      com.huawei.thor.guardian.message.EnablerCommandType result = com.huawei.thor.guardian.message.EnablerCommandType.forNumber(type_);
      return result == null ? com.huawei.thor.guardian.message.EnablerCommandType.UNRECOGNIZED : result;
    }
    /**
     * <pre>
     * Different Enabler commands contain different contents
     * </pre>
     *
     * <code>.guardian.EnablerCommandType type = 1;</code>
     * @param value The type to set.
     * @return This builder for chaining.
     */
    public Builder setType(com.huawei.thor.guardian.message.EnablerCommandType value) {
      // A null enum is rejected before the presence bit is touched, so a failed call leaves the
      // builder unchanged.
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000001;
      type_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Different Enabler commands contain different contents
     * </pre>
     *
     * <code>.guardian.EnablerCommandType type = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearType() {
      // Clearing the bit means buildPartial skips type_, and the built message keeps 0.
      bitField0_ = (bitField0_ & ~0x00000001);
      type_ = 0;
      onChanged();
      return this;
    }

    /**
     * <code>string cid = 2;</code>
     * @return Whether the cid field is set.
     */
    public boolean hasCid() {
      return sessionIdsCase_ == 2;
    }
    /**
     * <code>string cid = 2;</code>
     * @return The cid.
     */
    @java.lang.Override
    public java.lang.String getCid() {
      // Same lazy conversion as on the message: bytes are decoded once and the String is cached
      // while cid stays active.
      java.lang.Object ref = "";
      if (sessionIdsCase_ == 2) {
        ref = sessionIds_;
      }
      if (!(ref instanceof java.lang.String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        if (sessionIdsCase_ == 2) {
          sessionIds_ = s;
        }
        return s;
      } else {
        return (java.lang.String) ref;
      }
    }
    /**
     * <code>string cid = 2;</code>
     * @return The bytes for cid.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getCidBytes() {
      // The builder caches the encoded bytes so a following build and serialization can reuse
      // them.
      java.lang.Object ref = "";
      if (sessionIdsCase_ == 2) {
        ref = sessionIds_;
      }
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        if (sessionIdsCase_ == 2) {
          sessionIds_ = b;
        }
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * <code>string cid = 2;</code>
     * @param value The cid to set.
     * @return This builder for chaining.
     */
    public Builder setCid(
        java.lang.String value) {
      // Nulls are rejected; setting cid replaces any sid, since both share the session slot.
      if (value == null) { throw new NullPointerException(); }
      sessionIdsCase_ = 2;
      sessionIds_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>string cid = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearCid() {
      // Only clears when cid is the active member; calling it while sid is set leaves sid intact
      // and sends no change notice.
      if (sessionIdsCase_ == 2) {
        sessionIdsCase_ = 0;
        sessionIds_ = null;
        onChanged();
      }
      return this;
    }
    /**
     * <code>string cid = 2;</code>
     * @param value The bytes for cid to set.
     * @return This builder for chaining.
     */
    public Builder setCidBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Rejects bytes that are not valid UTF-8, so a string field never holds bytes that getCid
      // could not decode.
      checkByteStringIsUtf8(value);
      sessionIdsCase_ = 2;
      sessionIds_ = value;
      onChanged();
      return this;
    }

    /**
     * <code>string sid = 3;</code>
     * @return Whether the sid field is set.
     */
    public boolean hasSid() {
      return sessionIdsCase_ == 3;
    }
    /**
     * <code>string sid = 3;</code>
     * @return The sid.
     */
    @java.lang.Override
    public java.lang.String getSid() {
      // Reads sid from the builder's session slot when case 3 is active.
      java.lang.Object ref = "";
      if (sessionIdsCase_ == 3) {
        ref = sessionIds_;
      }
      if (!(ref instanceof java.lang.String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        if (sessionIdsCase_ == 3) {
          sessionIds_ = s;
        }
        return s;
      } else {
        return (java.lang.String) ref;
      }
    }
    /**
     * <code>string sid = 3;</code>
     * @return The bytes for sid.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getSidBytes() {
      java.lang.Object ref = "";
      if (sessionIdsCase_ == 3) {
        ref = sessionIds_;
      }
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        if (sessionIdsCase_ == 3) {
          sessionIds_ = b;
        }
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * <code>string sid = 3;</code>
     * @param value The sid to set.
     * @return This builder for chaining.
     */
    public Builder setSid(
        java.lang.String value) {
      // Setting sid replaces any cid in the shared slot.
      if (value == null) { throw new NullPointerException(); }
      sessionIdsCase_ = 3;
      sessionIds_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>string sid = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearSid() {
      // Clears only an active sid, leaving a set cid untouched.
      if (sessionIdsCase_ == 3) {
        sessionIdsCase_ = 0;
        sessionIds_ = null;
        onChanged();
      }
      return this;
    }
    /**
     * <code>string sid = 3;</code>
     * @param value The bytes for sid to set.
     * @return This builder for chaining.
     */
    public Builder setSidBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // The UTF-8 check runs before the case changes, so invalid bytes leave the builder
      // unchanged.
      checkByteStringIsUtf8(value);
      sessionIdsCase_ = 3;
      sessionIds_ = value;
      onChanged();
      return this;
    }

    /**
     * <code>string vid = 10;</code>
     * @return Whether the vid field is set.
     */
    public boolean hasVid() {
      return resourceIdsCase_ == 10;
    }
    /**
     * <code>string vid = 10;</code>
     * @return The vid.
     */
    @java.lang.Override
    public java.lang.String getVid() {
      java.lang.Object ref = "";
      if (resourceIdsCase_ == 10) {
        ref = resourceIds_;
      }
      if (!(ref instanceof java.lang.String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        if (resourceIdsCase_ == 10) {
          resourceIds_ = s;
        }
        return s;
      } else {
        return (java.lang.String) ref;
      }
    }
    /**
     * <code>string vid = 10;</code>
     * @return The bytes for vid.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getVidBytes() {
      java.lang.Object ref = "";
      if (resourceIdsCase_ == 10) {
        ref = resourceIds_;
      }
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        if (resourceIdsCase_ == 10) {
          resourceIds_ = b;
        }
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * <code>string vid = 10;</code>
     * @param value The vid to set.
     * @return This builder for chaining.
     */
    public Builder setVid(
        java.lang.String value) {
      if (value == null) { throw new NullPointerException(); }
      // Setting vid replaces any tid in the resource slot.
      resourceIdsCase_ = 10;
      resourceIds_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>string vid = 10;</code>
     * @return This builder for chaining.
     */
    public Builder clearVid() {
      // Clears only an active vid; a set tid stays.
      if (resourceIdsCase_ == 10) {
        resourceIdsCase_ = 0;
        resourceIds_ = null;
        onChanged();
      }
      return this;
    }
    /**
     * <code>string vid = 10;</code>
     * @param value The bytes for vid to set.
     * @return This builder for chaining.
     */
    public Builder setVidBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      resourceIdsCase_ = 10;
      resourceIds_ = value;
      onChanged();
      return this;
    }

    /**
     * <code>string tid = 11;</code>
     * @return Whether the tid field is set.
     */
    public boolean hasTid() {
      return resourceIdsCase_ == 11;
    }
    /**
     * <code>string tid = 11;</code>
     * @return The tid.
     */
    @java.lang.Override
    public java.lang.String getTid() {
      java.lang.Object ref = "";
      if (resourceIdsCase_ == 11) {
        ref = resourceIds_;
      }
      if (!(ref instanceof java.lang.String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        if (resourceIdsCase_ == 11) {
          resourceIds_ = s;
        }
        return s;
      } else {
        return (java.lang.String) ref;
      }
    }
    /**
     * <code>string tid = 11;</code>
     * @return The bytes for tid.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getTidBytes() {
      java.lang.Object ref = "";
      if (resourceIdsCase_ == 11) {
        ref = resourceIds_;
      }
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        if (resourceIdsCase_ == 11) {
          resourceIds_ = b;
        }
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * <code>string tid = 11;</code>
     * @param value The tid to set.
     * @return This builder for chaining.
     */
    public Builder setTid(
        java.lang.String value) {
      if (value == null) { throw new NullPointerException(); }
      // Setting tid replaces any vid in the resource slot.
      resourceIdsCase_ = 11;
      resourceIds_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>string tid = 11;</code>
     * @return This builder for chaining.
     */
    public Builder clearTid() {
      // Clears only an active tid; a set vid stays.
      if (resourceIdsCase_ == 11) {
        resourceIdsCase_ = 0;
        resourceIds_ = null;
        onChanged();
      }
      return this;
    }
    /**
     * <code>string tid = 11;</code>
     * @param value The bytes for tid to set.
     * @return This builder for chaining.
     */
    public Builder setTidBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      resourceIdsCase_ = 11;
      resourceIds_ = value;
      onChanged();
      return this;
    }

    /**
     * Created lazily by getVmCmdFieldBuilder; while it exists, the VmCmd value lives in it and
     * content_ is null for case 101.
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        com.huawei.thor.guardian.message.VmCmd, com.huawei.thor.guardian.message.VmCmd.Builder, com.huawei.thor.guardian.message.VmCmdOrBuilder> vmCmdBuilder_;
    /**
     * <code>.guardian.VmCmd vmcmd = 101;</code>
     * @return Whether the vmcmd field is set.
     */
    @java.lang.Override
    public boolean hasVmCmd() {
      return contentCase_ == 101;
    }
    /**
     * <code>.guardian.VmCmd vmcmd = 101;</code>
     * @return The vmcmd.
     */
    @java.lang.Override
    public com.huawei.thor.guardian.message.VmCmd getVmCmd() {
      // Reads from content_ when no nested builder exists, otherwise from the builder; either way
      // the default instance stands in when case 101 is not active.
      if (vmCmdBuilder_ == null) {
        if (contentCase_ == 101) {
          return (com.huawei.thor.guardian.message.VmCmd) content_;
        }
        return com.huawei.thor.guardian.message.VmCmd.getDefaultInstance();
      } else {
        if (contentCase_ == 101) {
          return vmCmdBuilder_.getMessage();
        }
        return com.huawei.thor.guardian.message.VmCmd.getDefaultInstance();
      }
    }
    /**
     * <code>.guardian.VmCmd vmcmd = 101;</code>
     */
    public Builder setVmCmd(com.huawei.thor.guardian.message.VmCmd value) {
      // Without a nested builder the value goes into content_; with one, setMessage stores it
      // there and handles notifying the parent.
      if (vmCmdBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        content_ = value;
        onChanged();
      } else {
        vmCmdBuilder_.setMessage(value);
      }
      contentCase_ = 101;
      return this;
    }
    /**
     * <code>.guardian.VmCmd vmcmd = 101;</code>
     */
    public Builder setVmCmd(
        com.huawei.thor.guardian.message.VmCmd.Builder builderForValue) {
      if (vmCmdBuilder_ == null) {
        // The passed builder is built at call time, so later changes to it do not reach this
        // message.
        content_ = builderForValue.build();
        onChanged();
      } else {
        vmCmdBuilder_.setMessage(builderForValue.build());
      }
      contentCase_ = 101;
      return this;
    }
    /**
     * <code>.guardian.VmCmd vmcmd = 101;</code>
     */
    public Builder mergeVmCmd(com.huawei.thor.guardian.message.VmCmd value) {
      // Merges into the current VmCmd when one is active, otherwise the given value simply becomes
      // the content.
      if (vmCmdBuilder_ == null) {
        // An identity check against the default instance skips a pointless merge, since merging
        // into an empty message equals the new value.
        if (contentCase_ == 101 &&
            content_ != com.huawei.thor.guardian.message.VmCmd.getDefaultInstance()) {
          // Builds a merged copy from the old value and the new one; buildPartial avoids an
          // initialization check.
          content_ = com.huawei.thor.guardian.message.VmCmd.newBuilder((com.huawei.thor.guardian.message.VmCmd) content_)
              .mergeFrom(value).buildPartial();
        } else {
          content_ = value;
        }
        onChanged();
      } else {
        // With a nested builder, an active VmCmd is merged in place; otherwise the builder's
        // content is replaced.
        if (contentCase_ == 101) {
          vmCmdBuilder_.mergeFrom(value);
        } else {
          vmCmdBuilder_.setMessage(value);
        }
      }
      contentCase_ = 101;
      return this;
    }
    /**
     * <code>.guardian.VmCmd vmcmd = 101;</code>
     */
    public Builder clearVmCmd() {
      // Clears only when VmCmd is active, so another content member is left alone.
      if (vmCmdBuilder_ == null) {
        if (contentCase_ == 101) {
          contentCase_ = 0;
          content_ = null;
          onChanged();
        }
      } else {
        if (contentCase_ == 101) {
          contentCase_ = 0;
          content_ = null;
        }
        // The nested builder is cleared in both branches, so a later getVmCmdBuilder starts from
        // an empty VmCmd.
        vmCmdBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>.guardian.VmCmd vmcmd = 101;</code>
     */
    public com.huawei.thor.guardian.message.VmCmd.Builder getVmCmdBuilder() {
      // Returns a mutable builder for the VmCmd and switches the content to case 101, dropping any
      // other content member.
      return getVmCmdFieldBuilder().getBuilder();
    }
    /**
     * <code>.guardian.VmCmd vmcmd = 101;</code>
     */
    @java.lang.Override
    public com.huawei.thor.guardian.message.VmCmdOrBuilder getVmCmdOrBuilder() {
      // Prefers the live nested builder view when it exists and VmCmd is active, so callers see
      // edits not yet built.
      if ((contentCase_ == 101) && (vmCmdBuilder_ != null)) {
        return vmCmdBuilder_.getMessageOrBuilder();
      } else {
        if (contentCase_ == 101) {
          return (com.huawei.thor.guardian.message.VmCmd) content_;
        }
        return com.huawei.thor.guardian.message.VmCmd.getDefaultInstance();
      }
    }
    /**
     * <code>.guardian.VmCmd vmcmd = 101;</code>
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        com.huawei.thor.guardian.message.VmCmd, com.huawei.thor.guardian.message.VmCmd.Builder, com.huawei.thor.guardian.message.VmCmdOrBuilder>
        getVmCmdFieldBuilder() {
      // Creates the nested builder on first use, seeded from the current VmCmd or from the default
      // instance when another member was active.
      if (vmCmdBuilder_ == null) {
        if (!(contentCase_ == 101)) {
          // If another member held the slot, its value is discarded here, so getVmCmdBuilder
          // replaces a filename or heartbeat with an empty VmCmd.
          content_ = com.huawei.thor.guardian.message.VmCmd.getDefaultInstance();
        }
        vmCmdBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
            com.huawei.thor.guardian.message.VmCmd, com.huawei.thor.guardian.message.VmCmd.Builder, com.huawei.thor.guardian.message.VmCmdOrBuilder>(
                (com.huawei.thor.guardian.message.VmCmd) content_,
                getParentForChildren(),
                isClean());
        // The value now lives in the nested builder, so content_ is nulled; buildPartialOneofs
        // reads the builder instead.
        content_ = null;
      }
      // Calling this always makes VmCmd the active member, even when only a builder was requested.
      contentCase_ = 101;
      onChanged();
      return vmCmdBuilder_;
    }

    /**
     * <code>string filename = 102;</code>
     * @return Whether the filename field is set.
     */
    @java.lang.Override
    public boolean hasFileName() {
      return contentCase_ == 102;
    }
    /**
     * <code>string filename = 102;</code>
     * @return The filename.
     */
    @java.lang.Override
    public java.lang.String getFileName() {
      // Reads filename from content_ while case 102 is active, caching the decoded String.
      java.lang.Object ref = "";
      if (contentCase_ == 102) {
        ref = content_;
      }
      if (!(ref instanceof java.lang.String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        if (contentCase_ == 102) {
          content_ = s;
        }
        return s;
      } else {
        return (java.lang.String) ref;
      }
    }
    /**
     * <code>string filename = 102;</code>
     * @return The bytes for filename.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getFileNameBytes() {
      java.lang.Object ref = "";
      if (contentCase_ == 102) {
        ref = content_;
      }
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        if (contentCase_ == 102) {
          content_ = b;
        }
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * <code>string filename = 102;</code>
     * @param value The filename to set.
     * @return This builder for chaining.
     */
    public Builder setFileName(
        java.lang.String value) {
      // Replaces whatever content member was set; a nested message builder left behind stays but
      // is ignored unless its case becomes active again.
      if (value == null) { throw new NullPointerException(); }
      contentCase_ = 102;
      content_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>string filename = 102;</code>
     * @return This builder for chaining.
     */
    public Builder clearFileName() {
      // Clears only an active filename.
      if (contentCase_ == 102) {
        contentCase_ = 0;
        content_ = null;
        onChanged();
      }
      return this;
    }
    /**
     * <code>string filename = 102;</code>
     * @param value The bytes for filename to set.
     * @return This builder for chaining.
     */
    public Builder setFileNameBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Invalid UTF-8 is rejected before the content case changes.
      checkByteStringIsUtf8(value);
      contentCase_ = 102;
      content_ = value;
      onChanged();
      return this;
    }

    /**
     * <code>string rid = 103;</code>
     * @return Whether the rid field is set.
     */
    @java.lang.Override
    public boolean hasRid() {
      return contentCase_ == 103;
    }
    /**
     * <code>string rid = 103;</code>
     * @return The rid.
     */
    @java.lang.Override
    public java.lang.String getRid() {
      // Reads rid from content_ while case 103 is active.
      java.lang.Object ref = "";
      if (contentCase_ == 103) {
        ref = content_;
      }
      if (!(ref instanceof java.lang.String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        if (contentCase_ == 103) {
          content_ = s;
        }
        return s;
      } else {
        return (java.lang.String) ref;
      }
    }
    /**
     * <code>string rid = 103;</code>
     * @return The bytes for rid.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getRidBytes() {
      java.lang.Object ref = "";
      if (contentCase_ == 103) {
        ref = content_;
      }
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        if (contentCase_ == 103) {
          content_ = b;
        }
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * <code>string rid = 103;</code>
     * @param value The rid to set.
     * @return This builder for chaining.
     */
    public Builder setRid(
        java.lang.String value) {
      if (value == null) { throw new NullPointerException(); }
      // Setting rid replaces any other content member.
      contentCase_ = 103;
      content_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>string rid = 103;</code>
     * @return This builder for chaining.
     */
    public Builder clearRid() {
      // Clears only an active rid.
      if (contentCase_ == 103) {
        contentCase_ = 0;
        content_ = null;
        onChanged();
      }
      return this;
    }
    /**
     * <code>string rid = 103;</code>
     * @param value The bytes for rid to set.
     * @return This builder for chaining.
     */
    public Builder setRidBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      contentCase_ = 103;
      content_ = value;
      onChanged();
      return this;
    }

    /**
     * Lazy nested builder for MonitorSetting; while it exists, content_ is null for case 104 and
     * the value lives here.
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        com.huawei.thor.guardian.message.MonitorSetting, com.huawei.thor.guardian.message.MonitorSetting.Builder, com.huawei.thor.guardian.message.MonitorSettingOrBuilder> monitorSettingBuilder_;
    /**
     * <code>.guardian.MonitorSetting monitorSetting = 104;</code>
     * @return Whether the monitorSetting field is set.
     */
    @java.lang.Override
    public boolean hasMonitorSetting() {
      return contentCase_ == 104;
    }
    /**
     * <code>.guardian.MonitorSetting monitorSetting = 104;</code>
     * @return The monitorSetting.
     */
    @java.lang.Override
    public com.huawei.thor.guardian.message.MonitorSetting getMonitorSetting() {
      // Reads from content_ or the nested builder, returning the default instance unless case 104
      // is active.
      if (monitorSettingBuilder_ == null) {
        if (contentCase_ == 104) {
          return (com.huawei.thor.guardian.message.MonitorSetting) content_;
        }
        return com.huawei.thor.guardian.message.MonitorSetting.getDefaultInstance();
      } else {
        if (contentCase_ == 104) {
          return monitorSettingBuilder_.getMessage();
        }
        return com.huawei.thor.guardian.message.MonitorSetting.getDefaultInstance();
      }
    }
    /**
     * <code>.guardian.MonitorSetting monitorSetting = 104;</code>
     */
    public Builder setMonitorSetting(com.huawei.thor.guardian.message.MonitorSetting value) {
      // Null is rejected only on the path without a nested builder; with one, setMessage receives
      // the value.
      if (monitorSettingBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        content_ = value;
        onChanged();
      } else {
        monitorSettingBuilder_.setMessage(value);
      }
      contentCase_ = 104;
      return this;
    }
    /**
     * <code>.guardian.MonitorSetting monitorSetting = 104;</code>
     */
    public Builder setMonitorSetting(
        com.huawei.thor.guardian.message.MonitorSetting.Builder builderForValue) {
      if (monitorSettingBuilder_ == null) {
        // Builds the passed builder now, so later changes to it are not seen.
        content_ = builderForValue.build();
        onChanged();
      } else {
        monitorSettingBuilder_.setMessage(builderForValue.build());
      }
      contentCase_ = 104;
      return this;
    }
    /**
     * <code>.guardian.MonitorSetting monitorSetting = 104;</code>
     */
    public Builder mergeMonitorSetting(com.huawei.thor.guardian.message.MonitorSetting value) {
      // Merges field by field into an active non-default MonitorSetting, otherwise takes the given
      // value as the content.
      if (monitorSettingBuilder_ == null) {
        if (contentCase_ == 104 &&
            content_ != com.huawei.thor.guardian.message.MonitorSetting.getDefaultInstance()) {
          content_ = com.huawei.thor.guardian.message.MonitorSetting.newBuilder((com.huawei.thor.guardian.message.MonitorSetting) content_)
              .mergeFrom(value).buildPartial();
        } else {
          content_ = value;
        }
        onChanged();
      } else {
        // With a nested builder, merges in place only when case 104 is active, otherwise replaces
        // the builder's message.
        if (contentCase_ == 104) {
          monitorSettingBuilder_.mergeFrom(value);
        } else {
          monitorSettingBuilder_.setMessage(value);
        }
      }
      contentCase_ = 104;
      return this;
    }
    /**
     * <code>.guardian.MonitorSetting monitorSetting = 104;</code>
     */
    public Builder clearMonitorSetting() {
      // Clears only an active MonitorSetting, and always empties the nested builder when one
      // exists.
      if (monitorSettingBuilder_ == null) {
        if (contentCase_ == 104) {
          contentCase_ = 0;
          content_ = null;
          onChanged();
        }
      } else {
        if (contentCase_ == 104) {
          contentCase_ = 0;
          content_ = null;
        }
        monitorSettingBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>.guardian.MonitorSetting monitorSetting = 104;</code>
     */
    public com.huawei.thor.guardian.message.MonitorSetting.Builder getMonitorSettingBuilder() {
      // Returns a mutable MonitorSetting builder and makes it the active content member.
      return getMonitorSettingFieldBuilder().getBuilder();
    }
    /**
     * <code>.guardian.MonitorSetting monitorSetting = 104;</code>
     */
    @java.lang.Override
    public com.huawei.thor.guardian.message.MonitorSettingOrBuilder getMonitorSettingOrBuilder() {
      // Prefers the live nested builder view when MonitorSetting is active.
      if ((contentCase_ == 104) && (monitorSettingBuilder_ != null)) {
        return monitorSettingBuilder_.getMessageOrBuilder();
      } else {
        if (contentCase_ == 104) {
          return (com.huawei.thor.guardian.message.MonitorSetting) content_;
        }
        return com.huawei.thor.guardian.message.MonitorSetting.getDefaultInstance();
      }
    }
    /**
     * <code>.guardian.MonitorSetting monitorSetting = 104;</code>
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        com.huawei.thor.guardian.message.MonitorSetting, com.huawei.thor.guardian.message.MonitorSetting.Builder, com.huawei.thor.guardian.message.MonitorSettingOrBuilder>
        getMonitorSettingFieldBuilder() {
      // Seeds the nested builder from the current MonitorSetting, or from the default instance
      // when another member held the slot, discarding that member.
      if (monitorSettingBuilder_ == null) {
        if (!(contentCase_ == 104)) {
          content_ = com.huawei.thor.guardian.message.MonitorSetting.getDefaultInstance();
        }
        monitorSettingBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
            com.huawei.thor.guardian.message.MonitorSetting, com.huawei.thor.guardian.message.MonitorSetting.Builder, com.huawei.thor.guardian.message.MonitorSettingOrBuilder>(
                (com.huawei.thor.guardian.message.MonitorSetting) content_,
                getParentForChildren(),
                isClean());
        // content_ is nulled because the value now lives in the nested builder.
        content_ = null;
      }
      contentCase_ = 104;
      onChanged();
      return monitorSettingBuilder_;
    }

    /**
     * <code>string cert = 105;</code>
     * @return Whether the cert field is set.
     */
    @java.lang.Override
    public boolean hasCert() {
      return contentCase_ == 105;
    }
    /**
     * <code>string cert = 105;</code>
     * @return The cert.
     */
    @java.lang.Override
    public java.lang.String getCert() {
      // Reads cert from content_ while case 105 is active.
      java.lang.Object ref = "";
      if (contentCase_ == 105) {
        ref = content_;
      }
      if (!(ref instanceof java.lang.String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        if (contentCase_ == 105) {
          content_ = s;
        }
        return s;
      } else {
        return (java.lang.String) ref;
      }
    }
    /**
     * <code>string cert = 105;</code>
     * @return The bytes for cert.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getCertBytes() {
      java.lang.Object ref = "";
      if (contentCase_ == 105) {
        ref = content_;
      }
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        if (contentCase_ == 105) {
          content_ = b;
        }
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * <code>string cert = 105;</code>
     * @param value The cert to set.
     * @return This builder for chaining.
     */
    public Builder setCert(
        java.lang.String value) {
      if (value == null) { throw new NullPointerException(); }
      // Setting cert replaces any other content member.
      contentCase_ = 105;
      content_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>string cert = 105;</code>
     * @return This builder for chaining.
     */
    public Builder clearCert() {
      // Clears only an active cert.
      if (contentCase_ == 105) {
        contentCase_ = 0;
        content_ = null;
        onChanged();
      }
      return this;
    }
    /**
     * <code>string cert = 105;</code>
     * @param value The bytes for cert to set.
     * @return This builder for chaining.
     */
    public Builder setCertBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Invalid UTF-8 bytes are rejected before the case changes.
      checkByteStringIsUtf8(value);
      contentCase_ = 105;
      content_ = value;
      onChanged();
      return this;
    }

    /**
     * Lazy nested builder for GcLogInfo, created by getGcLogInfoFieldBuilder.
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        com.huawei.thor.guardian.message.GcLogInfo, com.huawei.thor.guardian.message.GcLogInfo.Builder, com.huawei.thor.guardian.message.GcLogInfoOrBuilder> gcLogInfoBuilder_;
    /**
     * <code>.guardian.GcLogInfo gcLogInfo = 106;</code>
     * @return Whether the gcLogInfo field is set.
     */
    @java.lang.Override
    public boolean hasGcLogInfo() {
      return contentCase_ == 106;
    }
    /**
     * <code>.guardian.GcLogInfo gcLogInfo = 106;</code>
     * @return The gcLogInfo.
     */
    @java.lang.Override
    public com.huawei.thor.guardian.message.GcLogInfo getGcLogInfo() {
      // Returns the GcLogInfo from content_ or the nested builder, or the default instance when
      // case 106 is inactive.
      if (gcLogInfoBuilder_ == null) {
        if (contentCase_ == 106) {
          return (com.huawei.thor.guardian.message.GcLogInfo) content_;
        }
        return com.huawei.thor.guardian.message.GcLogInfo.getDefaultInstance();
      } else {
        if (contentCase_ == 106) {
          return gcLogInfoBuilder_.getMessage();
        }
        return com.huawei.thor.guardian.message.GcLogInfo.getDefaultInstance();
      }
    }
    /**
     * <code>.guardian.GcLogInfo gcLogInfo = 106;</code>
     */
    public Builder setGcLogInfo(com.huawei.thor.guardian.message.GcLogInfo value) {
      // Without a nested builder the value is stored directly after a null check; otherwise the
      // builder takes it.
      if (gcLogInfoBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        content_ = value;
        onChanged();
      } else {
        gcLogInfoBuilder_.setMessage(value);
      }
      contentCase_ = 106;
      return this;
    }
    /**
     * <code>.guardian.GcLogInfo gcLogInfo = 106;</code>
     */
    public Builder setGcLogInfo(
        com.huawei.thor.guardian.message.GcLogInfo.Builder builderForValue) {
      if (gcLogInfoBuilder_ == null) {
        content_ = builderForValue.build();
        onChanged();
      } else {
        gcLogInfoBuilder_.setMessage(builderForValue.build());
      }
      contentCase_ = 106;
      return this;
    }
    /**
     * <code>.guardian.GcLogInfo gcLogInfo = 106;</code>
     */
    public Builder mergeGcLogInfo(com.huawei.thor.guardian.message.GcLogInfo value) {
      // Merges into an active non-default GcLogInfo, otherwise the given value becomes the
      // content.
      if (gcLogInfoBuilder_ == null) {
        if (contentCase_ == 106 &&
            content_ != com.huawei.thor.guardian.message.GcLogInfo.getDefaultInstance()) {
          content_ = com.huawei.thor.guardian.message.GcLogInfo.newBuilder((com.huawei.thor.guardian.message.GcLogInfo) content_)
              .mergeFrom(value).buildPartial();
        } else {
          content_ = value;
        }
        onChanged();
      } else {
        if (contentCase_ == 106) {
          gcLogInfoBuilder_.mergeFrom(value);
        } else {
          gcLogInfoBuilder_.setMessage(value);
        }
      }
      contentCase_ = 106;
      return this;
    }
    /**
     * <code>.guardian.GcLogInfo gcLogInfo = 106;</code>
     */
    public Builder clearGcLogInfo() {
      // Clears only an active GcLogInfo; the nested builder, if any, is emptied regardless.
      if (gcLogInfoBuilder_ == null) {
        if (contentCase_ == 106) {
          contentCase_ = 0;
          content_ = null;
          onChanged();
        }
      } else {
        if (contentCase_ == 106) {
          contentCase_ = 0;
          content_ = null;
        }
        gcLogInfoBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>.guardian.GcLogInfo gcLogInfo = 106;</code>
     */
    public com.huawei.thor.guardian.message.GcLogInfo.Builder getGcLogInfoBuilder() {
      // Returns a mutable GcLogInfo builder, which makes GcLogInfo the active content member.
      return getGcLogInfoFieldBuilder().getBuilder();
    }
    /**
     * <code>.guardian.GcLogInfo gcLogInfo = 106;</code>
     */
    @java.lang.Override
    public com.huawei.thor.guardian.message.GcLogInfoOrBuilder getGcLogInfoOrBuilder() {
      if ((contentCase_ == 106) && (gcLogInfoBuilder_ != null)) {
        return gcLogInfoBuilder_.getMessageOrBuilder();
      } else {
        if (contentCase_ == 106) {
          return (com.huawei.thor.guardian.message.GcLogInfo) content_;
        }
        return com.huawei.thor.guardian.message.GcLogInfo.getDefaultInstance();
      }
    }
    /**
     * <code>.guardian.GcLogInfo gcLogInfo = 106;</code>
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        com.huawei.thor.guardian.message.GcLogInfo, com.huawei.thor.guardian.message.GcLogInfo.Builder, com.huawei.thor.guardian.message.GcLogInfoOrBuilder>
        getGcLogInfoFieldBuilder() {
      // Seeds the nested builder from the active GcLogInfo, or from the default instance,
      // replacing any other content member.
      if (gcLogInfoBuilder_ == null) {
        if (!(contentCase_ == 106)) {
          content_ = com.huawei.thor.guardian.message.GcLogInfo.getDefaultInstance();
        }
        gcLogInfoBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
            com.huawei.thor.guardian.message.GcLogInfo, com.huawei.thor.guardian.message.GcLogInfo.Builder, com.huawei.thor.guardian.message.GcLogInfoOrBuilder>(
                (com.huawei.thor.guardian.message.GcLogInfo) content_,
                getParentForChildren(),
                isClean());
        content_ = null;
      }
      contentCase_ = 106;
      onChanged();
      return gcLogInfoBuilder_;
    }

    /**
     * Lazy nested builder for KernelMethodOrigins, created by getOriginsFieldBuilder.
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        com.huawei.thor.guardian.message.KernelMethodOrigins, com.huawei.thor.guardian.message.KernelMethodOrigins.Builder, com.huawei.thor.guardian.message.KernelMethodOriginsOrBuilder> originsBuilder_;
    /**
     * <code>.guardian.KernelMethodOrigins origins = 107;</code>
     * @return Whether the origins field is set.
     */
    @java.lang.Override
    public boolean hasOrigins() {
      return contentCase_ == 107;
    }
    /**
     * <code>.guardian.KernelMethodOrigins origins = 107;</code>
     * @return The origins.
     */
    @java.lang.Override
    public com.huawei.thor.guardian.message.KernelMethodOrigins getOrigins() {
      // Returns the origins message from content_ or the nested builder, or the default instance
      // when case 107 is inactive.
      if (originsBuilder_ == null) {
        if (contentCase_ == 107) {
          return (com.huawei.thor.guardian.message.KernelMethodOrigins) content_;
        }
        return com.huawei.thor.guardian.message.KernelMethodOrigins.getDefaultInstance();
      } else {
        if (contentCase_ == 107) {
          return originsBuilder_.getMessage();
        }
        return com.huawei.thor.guardian.message.KernelMethodOrigins.getDefaultInstance();
      }
    }
    /**
     * <code>.guardian.KernelMethodOrigins origins = 107;</code>
     */
    public Builder setOrigins(com.huawei.thor.guardian.message.KernelMethodOrigins value) {
      // Stores the origins value in content_ or the nested builder, then makes case 107 active.
      if (originsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        content_ = value;
        onChanged();
      } else {
        originsBuilder_.setMessage(value);
      }
      contentCase_ = 107;
      return this;
    }
    /**
     * <code>.guardian.KernelMethodOrigins origins = 107;</code>
     */
    public Builder setOrigins(
        com.huawei.thor.guardian.message.KernelMethodOrigins.Builder builderForValue) {
      if (originsBuilder_ == null) {
        content_ = builderForValue.build();
        onChanged();
      } else {
        originsBuilder_.setMessage(builderForValue.build());
      }
      contentCase_ = 107;
      return this;
    }
    /**
     * <code>.guardian.KernelMethodOrigins origins = 107;</code>
     */
    public Builder mergeOrigins(com.huawei.thor.guardian.message.KernelMethodOrigins value) {
      // Merges into an active non-default origins message, otherwise the given value becomes the
      // content.
      if (originsBuilder_ == null) {
        if (contentCase_ == 107 &&
            content_ != com.huawei.thor.guardian.message.KernelMethodOrigins.getDefaultInstance()) {
          content_ = com.huawei.thor.guardian.message.KernelMethodOrigins.newBuilder((com.huawei.thor.guardian.message.KernelMethodOrigins) content_)
              .mergeFrom(value).buildPartial();
        } else {
          content_ = value;
        }
        onChanged();
      } else {
        if (contentCase_ == 107) {
          originsBuilder_.mergeFrom(value);
        } else {
          originsBuilder_.setMessage(value);
        }
      }
      contentCase_ = 107;
      return this;
    }
    /**
     * <code>.guardian.KernelMethodOrigins origins = 107;</code>
     */
    public Builder clearOrigins() {
      // Clears only an active origins member; an existing nested builder is emptied in either
      // case.
      if (originsBuilder_ == null) {
        if (contentCase_ == 107) {
          contentCase_ = 0;
          content_ = null;
          onChanged();
        }
      } else {
        if (contentCase_ == 107) {
          contentCase_ = 0;
          content_ = null;
        }
        originsBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>.guardian.KernelMethodOrigins origins = 107;</code>
     */
    public com.huawei.thor.guardian.message.KernelMethodOrigins.Builder getOriginsBuilder() {
      // Returns a mutable origins builder and makes origins the active content member.
      return getOriginsFieldBuilder().getBuilder();
    }
    /**
     * <code>.guardian.KernelMethodOrigins origins = 107;</code>
     */
    @java.lang.Override
    public com.huawei.thor.guardian.message.KernelMethodOriginsOrBuilder getOriginsOrBuilder() {
      if ((contentCase_ == 107) && (originsBuilder_ != null)) {
        return originsBuilder_.getMessageOrBuilder();
      } else {
        if (contentCase_ == 107) {
          return (com.huawei.thor.guardian.message.KernelMethodOrigins) content_;
        }
        return com.huawei.thor.guardian.message.KernelMethodOrigins.getDefaultInstance();
      }
    }
    /**
     * <code>.guardian.KernelMethodOrigins origins = 107;</code>
     */
    private com.google.protobuf.SingleFieldBuilderV3<
        com.huawei.thor.guardian.message.KernelMethodOrigins, com.huawei.thor.guardian.message.KernelMethodOrigins.Builder, com.huawei.thor.guardian.message.KernelMethodOriginsOrBuilder>
        getOriginsFieldBuilder() {
      // Seeds the nested builder from the active origins message or from the default instance,
      // dropping any other content member.
      if (originsBuilder_ == null) {
        if (!(contentCase_ == 107)) {
          content_ = com.huawei.thor.guardian.message.KernelMethodOrigins.getDefaultInstance();
        }
        originsBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
            com.huawei.thor.guardian.message.KernelMethodOrigins, com.huawei.thor.guardian.message.KernelMethodOrigins.Builder, com.huawei.thor.guardian.message.KernelMethodOriginsOrBuilder>(
                (com.huawei.thor.guardian.message.KernelMethodOrigins) content_,
                getParentForChildren(),
                isClean());
        content_ = null;
      }
      contentCase_ = 107;
      onChanged();
      return originsBuilder_;
    }

    /**
     * <code>string isRunningContainer = 108;</code>
     * @return Whether the isRunningContainer field is set.
     */
    @java.lang.Override
    public boolean hasIsRunningContainer() {
      return contentCase_ == 108;
    }
    /**
     * <code>string isRunningContainer = 108;</code>
     * @return The isRunningContainer.
     */
    @java.lang.Override
    public java.lang.String getIsRunningContainer() {
      // Reads isRunningContainer from content_ while case 108 is active.
      java.lang.Object ref = "";
      if (contentCase_ == 108) {
        ref = content_;
      }
      if (!(ref instanceof java.lang.String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        if (contentCase_ == 108) {
          content_ = s;
        }
        return s;
      } else {
        return (java.lang.String) ref;
      }
    }
    /**
     * <code>string isRunningContainer = 108;</code>
     * @return The bytes for isRunningContainer.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getIsRunningContainerBytes() {
      java.lang.Object ref = "";
      if (contentCase_ == 108) {
        ref = content_;
      }
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        if (contentCase_ == 108) {
          content_ = b;
        }
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * <code>string isRunningContainer = 108;</code>
     * @param value The isRunningContainer to set.
     * @return This builder for chaining.
     */
    public Builder setIsRunningContainer(
        java.lang.String value) {
      if (value == null) { throw new NullPointerException(); }
      // Setting isRunningContainer replaces any other content member.
      contentCase_ = 108;
      content_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>string isRunningContainer = 108;</code>
     * @return This builder for chaining.
     */
    public Builder clearIsRunningContainer() {
      // Clears only an active isRunningContainer.
      if (contentCase_ == 108) {
        contentCase_ = 0;
        content_ = null;
        onChanged();
      }
      return this;
    }
    /**
     * <code>string isRunningContainer = 108;</code>
     * @param value The bytes for isRunningContainer to set.
     * @return This builder for chaining.
     */
    public Builder setIsRunningContainerBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Rejects bytes that are not valid UTF-8 before changing the case.
      checkByteStringIsUtf8(value);
      contentCase_ = 108;
      content_ = value;
      onChanged();
      return this;
    }

    /**
     * <code>int64 isHeartBeat = 109;</code>
     * @return Whether the isHeartBeat field is set.
     */
    @java.lang.Override
    public boolean hasIsHeartBeat() {
      return contentCase_ == 109;
    }
    /**
     * <code>int64 isHeartBeat = 109;</code>
     * @return The isHeartBeat.
     */
    @java.lang.Override
    public long getIsHeartBeat() {
      // Unboxes the stored Long; any other active member yields 0.
      if (contentCase_ == 109) {
        return (java.lang.Long) content_;
      }
      return 0L;
    }
    /**
     * <code>int64 isHeartBeat = 109;</code>
     * @param value The isHeartBeat to set.
     * @return This builder for chaining.
     */
    public Builder setIsHeartBeat(long value) {

      // A primitive needs no null check; the value is autoboxed into content_, and even 0 counts
      // as set because the case becomes 109.
      contentCase_ = 109;
      content_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>int64 isHeartBeat = 109;</code>
     * @return This builder for chaining.
     */
    public Builder clearIsHeartBeat() {
      // Clears only an active heartbeat.
      if (contentCase_ == 109) {
        contentCase_ = 0;
        content_ = null;
        onChanged();
      }
      return this;
    }
    @java.lang.Override
    public final Builder setUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
      // Replaces the builder's unknown field set as a whole.
      return super.setUnknownFields(unknownFields);
    }

    @java.lang.Override
    public final Builder mergeUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
      // Combines the given unknown fields with those already held.
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:guardian.EnablerCommand)
  }

  // @@protoc_insertion_point(class_scope:guardian.EnablerCommand)
  private static final com.huawei.thor.guardian.message.EnablerCommand DEFAULT_INSTANCE;
  static {
    // The shared empty message; every getter on it returns its empty value, and newBuilder and
    // toBuilder start from it.
    DEFAULT_INSTANCE = new com.huawei.thor.guardian.message.EnablerCommand();
  }

  /**
   * Always the same instance, which mergeFrom compares by identity to skip empty merges.
   */
  public static com.huawei.thor.guardian.message.EnablerCommand getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final com.google.protobuf.Parser<EnablerCommand>
      PARSER = new com.google.protobuf.AbstractParser<EnablerCommand>() {
    @java.lang.Override
    public EnablerCommand parsePartialFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Parsing runs through a fresh Builder, so the message is assembled by the same code that
      // merges streams.
      Builder builder = newBuilder();
      try {
        // Reads fields until the end of input or an end-group tag.
        builder.mergeFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // On malformed input the fields read so far are attached to the exception as a partial
        // message.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (com.google.protobuf.UninitializedMessageException e) {
        // A missing-field failure is turned into the protocol exception type, again carrying the
        // partial message.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (java.io.IOException e) {
        // Other read failures are wrapped so callers of the parser see one exception type with the
        // partial result attached.
        throw new com.google.protobuf.InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial skips the initialization check, which makes no difference here since nothing
      // is required.
      return builder.buildPartial();
    }
  };

  public static com.google.protobuf.Parser<EnablerCommand> parser() {
    // Exposes the shared parser for reading streams of these commands.
    return PARSER;
  }

  @java.lang.Override
  public com.google.protobuf.Parser<EnablerCommand> getParserForType() {
    // Returns the same shared parser as the static parser method.
    return PARSER;
  }

  @java.lang.Override
  public com.huawei.thor.guardian.message.EnablerCommand getDefaultInstanceForType() {
    // Same shared empty instance as getDefaultInstance.
    return DEFAULT_INSTANCE;
  }

}
