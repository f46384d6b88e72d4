/*
 * Defines the immutable protobuf message profiler.ByteCodeInfo, which carries a class name, a
 * repeated list of MethodInfo entries, a byte payload and an int32 status, together with its
 * mutable Builder. A message is made by filling a Builder and calling build or buildPartial, which
 * passes the builder's fields to a new instance. Parsing goes through PARSER, which feeds a fresh
 * Builder through mergeFrom(CodedInputStream) and returns buildPartial. The className field holds
 * either a String or a UTF-8 ByteString and is switched lazily between the two forms when read.
 * Serialized size and hash code are cached in inherited memo fields after the first computation,
 * which is correct only because a built message never changes.
 */
package com.huawei.thor.profiler.message;

import com.google.protobuf.Message;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Protobuf type {@code profiler.ByteCodeInfo}
 */
public final class ByteCodeInfo extends
        com.google.protobuf.GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:profiler.ByteCodeInfo)
        ByteCodeInfoOrBuilder {
    private static final long serialVersionUID = 0L;

    // Use ByteCodeInfo.newBuilder() to construct.
    private ByteCodeInfo(
            com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
        // Used only by Builder.buildPartial: fields start at their declared defaults, and
        // buildPartial then copies in the values the builder flagged as set.
        super(builder);
    }

    /**
     * Builds a message with every field at its default. It backs DEFAULT_INSTANCE and newInstance,
     * and it is the only place methodInfos_ is given a value outside buildPartial.
     */
    private ByteCodeInfo() {
        className_ = "";
        methodInfos_ = java.util.Collections.emptyList();
        byteCodes_ = com.google.protobuf.ByteString.EMPTY;
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        // The base class calls this on its reflection path when it needs a blank instance of this
        // type; it returns an empty message rather than the shared default.
        return new ByteCodeInfo();
    }

    public static final com.google.protobuf.Descriptors.Descriptor
    getDescriptor() {
        // Returns the schema descriptor held by WireMessages; reflective access, text formatting
        // and hashCode all depend on it.
        return com.huawei.thor.profiler.message.WireMessages.internal_static_profiler_ByteCodeInfo_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Binds the shared accessor table to this class and its Builder on first use, so
        // reflective getField and setField calls can find the typed accessors.
        return com.huawei.thor.profiler.message.WireMessages.internal_static_profiler_ByteCodeInfo_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        ByteCodeInfo.class, ByteCodeInfo.Builder.class);
    }

    /**
     * The field-number constants match the wire tags in Builder.mergeFrom and are mixed into
     * hashCode.
     */
    public static final int CLASSNAME_FIELD_NUMBER = 1;
    @SuppressWarnings("serial")
    private volatile Object className_ = "";

    /**
     * <code>string className = 1;</code>
     *
     * @return The className.
     */
    @Override
    public String getClassName() {
        // The field is read once into a local, so the type test and the cast see the same object
        // even if another thread swaps the cached form in between.
        Object ref = className_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            com.google.protobuf.ByteString bs =
                    (com.google.protobuf.ByteString) ref;
            String s = bs.toStringUtf8();
            // The decoded String replaces the bytes, so later calls return it without decoding
            // again.
            className_ = s;
            return s;
        }
    }

    /**
     * <code>string className = 1;</code>
     *
     * @return The bytes for className.
     */
    @Override
    public com.google.protobuf.ByteString
    getClassNameBytes() {
        // Works in the opposite direction to getClassName: it encodes the String as UTF-8 once and
        // caches the ByteString, so later byte reads do not encode again.
        Object ref = className_;
        if (ref instanceof String) {
            com.google.protobuf.ByteString b =
                    com.google.protobuf.ByteString.copyFromUtf8(
                            (String) ref);
            className_ = b;
            return b;
        } else {
            return (com.google.protobuf.ByteString) ref;
        }
    }

    public static final int METHODINFOS_FIELD_NUMBER = 2;
    /**
     * In a built message this is either the empty list from the no-arg constructor or the list the
     * builder handed over, which is made unmodifiable in buildPartialRepeatedFields or produced by
     * the field builder.
     */
    @SuppressWarnings("serial")
    private List<MethodInfo> methodInfos_;

    /**
     * <code>repeated .profiler.MethodInfo methodInfos = 2;</code>
     */
    @Override
    public List<MethodInfo> getMethodInfosList() {
        // Returns the stored list itself without building a new one; the same object serves as the
        // OrBuilder view below.
        return methodInfos_;
    }

    /**
     * <code>repeated .profiler.MethodInfo methodInfos = 2;</code>
     */
    @Override
    public List<? extends MethodInfoOrBuilder>
    getMethodInfosOrBuilderList() {
        return methodInfos_;
    }

    /**
     * <code>repeated .profiler.MethodInfo methodInfos = 2;</code>
     */
    @Override
    public int getMethodInfosCount() {
        return methodInfos_.size();
    }

    /**
     * <code>repeated .profiler.MethodInfo methodInfos = 2;</code>
     */
    @Override
    public MethodInfo getMethodInfos(int index) {
        // Delegates to List.get, so an index outside 0 to count minus 1 throws
        // IndexOutOfBoundsException.
        return methodInfos_.get(index);
    }

    /**
     * <code>repeated .profiler.MethodInfo methodInfos = 2;</code>
     */
    @Override
    public MethodInfoOrBuilder getMethodInfosOrBuilder(
            int index) {
        return methodInfos_.get(index);
    }

    public static final int BYTECODES_FIELD_NUMBER = 3;
    /**
     * Defaults to the shared EMPTY ByteString; an empty payload is treated as unset and is never
     * written to the wire.
     */
    private com.google.protobuf.ByteString byteCodes_ = com.google.protobuf.ByteString.EMPTY;

    /**
     * <code>bytes byteCodes = 3;</code>
     *
     * @return The byteCodes.
     */
    @Override
    public com.google.protobuf.ByteString getByteCodes() {
        return byteCodes_;
    }

    public static final int STATUS_FIELD_NUMBER = 4;
    /**
     * Zero is the default, and writeTo skips it, so a receiver cannot tell an explicit 0 from a
     * status that was never set.
     */
    private int status_ = 0;

    /**
     * <code>int32 status = 4;</code>
     *
     * @return The status.
     */
    @Override
    public int getStatus() {
        return status_;
    }

    /**
     * Uses three values: -1 means not yet checked, 1 means initialized and 0 means not
     * initialized. This type has no required fields, so the first check always stores 1.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }

        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
            throws IOException {
        // Under proto3 implicit presence, fields equal to their default are skipped. Fields are
        // written in ascending order 1 to 4, and isStringEmpty accepts either form of className_.
        if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(className_)) {
            com.google.protobuf.GeneratedMessageV3.writeString(output, 1, className_);
        }
        // Each element is written as its own length-delimited record under field 2, so an empty
        // list writes nothing and element order is preserved on the wire.
        for (int i = 0; i < methodInfos_.size(); i++) {
            output.writeMessage(2, methodInfos_.get(i));
        }
        if (!byteCodes_.isEmpty()) {
            output.writeBytes(3, byteCodes_);
        }
        if (status_ != 0) {
            output.writeInt32(4, status_);
        }
        // Unknown fields kept from parsing are written last, so a parse-and-reserialize round trip
        // keeps fields this schema does not declare.
        getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize stays -1 until the first computation, and the cached value is reused
        // afterwards because the instance is immutable.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        // For example, className "Foo" costs 1 tag byte, 1 length byte and 3 data bytes, 5 in all.
        if (!com.google.protobuf.GeneratedMessageV3.isStringEmpty(className_)) {
            size += com.google.protobuf.GeneratedMessageV3.computeStringSize(1, className_);
        }
        for (int i = 0; i < methodInfos_.size(); i++) {
            size += com.google.protobuf.CodedOutputStream
                    .computeMessageSize(2, methodInfos_.get(i));
        }
        if (!byteCodes_.isEmpty()) {
            size += com.google.protobuf.CodedOutputStream
                    .computeBytesSize(3, byteCodes_);
        }
        // For example, status 5 costs 1 tag byte plus 1 varint byte, 2 in all. A negative status
        // is sign-extended to 64 bits and costs 1 plus 10, 11 in all.
        if (status_ != 0) {
            size += com.google.protobuf.CodedOutputStream
                    .computeInt32Size(4, status_);
        }
        size += getUnknownFields().getSerializedSize();
        memoizedSize = size;
        return size;
    }

    /**
     * Compares field by field in field-number order, then the unknown fields. The list comparison
     * checks elements in order, so the same MethodInfos in a different order are unequal. Objects
     * of another type fall back to the base class comparison.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ByteCodeInfo)) {
            return super.equals(obj);
        }
        ByteCodeInfo other = (ByteCodeInfo) obj;

        // getClassName decodes either side if it is still in byte form, so a String value and a
        // ByteString value holding the same text compare equal.
        if (!getClassName()
                .equals(other.getClassName())) {
            return false;
        }
        if (!getMethodInfosList()
                .equals(other.getMethodInfosList())) {
            return false;
        }
        if (!getByteCodes()
                .equals(other.getByteCodes())) {
            return false;
        }
        if (getStatus()
                != other.getStatus()) {
            return false;
        }
        if (!getUnknownFields().equals(other.getUnknownFields())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Zero marks "not computed". If the mixed hash itself comes out as 0, it is recomputed on
        // each call, but the result stays the same.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Each field mixes in its number and then its value, each with its own prime multiplier.
        // methodInfos is mixed in only when non-empty, while the other three fields are always
        // included. Equal messages therefore still hash alike, because equals treats an empty list
        // the same way.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        hash = (37 * hash) + CLASSNAME_FIELD_NUMBER;
        hash = (53 * hash) + getClassName().hashCode();
        if (getMethodInfosCount() > 0) {
            hash = (37 * hash) + METHODINFOS_FIELD_NUMBER;
            hash = (53 * hash) + getMethodInfosList().hashCode();
        }
        hash = (37 * hash) + BYTECODES_FIELD_NUMBER;
        hash = (53 * hash) + getByteCodes().hashCode();
        hash = (37 * hash) + STATUS_FIELD_NUMBER;
        hash = (53 * hash) + getStatus();
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Each parseFrom overload delegates to PARSER and throws InvalidProtocolBufferException on
     * malformed input. Trailing unknown fields are kept in the result.
     */
    public static ByteCodeInfo parseFrom(
            ByteBuffer data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ByteCodeInfo parseFrom(
            ByteBuffer data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ByteCodeInfo parseFrom(
            com.google.protobuf.ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ByteCodeInfo parseFrom(
            com.google.protobuf.ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ByteCodeInfo parseFrom(byte[] data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ByteCodeInfo parseFrom(
            byte[] data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * The stream overloads go through parseWithIOException, so a read failure on the stream comes
     * out as an IOException rather than being wrapped as a protobuf error.
     */
    public static ByteCodeInfo parseFrom(InputStream input)
            throws IOException {
        return com.google.protobuf.GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static ByteCodeInfo parseFrom(
            InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return com.google.protobuf.GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix first and then exactly that many bytes, which matches streams
     * written with writeDelimitedTo and allows several messages to share one stream.
     */
    public static ByteCodeInfo parseDelimitedFrom(InputStream input)
            throws IOException {
        return com.google.protobuf.GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static ByteCodeInfo parseDelimitedFrom(
            InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return com.google.protobuf.GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input,
                        extensionRegistry);
    }

    /**
     * Parses from a stream the caller already positioned. Parsing stops at the end of input or at
     * an end-group tag.
     */
    public static ByteCodeInfo parseFrom(
            com.google.protobuf.CodedInputStream input)
            throws IOException {
        return com.google.protobuf.GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static ByteCodeInfo parseFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return com.google.protobuf.GeneratedMessageV3
                .parseWithIOException(PARSER, input,
                        extensionRegistry);
    }

    @Override
    public ByteCodeInfo.Builder newBuilderForType() {
        return newBuilder();
    }

    public static ByteCodeInfo.Builder newBuilder() {
        // Starting from the default instance yields an empty Builder with every presence bit
        // clear.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static ByteCodeInfo.Builder newBuilder(
            ByteCodeInfo prototype) {
        // Merging copies only the prototype's non-default fields and appends its list, so the
        // result equals the prototype field for field.
        return DEFAULT_INSTANCE.toBuilder()
                .mergeFrom(prototype);
    }

    @Override
    public ByteCodeInfo.Builder toBuilder() {
        // The default instance has nothing to merge, so that merge is skipped; any other message
        // is merged into a new Builder.
        return this == DEFAULT_INSTANCE
                ? new ByteCodeInfo.Builder() : new ByteCodeInfo.Builder().mergeFrom(this);
    }

    @Override
    protected ByteCodeInfo.Builder newBuilderForType(
            BuilderParent parent) {
        // A builder made with a parent reports its changes to that parent; this is used when the
        // message is edited as part of an enclosing builder.
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Protobuf type {@code profiler.ByteCodeInfo}
     */
    public static final class Builder extends
            com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:profiler.ByteCodeInfo)
            ByteCodeInfoOrBuilder {
        /**
         * Bit 0x1 marks className as set, 0x4 byteCodes and 0x8 status, and buildPartial0 copies
         * only flagged fields. Bit 0x2 instead records that methodInfos_ is a private mutable
         * ArrayList that may be edited in place.
         */
        private int bitField0_;

        public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
            return com.huawei.thor.profiler.message.WireMessages.internal_static_profiler_ByteCodeInfo_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return com.huawei.thor.profiler.message.WireMessages.internal_static_profiler_ByteCodeInfo_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            ByteCodeInfo.class, ByteCodeInfo.Builder.class);
        }

        // Construct using com.huawei.thor.profiler.message.ByteCodeInfo.newBuilder()
        private Builder() {

        }

        private Builder(
                BuilderParent parent) {
            super(parent);

        }

        @Override
        public ByteCodeInfo.Builder clear() {
            // Resets every field to its default. When a field builder exists it keeps ownership of
            // the elements, so it is cleared and the plain list is nulled instead of replaced.
            super.clear();
            bitField0_ = 0;
            className_ = "";
            if (methodInfosBuilder_ == null) {
                methodInfos_ = java.util.Collections.emptyList();
            } else {
                methodInfos_ = null;
                methodInfosBuilder_.clear();
            }
            // Dropping the mutable-list bit makes the next add copy into a fresh ArrayList rather
            // than write into a shared list.
            bitField0_ = (bitField0_ & ~0x00000002);
            byteCodes_ = com.google.protobuf.ByteString.EMPTY;
            status_ = 0;
            return this;
        }

        @Override
        public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
            return com.huawei.thor.profiler.message.WireMessages.internal_static_profiler_ByteCodeInfo_descriptor;
        }

        @Override
        public ByteCodeInfo getDefaultInstanceForType() {
            return ByteCodeInfo.getDefaultInstance();
        }

        @Override
        public ByteCodeInfo build() {
            // isInitialized on a new ByteCodeInfo always returns true, because there are no
            // required fields, so build never throws and returns the same as buildPartial.
            ByteCodeInfo result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public ByteCodeInfo buildPartial() {
            // The new message starts at its defaults; the repeated field is always transferred,
            // while the other fields are transferred only when at least one bit is set.
            ByteCodeInfo result = new ByteCodeInfo(this);
            buildPartialRepeatedFields(result);
            if (bitField0_ != 0) {
                buildPartial0(result);
            }
            onBuilt();
            return result;
        }

        /**
         * Gives the result the current list. In plain-list mode the list is frozen first, so later
         * builder edits cannot change a message already built.
         */
        private void buildPartialRepeatedFields(ByteCodeInfo result) {
            if (methodInfosBuilder_ == null) {
                if (((bitField0_ & 0x00000002) != 0)) {
                    // Example: add two MethodInfos, then build, and the result holds an
                    // unmodifiable view of that list. Adding a third afterwards triggers
                    // ensureMethodInfosIsMutable, which copies into a new ArrayList, so the built
                    // message still has two.
                    methodInfos_ = java.util.Collections.unmodifiableList(methodInfos_);
                    bitField0_ = (bitField0_ & ~0x00000002);
                }
                result.methodInfos_ = methodInfos_;
            } else {
                // In field-builder mode the RepeatedFieldBuilderV3 builds the list of messages
                // from its current elements.
                result.methodInfos_ = methodInfosBuilder_.build();
            }
        }

        /**
         * Copies only flagged fields; the rest keep the result's defaults. Example: after
         * setClassName and setStatus, bitField0_ is 0x1 | 0x8 = 0x9, so className and status are
         * copied and byteCodes stays EMPTY.
         */
        private void buildPartial0(ByteCodeInfo result) {
            int from_bitField0_ = bitField0_;
            if (((from_bitField0_ & 0x00000001) != 0)) {
                result.className_ = className_;
            }
            if (((from_bitField0_ & 0x00000004) != 0)) {
                result.byteCodes_ = byteCodes_;
            }
            if (((from_bitField0_ & 0x00000008) != 0)) {
                result.status_ = status_;
            }
        }

        @Override
        public ByteCodeInfo.Builder clone() {
            return super.clone();
        }

        /**
         * These overrides only narrow the return type to this Builder for chaining; the work is
         * done by the reflective base implementations.
         */
        @Override
        public ByteCodeInfo.Builder setField(
                com.google.protobuf.Descriptors.FieldDescriptor field,
                Object value) {
            return super.setField(field, value);
        }

        @Override
        public ByteCodeInfo.Builder clearField(
                com.google.protobuf.Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }

        @Override
        public ByteCodeInfo.Builder clearOneof(
                com.google.protobuf.Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }

        @Override
        public ByteCodeInfo.Builder setRepeatedField(
                com.google.protobuf.Descriptors.FieldDescriptor field,
                int index, Object value) {
            return super.setRepeatedField(field, index, value);
        }

        @Override
        public ByteCodeInfo.Builder addRepeatedField(
                com.google.protobuf.Descriptors.FieldDescriptor field,
                Object value) {
            return super.addRepeatedField(field, value);
        }

        @Override
        public ByteCodeInfo.Builder mergeFrom(Message other) {
            // Another ByteCodeInfo takes the typed path below; any other Message goes through the
            // base class's descriptor-based merge.
            if (other instanceof ByteCodeInfo) {
                return mergeFrom((ByteCodeInfo) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public ByteCodeInfo.Builder mergeFrom(ByteCodeInfo other) {
            // An identity check against the shared default gives a fast exit, since it has no
            // non-default fields to merge.
            if (other == ByteCodeInfo.getDefaultInstance()) {
                return this;
            }
            // Under proto3 merge rules, a scalar field is overwritten only when the source value
            // is non-default, so merging never resets a field to empty or zero.
            if (!other.getClassName()
                    .isEmpty()) {
                // Copies the raw stored form, String or ByteString, without converting it.
                className_ = other.className_;
                bitField0_ |= 0x00000001;
                onChanged();
            }
            if (methodInfosBuilder_ == null) {
                if (!other.methodInfos_.isEmpty()) {
                    if (methodInfos_.isEmpty()) {
                        // When this builder's list is empty, the source's immutable list is shared
                        // rather than copied. The mutable bit is cleared so that the first later
                        // edit copies it.
                        methodInfos_ = other.methodInfos_;
                        bitField0_ = (bitField0_ & ~0x00000002);
                    } else {
                        ensureMethodInfosIsMutable();
                        // Otherwise the source elements are appended after the existing ones, so
                        // the order is this builder's elements, then the source's.
                        methodInfos_.addAll(other.methodInfos_);
                    }
                    onChanged();
                }
            } else {
                if (!other.methodInfos_.isEmpty()) {
                    // An empty field builder is thrown away so the source list can be shared; a
                    // new field builder is created only when the library's alwaysUseFieldBuilders
                    // flag is on.
                    if (methodInfosBuilder_.isEmpty()) {
                        methodInfosBuilder_.dispose();
                        methodInfosBuilder_ = null;
                        methodInfos_ = other.methodInfos_;
                        bitField0_ = (bitField0_ & ~0x00000002);
                        methodInfosBuilder_ =
                                com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders ?
                                        getMethodInfosFieldBuilder() : null;
                    } else {
                        methodInfosBuilder_.addAllMessages(other.methodInfos_);
                    }
                }
            }
            // This compares references to the shared EMPTY constant: the source's payload is
            // copied unless it is that very instance.
            if (other.getByteCodes() != com.google.protobuf.ByteString.EMPTY) {
                setByteCodes(other.getByteCodes());
            }
            if (other.getStatus() != 0) {
                setStatus(other.getStatus());
            }
            // Unknown fields from both messages are combined, so none are lost by merging.
            this.mergeUnknownFields(other.getUnknownFields());
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // The Builder has no required fields to check.
            return true;
        }

        @Override
        public ByteCodeInfo.Builder mergeFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws IOException {
            // A registry must be supplied even though this type declares no extensions; a null
            // registry throws NullPointerException before any bytes are read.
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            try {
                boolean done = false;
                while (!done) {
                    // readTag returns 0 at the end of input. Every other tag is the field number
                    // shifted left three bits, OR'd with the wire type.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // 10 = 1 << 3 | 2: field 1 with the length-delimited wire type. If field 1
                        // appears more than once, the last occurrence wins.
                        case 10: {
                            // Fails with InvalidProtocolBufferException if the bytes are not valid
                            // UTF-8.
                            className_ = input.readStringRequireUtf8();
                            bitField0_ |= 0x00000001;
                            break;
                        } // case 10
                        // 18 = 2 << 3 | 2. Each occurrence adds one element, so repeated records
                        // build up the list in wire order.
                        case 18: {
                            MethodInfo m =
                                    input.readMessage(
                                            MethodInfo.parser(),
                                            extensionRegistry);
                            if (methodInfosBuilder_ == null) {
                                ensureMethodInfosIsMutable();
                                methodInfos_.add(m);
                            } else {
                                methodInfosBuilder_.addMessage(m);
                            }
                            break;
                        } // case 18
                        // 26 = 3 << 3 | 2: the length-delimited payload for field 3.
                        case 26: {
                            byteCodes_ = input.readBytes();
                            bitField0_ |= 0x00000004;
                            break;
                        } // case 26
                        // 32 = 4 << 3 | 0: a varint. A field 4 arriving with another wire type has
                        // a different tag, so it falls to the default branch and is kept as an
                        // unknown field.
                        case 32: {
                            status_ = input.readInt32();
                            bitField0_ |= 0x00000008;
                            break;
                        } // case 32
                        default: {
                            // Unrecognized tags are stored in the unknown-field set. A false
                            // result means an end-group tag was reached, which ends this message.
                            if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                done = true; // was an endgroup tag
                            }
                            break;
                        } // default:
                    } // switch (tag)
                } // while (!done)
            } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                // If the protobuf exception wraps a lower-level IOException, that IOException is
                // what gets rethrown.
                throw e.unwrapIOException();
            } finally {
                // This runs in finally so that parent builders are told about the fields read
                // before any failure; those fields stay in this builder.
                onChanged();
            } // finally
            return this;
        }

        /**
         * Has the same String or ByteString dual form as the message's field, and is converted
         * lazily by the two getters below.
         */
        private Object className_ = "";

        /**
         * <code>string className = 1;</code>
         *
         * @return The className.
         */
        public String getClassName() {
            Object ref = className_;
            if (!(ref instanceof String)) {
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                className_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <code>string className = 1;</code>
         *
         * @return The bytes for className.
         */
        public com.google.protobuf.ByteString
        getClassNameBytes() {
            Object ref = className_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8(
                                (String) ref);
                className_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        /**
         * <code>string className = 1;</code>
         *
         * @param value
         *        The className to set.
         * @return This builder for chaining.
         */
        public ByteCodeInfo.Builder setClassName(
                String value) {
            // Null is rejected. An empty string is accepted and sets the bit, but it will not be
            // serialized.
            if (value == null) {
                throw new NullPointerException();
            }
            className_ = value;
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * <code>string className = 1;</code>
         *
         * @return This builder for chaining.
         */
        public ByteCodeInfo.Builder clearClassName() {
            // Resets to the default's empty text and clears bit 0x1, so buildPartial leaves the
            // result's className at its default.
            className_ = getDefaultInstance().getClassName();
            bitField0_ = (bitField0_ & ~0x00000001);
            onChanged();
            return this;
        }

        /**
         * <code>string className = 1;</code>
         *
         * @param value
         *        The bytes for className to set.
         * @return This builder for chaining.
         */
        public ByteCodeInfo.Builder setClassNameBytes(
                com.google.protobuf.ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Bytes that are not valid UTF-8 are rejected here, so the field cannot hold text that
            // would fail readStringRequireUtf8 on a later parse.
            checkByteStringIsUtf8(value);
            className_ = value;
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * Starts as the shared immutable empty list and is replaced by a private ArrayList only on
         * the first edit.
         */
        private List<MethodInfo> methodInfos_ =
                java.util.Collections.emptyList();

        /**
         * Copy-on-write: the first edit copies the current list, which may be shared with a built
         * message or a merge source, and sets bit 0x2 so later edits go straight to the copy.
         */
        private void ensureMethodInfosIsMutable() {
            if (!((bitField0_ & 0x00000002) != 0)) {
                methodInfos_ = new ArrayList<MethodInfo>(methodInfos_);
                bitField0_ |= 0x00000002;
            }
        }

        /**
         * Stays null until a nested element builder is requested. From then on it owns the
         * elements and methodInfos_ is null, which is why every accessor checks which mode is
         * active.
         */
        private com.google.protobuf.RepeatedFieldBuilderV3<
                MethodInfo, MethodInfo.Builder, MethodInfoOrBuilder> methodInfosBuilder_;

        /**
         * <code>repeated .profiler.MethodInfo methodInfos = 2;</code>
         */
        public List<MethodInfo> getMethodInfosList() {
            if (methodInfosBuilder_ == null) {
                // A read-only view of the live list, so it shows later edits made through this
                // builder.
                return java.util.Collections.unmodifiableList(methodInfos_);
            } else {
                return methodInfosBuilder_.getMessageList();
            }
        }

        /**
         * <code>repeated .profiler.MethodInfo methodInfos = 2;</code>
         */
        public int getMethodInfosCount() {
            if (methodInfosBuilder_ == null) {
                return methodInfos_.size();
            } else {
                return methodInfosBuilder_.getCount();
            }
        }

        /**
         * <code>repeated .profiler.MethodInfo methodInfos = 2;</code>
         */
        public MethodInfo getMethodInfos(int index) {
            if (methodInfosBuilder_ == null) {
                return methodInfos_.get(index);
            } else {
                return methodInfosBuilder_.getMessage(index);
            }
        }

        /**
         * <code>repeated .profiler.MethodInfo methodInfos = 2;</code>
         */
        public ByteCodeInfo.Builder setMethodInfos(
                int index, MethodInfo value) {
            if (methodInfosBuilder_ == null) {
                // In plain-list mode null is rejected here, before the list is copied or changed.
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureMethodInfosIsMutable();
                methodInfos_.set(index, value);
                onChanged();
            } else {
                methodInfosBuilder_.setMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .profiler.MethodInfo methodInfos = 2;</code>
         */
        public ByteCodeInfo.Builder setMethodInfos(
                int index, MethodInfo.Builder builderForValue) {
            if (methodInfosBuilder_ == null) {
                ensureMethodInfosIsMutable();
                // The passed builder is built immediately, so later changes to builderForValue do
                // not reach this list.
                methodInfos_.set(index, builderForValue.build());
                onChanged();
            } else {
                methodInfosBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .profiler.MethodInfo methodInfos = 2;</code>
         */
        public ByteCodeInfo.Builder addMethodInfos(MethodInfo value) {
            if (methodInfosBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureMethodInfosIsMutable();
                methodInfos_.add(value);
                onChanged();
            } else {
                methodInfosBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         * <code>repeated .profiler.MethodInfo methodInfos = 2;</code>
         */
        public ByteCodeInfo.Builder addMethodInfos(
                int index, MethodInfo value) {
            if (methodInfosBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureMethodInfosIsMutable();
                // Inserting at an index shifts later elements right. An index equal to the count
                // appends, and a larger one throws IndexOutOfBoundsException.
                methodInfos_.add(index, value);
                onChanged();
            } else {
                methodInfosBuilder_.addMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .profiler.MethodInfo methodInfos = 2;</code>
         */
        public ByteCodeInfo.Builder addMethodInfos(
                MethodInfo.Builder builderForValue) {
            if (methodInfosBuilder_ == null) {
                ensureMethodInfosIsMutable();
                methodInfos_.add(builderForValue.build());
                onChanged();
            } else {
                methodInfosBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .profiler.MethodInfo methodInfos = 2;</code>
         */
        public ByteCodeInfo.Builder addMethodInfos(
                int index, MethodInfo.Builder builderForValue) {
            if (methodInfosBuilder_ == null) {
                ensureMethodInfosIsMutable();
                methodInfos_.add(index, builderForValue.build());
                onChanged();
            } else {
                methodInfosBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .profiler.MethodInfo methodInfos = 2;</code>
         */
        public ByteCodeInfo.Builder addAllMethodInfos(
                Iterable<? extends MethodInfo> values) {
            if (methodInfosBuilder_ == null) {
                ensureMethodInfosIsMutable();
                // Appends each element of values in iteration order to the private copy.
                com.google.protobuf.AbstractMessageLite.Builder.addAll(
                        values, methodInfos_);
                onChanged();
            } else {
                methodInfosBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         * <code>repeated .profiler.MethodInfo methodInfos = 2;</code>
         */
        public ByteCodeInfo.Builder clearMethodInfos() {
            if (methodInfosBuilder_ == null) {
                // Goes back to the shared empty list and clears the mutable bit rather than
                // emptying an ArrayList in place.
                methodInfos_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000002);
                onChanged();
            } else {
                methodInfosBuilder_.clear();
            }
            return this;
        }

        /**
         * <code>repeated .profiler.MethodInfo methodInfos = 2;</code>
         */
        public ByteCodeInfo.Builder removeMethodInfos(int index) {
            if (methodInfosBuilder_ == null) {
                ensureMethodInfosIsMutable();
                methodInfos_.remove(index);
                onChanged();
            } else {
                methodInfosBuilder_.remove(index);
            }
            return this;
        }

        /**
         * <code>repeated .profiler.MethodInfo methodInfos = 2;</code>
         */
        public MethodInfo.Builder getMethodInfosBuilder(
                int index) {
            // Switches this builder to field-builder mode for good. Edits made through the
            // returned element builder show up at the next build.
            return getMethodInfosFieldBuilder().getBuilder(index);
        }

        /**
         * <code>repeated .profiler.MethodInfo methodInfos = 2;</code>
         */
        public MethodInfoOrBuilder getMethodInfosOrBuilder(
                int index) {
            if (methodInfosBuilder_ == null) {
                return methodInfos_.get(index);
            } else {
                return methodInfosBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         * <code>repeated .profiler.MethodInfo methodInfos = 2;</code>
         */
        public List<? extends MethodInfoOrBuilder>
        getMethodInfosOrBuilderList() {
            if (methodInfosBuilder_ != null) {
                return methodInfosBuilder_.getMessageOrBuilderList();
            } else {
                return java.util.Collections.unmodifiableList(methodInfos_);
            }
        }

        /**
         * <code>repeated .profiler.MethodInfo methodInfos = 2;</code>
         */
        public MethodInfo.Builder addMethodInfosBuilder() {
            // Appends a default MethodInfo and returns its builder, so the element can be filled
            // in afterwards.
            return getMethodInfosFieldBuilder().addBuilder(
                    MethodInfo.getDefaultInstance());
        }

        /**
         * <code>repeated .profiler.MethodInfo methodInfos = 2;</code>
         */
        public MethodInfo.Builder addMethodInfosBuilder(
                int index) {
            return getMethodInfosFieldBuilder().addBuilder(
                    index, MethodInfo.getDefaultInstance());
        }

        /**
         * <code>repeated .profiler.MethodInfo methodInfos = 2;</code>
         */
        public List<MethodInfo.Builder>
        getMethodInfosBuilderList() {
            return getMethodInfosFieldBuilder().getBuilderList();
        }

        private com.google.protobuf.RepeatedFieldBuilderV3<
                MethodInfo, MethodInfo.Builder, MethodInfoOrBuilder>
        getMethodInfosFieldBuilder() {
            // Hands the current list to the field builder along with bit 0x2, which tells it
            // whether the list is already private. methodInfos_ is then nulled so that only one
            // structure holds the elements.
            if (methodInfosBuilder_ == null) {
                methodInfosBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
                        MethodInfo, MethodInfo.Builder, MethodInfoOrBuilder>(
                        methodInfos_,
                        ((bitField0_ & 0x00000002) != 0),
                        getParentForChildren(),
                        isClean());
                methodInfos_ = null;
            }
            return methodInfosBuilder_;
        }

        private com.google.protobuf.ByteString byteCodes_ = com.google.protobuf.ByteString.EMPTY;

        /**
         * <code>bytes byteCodes = 3;</code>
         *
         * @return The byteCodes.
         */
        @Override
        public com.google.protobuf.ByteString getByteCodes() {
            return byteCodes_;
        }

        /**
         * <code>bytes byteCodes = 3;</code>
         *
         * @param value
         *        The byteCodes to set.
         * @return This builder for chaining.
         */
        public ByteCodeInfo.Builder setByteCodes(
                com.google.protobuf.ByteString value) {
            // Null is rejected. An empty ByteString is stored and flagged but will not be written.
            if (value == null) {
                throw new NullPointerException();
            }
            byteCodes_ = value;
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }

        /**
         * <code>bytes byteCodes = 3;</code>
         *
         * @return This builder for chaining.
         */
        public ByteCodeInfo.Builder clearByteCodes() {
            bitField0_ = (bitField0_ & ~0x00000004);
            // Resets to EMPTY from the default instance, so buildPartial0 leaves the result's
            // default alone.
            byteCodes_ = getDefaultInstance().getByteCodes();
            onChanged();
            return this;
        }

        private int status_;

        /**
         * <code>int32 status = 4;</code>
         *
         * @return The status.
         */
        @Override
        public int getStatus() {
            return status_;
        }

        /**
         * <code>int32 status = 4;</code>
         *
         * @param value
         *        The status to set.
         * @return This builder for chaining.
         */
        public ByteCodeInfo.Builder setStatus(int value) {

            // Any int is accepted, negatives included. Setting 0 flags the field but still
            // produces the default, which is not serialized.
            status_ = value;
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
        }

        /**
         * <code>int32 status = 4;</code>
         *
         * @return This builder for chaining.
         */
        public ByteCodeInfo.Builder clearStatus() {
            // Clears the presence bit and zeroes the value, so the built message ends up at the
            // default.
            bitField0_ = (bitField0_ & ~0x00000008);
            status_ = 0;
            onChanged();
            return this;
        }

        @Override
        public final ByteCodeInfo.Builder setUnknownFields(
                final com.google.protobuf.UnknownFieldSet unknownFields) {
            // These are declared final and only narrow the return type to this Builder.
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final ByteCodeInfo.Builder mergeUnknownFields(
                final com.google.protobuf.UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }


        // @@protoc_insertion_point(builder_scope:profiler.ByteCodeInfo)
    }

    // @@protoc_insertion_point(class_scope:profiler.ByteCodeInfo)
    private static final ByteCodeInfo DEFAULT_INSTANCE;
    static {
        // Created once when the class loads. It is shared by getDefaultInstance, newBuilder and
        // the identity checks in toBuilder and mergeFrom.
        DEFAULT_INSTANCE = new ByteCodeInfo();
    }

    public static ByteCodeInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static final com.google.protobuf.Parser<ByteCodeInfo>
            PARSER = new com.google.protobuf.AbstractParser<ByteCodeInfo>() {
        @Override
        public ByteCodeInfo parsePartialFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            // Each parse uses its own fresh Builder, so concurrent parses share no mutable state.
            Builder builder = newBuilder();
            try {
                builder.mergeFrom(input, extensionRegistry);
            } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                // Whatever was read before the failure is built and attached to the exception, so
                // callers can look at the partial message.
                throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (com.google.protobuf.UninitializedMessageException e) {
                // An uninitialized-message error is turned into a protocol exception so the method
                // keeps a single checked exception type.
                throw e.asInvalidProtocolBufferException().setUnfinishedMessage(
                        builder.buildPartial());
            } catch (IOException e) {
                // Any other I/O failure is wrapped the same way and carries the partial message.
                throw new com.google.protobuf.InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(builder.buildPartial());
            }
            // buildPartial skips the initialization check; this type has no required fields, so
            // the result is the same as build.
            return builder.buildPartial();
        }
    };

    /**
     * Returns the same stateless PARSER singleton that the static parseFrom methods use.
     */
    public static com.google.protobuf.Parser<ByteCodeInfo> parser() {
        return PARSER;
    }

    @Override
    public com.google.protobuf.Parser<ByteCodeInfo> getParserForType() {
        // Returns that same PARSER for callers that only hold an instance.
        return PARSER;
    }

    @Override
    public ByteCodeInfo getDefaultInstanceForType() {
        // Returns the same shared default that getDefaultInstance returns.
        return DEFAULT_INSTANCE;
    }

}
