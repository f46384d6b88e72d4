/*
 * Holds one snapshot of memory figures as fifteen unsigned 64-bit protobuf fields: committed and
 * used sizes of the eden, survivor and old regions before and after a change, metaspace used
 * before and after, and metaspace committed. A message is not altered once built; callers fill the
 * nested Builder through setters, parsing or merging, and buildPartial copies only the fields
 * whose presence bits are set into a fresh message. Serialization writes only non-zero fields, in
 * field-number order, and the message caches its size and hash after computing them once. Every
 * parseFrom form goes through the shared PARSER, which drives the Builder's tag-reading loop.
 */
package com.huawei.thor.profiler.message;

/**
 * <pre>
 *定义一个message描述内存的详细信息
 * </pre>
 *
 * Protobuf type {@code profiler.MemoryDetail}
 */
public  final class MemoryDetail extends
        com.google.protobuf.GeneratedMessageV3 implements
        MemoryDetailOrBuilder {
private static final long serialVersionUID = 0L;
  // Use MemoryDetail.newBuilder() to construct.
  private MemoryDetail(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
    // Lets the base class pick up builder-level state; the fifteen field values are copied
    // afterwards by the builder's buildPartial0, so a new message starts with every field at 0.
    super(builder);
  }
  /**
   * No-argument form used for DEFAULT_INSTANCE and newInstance; every field keeps its Java default
   * of 0.
   */
  private MemoryDetail() {
  }

  @java.lang.Override
  @SuppressWarnings({"unused"})
  protected java.lang.Object newInstance(
      UnusedPrivateParameter unused) {
    // Reflective instance creation in the base class lands here and gets an all-zero message.
    return new MemoryDetail();
  }

  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    // The schema descriptor is held in WireMessages and is shared with the Builder's copy of this
    // method, so descriptor-based lookups on either resolve against the same fields.
    return WireMessages.internal_static_profiler_MemoryDetail_descriptor;
  }

  @java.lang.Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Binds the reflective getters and setters to this class and its Builder on first use; the
    // base classes' descriptor-driven field access depends on this table.
    return WireMessages.internal_static_profiler_MemoryDetail_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.huawei.thor.profiler.message.MemoryDetail.class, com.huawei.thor.profiler.message.MemoryDetail.Builder.class);
  }

  /**
   * Wire field number of edenBeforeCommitted. The numbers 1 to 15 also feed hashCode, so
   * renumbering changes both the encoded bytes and the hash values.
   */
  public static final int EDENBEFORECOMMITTED_FIELD_NUMBER = 1;
  /**
   * A uint64 is held in a signed long, so a wire value of 2^63 or more reads back negative in Java
   * while its bit pattern is kept exactly.
   */
  private long edenBeforeCommitted_;
  /**
   * <pre>
   *eden区域变动前已经提交的内存信息
   * </pre>
   *
   * <code>uint64 edenBeforeCommitted = 1;</code>
   * @return The edenBeforeCommitted.
   */
  @java.lang.Override
  public long getEdenBeforeCommitted() {
    // Returns 0 when the field was never set or was absent on the wire; the built message keeps no
    // presence flag for scalar fields.
    return edenBeforeCommitted_;
  }

  public static final int SURVIVORBEFORECOMMITTED_FIELD_NUMBER = 2;
  private long survivorBeforeCommitted_;
  /**
   * <code>uint64 survivorBeforeCommitted = 2;</code>
   * @return The survivorBeforeCommitted.
   */
  @java.lang.Override
  public long getSurvivorBeforeCommitted() {
    return survivorBeforeCommitted_;
  }

  public static final int OLDBEFORECOMMITTED_FIELD_NUMBER = 3;
  private long oldBeforeCommitted_;
  /**
   * <code>uint64 oldBeforeCommitted = 3;</code>
   * @return The oldBeforeCommitted.
   */
  @java.lang.Override
  public long getOldBeforeCommitted() {
    return oldBeforeCommitted_;
  }

  public static final int EDENBEFOREUSED_FIELD_NUMBER = 4;
  private long edenBeforeUsed_;
  /**
   * <code>uint64 edenBeforeUsed = 4;</code>
   * @return The edenBeforeUsed.
   */
  @java.lang.Override
  public long getEdenBeforeUsed() {
    return edenBeforeUsed_;
  }

  public static final int SURVIVORBEFOREUSED_FIELD_NUMBER = 5;
  private long survivorBeforeUsed_;
  /**
   * <code>uint64 survivorBeforeUsed = 5;</code>
   * @return The survivorBeforeUsed.
   */
  @java.lang.Override
  public long getSurvivorBeforeUsed() {
    return survivorBeforeUsed_;
  }

  public static final int OLDBEFOREUSED_FIELD_NUMBER = 6;
  private long oldBeforeUsed_;
  /**
   * <code>uint64 oldBeforeUsed = 6;</code>
   * @return The oldBeforeUsed.
   */
  @java.lang.Override
  public long getOldBeforeUsed() {
    return oldBeforeUsed_;
  }

  public static final int METASPACEBEFOREUSED_FIELD_NUMBER = 7;
  private long metaspaceBeforeUsed_;
  /**
   * <code>uint64 metaspaceBeforeUsed = 7;</code>
   * @return The metaspaceBeforeUsed.
   */
  @java.lang.Override
  public long getMetaspaceBeforeUsed() {
    return metaspaceBeforeUsed_;
  }

  public static final int EDENAFTERCOMMITTED_FIELD_NUMBER = 8;
  /**
   * Fields 8 to 14 are the after counterparts of fields 1 to 7, in the same eden, survivor, old,
   * metaspace order.
   */
  private long edenAfterCommitted_;
  /**
   * <pre>
   *eden区域变动结束时已经提交的内存信息
   * </pre>
   *
   * <code>uint64 edenAfterCommitted = 8;</code>
   * @return The edenAfterCommitted.
   */
  @java.lang.Override
  public long getEdenAfterCommitted() {
    return edenAfterCommitted_;
  }

  public static final int SURVIVORAFTERCOMMITTED_FIELD_NUMBER = 9;
  private long survivorAfterCommitted_;
  /**
   * <code>uint64 survivorAfterCommitted = 9;</code>
   * @return The survivorAfterCommitted.
   */
  @java.lang.Override
  public long getSurvivorAfterCommitted() {
    return survivorAfterCommitted_;
  }

  public static final int OLDAFTERCOMMITTED_FIELD_NUMBER = 10;
  private long oldAfterCommitted_;
  /**
   * <code>uint64 oldAfterCommitted = 10;</code>
   * @return The oldAfterCommitted.
   */
  @java.lang.Override
  public long getOldAfterCommitted() {
    return oldAfterCommitted_;
  }

  public static final int EDENAFTERUSED_FIELD_NUMBER = 11;
  private long edenAfterUsed_;
  /**
   * <code>uint64 edenAfterUsed = 11;</code>
   * @return The edenAfterUsed.
   */
  @java.lang.Override
  public long getEdenAfterUsed() {
    return edenAfterUsed_;
  }

  public static final int SURVIVORAFTERUSED_FIELD_NUMBER = 12;
  private long survivorAfterUsed_;
  /**
   * <code>uint64 survivorAfterUsed = 12;</code>
   * @return The survivorAfterUsed.
   */
  @java.lang.Override
  public long getSurvivorAfterUsed() {
    return survivorAfterUsed_;
  }

  public static final int OLDAFTERUSED_FIELD_NUMBER = 13;
  private long oldAfterUsed_;
  /**
   * <code>uint64 oldAfterUsed = 13;</code>
   * @return The oldAfterUsed.
   */
  @java.lang.Override
  public long getOldAfterUsed() {
    return oldAfterUsed_;
  }

  public static final int METASPACEAFTERUSED_FIELD_NUMBER = 14;
  private long metaspaceAfterUsed_;
  /**
   * <code>uint64 metaspaceAfterUsed = 14;</code>
   * @return The metaspaceAfterUsed.
   */
  @java.lang.Override
  public long getMetaspaceAfterUsed() {
    return metaspaceAfterUsed_;
  }

  public static final int METASPACECOMMITTED_FIELD_NUMBER = 15;
  /**
   * The only committed figure for metaspace; unlike the other regions it has no separate before
   * and after pair.
   */
  private long metaspaceCommitted_;
  /**
   * <code>uint64 metaspaceCommitted = 15;</code>
   * @return The metaspaceCommitted.
   */
  @java.lang.Override
  public long getMetaspaceCommitted() {
    return metaspaceCommitted_;
  }

  /**
   * -1 means not yet checked; isInitialized stores 1 on its first call and nothing in this class
   * stores any other value.
   */
  private byte memoizedIsInitialized = -1;
  @java.lang.Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field is required, so the first call caches 1 and every call returns true; build()
    // therefore never fails its initialization check.
    memoizedIsInitialized = 1;
    return true;
  }

  @java.lang.Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws java.io.IOException {
    // Zero is the default of every field, so a zero value is left off the wire entirely and a
    // reader gets the same 0 from the missing field.
    if (edenBeforeCommitted_ != 0L) {
      output.writeUInt64(1, edenBeforeCommitted_);
    }
    if (survivorBeforeCommitted_ != 0L) {
      output.writeUInt64(2, survivorBeforeCommitted_);
    }
    if (oldBeforeCommitted_ != 0L) {
      output.writeUInt64(3, oldBeforeCommitted_);
    }
    if (edenBeforeUsed_ != 0L) {
      output.writeUInt64(4, edenBeforeUsed_);
    }
    if (survivorBeforeUsed_ != 0L) {
      output.writeUInt64(5, survivorBeforeUsed_);
    }
    if (oldBeforeUsed_ != 0L) {
      output.writeUInt64(6, oldBeforeUsed_);
    }
    if (metaspaceBeforeUsed_ != 0L) {
      output.writeUInt64(7, metaspaceBeforeUsed_);
    }
    if (edenAfterCommitted_ != 0L) {
      output.writeUInt64(8, edenAfterCommitted_);
    }
    if (survivorAfterCommitted_ != 0L) {
      output.writeUInt64(9, survivorAfterCommitted_);
    }
    if (oldAfterCommitted_ != 0L) {
      output.writeUInt64(10, oldAfterCommitted_);
    }
    if (edenAfterUsed_ != 0L) {
      output.writeUInt64(11, edenAfterUsed_);
    }
    if (survivorAfterUsed_ != 0L) {
      output.writeUInt64(12, survivorAfterUsed_);
    }
    if (oldAfterUsed_ != 0L) {
      output.writeUInt64(13, oldAfterUsed_);
    }
    if (metaspaceAfterUsed_ != 0L) {
      output.writeUInt64(14, metaspaceAfterUsed_);
    }
    if (metaspaceCommitted_ != 0L) {
      output.writeUInt64(15, metaspaceCommitted_);
    }
    // Unknown fields kept from parsing are written after the known ones, so data carrying field
    // numbers this class does not know survives a parse and re-serialize round trip.
    getUnknownFields().writeTo(output);
  }

  @java.lang.Override
  public int getSerializedSize() {
    // memoizedSize starts at -1 in the base class; the first call stores the total and later calls
    // return it, which holds because the fields are not changed after the builder fills them.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    // Each non-zero field costs one tag byte plus its varint: field 1 holding 300 takes 1 + 2 = 3
    // bytes, since 300 needs two 7-bit groups. All fifteen tags are below 128, so each fits one
    // byte. The skip conditions must match writeTo or the cached size disagrees with the bytes
    // written.
    if (edenBeforeCommitted_ != 0L) {
      size += com.google.protobuf.CodedOutputStream
        .computeUInt64Size(1, edenBeforeCommitted_);
    }
    if (survivorBeforeCommitted_ != 0L) {
      size += com.google.protobuf.CodedOutputStream
        .computeUInt64Size(2, survivorBeforeCommitted_);
    }
    if (oldBeforeCommitted_ != 0L) {
      size += com.google.protobuf.CodedOutputStream
        .computeUInt64Size(3, oldBeforeCommitted_);
    }
    if (edenBeforeUsed_ != 0L) {
      size += com.google.protobuf.CodedOutputStream
        .computeUInt64Size(4, edenBeforeUsed_);
    }
    if (survivorBeforeUsed_ != 0L) {
      size += com.google.protobuf.CodedOutputStream
        .computeUInt64Size(5, survivorBeforeUsed_);
    }
    if (oldBeforeUsed_ != 0L) {
      size += com.google.protobuf.CodedOutputStream
        .computeUInt64Size(6, oldBeforeUsed_);
    }
    if (metaspaceBeforeUsed_ != 0L) {
      size += com.google.protobuf.CodedOutputStream
        .computeUInt64Size(7, metaspaceBeforeUsed_);
    }
    if (edenAfterCommitted_ != 0L) {
      size += com.google.protobuf.CodedOutputStream
        .computeUInt64Size(8, edenAfterCommitted_);
    }
    if (survivorAfterCommitted_ != 0L) {
      size += com.google.protobuf.CodedOutputStream
        .computeUInt64Size(9, survivorAfterCommitted_);
    }
    if (oldAfterCommitted_ != 0L) {
      size += com.google.protobuf.CodedOutputStream
        .computeUInt64Size(10, oldAfterCommitted_);
    }
    if (edenAfterUsed_ != 0L) {
      size += com.google.protobuf.CodedOutputStream
        .computeUInt64Size(11, edenAfterUsed_);
    }
    if (survivorAfterUsed_ != 0L) {
      size += com.google.protobuf.CodedOutputStream
        .computeUInt64Size(12, survivorAfterUsed_);
    }
    if (oldAfterUsed_ != 0L) {
      size += com.google.protobuf.CodedOutputStream
        .computeUInt64Size(13, oldAfterUsed_);
    }
    if (metaspaceAfterUsed_ != 0L) {
      size += com.google.protobuf.CodedOutputStream
        .computeUInt64Size(14, metaspaceAfterUsed_);
    }
    if (metaspaceCommitted_ != 0L) {
      size += com.google.protobuf.CodedOutputStream
        .computeUInt64Size(15, metaspaceCommitted_);
    }
    // Counts the unknown fields that writeTo appends at the end.
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final java.lang.Object obj) {
    // Identity shortcut before any field comparison.
    if (obj == this) {
     return true;
    }
    // Any other type, including another Message implementation, is handed to the base class
    // comparison.
    if (!(obj instanceof com.huawei.thor.profiler.message.MemoryDetail)) {
      return super.equals(obj);
    }
    com.huawei.thor.profiler.message.MemoryDetail other = (com.huawei.thor.profiler.message.MemoryDetail) obj;

    // Plain != on the longs compares bit patterns, so values at or above 2^63 that read as
    // negative still compare correctly.
    if (getEdenBeforeCommitted()
        != other.getEdenBeforeCommitted()) return false;
    if (getSurvivorBeforeCommitted()
        != other.getSurvivorBeforeCommitted()) return false;
    if (getOldBeforeCommitted()
        != other.getOldBeforeCommitted()) return false;
    if (getEdenBeforeUsed()
        != other.getEdenBeforeUsed()) return false;
    if (getSurvivorBeforeUsed()
        != other.getSurvivorBeforeUsed()) return false;
    if (getOldBeforeUsed()
        != other.getOldBeforeUsed()) return false;
    if (getMetaspaceBeforeUsed()
        != other.getMetaspaceBeforeUsed()) return false;
    if (getEdenAfterCommitted()
        != other.getEdenAfterCommitted()) return false;
    if (getSurvivorAfterCommitted()
        != other.getSurvivorAfterCommitted()) return false;
    if (getOldAfterCommitted()
        != other.getOldAfterCommitted()) return false;
    if (getEdenAfterUsed()
        != other.getEdenAfterUsed()) return false;
    if (getSurvivorAfterUsed()
        != other.getSurvivorAfterUsed()) return false;
    if (getOldAfterUsed()
        != other.getOldAfterUsed()) return false;
    if (getMetaspaceAfterUsed()
        != other.getMetaspaceAfterUsed()) return false;
    if (getMetaspaceCommitted()
        != other.getMetaspaceCommitted()) return false;
    // Two messages with equal known fields still differ if they carried different unknown fields.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // 0 doubles as the not-yet-computed marker, so a message whose hash works out to exactly 0 is
    // rehashed on each call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes in the descriptor, then for each field its number and its hashed value, in field
    // order; equals and hashCode read the same getters and unknown fields, so equal messages get
    // equal hashes.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + EDENBEFORECOMMITTED_FIELD_NUMBER;
    // hashLong folds the 64-bit value to an int by XOR of its high and low 32-bit halves.
    hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
        getEdenBeforeCommitted());
    hash = (37 * hash) + SURVIVORBEFORECOMMITTED_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
        getSurvivorBeforeCommitted());
    hash = (37 * hash) + OLDBEFORECOMMITTED_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
        getOldBeforeCommitted());
    hash = (37 * hash) + EDENBEFOREUSED_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
        getEdenBeforeUsed());
    hash = (37 * hash) + SURVIVORBEFOREUSED_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
        getSurvivorBeforeUsed());
    hash = (37 * hash) + OLDBEFOREUSED_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
        getOldBeforeUsed());
    hash = (37 * hash) + METASPACEBEFOREUSED_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
        getMetaspaceBeforeUsed());
    hash = (37 * hash) + EDENAFTERCOMMITTED_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
        getEdenAfterCommitted());
    hash = (37 * hash) + SURVIVORAFTERCOMMITTED_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
        getSurvivorAfterCommitted());
    hash = (37 * hash) + OLDAFTERCOMMITTED_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
        getOldAfterCommitted());
    hash = (37 * hash) + EDENAFTERUSED_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
        getEdenAfterUsed());
    hash = (37 * hash) + SURVIVORAFTERUSED_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
        getSurvivorAfterUsed());
    hash = (37 * hash) + OLDAFTERUSED_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
        getOldAfterUsed());
    hash = (37 * hash) + METASPACEAFTERUSED_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
        getMetaspaceAfterUsed());
    hash = (37 * hash) + METASPACECOMMITTED_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
        getMetaspaceCommitted());
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * In-memory sources throw only InvalidProtocolBufferException; PARSER attaches the partly read
   * message to it.
   */
  public static com.huawei.thor.profiler.message.MemoryDetail parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  /**
   * The registry is passed down to the builder's mergeFrom, which throws NullPointerException if
   * it is null.
   */
  public static com.huawei.thor.profiler.message.MemoryDetail parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.huawei.thor.profiler.message.MemoryDetail parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.huawei.thor.profiler.message.MemoryDetail parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.huawei.thor.profiler.message.MemoryDetail parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.huawei.thor.profiler.message.MemoryDetail parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * Stream forms go through parseWithIOException, so read failures of the stream surface as
   * IOException rather than wrapped in InvalidProtocolBufferException.
   */
  public static com.huawei.thor.profiler.message.MemoryDetail parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static com.huawei.thor.profiler.message.MemoryDetail parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix and then exactly that many bytes, so several messages can be read
   * back to back from one stream; at end of stream before the prefix it returns null.
   */
  public static com.huawei.thor.profiler.message.MemoryDetail parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static com.huawei.thor.profiler.message.MemoryDetail parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads from the stream's current position until a 0 tag, which marks the end of input or of a
   * length limit set on the stream.
   */
  public static com.huawei.thor.profiler.message.MemoryDetail parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static com.huawei.thor.profiler.message.MemoryDetail parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * Starts from the all-zero default instance; toBuilder sees DEFAULT_INSTANCE by identity and
   * returns an empty Builder without a merge.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(com.huawei.thor.profiler.message.MemoryDetail prototype) {
    // Copies prototype's non-zero fields and unknown fields into a fresh builder; its zero fields
    // need no copy because the builder already holds 0.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @java.lang.Override
  public Builder toBuilder() {
    // For any other message, its non-zero fields and unknown fields are merged into a new builder,
    // which then edits independently of this message.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A builder made with a parent reports edits through onChanged, so an enclosing builder learns
    // that this nested one changed.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * <pre>
   *定义一个message描述内存的详细信息
   * </pre>
   *
   * Protobuf type {@code profiler.MemoryDetail}
   */
  public static final class Builder extends
      com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
      com.huawei.thor.profiler.message.MemoryDetailOrBuilder {
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      // Same descriptor as the message's, so reflective access behaves the same on message and
      // builder.
      return WireMessages.internal_static_profiler_MemoryDetail_descriptor;
    }

    @java.lang.Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return WireMessages.internal_static_profiler_MemoryDetail_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              com.huawei.thor.profiler.message.MemoryDetail.class, com.huawei.thor.profiler.message.MemoryDetail.Builder.class);
    }

    // Construct using com.huawei.thor.profiler.message.MemoryDetail.newBuilder()
    private Builder() {

    }

    private Builder(
        BuilderParent parent) {
      // Parent-linked form used by newBuilderForType(BuilderParent).
      super(parent);

    }
    @java.lang.Override
    public Builder clear() {
      // The base class resets first; bitField0_ then goes to 0 so a later buildPartial copies
      // nothing, and each field is set back to 0.
      super.clear();
      bitField0_ = 0;
      edenBeforeCommitted_ = 0L;
      survivorBeforeCommitted_ = 0L;
      oldBeforeCommitted_ = 0L;
      edenBeforeUsed_ = 0L;
      survivorBeforeUsed_ = 0L;
      oldBeforeUsed_ = 0L;
      metaspaceBeforeUsed_ = 0L;
      edenAfterCommitted_ = 0L;
      survivorAfterCommitted_ = 0L;
      oldAfterCommitted_ = 0L;
      edenAfterUsed_ = 0L;
      survivorAfterUsed_ = 0L;
      oldAfterUsed_ = 0L;
      metaspaceAfterUsed_ = 0L;
      metaspaceCommitted_ = 0L;
      return this;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return WireMessages.internal_static_profiler_MemoryDetail_descriptor;
    }

    @java.lang.Override
    public com.huawei.thor.profiler.message.MemoryDetail getDefaultInstanceForType() {
      return com.huawei.thor.profiler.message.MemoryDetail.getDefaultInstance();
    }

    @java.lang.Override
    public com.huawei.thor.profiler.message.MemoryDetail build() {
      // isInitialized on the result returns true in every case, so build and buildPartial yield
      // the same message.
      com.huawei.thor.profiler.message.MemoryDetail result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @java.lang.Override
    public com.huawei.thor.profiler.message.MemoryDetail buildPartial() {
      // The constructor leaves every field at 0; only fields whose presence bit is set are then
      // copied, and the bitField0_ != 0 test skips the copy step entirely for an untouched
      // builder.
      com.huawei.thor.profiler.message.MemoryDetail result = new com.huawei.thor.profiler.message.MemoryDetail(this);
      if (bitField0_ != 0) { buildPartial0(result); }
      // Tells the base class this builder has produced a message.
      onBuilt();
      return result;
    }

    /**
     * Bit n - 1 of bitField0_ stands for field number n: 0x1 is edenBeforeCommitted, 0x80 is
     * edenAfterCommitted and 0x4000 is metaspaceCommitted. A setter called with 0 still sets its
     * bit and copies 0, which gives the same result as leaving the field unset.
     */
    private void buildPartial0(com.huawei.thor.profiler.message.MemoryDetail result) {
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.edenBeforeCommitted_ = edenBeforeCommitted_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.survivorBeforeCommitted_ = survivorBeforeCommitted_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.oldBeforeCommitted_ = oldBeforeCommitted_;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.edenBeforeUsed_ = edenBeforeUsed_;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        result.survivorBeforeUsed_ = survivorBeforeUsed_;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        result.oldBeforeUsed_ = oldBeforeUsed_;
      }
      if (((from_bitField0_ & 0x00000040) != 0)) {
        result.metaspaceBeforeUsed_ = metaspaceBeforeUsed_;
      }
      if (((from_bitField0_ & 0x00000080) != 0)) {
        result.edenAfterCommitted_ = edenAfterCommitted_;
      }
      if (((from_bitField0_ & 0x00000100) != 0)) {
        result.survivorAfterCommitted_ = survivorAfterCommitted_;
      }
      if (((from_bitField0_ & 0x00000200) != 0)) {
        result.oldAfterCommitted_ = oldAfterCommitted_;
      }
      if (((from_bitField0_ & 0x00000400) != 0)) {
        result.edenAfterUsed_ = edenAfterUsed_;
      }
      if (((from_bitField0_ & 0x00000800) != 0)) {
        result.survivorAfterUsed_ = survivorAfterUsed_;
      }
      if (((from_bitField0_ & 0x00001000) != 0)) {
        result.oldAfterUsed_ = oldAfterUsed_;
      }
      if (((from_bitField0_ & 0x00002000) != 0)) {
        result.metaspaceAfterUsed_ = metaspaceAfterUsed_;
      }
      if (((from_bitField0_ & 0x00004000) != 0)) {
        result.metaspaceCommitted_ = metaspaceCommitted_;
      }
    }

    /**
     * These overrides only narrow the return type to Builder so calls can be chained; the work is
     * done by the base class's descriptor-driven implementations.
     */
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
      // Same-type messages take the field-by-field merge below; others fall back to the base
      // class's descriptor-driven merge.
      if (other instanceof com.huawei.thor.profiler.message.MemoryDetail) {
        return mergeFrom((com.huawei.thor.profiler.message.MemoryDetail)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(com.huawei.thor.profiler.message.MemoryDetail other) {
      // Merging the default instance does nothing, since it holds only zeros and no unknown
      // fields.
      if (other == com.huawei.thor.profiler.message.MemoryDetail.getDefaultInstance()) return this;
      // Only non-zero source fields overwrite, so a 0 in other cannot clear a value already here:
      // builder edenBeforeUsed 5 merged with other's 0 stays 5, while other's 7 would replace it.
      if (other.getEdenBeforeCommitted() != 0L) {
        setEdenBeforeCommitted(other.getEdenBeforeCommitted());
      }
      if (other.getSurvivorBeforeCommitted() != 0L) {
        setSurvivorBeforeCommitted(other.getSurvivorBeforeCommitted());
      }
      if (other.getOldBeforeCommitted() != 0L) {
        setOldBeforeCommitted(other.getOldBeforeCommitted());
      }
      if (other.getEdenBeforeUsed() != 0L) {
        setEdenBeforeUsed(other.getEdenBeforeUsed());
      }
      if (other.getSurvivorBeforeUsed() != 0L) {
        setSurvivorBeforeUsed(other.getSurvivorBeforeUsed());
      }
      if (other.getOldBeforeUsed() != 0L) {
        setOldBeforeUsed(other.getOldBeforeUsed());
      }
      if (other.getMetaspaceBeforeUsed() != 0L) {
        setMetaspaceBeforeUsed(other.getMetaspaceBeforeUsed());
      }
      if (other.getEdenAfterCommitted() != 0L) {
        setEdenAfterCommitted(other.getEdenAfterCommitted());
      }
      if (other.getSurvivorAfterCommitted() != 0L) {
        setSurvivorAfterCommitted(other.getSurvivorAfterCommitted());
      }
      if (other.getOldAfterCommitted() != 0L) {
        setOldAfterCommitted(other.getOldAfterCommitted());
      }
      if (other.getEdenAfterUsed() != 0L) {
        setEdenAfterUsed(other.getEdenAfterUsed());
      }
      if (other.getSurvivorAfterUsed() != 0L) {
        setSurvivorAfterUsed(other.getSurvivorAfterUsed());
      }
      if (other.getOldAfterUsed() != 0L) {
        setOldAfterUsed(other.getOldAfterUsed());
      }
      if (other.getMetaspaceAfterUsed() != 0L) {
        setMetaspaceAfterUsed(other.getMetaspaceAfterUsed());
      }
      if (other.getMetaspaceCommitted() != 0L) {
        setMetaspaceCommitted(other.getMetaspaceCommitted());
      }
      // Other's unknown fields are added to this builder's rather than replacing them.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @java.lang.Override
    public final boolean isInitialized() {
      // No field is required, so a builder is complete in any state.
      return true;
    }

    @java.lang.Override
    public Builder mergeFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      // The registry is required even though no extensions are declared here, because unknown tags
      // are handed with it to parseUnknownField.
      if (extensionRegistry == null) {
        throw new java.lang.NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // Each tag is fieldNumber << 3 | wireType; every field here is a varint with wire type
          // 0, so field 1 gives 8, field 2 gives 16 and field 15 gives 120.
          int tag = input.readTag();
          switch (tag) {
            // readTag returns 0 at the end of input or at a length limit set for a delimited read.
            case 0:
              done = true;
              break;
            case 8: {
              // A repeated tag overwrites the earlier value, so the last occurrence on the wire
              // wins; the presence bit makes buildPartial copy it.
              edenBeforeCommitted_ = input.readUInt64();
              bitField0_ |= 0x00000001;
              break;
            } // case 8
            case 16: {
              survivorBeforeCommitted_ = input.readUInt64();
              bitField0_ |= 0x00000002;
              break;
            } // case 16
            case 24: {
              oldBeforeCommitted_ = input.readUInt64();
              bitField0_ |= 0x00000004;
              break;
            } // case 24
            case 32: {
              edenBeforeUsed_ = input.readUInt64();
              bitField0_ |= 0x00000008;
              break;
            } // case 32
            case 40: {
              survivorBeforeUsed_ = input.readUInt64();
              bitField0_ |= 0x00000010;
              break;
            } // case 40
            case 48: {
              oldBeforeUsed_ = input.readUInt64();
              bitField0_ |= 0x00000020;
              break;
            } // case 48
            case 56: {
              metaspaceBeforeUsed_ = input.readUInt64();
              bitField0_ |= 0x00000040;
              break;
            } // case 56
            case 64: {
              edenAfterCommitted_ = input.readUInt64();
              bitField0_ |= 0x00000080;
              break;
            } // case 64
            case 72: {
              survivorAfterCommitted_ = input.readUInt64();
              bitField0_ |= 0x00000100;
              break;
            } // case 72
            case 80: {
              oldAfterCommitted_ = input.readUInt64();
              bitField0_ |= 0x00000200;
              break;
            } // case 80
            case 88: {
              edenAfterUsed_ = input.readUInt64();
              bitField0_ |= 0x00000400;
              break;
            } // case 88
            case 96: {
              survivorAfterUsed_ = input.readUInt64();
              bitField0_ |= 0x00000800;
              break;
            } // case 96
            case 104: {
              oldAfterUsed_ = input.readUInt64();
              bitField0_ |= 0x00001000;
              break;
            } // case 104
            case 112: {
              metaspaceAfterUsed_ = input.readUInt64();
              bitField0_ |= 0x00002000;
              break;
            } // case 112
            case 120: {
              metaspaceCommitted_ = input.readUInt64();
              bitField0_ |= 0x00004000;
              break;
            } // case 120
            // Any other tag, including a known field number sent with another wire type such as 10
            // for field 1 as length-delimited, is kept as an unknown field; parseUnknownField
            // returns false only on an end-group tag, which ends this message.
            default: {
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // unwrapIOException turns a wrapped stream failure back into its IOException, while format
        // errors stay InvalidProtocolBufferException.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails, so fields read before the error stay in the builder and
        // any parent is notified; PARSER then builds those fields into the partial message.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Presence bits, one per field in number order from bit 0; setters and parsing set them, clear
     * methods remove them, and only buildPartial and buildPartial0 read them.
     */
    private int bitField0_;

    /**
     * Builder-side copy of the value, separate from the message's field, so editing a builder
     * leaves any message already built from it unchanged.
     */
    private long edenBeforeCommitted_ ;
    /**
     * <pre>
     *eden区域变动前已经提交的内存信息
     * </pre>
     *
     * <code>uint64 edenBeforeCommitted = 1;</code>
     * @return The edenBeforeCommitted.
     */
    @java.lang.Override
    public long getEdenBeforeCommitted() {
      return edenBeforeCommitted_;
    }
    /**
     * <pre>
     *eden区域变动前已经提交的内存信息
     * </pre>
     *
     * <code>uint64 edenBeforeCommitted = 1;</code>
     * @param value The edenBeforeCommitted to set.
     * @return This builder for chaining.
     */
    public Builder setEdenBeforeCommitted(long value) {

      // Any long is accepted, including 0 and negatives, which go on the wire as their unsigned
      // 64-bit pattern; the presence bit is set even for 0.
      edenBeforeCommitted_ = value;
      bitField0_ |= 0x00000001;
      // Notifies a parent builder, if one was given, that this builder changed.
      onChanged();
      return this;
    }
    /**
     * <pre>
     *eden区域变动前已经提交的内存信息
     * </pre>
     *
     * <code>uint64 edenBeforeCommitted = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearEdenBeforeCommitted() {
      // Dropping the bit and zeroing the value leaves the field as if never set; buildPartial then
      // keeps the message's own 0.
      bitField0_ = (bitField0_ & ~0x00000001);
      edenBeforeCommitted_ = 0L;
      onChanged();
      return this;
    }

    private long survivorBeforeCommitted_ ;
    /**
     * <code>uint64 survivorBeforeCommitted = 2;</code>
     * @return The survivorBeforeCommitted.
     */
    @java.lang.Override
    public long getSurvivorBeforeCommitted() {
      return survivorBeforeCommitted_;
    }
    /**
     * <code>uint64 survivorBeforeCommitted = 2;</code>
     * @param value The survivorBeforeCommitted to set.
     * @return This builder for chaining.
     */
    public Builder setSurvivorBeforeCommitted(long value) {

      survivorBeforeCommitted_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>uint64 survivorBeforeCommitted = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearSurvivorBeforeCommitted() {
      bitField0_ = (bitField0_ & ~0x00000002);
      survivorBeforeCommitted_ = 0L;
      onChanged();
      return this;
    }

    private long oldBeforeCommitted_ ;
    /**
     * <code>uint64 oldBeforeCommitted = 3;</code>
     * @return The oldBeforeCommitted.
     */
    @java.lang.Override
    public long getOldBeforeCommitted() {
      return oldBeforeCommitted_;
    }
    /**
     * <code>uint64 oldBeforeCommitted = 3;</code>
     * @param value The oldBeforeCommitted to set.
     * @return This builder for chaining.
     */
    public Builder setOldBeforeCommitted(long value) {

      oldBeforeCommitted_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>uint64 oldBeforeCommitted = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearOldBeforeCommitted() {
      bitField0_ = (bitField0_ & ~0x00000004);
      oldBeforeCommitted_ = 0L;
      onChanged();
      return this;
    }

    private long edenBeforeUsed_ ;
    /**
     * <code>uint64 edenBeforeUsed = 4;</code>
     * @return The edenBeforeUsed.
     */
    @java.lang.Override
    public long getEdenBeforeUsed() {
      return edenBeforeUsed_;
    }
    /**
     * <code>uint64 edenBeforeUsed = 4;</code>
     * @param value The edenBeforeUsed to set.
     * @return This builder for chaining.
     */
    public Builder setEdenBeforeUsed(long value) {

      edenBeforeUsed_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <code>uint64 edenBeforeUsed = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearEdenBeforeUsed() {
      bitField0_ = (bitField0_ & ~0x00000008);
      edenBeforeUsed_ = 0L;
      onChanged();
      return this;
    }

    private long survivorBeforeUsed_ ;
    /**
     * <code>uint64 survivorBeforeUsed = 5;</code>
     * @return The survivorBeforeUsed.
     */
    @java.lang.Override
    public long getSurvivorBeforeUsed() {
      return survivorBeforeUsed_;
    }
    /**
     * <code>uint64 survivorBeforeUsed = 5;</code>
     * @param value The survivorBeforeUsed to set.
     * @return This builder for chaining.
     */
    public Builder setSurvivorBeforeUsed(long value) {

      survivorBeforeUsed_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>uint64 survivorBeforeUsed = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearSurvivorBeforeUsed() {
      bitField0_ = (bitField0_ & ~0x00000010);
      survivorBeforeUsed_ = 0L;
      onChanged();
      return this;
    }

    private long oldBeforeUsed_ ;
    /**
     * <code>uint64 oldBeforeUsed = 6;</code>
     * @return The oldBeforeUsed.
     */
    @java.lang.Override
    public long getOldBeforeUsed() {
      return oldBeforeUsed_;
    }
    /**
     * <code>uint64 oldBeforeUsed = 6;</code>
     * @param value The oldBeforeUsed to set.
     * @return This builder for chaining.
     */
    public Builder setOldBeforeUsed(long value) {

      oldBeforeUsed_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     * <code>uint64 oldBeforeUsed = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearOldBeforeUsed() {
      bitField0_ = (bitField0_ & ~0x00000020);
      oldBeforeUsed_ = 0L;
      onChanged();
      return this;
    }

    private long metaspaceBeforeUsed_ ;
    /**
     * <code>uint64 metaspaceBeforeUsed = 7;</code>
     * @return The metaspaceBeforeUsed.
     */
    @java.lang.Override
    public long getMetaspaceBeforeUsed() {
      return metaspaceBeforeUsed_;
    }
    /**
     * <code>uint64 metaspaceBeforeUsed = 7;</code>
     * @param value The metaspaceBeforeUsed to set.
     * @return This builder for chaining.
     */
    public Builder setMetaspaceBeforeUsed(long value) {

      metaspaceBeforeUsed_ = value;
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }
    /**
     * <code>uint64 metaspaceBeforeUsed = 7;</code>
     * @return This builder for chaining.
     */
    public Builder clearMetaspaceBeforeUsed() {
      bitField0_ = (bitField0_ & ~0x00000040);
      metaspaceBeforeUsed_ = 0L;
      onChanged();
      return this;
    }

    private long edenAfterCommitted_ ;
    /**
     * <pre>
     *eden区域变动结束时已经提交的内存信息
     * </pre>
     *
     * <code>uint64 edenAfterCommitted = 8;</code>
     * @return The edenAfterCommitted.
     */
    @java.lang.Override
    public long getEdenAfterCommitted() {
      return edenAfterCommitted_;
    }
    /**
     * <pre>
     *eden区域变动结束时已经提交的内存信息
     * </pre>
     *
     * <code>uint64 edenAfterCommitted = 8;</code>
     * @param value The edenAfterCommitted to set.
     * @return This builder for chaining.
     */
    public Builder setEdenAfterCommitted(long value) {

      edenAfterCommitted_ = value;
      // The mask for field n is 1 << (n - 1); here field 8 uses 0x80.
      bitField0_ |= 0x00000080;
      onChanged();
      return this;
    }
    /**
     * <pre>
     *eden区域变动结束时已经提交的内存信息
     * </pre>
     *
     * <code>uint64 edenAfterCommitted = 8;</code>
     * @return This builder for chaining.
     */
    public Builder clearEdenAfterCommitted() {
      bitField0_ = (bitField0_ & ~0x00000080);
      edenAfterCommitted_ = 0L;
      onChanged();
      return this;
    }

    private long survivorAfterCommitted_ ;
    /**
     * <code>uint64 survivorAfterCommitted = 9;</code>
     * @return The survivorAfterCommitted.
     */
    @java.lang.Override
    public long getSurvivorAfterCommitted() {
      return survivorAfterCommitted_;
    }
    /**
     * <code>uint64 survivorAfterCommitted = 9;</code>
     * @param value The survivorAfterCommitted to set.
     * @return This builder for chaining.
     */
    public Builder setSurvivorAfterCommitted(long value) {

      survivorAfterCommitted_ = value;
      bitField0_ |= 0x00000100;
      onChanged();
      return this;
    }
    /**
     * <code>uint64 survivorAfterCommitted = 9;</code>
     * @return This builder for chaining.
     */
    public Builder clearSurvivorAfterCommitted() {
      bitField0_ = (bitField0_ & ~0x00000100);
      survivorAfterCommitted_ = 0L;
      onChanged();
      return this;
    }

    private long oldAfterCommitted_ ;
    /**
     * <code>uint64 oldAfterCommitted = 10;</code>
     * @return The oldAfterCommitted.
     */
    @java.lang.Override
    public long getOldAfterCommitted() {
      return oldAfterCommitted_;
    }
    /**
     * <code>uint64 oldAfterCommitted = 10;</code>
     * @param value The oldAfterCommitted to set.
     * @return This builder for chaining.
     */
    public Builder setOldAfterCommitted(long value) {

      oldAfterCommitted_ = value;
      bitField0_ |= 0x00000200;
      onChanged();
      return this;
    }
    /**
     * <code>uint64 oldAfterCommitted = 10;</code>
     * @return This builder for chaining.
     */
    public Builder clearOldAfterCommitted() {
      bitField0_ = (bitField0_ & ~0x00000200);
      oldAfterCommitted_ = 0L;
      onChanged();
      return this;
    }

    private long edenAfterUsed_ ;
    /**
     * <code>uint64 edenAfterUsed = 11;</code>
     * @return The edenAfterUsed.
     */
    @java.lang.Override
    public long getEdenAfterUsed() {
      return edenAfterUsed_;
    }
    /**
     * <code>uint64 edenAfterUsed = 11;</code>
     * @param value The edenAfterUsed to set.
     * @return This builder for chaining.
     */
    public Builder setEdenAfterUsed(long value) {

      edenAfterUsed_ = value;
      bitField0_ |= 0x00000400;
      onChanged();
      return this;
    }
    /**
     * <code>uint64 edenAfterUsed = 11;</code>
     * @return This builder for chaining.
     */
    public Builder clearEdenAfterUsed() {
      bitField0_ = (bitField0_ & ~0x00000400);
      edenAfterUsed_ = 0L;
      onChanged();
      return this;
    }

    private long survivorAfterUsed_ ;
    /**
     * <code>uint64 survivorAfterUsed = 12;</code>
     * @return The survivorAfterUsed.
     */
    @java.lang.Override
    public long getSurvivorAfterUsed() {
      return survivorAfterUsed_;
    }
    /**
     * <code>uint64 survivorAfterUsed = 12;</code>
     * @param value The survivorAfterUsed to set.
     * @return This builder for chaining.
     */
    public Builder setSurvivorAfterUsed(long value) {

      survivorAfterUsed_ = value;
      bitField0_ |= 0x00000800;
      onChanged();
      return this;
    }
    /**
     * <code>uint64 survivorAfterUsed = 12;</code>
     * @return This builder for chaining.
     */
    public Builder clearSurvivorAfterUsed() {
      bitField0_ = (bitField0_ & ~0x00000800);
      survivorAfterUsed_ = 0L;
      onChanged();
      return this;
    }

    private long oldAfterUsed_ ;
    /**
     * <code>uint64 oldAfterUsed = 13;</code>
     * @return The oldAfterUsed.
     */
    @java.lang.Override
    public long getOldAfterUsed() {
      return oldAfterUsed_;
    }
    /**
     * <code>uint64 oldAfterUsed = 13;</code>
     * @param value The oldAfterUsed to set.
     * @return This builder for chaining.
     */
    public Builder setOldAfterUsed(long value) {

      oldAfterUsed_ = value;
      bitField0_ |= 0x00001000;
      onChanged();
      return this;
    }
    /**
     * <code>uint64 oldAfterUsed = 13;</code>
     * @return This builder for chaining.
     */
    public Builder clearOldAfterUsed() {
      bitField0_ = (bitField0_ & ~0x00001000);
      oldAfterUsed_ = 0L;
      onChanged();
      return this;
    }

    private long metaspaceAfterUsed_ ;
    /**
     * <code>uint64 metaspaceAfterUsed = 14;</code>
     * @return The metaspaceAfterUsed.
     */
    @java.lang.Override
    public long getMetaspaceAfterUsed() {
      return metaspaceAfterUsed_;
    }
    /**
     * <code>uint64 metaspaceAfterUsed = 14;</code>
     * @param value The metaspaceAfterUsed to set.
     * @return This builder for chaining.
     */
    public Builder setMetaspaceAfterUsed(long value) {

      metaspaceAfterUsed_ = value;
      bitField0_ |= 0x00002000;
      onChanged();
      return this;
    }
    /**
     * <code>uint64 metaspaceAfterUsed = 14;</code>
     * @return This builder for chaining.
     */
    public Builder clearMetaspaceAfterUsed() {
      bitField0_ = (bitField0_ & ~0x00002000);
      metaspaceAfterUsed_ = 0L;
      onChanged();
      return this;
    }

    private long metaspaceCommitted_ ;
    /**
     * <code>uint64 metaspaceCommitted = 15;</code>
     * @return The metaspaceCommitted.
     */
    @java.lang.Override
    public long getMetaspaceCommitted() {
      return metaspaceCommitted_;
    }
    /**
     * <code>uint64 metaspaceCommitted = 15;</code>
     * @param value The metaspaceCommitted to set.
     * @return This builder for chaining.
     */
    public Builder setMetaspaceCommitted(long value) {

      metaspaceCommitted_ = value;
      // 0x4000 is bit 14, the highest of the fifteen presence bits, matching field number 15.
      bitField0_ |= 0x00004000;
      onChanged();
      return this;
    }
    /**
     * <code>uint64 metaspaceCommitted = 15;</code>
     * @return This builder for chaining.
     */
    public Builder clearMetaspaceCommitted() {
      bitField0_ = (bitField0_ & ~0x00004000);
      metaspaceCommitted_ = 0L;
      onChanged();
      return this;
    }
    /**
     * Replaces the whole unknown-field set, unlike mergeUnknownFields below, which adds to it;
     * both only narrow the return type.
     */
    @java.lang.Override
    public final Builder setUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @java.lang.Override
    public final Builder mergeUnknownFields(
        final com.google.protobuf.UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }

  }

  /**
   * Shared all-zero message returned by getDefaultInstance; newBuilder, toBuilder and mergeFrom
   * compare against it by identity.
   */
  private static final com.huawei.thor.profiler.message.MemoryDetail DEFAULT_INSTANCE;
  static {
    // Built once when the class loads, through the no-argument constructor, so every field is 0.
    DEFAULT_INSTANCE = new com.huawei.thor.profiler.message.MemoryDetail();
  }

  public static com.huawei.thor.profiler.message.MemoryDetail getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * The single parser behind every parseFrom and parseDelimitedFrom form, also returned by
   * parser() and getParserForType().
   */
  private static final com.google.protobuf.Parser<MemoryDetail>
      PARSER = new com.google.protobuf.AbstractParser<MemoryDetail>() {
    @java.lang.Override
    public MemoryDetail parsePartialFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Each parse gets its own builder, so the one shared parser object keeps no per-call state.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // The message built from the fields read before the failure is attached, so callers can
        // reach the partial data through getUnfinishedMessage.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (com.google.protobuf.UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (java.io.IOException e) {
        // Other I/O failures are wrapped so this method throws only
        // InvalidProtocolBufferException, each with the partial message attached.
        throw new com.google.protobuf.InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial is used rather than build; since no field is required, the result is the
      // same.
      return builder.buildPartial();
    }
  };

  public static com.google.protobuf.Parser<MemoryDetail> parser() {
    return PARSER;
  }

  @java.lang.Override
  public com.google.protobuf.Parser<MemoryDetail> getParserForType() {
    // Lets code holding only a Message reference reach the same parser as the static parser().
    return PARSER;
  }

  @java.lang.Override
  public com.huawei.thor.profiler.message.MemoryDetail getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
