/*
 * Holds one profiler response as an immutable protobuf message plus the mutable Builder that
 * assembles it. The message carries a type number, a response code, an unsigned class count, three
 * repeated message lists, a repeated string list, and a content oneof in which at most one of six
 * nested messages is present. Values enter a Builder through setters, merges or wire parsing in
 * mergeFrom(CodedInputStream). buildPartial then copies them into a new ProfileResponse and
 * freezes shared lists, so later builder edits copy first. The message writes fields in ascending
 * field-number order with a cached size and hash, and PARSER runs a fresh Builder for each parse.
 */
package com.huawei.thor.profiler.message;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Protobuf type {@code profiler.ProfileResponse}
 */
public final class ProfileResponse extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:profiler.ProfileResponse)
    ProfileResponseOrBuilder {
    private static final long serialVersionUID = 0L;
    // Use ProfileResponse.newBuilder() to construct.
    private ProfileResponse(GeneratedMessageV3.Builder<?> builder) {
        // Field values are not copied here; they stay at their Java defaults, and the field
        // initializer of classOrMethodName_ still runs, until Builder.buildPartial assigns them
        // right after this call. GeneratedMessageV3 takes the builder's unknown fields in this
        // call.
        super(builder);
    }

    /**
     * Starts every field at its empty value: numbers 0, message lists as the shared immutable
     * Collections.emptyList and strings as LazyStringArrayList.emptyList. A getter on an unset
     * field therefore returns an empty list, never null. This constructor backs DEFAULT_INSTANCE
     * and newInstance.
     */
    private ProfileResponse() {
        type_ = 0;
        events_ = Collections.emptyList();
        methodTracingCollectInfos_ = Collections.emptyList();
        methodTracingNameIndexData_ = Collections.emptyList();
        classOrMethodName_ = LazyStringArrayList.emptyList();
        code_ = 0;
    }

    /**
     * Hook through which the GeneratedMessageV3 base asks for a fresh empty instance; the marker
     * parameter only separates this signature from others and is ignored.
     */
    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
        GeneratedMessageV3.UnusedPrivateParameter unused) {
        return new ProfileResponse();
    }

    public static final Descriptors.Descriptor getDescriptor() {
        // The descriptor lives in WireMessages, so reflection, equals fallback and hashCode all
        // see the same descriptor object for every ProfileResponse.
        return WireMessages.internal_static_profiler_ProfileResponse_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
        // ensureFieldAccessorsInitialized binds the reflective accessors to the message and
        // Builder classes on first use and returns the same table afterwards; setField, clearField
        // and the other reflective calls in Builder depend on it.
        return WireMessages.internal_static_profiler_ProfileResponse_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                ProfileResponse.class, Builder.class);
    }

    /**
     * Protobuf enum {@code profiler.ProfileResponse.ContentCase}
     */
    public enum ContentCase
        implements Internal.EnumLite,
        AbstractMessageLite.InternalOneOfEnum {
        /**
         * Each constant's value is the field number of its oneof member, so contentCase_ can hold
         * the wire field number directly: 10 and 20 for error and runtimeState, 101 to 104 for the
         * later four.
         */
        ERROR(10),
        RUNTIMESTATE(20),
        GCLOGCHECKINFO(101),
        HOTSPOT(102),
        BYTECODEINFO(103),
        METHODTRACINGINSTRUMENTINFO(104),
        /**
         * Number 0 is never a real field number, so it marks an empty oneof; both constructors and
         * Builder.clear leave contentCase_ at 0.
         */
        CONTENT_NOT_SET(0);
        private final int value;

        ContentCase(int value) {
            this.value = value;
        }

        /**
         * @param value The number of the enum to look for.
         * @return The enum associated with the given number.
         * @deprecated Use {@link #forNumber(int)} instead.
         */
        @Deprecated
        public static ContentCase valueOf(int value) {
            // Kept only as an alias; it gives exactly the same answer as forNumber, including null
            // for numbers that are not listed.
            return forNumber(value);
        }

        /**
         * Maps a stored case number back to its constant. Any number outside the seven listed
         * gives null; for example, 30 is the code field, not a oneof member, so forNumber(30)
         * returns null.
         */
        public static ContentCase forNumber(int value) {
            switch (value) {
                case 10:
                    return ERROR;
                case 20:
                    return RUNTIMESTATE;
                case 101:
                    return GCLOGCHECKINFO;
                case 102:
                    return HOTSPOT;
                case 103:
                    return BYTECODEINFO;
                case 104:
                    return METHODTRACINGINSTRUMENTINFO;
                case 0:
                    return CONTENT_NOT_SET;
                default:
                    return null;
            }
        }

        @Override
        public int getNumber() {
            return this.value;
        }
    }

    /**
     * Discriminator for the oneof. It is 0 when no member is present, otherwise the field number
     * of the member whose message sits in content_. Every typed getter checks this number before
     * casting content_, so a cast never meets the wrong type.
     */
    private int contentCase_ = 0;
    /**
     * Holds the single present oneof member; its runtime type always matches contentCase_, and it
     * is null while contentCase_ is 0.
     */
    private Object content_;

    @Override
    public ContentCase getContentCase() {
        // Derived from contentCase_ on each call rather than stored, so it cannot drift from the
        // field that serialization and equals use.
        return ContentCase.forNumber(contentCase_);
    }

    public static final int TYPE_FIELD_NUMBER = 1;
    /**
     * Stored as the raw wire number rather than the enum, so a number that ProfileType does not
     * define still survives parsing and is written back unchanged by writeTo.
     */
    private int type_;

    /**
     * <pre>
     *类型
     * </pre>
     *
     * <code>.profiler.ProfileType type = 1;</code>
     *
     * @return The enum numeric value on the wire for type.
     */
    @Override
    public int getTypeValue() {
        return type_;
    }

    /**
     * <pre>
     *类型
     * </pre>
     *
     * <code>.profiler.ProfileType type = 1;</code>
     *
     * @return The type.
     */
    @Override
    public ProfileType getType() {
        // ProfileType.forNumber returns null for numbers it does not define. Such a number is
        // reported as UNRECOGNIZED here, while getTypeValue still returns the exact number held in
        // type_.
        ProfileType result = ProfileType.forNumber(type_);
        return result == null ? ProfileType.UNRECOGNIZED : result;
    }

    public static final int EVENTS_FIELD_NUMBER = 3;
    /**
     * Set once by Builder.buildPartial; the builder hands over either a list it has wrapped
     * read-only, a list it shares from another message, or the field builder's built list.
     */
    private List<ProfileEvent> events_;

    /**
     * <pre>
     *Profile事件
     * </pre>
     *
     * <code>repeated .profiler.ProfileEvent events = 3;</code>
     */
    @Override
    public List<ProfileEvent> getEventsList() {
        // Returns the stored list itself with no copy or extra wrapper, so repeated calls are
        // cheap and see the same object.
        return events_;
    }

    /**
     * <pre>
     *Profile事件
     * </pre>
     *
     * <code>repeated .profiler.ProfileEvent events = 3;</code>
     */
    @Override
    public List<? extends ProfileEventOrBuilder>
        getEventsOrBuilderList() {
        return events_;
    }

    /**
     * <pre>
     *Profile事件
     * </pre>
     *
     * <code>repeated .profiler.ProfileEvent events = 3;</code>
     */
    @Override
    public int getEventsCount() {
        // Size of the stored list; 0 for a message whose events were never set, because the
        // constructors store an empty list rather than null.
        return events_.size();
    }

    /**
     * <pre>
     *Profile事件
     * </pre>
     *
     * <code>repeated .profiler.ProfileEvent events = 3;</code>
     */
    @Override
    public ProfileEvent getEvents(int index) {
        // Delegates to List.get, so an index below 0 or at least getEventsCount throws
        // IndexOutOfBoundsException; for a 2-element list, valid indexes are 0 and 1.
        return events_.get(index);
    }

    /**
     * <pre>
     *Profile事件
     * </pre>
     *
     * <code>repeated .profiler.ProfileEvent events = 3;</code>
     */
    @Override
    public ProfileEventOrBuilder getEventsOrBuilder(
        int index) {
        // On the immutable message there is no nested builder, so the OrBuilder view is the same
        // ProfileEvent object that getEvents returns.
        return events_.get(index);
    }

    public static final int ERROR_FIELD_NUMBER = 10;

    /**
     * <pre>
     *错误信息
     * </pre>
     *
     * <code>.profiler.ResponseError error = 10;</code>
     *
     * @return Whether the error field is set.
     */
    @Override
    public boolean hasError() {
        // Presence is read only from the discriminator. A member set to its own default message
        // still counts as present, while a different member being set makes this false.
        return contentCase_ == 10;
    }

    /**
     * <pre>
     *错误信息
     * </pre>
     *
     * <code>.profiler.ResponseError error = 10;</code>
     *
     * @return The error.
     */
    @Override
    public ResponseError getError() {
        // Never returns null. When another member or none is set, the shared ResponseError default
        // instance comes back, so callers must use hasError to tell "absent" from "empty".
        if (contentCase_ == 10) {
            return (ResponseError) content_;
        }
        return ResponseError.getDefaultInstance();
    }

    /**
     * <pre>
     *错误信息
     * </pre>
     *
     * <code>.profiler.ResponseError error = 10;</code>
     */
    @Override
    public ResponseErrorOrBuilder getErrorOrBuilder() {
        // Same lookup as getError, typed to the read-only interface; the message holds no
        // builders, so no live view is possible here.
        if (contentCase_ == 10) {
            return (ResponseError) content_;
        }
        return ResponseError.getDefaultInstance();
    }

    public static final int RUNTIMESTATE_FIELD_NUMBER = 20;

    /**
     * <pre>
     *运行时状态
     * </pre>
     *
     * <code>.profiler.RuntimeState runtimeState = 20;</code>
     *
     * @return Whether the runtimeState field is set.
     */
    @Override
    public boolean hasRuntimeState() {
        // True only while contentCase_ is 20; setting any other oneof member in a builder makes
        // this false in the built message.
        return contentCase_ == 20;
    }

    /**
     * <pre>
     *运行时状态
     * </pre>
     *
     * <code>.profiler.RuntimeState runtimeState = 20;</code>
     *
     * @return The runtimeState.
     */
    @Override
    public RuntimeState getRuntimeState() {
        // Falls back to RuntimeState's default instance rather than null when runtimeState is not
        // the present member.
        if (contentCase_ == 20) {
            return (RuntimeState) content_;
        }
        return RuntimeState.getDefaultInstance();
    }

    /**
     * <pre>
     *运行时状态
     * </pre>
     *
     * <code>.profiler.RuntimeState runtimeState = 20;</code>
     */
    @Override
    public RuntimeStateOrBuilder getRuntimeStateOrBuilder() {
        if (contentCase_ == 20) {
            return (RuntimeState) content_;
        }
        return RuntimeState.getDefaultInstance();
    }

    public static final int GCLOGCHECKINFO_FIELD_NUMBER = 101;

    /**
     * <pre>
     *是否支持gclog
     * </pre>
     *
     * <code>.profiler.GcLogCheckInfo gcLogCheckInfo = 101;</code>
     *
     * @return Whether the gcLogCheckInfo field is set.
     */
    @Override
    public boolean hasGcLogCheckInfo() {
        // Tests for case 101, whose wire tag needs two varint bytes, unlike error and
        // runtimeState.
        return contentCase_ == 101;
    }

    /**
     * <pre>
     *是否支持gclog
     * </pre>
     *
     * <code>.profiler.GcLogCheckInfo gcLogCheckInfo = 101;</code>
     *
     * @return The gcLogCheckInfo.
     */
    @Override
    public GcLogCheckInfo getGcLogCheckInfo() {
        // Casts content_ only after the case check, so an unrelated member never reaches the cast;
        // otherwise returns the GcLogCheckInfo default instance.
        if (contentCase_ == 101) {
            return (GcLogCheckInfo) content_;
        }
        return GcLogCheckInfo.getDefaultInstance();
    }

    /**
     * <pre>
     *是否支持gclog
     * </pre>
     *
     * <code>.profiler.GcLogCheckInfo gcLogCheckInfo = 101;</code>
     */
    @Override
    public GcLogCheckInfoOrBuilder getGcLogCheckInfoOrBuilder() {
        if (contentCase_ == 101) {
            return (GcLogCheckInfo) content_;
        }
        return GcLogCheckInfo.getDefaultInstance();
    }

    public static final int HOTSPOT_FIELD_NUMBER = 102;

    /**
     * <pre>
     *热点
     * </pre>
     *
     * <code>.profiler.Hotspot hotspot = 102;</code>
     *
     * @return Whether the hotspot field is set.
     */
    @Override
    public boolean hasHotspot() {
        // True only while contentCase_ is 102.
        return contentCase_ == 102;
    }

    /**
     * <pre>
     *热点
     * </pre>
     *
     * <code>.profiler.Hotspot hotspot = 102;</code>
     *
     * @return The hotspot.
     */
    @Override
    public Hotspot getHotspot() {
        // Returns the Hotspot default instance when hotspot is not the present member, so chained
        // reads stay null-free.
        if (contentCase_ == 102) {
            return (Hotspot) content_;
        }
        return Hotspot.getDefaultInstance();
    }

    /**
     * <pre>
     *热点
     * </pre>
     *
     * <code>.profiler.Hotspot hotspot = 102;</code>
     */
    @Override
    public HotspotOrBuilder getHotspotOrBuilder() {
        if (contentCase_ == 102) {
            return (Hotspot) content_;
        }
        return Hotspot.getDefaultInstance();
    }

    public static final int BYTECODEINFO_FIELD_NUMBER = 103;

    /**
     * <pre>
     *字节码仪器信息
     * </pre>
     *
     * <code>.profiler.ByteCodeInfo byteCodeInfo = 103;</code>
     *
     * @return Whether the byteCodeInfo field is set.
     */
    @Override
    public boolean hasByteCodeInfo() {
        // True only while contentCase_ is 103.
        return contentCase_ == 103;
    }

    /**
     * <pre>
     *字节码仪器信息
     * </pre>
     *
     * <code>.profiler.ByteCodeInfo byteCodeInfo = 103;</code>
     *
     * @return The byteCodeInfo.
     */
    @Override
    public ByteCodeInfo getByteCodeInfo() {
        // Returns the ByteCodeInfo default instance when byteCodeInfo is not the present member.
        if (contentCase_ == 103) {
            return (ByteCodeInfo) content_;
        }
        return ByteCodeInfo.getDefaultInstance();
    }

    /**
     * <pre>
     *字节码仪器信息
     * </pre>
     *
     * <code>.profiler.ByteCodeInfo byteCodeInfo = 103;</code>
     */
    @Override
    public ByteCodeInfoOrBuilder getByteCodeInfoOrBuilder() {
        if (contentCase_ == 103) {
            return (ByteCodeInfo) content_;
        }
        return ByteCodeInfo.getDefaultInstance();
    }

    public static final int METHODTRACINGINSTRUMENTINFO_FIELD_NUMBER = 104;

    /**
     * <pre>
     * 方法插桩信息返回
     * </pre>
     *
     * <code>
     * .profiler.MethodTracingInstrumentInfo methodTracingInstrumentInfo = 104;
     * </code>
     *
     * @return Whether the methodTracingInstrumentInfo field is set.
     */
    @Override
    public boolean hasMethodTracingInstrumentInfo() {
        // True only while contentCase_ is 104, the highest field number in the message.
        return contentCase_ == 104;
    }

    /**
     * <pre>
     * 方法插桩信息返回
     * </pre>
     *
     * <code>
     * .profiler.MethodTracingInstrumentInfo methodTracingInstrumentInfo = 104;
     * </code>
     *
     * @return The methodTracingInstrumentInfo.
     */
    @Override
    public MethodTracingInstrumentInfo getMethodTracingInstrumentInfo() {
        // Returns the MethodTracingInstrumentInfo default instance when this member is not the
        // present one.
        if (contentCase_ == 104) {
            return (MethodTracingInstrumentInfo) content_;
        }
        return MethodTracingInstrumentInfo.getDefaultInstance();
    }

    /**
     * <pre>
     * 方法插桩信息返回
     * </pre>
     *
     * <code>
     * .profiler.MethodTracingInstrumentInfo methodTracingInstrumentInfo = 104;
     * </code>
     */
    @Override
    public MethodTracingInstrumentInfoOrBuilder getMethodTracingInstrumentInfoOrBuilder() {
        if (contentCase_ == 104) {
            return (MethodTracingInstrumentInfo) content_;
        }
        return MethodTracingInstrumentInfo.getDefaultInstance();
    }

    public static final int METHODTRACINGCOLLECTINFOS_FIELD_NUMBER = 6;
    /**
     * Field 6 list, stored the same way as events_: never null, and read-only once built.
     */
    private List<MethodTracingCollectInfo> methodTracingCollectInfos_;

    /**
     * <pre>
     * 方法插桩数据收集信息
     * 老插桩格式第一次返回
     * </pre>
     *
     * <code>
     * repeated .profiler.MethodTracingCollectInfo methodTracingCollectInfos = 6;
     * </code>
     */
    @Override
    public List<MethodTracingCollectInfo> getMethodTracingCollectInfosList() {
        // Returns the stored list directly; an empty message gives the shared empty list.
        return methodTracingCollectInfos_;
    }

    /**
     * <pre>
     * 方法插桩数据收集信息
     * 老插桩格式第一次返回
     * </pre>
     *
     * <code>
     * repeated .profiler.MethodTracingCollectInfo methodTracingCollectInfos = 6;
     * </code>
     */
    @Override
    public List<? extends MethodTracingCollectInfoOrBuilder>
        getMethodTracingCollectInfosOrBuilderList() {
        return methodTracingCollectInfos_;
    }

    /**
     * <pre>
     * 方法插桩数据收集信息
     * 老插桩格式第一次返回
     * </pre>
     *
     * <code>
     * repeated .profiler.MethodTracingCollectInfo methodTracingCollectInfos = 6;
     * </code>
     */
    @Override
    public int getMethodTracingCollectInfosCount() {
        return methodTracingCollectInfos_.size();
    }

    /**
     * <pre>
     * 方法插桩数据收集信息
     * 老插桩格式第一次返回
     * </pre>
     *
     * <code>
     * repeated .profiler.MethodTracingCollectInfo methodTracingCollectInfos = 6;
     * </code>
     */
    @Override
    public MethodTracingCollectInfo getMethodTracingCollectInfos(int index) {
        // Index rules follow List.get: out-of-range indexes throw IndexOutOfBoundsException.
        return methodTracingCollectInfos_.get(index);
    }

    /**
     * <pre>
     * 方法插桩数据收集信息
     * 老插桩格式第一次返回
     * </pre>
     *
     * <code>
     * repeated .profiler.MethodTracingCollectInfo methodTracingCollectInfos = 6;
     * </code>
     */
    @Override
    public MethodTracingCollectInfoOrBuilder getMethodTracingCollectInfosOrBuilder(
        int index) {
        return methodTracingCollectInfos_.get(index);
    }

    public static final int METHODTRACINGNAMEINDEXDATA_FIELD_NUMBER = 7;
    /**
     * Field 7 list, stored the same way as events_ and methodTracingCollectInfos_.
     */
    private List<MethodTracingNameIndexData> methodTracingNameIndexData_;

    /**
     * <pre>
     * 方法插桩字节码pair信息
     * </pre>
     *
     * <code>
     * repeated .profiler.MethodTracingNameIndexData methodTracingNameIndexData = 7;
     * </code>
     */
    @Override
    public List<MethodTracingNameIndexData> getMethodTracingNameIndexDataList() {
        // Returns the stored list directly, with no copy.
        return methodTracingNameIndexData_;
    }

    /**
     * <pre>
     * 方法插桩字节码pair信息
     * </pre>
     *
     * <code>
     * repeated .profiler.MethodTracingNameIndexData methodTracingNameIndexData = 7;
     * </code>
     */
    @Override
    public List<? extends MethodTracingNameIndexDataOrBuilder>
        getMethodTracingNameIndexDataOrBuilderList() {
        return methodTracingNameIndexData_;
    }

    /**
     * <pre>
     * 方法插桩字节码pair信息
     * </pre>
     *
     * <code>
     * repeated .profiler.MethodTracingNameIndexData methodTracingNameIndexData = 7;
     * </code>
     */
    @Override
    public int getMethodTracingNameIndexDataCount() {
        return methodTracingNameIndexData_.size();
    }

    /**
     * <pre>
     * 方法插桩字节码pair信息
     * </pre>
     *
     * <code>
     * repeated .profiler.MethodTracingNameIndexData methodTracingNameIndexData = 7;
     * </code>
     */
    @Override
    public MethodTracingNameIndexData getMethodTracingNameIndexData(int index) {
        return methodTracingNameIndexData_.get(index);
    }

    /**
     * <pre>
     * 方法插桩字节码pair信息
     * </pre>
     *
     * <code>
     * repeated .profiler.MethodTracingNameIndexData methodTracingNameIndexData = 7;
     * </code>
     */
    @Override
    public MethodTracingNameIndexDataOrBuilder getMethodTracingNameIndexDataOrBuilder(
        int index) {
        return methodTracingNameIndexData_.get(index);
    }

    public static final int CLASSORMETHODNAME_FIELD_NUMBER = 8;
    /**
     * Each element may be held as a String or as a UTF-8 ByteString; LazyStringArrayList converts
     * between the two forms on access. The initializer also runs for builder-made messages, so the
     * field is never null even when buildPartial0 does not assign it.
     */
    private LazyStringArrayList classOrMethodName_ = LazyStringArrayList.emptyList();

    /**
     * repeated string classOrMethodName = 8;
     *
     * @return A list containing the classOrMethodName.
     */
    @Override
    public ProtocolStringList
        getClassOrMethodNameList() {
        // The returned list is the message's own list, made immutable before it was handed over by
        // Builder.buildPartial0, or the empty default.
        return classOrMethodName_;
    }

    /**
     * repeated string classOrMethodName = 8;
     *
     * @return The count of classOrMethodName.
     */
    @Override
    public int getClassOrMethodNameCount() {
        return classOrMethodName_.size();
    }

    /**
     * repeated string classOrMethodName = 8;
     *
     * @param index The index of the element to return.
     * @return The classOrMethodName at the given index.
     */
    @Override
    public String getClassOrMethodName(int index) {
        // Returns the element as a String, decoding it from UTF-8 first if it was stored as bytes.
        return classOrMethodName_.get(index);
    }

    /**
     * repeated string classOrMethodName = 8;
     *
     * @param index The index of the value to return.
     * @return The bytes of the classOrMethodName at the given index.
     */
    @Override
    public ByteString getClassOrMethodNameBytes(int index) {
        // Returns the element's UTF-8 bytes, encoding it first if it was stored as a String;
        // writeTo and getSerializedSize read the raw form instead.
        return classOrMethodName_.getByteString(index);
    }

    public static final int CLASSNAMENUM_FIELD_NUMBER = 9;
    /**
     * Wire type is uint32 but the Java field is a signed int, so values above 2147483647 read back
     * negative: 4294967295 on the wire appears here as -1.
     */
    private int classNameNum_;

    /**
     * <pre>
     * 类总数
     * </pre>
     *
     * <code>uint32 classNameNum = 9;</code>
     *
     * @return The classNameNum.
     */
    @Override
    public int getClassNameNum() {
        return classNameNum_;
    }

    public static final int CODE_FIELD_NUMBER = 30;
    private int code_;

    /**
     * <pre>
     * 响应码
     * </pre>
     *
     * <code>.profiler.ProfileResponseCode code = 30;</code>
     *
     * @return The enum numeric value on the wire for code.
     */
    @Override
    public int getCodeValue() {
        // Raw wire number of the response code, kept even when ProfileResponseCode does not define
        // it.
        return code_;
    }

    /**
     * <pre>
     * 响应码
     * </pre>
     *
     * <code>.profiler.ProfileResponseCode code = 30;</code>
     *
     * @return The code.
     */
    @Override
    public ProfileResponseCode getCode() {
        // Unknown numbers surface as UNRECOGNIZED here, while getCodeValue keeps the exact number.
        ProfileResponseCode result = ProfileResponseCode.forNumber(code_);
        return result == null ? ProfileResponseCode.UNRECOGNIZED : result;
    }

    /**
     * Three-state cache: -1 not yet checked, 1 initialized, 0 not initialized.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        // Reads the field once into a local so both checks below see one consistent value.
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }

        // No field of this message is checked before this line, so the first call stores 1 and
        // every later call returns true from the cache.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
        throws IOException {
        // Fields go out in ascending field-number order: 1, 3, 6, 7, 8, 9, 10, 20, 30, then 101 to
        // 104. A field equal to its default is skipped: type_ is not written when it equals
        // ProfileType.NONE's number.
        if (type_ != ProfileType.NONE.getNumber()) {
            output.writeEnum(1, type_);
        }
        // Each element becomes its own tag-plus-length record under field 3, in list order; an
        // empty list writes nothing.
        for (int i = 0; i < events_.size(); i++) {
            output.writeMessage(3, events_.get(i));
        }
        for (int i = 0; i < methodTracingCollectInfos_.size(); i++) {
            output.writeMessage(6, methodTracingCollectInfos_.get(i));
        }
        for (int i = 0; i < methodTracingNameIndexData_.size(); i++) {
            output.writeMessage(7, methodTracingNameIndexData_.get(i));
        }
        // getRaw passes the stored String or ByteString as is, and writeString handles both forms
        // without first converting the whole list.
        for (int i = 0; i < classOrMethodName_.size(); i++) {
            GeneratedMessageV3.writeString(output, 8, classOrMethodName_.getRaw(i));
        }
        // Zero is the default and is skipped; any other value, including negative ints, goes out
        // as an unsigned 32-bit varint.
        if (classNameNum_ != 0) {
            output.writeUInt32(9, classNameNum_);
        }
        // contentCase_ holds a single number, so at most one of the six oneof blocks in this
        // method writes anything.
        if (contentCase_ == 10) {
            output.writeMessage(10, (ResponseError) content_);
        }
        if (contentCase_ == 20) {
            output.writeMessage(20, (RuntimeState) content_);
        }
        // code sits between the oneof members 20 and 101 because it is field 30; moving it would
        // break ascending order. It is skipped when equal to ProfileResponseCode.SUCCESS's number.
        if (code_ != ProfileResponseCode.SUCCESS.getNumber()) {
            output.writeEnum(30, code_);
        }
        if (contentCase_ == 101) {
            output.writeMessage(101, (GcLogCheckInfo) content_);
        }
        if (contentCase_ == 102) {
            output.writeMessage(102, (Hotspot) content_);
        }
        if (contentCase_ == 103) {
            output.writeMessage(103, (ByteCodeInfo) content_);
        }
        if (contentCase_ == 104) {
            output.writeMessage(104, (MethodTracingInstrumentInfo) content_);
        }
        // Fields the parser did not recognise are written last, so a message parsed and
        // reserialised keeps them.
        getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize starts at -1; the message is immutable, so the first computed size stays
        // valid for every later call.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        if (type_ != ProfileType.NONE.getNumber()) {
            // For example, type_ = 2 costs 2 bytes: one tag byte for field 1 plus one varint byte.
            // A negative enum value costs 11 bytes, because protobuf sign-extends it to a 10-byte
            // varint.
            size +=
                CodedOutputStream.computeEnumSize(1, type_);
        }
        for (int i = 0; i < events_.size(); i++) {
            // Each event costs its tag byte, the length varint and its own encoded size: an event
            // encoding to 5 bytes adds 1 + 1 + 5 = 7.
            size += CodedOutputStream
                .computeMessageSize(3, events_.get(i));
        }
        for (int i = 0; i < methodTracingCollectInfos_.size(); i++) {
            size += CodedOutputStream
                .computeMessageSize(6, methodTracingCollectInfos_.get(i));
        }
        for (int i = 0; i < methodTracingNameIndexData_.size(); i++) {
            size += CodedOutputStream
                .computeMessageSize(7, methodTracingNameIndexData_.get(i));
        }
        {
            // Strings are summed without tags, then one tag byte per element is added. For ["ab",
            // "xyz"]: dataSize = (1 + 2) + (1 + 3) = 7, plus 2 tag bytes gives 9.
            int dataSize = 0;
            for (int i = 0; i < classOrMethodName_.size(); i++) {
                dataSize += computeStringSizeNoTag(classOrMethodName_.getRaw(i));
            }
            size += dataSize;
            // One byte per tag holds because tag 66 (field 8, length-delimited) is below 128 and
            // fits in a single varint byte.
            size += 1 * getClassOrMethodNameList().size();
        }
        if (classNameNum_ != 0) {
            // For example, classNameNum_ = 300 adds 3 bytes: tag 72 takes one byte and 300 takes
            // two varint bytes.
            size += CodedOutputStream.computeUInt32Size(9, classNameNum_);
        }
        if (contentCase_ == 10) {
            size += CodedOutputStream
                .computeMessageSize(10, (ResponseError) content_);
        }
        if (contentCase_ == 20) {
            size += CodedOutputStream
                .computeMessageSize(20, (RuntimeState) content_);
        }
        if (code_ != ProfileResponseCode.SUCCESS.getNumber()) {
            // Field 30's tag is 240, above 127, so the tag alone takes two bytes: code_ = 1 adds 3
            // bytes.
            size += CodedOutputStream.computeEnumSize(30, code_);
        }
        if (contentCase_ == 101) {
            // Tag 810 needs two varint bytes, so an empty GcLogCheckInfo still adds 3 bytes: two
            // for the tag and one for length 0.
            size += CodedOutputStream
                .computeMessageSize(101, (GcLogCheckInfo) content_);
        }
        if (contentCase_ == 102) {
            size += CodedOutputStream
                .computeMessageSize(102, (Hotspot) content_);
        }
        if (contentCase_ == 103) {
            size += CodedOutputStream
                .computeMessageSize(103, (ByteCodeInfo) content_);
        }
        if (contentCase_ == 104) {
            size += CodedOutputStream
                .computeMessageSize(104, (MethodTracingInstrumentInfo) content_);
        }
        // Unknown fields count toward the size exactly as writeTo emits them, keeping size and
        // written bytes equal.
        size += getUnknownFields().getSerializedSize();
        // Caching is safe because nothing in the message changes after buildPartial returns it.
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        // Identity short-cut; it also makes DEFAULT_INSTANCE equal to itself without any field
        // work.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ProfileResponse)) {
            // Any other object goes to the base comparison, which compares descriptors and field
            // values reflectively; a different message type therefore compares unequal through
            // that path.
            return super.equals(obj);
        }
        ProfileResponse other = (ProfileResponse) obj;

        // Raw numbers are compared, so two messages holding the same unknown type number are equal
        // even though both report UNRECOGNIZED.
        if (type_ != other.type_) {
            return false;
        }
        // List equality is element by element and order-sensitive: [a, b] does not equal [b, a].
        if (!getEventsList()
            .equals(other.getEventsList())) {
            return false;
        }
        if (!getMethodTracingCollectInfosList()
            .equals(other.getMethodTracingCollectInfosList())) {
            return false;
        }
        if (!getMethodTracingNameIndexDataList()
            .equals(other.getMethodTracingNameIndexDataList())) {
            return false;
        }
        // Compares as a list of Strings, so an element held as bytes equals the same text held as
        // a String.
        if (!getClassOrMethodNameList()
            .equals(other.getClassOrMethodNameList())) {
            return false;
        }
        if (getClassNameNum()
            != other.getClassNameNum()) {
            return false;
        }
        if (code_ != other.code_) {
            return false;
        }
        // Checks the case first, so two messages with different present members differ even if
        // both payloads are empty.
        if (!getContentCase().equals(other.getContentCase())) {
            return false;
        }
        // Only the present member's payload needs comparing, since the case check above already
        // proved both sides share the same case.
        switch (contentCase_) {
            case 10:
                if (!getError()
                    .equals(other.getError())) {
                    return false;
                }
                break;
            case 20:
                if (!getRuntimeState()
                    .equals(other.getRuntimeState())) {
                    return false;
                }
                break;
            case 101:
                if (!getGcLogCheckInfo()
                    .equals(other.getGcLogCheckInfo())) {
                    return false;
                }
                break;
            case 102:
                if (!getHotspot()
                    .equals(other.getHotspot())) {
                    return false;
                }
                break;
            case 103:
                if (!getByteCodeInfo()
                    .equals(other.getByteCodeInfo())) {
                    return false;
                }
                break;
            case 104:
                if (!getMethodTracingInstrumentInfo()
                    .equals(other.getMethodTracingInstrumentInfo())) {
                    return false;
                }
                break;
            case 0:
            default:
        }
        // Unknown fields take part in equality, so two messages that differ only in unrecognised
        // wire data are unequal.
        if (!getUnknownFields().equals(other.getUnknownFields())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // memoizedHashCode of 0 means not yet computed; a result that happens to be 0 is simply
        // recomputed on the next call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Each field mixes its field number and its value with small prime multipliers; int
        // overflow wraps silently, which is harmless for a hash.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        hash = (37 * hash) + TYPE_FIELD_NUMBER;
        hash = (53 * hash) + type_;
        // Empty lists are skipped, so an empty list and an unset one hash alike, matching equals,
        // which treats them as equal.
        if (getEventsCount() > 0) {
            hash = (37 * hash) + EVENTS_FIELD_NUMBER;
            hash = (53 * hash) + getEventsList().hashCode();
        }
        if (getMethodTracingCollectInfosCount() > 0) {
            hash = (37 * hash) + METHODTRACINGCOLLECTINFOS_FIELD_NUMBER;
            hash = (53 * hash) + getMethodTracingCollectInfosList().hashCode();
        }
        if (getMethodTracingNameIndexDataCount() > 0) {
            hash = (37 * hash) + METHODTRACINGNAMEINDEXDATA_FIELD_NUMBER;
            hash = (53 * hash) + getMethodTracingNameIndexDataList().hashCode();
        }
        if (getClassOrMethodNameCount() > 0) {
            hash = (37 * hash) + CLASSORMETHODNAME_FIELD_NUMBER;
            hash = (53 * hash) + getClassOrMethodNameList().hashCode();
        }
        // classNameNum and code are mixed in unconditionally, zero included, unlike the lists
        // above.
        hash = (37 * hash) + CLASSNAMENUM_FIELD_NUMBER;
        hash = (53 * hash) + getClassNameNum();
        hash = (37 * hash) + CODE_FIELD_NUMBER;
        hash = (53 * hash) + code_;
        // Only the present oneof member contributes, tagged with its field number, so equal
        // payloads under different members still hash apart.
        switch (contentCase_) {
            case 10:
                hash = (37 * hash) + ERROR_FIELD_NUMBER;
                hash = (53 * hash) + getError().hashCode();
                break;
            case 20:
                hash = (37 * hash) + RUNTIMESTATE_FIELD_NUMBER;
                hash = (53 * hash) + getRuntimeState().hashCode();
                break;
            case 101:
                hash = (37 * hash) + GCLOGCHECKINFO_FIELD_NUMBER;
                hash = (53 * hash) + getGcLogCheckInfo().hashCode();
                break;
            case 102:
                hash = (37 * hash) + HOTSPOT_FIELD_NUMBER;
                hash = (53 * hash) + getHotspot().hashCode();
                break;
            case 103:
                hash = (37 * hash) + BYTECODEINFO_FIELD_NUMBER;
                hash = (53 * hash) + getByteCodeInfo().hashCode();
                break;
            case 104:
                hash = (37 * hash) + METHODTRACINGINSTRUMENTINFO_FIELD_NUMBER;
                hash = (53 * hash) + getMethodTracingInstrumentInfo().hashCode();
                break;
            case 0:
            default:
        }
        // Unknown fields are mixed last, consistent with equals comparing them.
        hash = (29 * hash) + getUnknownFields().hashCode();
        // The stored value is reused until the object is discarded, since the message cannot
        // change.
        memoizedHashCode = hash;
        return hash;
    }

    public static ProfileResponse parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
        // Parses a complete message from the buffer's remaining bytes; malformed input throws
        // InvalidProtocolBufferException carrying whatever was read before the failure.
        return PARSER.parseFrom(data);
    }

    public static ProfileResponse parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        // The registry is passed on to nested parses; this message's own switch does not look
        // anything up in it.
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ProfileResponse parseFrom(ByteString data)
        throws InvalidProtocolBufferException {
        // Same contract as the ByteBuffer form, reading from an immutable ByteString.
        return PARSER.parseFrom(data);
    }

    public static ProfileResponse parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ProfileResponse parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
        // Reads the whole array as one message; trailing garbage or a truncated field throws
        // InvalidProtocolBufferException.
        return PARSER.parseFrom(data);
    }

    public static ProfileResponse parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ProfileResponse parseFrom(InputStream input)
        throws IOException {
        // Reads the stream to its end as one message. parseWithIOException rethrows an IOException
        // that the parser had wrapped, so stream failures surface as IOException, not as a
        // protobuf exception.
        return GeneratedMessageV3
            .parseWithIOException(PARSER, input);
    }

    public static ProfileResponse parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
        return GeneratedMessageV3
            .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static ProfileResponse parseDelimitedFrom(InputStream input)
        throws IOException {
        // Expects a varint byte-length before the message, so several messages can follow one
        // another on one stream; at a clean end of stream the library returns null instead of a
        // message.
        return GeneratedMessageV3
            .parseDelimitedWithIOException(PARSER, input);
    }

    public static ProfileResponse parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
        return GeneratedMessageV3
            .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static ProfileResponse parseFrom(
        CodedInputStream input)
        throws IOException {
        // Parses from an already-open CodedInputStream, letting callers manage limits and reuse
        // the stream.
        return GeneratedMessageV3
            .parseWithIOException(PARSER, input);
    }

    public static ProfileResponse parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
        return GeneratedMessageV3
            .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        // Returns a fresh, empty Builder; instances are never reused.
        return newBuilder();
    }

    public static Builder newBuilder() {
        // DEFAULT_INSTANCE.toBuilder takes the short path in toBuilder, so this yields an empty
        // Builder without any merge work.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(ProfileResponse prototype) {
        // Starts empty, then merges the prototype. Merging follows mergeFrom's rules, so zero
        // scalars in the prototype leave the builder at zero anyway.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // Skips the merge for the default instance, since merging it would change nothing; any
        // other message is merged into a fresh Builder.
        return this == DEFAULT_INSTANCE
            ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
        // Used when this message is edited as a nested field of another builder; the parent is
        // told about changes through onChanged.
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Protobuf type {@code profiler.ProfileResponse}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:profiler.ProfileResponse)
        ProfileResponseOrBuilder {
        public static final Descriptors.Descriptor
            getDescriptor() {
            // Same descriptor the message class returns, so reflective calls on a Builder and on
            // its built message agree.
            return WireMessages.internal_static_profiler_ProfileResponse_descriptor;
        }

        @Override
        protected FieldAccessorTable
            internalGetFieldAccessorTable() {
            return WireMessages.internal_static_profiler_ProfileResponse_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                    ProfileResponse.class, Builder.class);
        }

        // Construct using com.huawei.thor.profiler.message.ProfileResponse.newBuilder()
        private Builder() {
        }

        private Builder(
            BuilderParent parent) {
            // The parent link lets changes made here call onChanged on the enclosing builder.
            super(parent);
        }

        @Override
        public Builder clear() {
            // The base clear drops unknown fields. Every field below is then reset to the state
            // the private constructor gives a message.
            super.clear();
            bitField0_ = 0;
            type_ = 0;
            // Once a field builder exists it owns the elements, so the plain list is set to null
            // and the field builder is emptied in place instead of being replaced.
            if (eventsBuilder_ == null) {
                events_ = Collections.emptyList();
            } else {
                events_ = null;
                eventsBuilder_.clear();
            }
            bitField0_ = (bitField0_ & ~0x00000002);
            // Oneof field builders are emptied but kept; contentCase_ = 0 further down is what
            // marks the oneof as absent.
            if (errorBuilder_ != null) {
                errorBuilder_.clear();
            }
            if (runtimeStateBuilder_ != null) {
                runtimeStateBuilder_.clear();
            }
            if (gcLogCheckInfoBuilder_ != null) {
                gcLogCheckInfoBuilder_.clear();
            }
            if (hotspotBuilder_ != null) {
                hotspotBuilder_.clear();
            }
            if (byteCodeInfoBuilder_ != null) {
                byteCodeInfoBuilder_.clear();
            }
            if (methodTracingInstrumentInfoBuilder_ != null) {
                methodTracingInstrumentInfoBuilder_.clear();
            }
            if (methodTracingCollectInfosBuilder_ == null) {
                methodTracingCollectInfos_ = Collections.emptyList();
            } else {
                methodTracingCollectInfos_ = null;
                methodTracingCollectInfosBuilder_.clear();
            }
            bitField0_ = (bitField0_ & ~0x00000100);
            if (methodTracingNameIndexDataBuilder_ == null) {
                methodTracingNameIndexData_ = Collections.emptyList();
            } else {
                methodTracingNameIndexData_ = null;
                methodTracingNameIndexDataBuilder_.clear();
            }
            bitField0_ = (bitField0_ & ~0x00000200);
            // The shared empty list is immutable, so the next add goes through
            // ensureClassOrMethodNameIsMutable and gets a fresh modifiable list.
            classOrMethodName_ = LazyStringArrayList.emptyList();
            classNameNum_ = 0;
            code_ = 0;
            // Resetting the discriminator and content_ together keeps the invariant that content_
            // is null exactly when the case is 0.
            contentCase_ = 0;
            content_ = null;
            return this;
        }

        @Override
        public Descriptors.Descriptor
            getDescriptorForType() {
            return WireMessages.internal_static_profiler_ProfileResponse_descriptor;
        }

        @Override
        public ProfileResponse getDefaultInstanceForType() {
            // All builders of this type report the one shared default message.
            return ProfileResponse.getDefaultInstance();
        }

        @Override
        public ProfileResponse build() {
            // isInitialized on a new message always ends up true here, as no field is checked, so
            // this behaves like buildPartial; the exception path is never taken.
            ProfileResponse result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public ProfileResponse buildPartial() {
            // The order below matters: repeated fields first, because that step clears
            // list-ownership bits before bitField0_ is tested for scalar work.
            ProfileResponse result = new ProfileResponse(this);
            buildPartialRepeatedFields(result);
            // Skips buildPartial0 when no presence bit is left, leaving the result's scalars at 0
            // and its string list at the empty default.
            if (bitField0_ != 0) {
                buildPartial0(result);
            }
            // The oneof is copied last and independently of bitField0_, since its state lives only
            // in contentCase_ and content_.
            buildPartialOneofs(result);
            // Tells the base builder that a build happened, so a parent builder is notified again
            // on the next change.
            onBuilt();
            return result;
        }

        private void buildPartialRepeatedFields(ProfileResponse result) {
            // Without a field builder, the builder's own list is shared with the result.
            if (eventsBuilder_ == null) {
                // If the builder owns a private ArrayList (bit 0x2), it is wrapped read-only and
                // the bit is cleared, so the next builder edit copies instead of changing the list
                // the result now holds.
                if (((bitField0_ & 0x00000002) != 0)) {
                    events_ = Collections.unmodifiableList(events_);
                    bitField0_ = (bitField0_ & ~0x00000002);
                }
                // When the bit was already clear, the list was never owned here: it is the empty
                // default or another message's read-only list, so sharing it needs no wrapping.
                result.events_ = events_;
            } else {
                // The field builder assembles its own immutable list from its elements and nested
                // builders.
                result.events_ = eventsBuilder_.build();
            }
            if (methodTracingCollectInfosBuilder_ == null) {
                // Same copy-on-write handover as events, using ownership bit 0x100.
                if (((bitField0_ & 0x00000100) != 0)) {
                    methodTracingCollectInfos_ = Collections.unmodifiableList(
                        methodTracingCollectInfos_);
                    bitField0_ = (bitField0_ & ~0x00000100);
                }
                result.methodTracingCollectInfos_ = methodTracingCollectInfos_;
            } else {
                result.methodTracingCollectInfos_ = methodTracingCollectInfosBuilder_.build();
            }
            if (methodTracingNameIndexDataBuilder_ == null) {
                // Same copy-on-write handover as events, using ownership bit 0x200.
                if (((bitField0_ & 0x00000200) != 0)) {
                    methodTracingNameIndexData_ = Collections.unmodifiableList(
                        methodTracingNameIndexData_);
                    bitField0_ = (bitField0_ & ~0x00000200);
                }
                result.methodTracingNameIndexData_ = methodTracingNameIndexData_;
            } else {
                result.methodTracingNameIndexData_ = methodTracingNameIndexDataBuilder_.build();
            }
        }

        /**
         * Copies only fields whose presence bit is set; with a bit clear, the result keeps the
         * value its constructor gave it, which is the same empty value.
         */
        private void buildPartial0(ProfileResponse result) {
            // Snapshot of the bits, so all checks below read one consistent value.
            int from_bitField0_ = bitField0_;
            if (((from_bitField0_ & 0x00000001) != 0)) {
                result.type_ = type_;
            }
            if (((from_bitField0_ & 0x00000400) != 0)) {
                // Freezing before sharing means the builder and the result can hold one list
                // object safely: the builder's next edit sees isModifiable() false and copies it
                // first.
                classOrMethodName_.makeImmutable();
                result.classOrMethodName_ = classOrMethodName_;
            }
            if (((from_bitField0_ & 0x00000800) != 0)) {
                result.classNameNum_ = classNameNum_;
            }
            if (((from_bitField0_ & 0x00001000) != 0)) {
                result.code_ = code_;
            }
        }

        /**
         * Copies the case and the plain object; if the present member is held by a field builder,
         * content_ is null here and is replaced just below.
         */
        private void buildPartialOneofs(ProfileResponse result) {
            result.contentCase_ = contentCase_;
            result.content_ = this.content_;
            // Each check pairs the case with its builder, so a builder left over from an earlier
            // member is ignored when another member is now present.
            if (contentCase_ == 10
                && errorBuilder_ != null) {
                result.content_ = errorBuilder_.build();
            }
            if (contentCase_ == 20
                && runtimeStateBuilder_ != null) {
                result.content_ = runtimeStateBuilder_.build();
            }
            if (contentCase_ == 101
                && gcLogCheckInfoBuilder_ != null) {
                result.content_ = gcLogCheckInfoBuilder_.build();
            }
            if (contentCase_ == 102
                && hotspotBuilder_ != null) {
                result.content_ = hotspotBuilder_.build();
            }
            if (contentCase_ == 103
                && byteCodeInfoBuilder_ != null) {
                result.content_ = byteCodeInfoBuilder_.build();
            }
            if (contentCase_ == 104
                && methodTracingInstrumentInfoBuilder_ != null) {
                result.content_ = methodTracingInstrumentInfoBuilder_.build();
            }
        }

        @Override
        public Builder clone() {
            // This override and the reflective ones below only narrow the return type to Builder
            // so calls can be chained; the base class does the work.
            return super.clone();
        }

        @Override
        public Builder setField(
            Descriptors.FieldDescriptor field,
            Object value) {
            return super.setField(field, value);
        }

        @Override
        public Builder clearField(
            Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }

        @Override
        public Builder clearOneof(
            Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }

        @Override
        public Builder setRepeatedField(
            Descriptors.FieldDescriptor field,
            int index, Object value) {
            return super.setRepeatedField(field, index, value);
        }

        @Override
        public Builder addRepeatedField(
            Descriptors.FieldDescriptor field,
            Object value) {
            return super.addRepeatedField(field, value);
        }

        @Override
        public Builder mergeFrom(Message other) {
            // Typed path for this exact message class; anything else goes to the base reflective
            // merge, which throws IllegalArgumentException if the descriptors differ.
            if (other instanceof ProfileResponse) {
                return mergeFrom((ProfileResponse) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * Merge rules: scalars are overwritten only when the other side is non-zero, lists are
         * appended, the oneof member is merged or replaced, and unknown fields are combined.
         */
        public Builder mergeFrom(ProfileResponse other) {
            // Identity short-cut: merging the empty default would change nothing.
            if (other == ProfileResponse.getDefaultInstance()) {
                return this;
            }
            // Zero is the proto3 default and cannot be told apart from unset, so a 0 in other
            // never erases a value already set here.
            if (other.type_ != 0) {
                setTypeValue(other.getTypeValue());
            }
            if (eventsBuilder_ == null) {
                if (!other.events_.isEmpty()) {
                    // Empty here: share other's read-only list instead of copying it. The
                    // ownership bit is cleared, so a later add copies the list into a fresh
                    // ArrayList instead of changing other's.
                    if (events_.isEmpty()) {
                        events_ = other.events_;
                        bitField0_ = (bitField0_ & ~0x00000002);
                    } else {
                        // Non-empty here: take ownership first, then append; the result keeps this
                        // builder's elements followed by other's, in that order.
                        ensureEventsIsMutable();
                        events_.addAll(other.events_);
                    }
                    onChanged();
                }
            } else {
                if (!other.events_.isEmpty()) {
                    // An empty field builder is dropped in favour of sharing other's list, which
                    // avoids wrapping each element.
                    if (eventsBuilder_.isEmpty()) {
                        eventsBuilder_.dispose();
                        eventsBuilder_ = null;
                        events_ = other.events_;
                        bitField0_ = (bitField0_ & ~0x00000002);
                        // A field builder is recreated at once only when GeneratedMessageV3's
                        // alwaysUseFieldBuilders flag is on; otherwise the plain shared list is
                        // used until a builder accessor needs one.
                        eventsBuilder_ =
                            ProfileResponse.alwaysUseFieldBuilders
                                ? getEventsFieldBuilder() : null;
                    } else {
                        // Appends into the existing field builder so its nested builders stay
                        // live.
                        eventsBuilder_.addAllMessages(other.events_);
                    }
                }
            }
            // Same sharing-or-appending merge as events, under ownership bit 0x100.
            if (methodTracingCollectInfosBuilder_ == null) {
                if (!other.methodTracingCollectInfos_.isEmpty()) {
                    if (methodTracingCollectInfos_.isEmpty()) {
                        methodTracingCollectInfos_ = other.methodTracingCollectInfos_;
                        bitField0_ = (bitField0_ & ~0x00000100);
                    } else {
                        ensureMethodTracingCollectInfosIsMutable();
                        methodTracingCollectInfos_.addAll(other.methodTracingCollectInfos_);
                    }
                    onChanged();
                }
            } else {
                if (!other.methodTracingCollectInfos_.isEmpty()) {
                    if (methodTracingCollectInfosBuilder_.isEmpty()) {
                        methodTracingCollectInfosBuilder_.dispose();
                        methodTracingCollectInfosBuilder_ = null;
                        methodTracingCollectInfos_ = other.methodTracingCollectInfos_;
                        bitField0_ = (bitField0_ & ~0x00000100);
                        methodTracingCollectInfosBuilder_ =
                            ProfileResponse.alwaysUseFieldBuilders
                                ? getMethodTracingCollectInfosFieldBuilder() : null;
                    } else {
                        methodTracingCollectInfosBuilder_.addAllMessages(other.methodTracingCollectInfos_);
                    }
                }
            }
            // Same sharing-or-appending merge as events, under ownership bit 0x200.
            if (methodTracingNameIndexDataBuilder_ == null) {
                if (!other.methodTracingNameIndexData_.isEmpty()) {
                    if (methodTracingNameIndexData_.isEmpty()) {
                        methodTracingNameIndexData_ = other.methodTracingNameIndexData_;
                        bitField0_ = (bitField0_ & ~0x00000200);
                    } else {
                        ensureMethodTracingNameIndexDataIsMutable();
                        methodTracingNameIndexData_.addAll(other.methodTracingNameIndexData_);
                    }
                    onChanged();
                }
            } else {
                if (!other.methodTracingNameIndexData_.isEmpty()) {
                    if (methodTracingNameIndexDataBuilder_.isEmpty()) {
                        methodTracingNameIndexDataBuilder_.dispose();
                        methodTracingNameIndexDataBuilder_ = null;
                        methodTracingNameIndexData_ = other.methodTracingNameIndexData_;
                        bitField0_ = (bitField0_ & ~0x00000200);
                        methodTracingNameIndexDataBuilder_ =
                            ProfileResponse.alwaysUseFieldBuilders
                                ? getMethodTracingNameIndexDataFieldBuilder() : null;
                    } else {
                        methodTracingNameIndexDataBuilder_.addAllMessages(other.methodTracingNameIndexData_);
                    }
                }
            }
            // For strings, bit 0x400 marks "copy into the result" rather than ownership; whether
            // the list may be edited is judged by isModifiable, so a shared list from other is
            // still copied before the next edit.
            if (!other.classOrMethodName_.isEmpty()) {
                if (classOrMethodName_.isEmpty()) {
                    classOrMethodName_ = other.classOrMethodName_;
                    bitField0_ |= 0x00000400;
                } else {
                    ensureClassOrMethodNameIsMutable();
                    classOrMethodName_.addAll(other.classOrMethodName_);
                }
                onChanged();
            }
            // Same non-zero rule as type: merging a message whose classNameNum is 0 keeps this
            // builder's value.
            if (other.getClassNameNum() != 0) {
                setClassNameNum(other.getClassNameNum());
            }
            if (other.code_ != 0) {
                setCodeValue(other.getCodeValue());
            }
            // Only other's present member is merged. If this builder has a different member, the
            // mergeX call replaces it, since a oneof cannot hold two members.
            switch (other.getContentCase()) {
                case ERROR:
                    mergeError(other.getError());
                    break;
                case RUNTIMESTATE:
                    mergeRuntimeState(other.getRuntimeState());
                    break;
                case GCLOGCHECKINFO:
                    mergeGcLogCheckInfo(other.getGcLogCheckInfo());
                    break;
                case HOTSPOT:
                    mergeHotspot(other.getHotspot());
                    break;
                case BYTECODEINFO:
                    mergeByteCodeInfo(other.getByteCodeInfo());
                    break;
                case METHODTRACINGINSTRUMENTINFO:
                    mergeMethodTracingInstrumentInfo(other.getMethodTracingInstrumentInfo());
                    break;
                case CONTENT_NOT_SET:
                    break;
            }
            // Unknown fields from both sides are combined, not replaced.
            mergeUnknownFields(other.getUnknownFields());
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // No field is required, so a builder is always buildable.
            return true;
        }

        @Override
        public Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            // The registry is passed into every nested readMessage call, so null is refused before
            // any byte is read.
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            try {
                boolean done = false;
                while (!done) {
                    // Each tag packs field number and wire type as (field << 3) | type; readTag
                    // returns 0 at the end of input, which ends the loop.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // Tag 8 is field 1 with varint wire type (1 << 3 | 0). The raw number is
                        // kept even when ProfileType does not define it.
                        case 8: {
                            type_ = input.readEnum();
                            bitField0_ |= 0x00000001;
                            break;
                        } // case 8
                        // Tag 26 is field 3, length-delimited (3 << 3 | 2). Each record parses to
                        // a complete ProfileEvent that is appended, so repeated records keep their
                        // wire order.
                        case 26: {
                            ProfileEvent m =
                                input.readMessage(
                                    ProfileEvent.parser(),
                                    extensionRegistry);
                            if (eventsBuilder_ == null) {
                                ensureEventsIsMutable();
                                events_.add(m);
                            } else {
                                eventsBuilder_.addMessage(m);
                            }
                            break;
                        } // case
                        // 26
                        case 50: {
                            // Tag 50 is field 6, length-delimited (6 << 3 | 2).
                            MethodTracingCollectInfo m =
                                input.readMessage(
                                    MethodTracingCollectInfo.parser(),
                                    extensionRegistry);
                            if (methodTracingCollectInfosBuilder_ == null) {
                                ensureMethodTracingCollectInfosIsMutable();
                                methodTracingCollectInfos_.add(m);
                            } else {
                                methodTracingCollectInfosBuilder_.addMessage(m);
                            }
                            break;
                        } // case
                        // 50
                        case 58: {
                            // Tag 58 is field 7, length-delimited (7 << 3 | 2).
                            MethodTracingNameIndexData m =
                                input.readMessage(
                                    MethodTracingNameIndexData.parser(),
                                    extensionRegistry);
                            if (methodTracingNameIndexDataBuilder_ == null) {
                                ensureMethodTracingNameIndexDataIsMutable();
                                methodTracingNameIndexData_.add(m);
                            } else {
                                methodTracingNameIndexDataBuilder_.addMessage(m);
                            }
                            break;
                        } // case
                        // 58
                        case 66: {
                            // Tag 66 is field 8, length-delimited. Invalid UTF-8 makes
                            // readStringRequireUtf8 throw InvalidProtocolBufferException, ending
                            // the parse.
                            String s = input.readStringRequireUtf8();
                            ensureClassOrMethodNameIsMutable();
                            classOrMethodName_.add(s);
                            break;
                        } // case
                        // 66
                        case 72: {
                            // Tag 72 is field 9, varint. Values up to 4294967295 arrive; those
                            // above 2147483647 are stored as negative ints.
                            classNameNum_ = input.readUInt32();
                            bitField0_ |= 0x00000800;
                            break;
                        } // case 72
                        case 82: {
                            // Tag 82 is field 10, length-delimited. Parsing goes into the field
                            // builder, so a second field-10 record merges into the first rather
                            // than replacing it.
                            input.readMessage(
                                getErrorFieldBuilder().getBuilder(),
                                extensionRegistry);
                            // The field-builder accessor already sets the case to 10; setting it
                            // again after parsing keeps the oneof pointed at the member just read.
                            contentCase_ = 10;
                            break;
                        } // case 82
                        case 162: {
                            // Tag 162 is field 20, length-delimited (20 << 3 | 2). If field 10
                            // came earlier, this switches the oneof to 20 and the error builder is
                            // ignored at build time: the last member on the wire wins.
                            input.readMessage(
                                getRuntimeStateFieldBuilder()
                                    .getBuilder(),
                                extensionRegistry);
                            contentCase_ = 20;
                            break;
                        } // case
                        // 162
                        case 240: {
                            // Tag 240 is field 30, varint (30 << 3 | 0 = 240). Unknown response
                            // code numbers are kept raw.
                            code_ = input.readEnum();
                            bitField0_ |= 0x00001000;
                            break;
                        } // case 240
                        case 810: {
                            // Tag 810 is field 101, length-delimited (101 << 3 | 2).
                            input.readMessage(
                                getGcLogCheckInfoFieldBuilder().getBuilder(),
                                extensionRegistry);
                            contentCase_ = 101;
                            break;
                        } // case
                        // 810
                        case 818: {
                            // Tag 818 is field 102, length-delimited.
                            input.readMessage(
                                getHotspotFieldBuilder().getBuilder(),
                                extensionRegistry);
                            contentCase_ = 102;
                            break;
                        } // case
                        // 818
                        case 826: {
                            // Tag 826 is field 103, length-delimited.
                            input.readMessage(
                                getByteCodeInfoFieldBuilder().getBuilder(),
                                extensionRegistry);
                            contentCase_ = 103;
                            break;
                        } // case
                        // 826
                        case 834: {
                            // Tag 834 is field 104, length-delimited.
                            input.readMessage(
                                getMethodTracingInstrumentInfoFieldBuilder()
                                    .getBuilder(),
                                extensionRegistry);
                            contentCase_ = 104;
                            break;
                        } // case
                        // 834
                        default: {
                            // Any tag not listed above, such as a packed form or an unknown field
                            // number, is stored in the unknown-field set so writeTo can reproduce
                            // it.
                            if (!super.parseUnknownField(input,
                                extensionRegistry, tag)) {
                                done = true; // was an endgroup tag
                            }
                            break;
                        } // default:
                    } // switch (tag)
                } // while (!done)
            } catch (InvalidProtocolBufferException e) {
                // A protobuf exception that only wraps an IOException is unwrapped, so stream
                // failures surface as plain IOException.
                throw e.unwrapIOException();
            } finally {
                // Runs even when parsing fails, so a parent builder still learns that fields read
                // before the failure changed this one.
                onChanged();
            } // finally
            // Returns the same builder for chaining; parsing appends to and merges with its
            // existing contents rather than replacing them.
            return this;
        }

        /**
         * Builder-side discriminator with the same meaning as the message's: 0 for none, else the
         * present member's field number.
         */
        private int contentCase_ = 0;
        /**
         * Holds the present member only while that member has no field builder; once a field
         * builder exists, content_ is null and the builder holds the value.
         */
        private Object content_;

        @Override
        public ContentCase
            getContentCase() {
            // Reflects the case immediately, including after a getXBuilder call that switched the
            // oneof without setting any value.
            return ContentCase.forNumber(
                contentCase_);
        }

        /**
         * Resets only the discriminator and content_; any field builder keeps its state but is
         * ignored at build time because no case matches it.
         */
        public Builder clearContent() {
            contentCase_ = 0;
            content_ = null;
            onChanged();
            return this;
        }

        /**
         * Bit meanings: 0x1 type set, 0x2 events list owned, 0x100 collect-infos list owned, 0x200
         * name-index list owned, 0x400 strings to copy, 0x800 classNameNum set, 0x1000 code set.
         * The set bits tell buildPartial0 which scalars to copy.
         */
        private int bitField0_;

        /**
         * Raw enum number as in the message; 0 until a setter, merge or parse changes it.
         */
        private int type_ = 0;

        /**
         * <pre>
         *类型
         * </pre>
         *
         * <code>.profiler.ProfileType type = 1;</code>
         *
         * @return The enum numeric value on the wire for type.
         */
        @Override
        public int getTypeValue() {
            return type_;
        }

        /**
         * <pre>
         *类型
         * </pre>
         *
         * <code>.profiler.ProfileType type = 1;</code>
         *
         * @param value The enum numeric value on the wire for type to set.
         * @return This builder for chaining.
         */
        public Builder setTypeValue(int value) {
            // Any int is accepted unchecked; undefined numbers are serialised as given and read
            // back as UNRECOGNIZED by getType.
            type_ = value;
            // The presence bit makes buildPartial0 copy the value, even when it is 0.
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * <pre>
         *类型
         * </pre>
         *
         * <code>.profiler.ProfileType type = 1;</code>
         *
         * @return The type.
         */
        @Override
        public ProfileType getType() {
            // Same mapping as the message: undefined numbers give UNRECOGNIZED.
            ProfileType result = ProfileType.forNumber(type_);
            return result == null ? ProfileType.UNRECOGNIZED : result;
        }

        /**
         * <pre>
         *类型
         * </pre>
         *
         * <code>.profiler.ProfileType type = 1;</code>
         *
         * @param value The type to set.
         * @return This builder for chaining.
         */
        public Builder setType(ProfileType value) {
            // Null is rejected before any state changes, so a failed call leaves the builder
            // untouched.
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
         *类型
         * </pre>
         *
         * <code>.profiler.ProfileType type = 1;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearType() {
            // Clearing the bit keeps buildPartial0 from copying; the built message still reads 0,
            // from its constructor.
            bitField0_ = (bitField0_ & ~0x00000001);
            type_ = 0;
            onChanged();
            return this;
        }

        /**
         * Starts as the shared immutable empty list; the first write copies it through
         * ensureEventsIsMutable.
         */
        private List<ProfileEvent> events_ =
            Collections.emptyList();

        /**
         * Copy-on-write: while bit 0x2 is clear the list may be shared with a built message or
         * another message, so it is copied into a private ArrayList before any edit, then marked
         * as owned.
         */
        private void ensureEventsIsMutable() {
            if (!((bitField0_ & 0x00000002) != 0)) {
                events_ = new ArrayList<ProfileEvent>(
                    events_);
                bitField0_ |= 0x00000002;
            }
        }

        /**
         * Created lazily by getEventsFieldBuilder; while it exists, events_ is null and every
         * events accessor below routes through it.
         */
        private RepeatedFieldBuilderV3<
            ProfileEvent, ProfileEvent.Builder, ProfileEventOrBuilder> eventsBuilder_;

        /**
         * <pre>
         *Profile事件
         * </pre>
         *
         * <code>repeated .profiler.ProfileEvent events = 3;</code>
         */
        @Override
        public List<ProfileEvent> getEventsList() {
            // A read-only view of the live list, not a copy: later edits to an owned list show
            // through it.
            if (eventsBuilder_ == null) {
                return Collections.unmodifiableList(events_);
            } else {
                return eventsBuilder_.getMessageList();
            }
        }

        /**
         * <pre>
         *Profile事件
         * </pre>
         *
         * <code>repeated .profiler.ProfileEvent events = 3;</code>
         */
        @Override
        public int getEventsCount() {
            // Counts from whichever store is active, the plain list or the field builder.
            if (eventsBuilder_ == null) {
                return events_.size();
            } else {
                return eventsBuilder_.getCount();
            }
        }

        /**
         * <pre>
         *Profile事件
         * </pre>
         *
         * <code>repeated .profiler.ProfileEvent events = 3;</code>
         */
        @Override
        public ProfileEvent getEvents(int index) {
            if (eventsBuilder_ == null) {
                return events_.get(index);
            } else {
                return eventsBuilder_.getMessage(index);
            }
        }

        /**
         * <pre>
         *Profile事件
         * </pre>
         *
         * <code>repeated .profiler.ProfileEvent events = 3;</code>
         */
        public Builder setEvents(
            int index, ProfileEvent value) {
            // The null check runs only on the plain-list path; on the field-builder path,
            // setMessage deals with the value.
            if (eventsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureEventsIsMutable();
                events_.set(index, value);
                onChanged();
            } else {
                eventsBuilder_.setMessage(index, value);
            }
            return this;
        }

        /**
         * <pre>
         *Profile事件
         * </pre>
         *
         * <code>repeated .profiler.ProfileEvent events = 3;</code>
         */
        public Builder setEvents(
            int index, ProfileEvent.Builder builderForValue) {
            // The argument builder is built right away, so later changes to builderForValue are
            // not seen here.
            if (eventsBuilder_ == null) {
                ensureEventsIsMutable();
                events_.set(index, builderForValue.build());
                onChanged();
            } else {
                eventsBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <pre>
         *Profile事件
         * </pre>
         *
         * <code>repeated .profiler.ProfileEvent events = 3;</code>
         */
        public Builder addEvents(ProfileEvent value) {
            // Appends at the end; ensureEventsIsMutable first copies a shared list so a built
            // message is never altered.
            if (eventsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureEventsIsMutable();
                events_.add(value);
                onChanged();
            } else {
                eventsBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         * <pre>
         *Profile事件
         * </pre>
         *
         * <code>repeated .profiler.ProfileEvent events = 3;</code>
         */
        public Builder addEvents(
            int index, ProfileEvent value) {
            // Inserts before the element now at index; index may equal the size to append, and
            // anything larger throws IndexOutOfBoundsException.
            if (eventsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureEventsIsMutable();
                events_.add(index, value);
                onChanged();
            } else {
                eventsBuilder_.addMessage(index, value);
            }
            return this;
        }

        /**
         * <pre>
         *Profile事件
         * </pre>
         *
         * <code>repeated .profiler.ProfileEvent events = 3;</code>
         */
        public Builder addEvents(
            ProfileEvent.Builder builderForValue) {
            if (eventsBuilder_ == null) {
                ensureEventsIsMutable();
                events_.add(builderForValue.build());
                onChanged();
            } else {
                eventsBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        /**
         * <pre>
         *Profile事件
         * </pre>
         *
         * <code>repeated .profiler.ProfileEvent events = 3;</code>
         */
        public Builder addEvents(
            int index, ProfileEvent.Builder builderForValue) {
            if (eventsBuilder_ == null) {
                ensureEventsIsMutable();
                events_.add(index, builderForValue.build());
                onChanged();
            } else {
                eventsBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <pre>
         *Profile事件
         * </pre>
         *
         * <code>repeated .profiler.ProfileEvent events = 3;</code>
         */
        public Builder addAllEvents(
            Iterable<? extends ProfileEvent> values) {
            // AbstractMessageLite.Builder.addAll rejects null elements with a NullPointerException
            // instead of storing them.
            if (eventsBuilder_ == null) {
                ensureEventsIsMutable();
                AbstractMessageLite.Builder.addAll(
                    values, events_);
                onChanged();
            } else {
                eventsBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         * <pre>
         *Profile事件
         * </pre>
         *
         * <code>repeated .profiler.ProfileEvent events = 3;</code>
         */
        public Builder clearEvents() {
            // Swaps in the shared empty list rather than clearing in place, because the old list
            // may be shared with a built message.
            if (eventsBuilder_ == null) {
                events_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000002);
                onChanged();
            } else {
                eventsBuilder_.clear();
            }
            return this;
        }

        /**
         * <pre>
         *Profile事件
         * </pre>
         *
         * <code>repeated .profiler.ProfileEvent events = 3;</code>
         */
        public Builder removeEvents(int index) {
            // Copies a shared list before removing; an invalid index throws
            // IndexOutOfBoundsException after that copy.
            if (eventsBuilder_ == null) {
                ensureEventsIsMutable();
                events_.remove(index);
                onChanged();
            } else {
                eventsBuilder_.remove(index);
            }
            return this;
        }

        /**
         * <pre>
         *Profile事件
         * </pre>
         *
         * <code>repeated .profiler.ProfileEvent events = 3;</code>
         */
        public ProfileEvent.Builder getEventsBuilder(
            int index) {
            // Forces the field builder into existence; from then on events are edited through
            // nested builders that report changes to this builder.
            return getEventsFieldBuilder().getBuilder(index);
        }

        /**
         * <pre>
         *Profile事件
         * </pre>
         *
         * <code>repeated .profiler.ProfileEvent events = 3;</code>
         */
        @Override
        public ProfileEventOrBuilder getEventsOrBuilder(
            int index) {
            // With no field builder, the stored message itself serves as the read-only view.
            if (eventsBuilder_ == null) {
                return events_.get(index);
            } else {
                return eventsBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         * <pre>
         *Profile事件
         * </pre>
         *
         * <code>repeated .profiler.ProfileEvent events = 3;</code>
         */
        @Override
        public List<? extends ProfileEventOrBuilder>
            getEventsOrBuilderList() {
            // The field builder's list mixes live nested builders and plain messages, each exposed
            // through the shared read-only interface.
            if (eventsBuilder_ != null) {
                return eventsBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(events_);
            }
        }

        /**
         * <pre>
         *Profile事件
         * </pre>
         *
         * <code>repeated .profiler.ProfileEvent events = 3;</code>
         */
        public ProfileEvent.Builder addEventsBuilder() {
            // Appends a new element seeded from ProfileEvent's default instance and returns its
            // builder; edits to that builder appear in the next build.
            return getEventsFieldBuilder().addBuilder(
                ProfileEvent.getDefaultInstance());
        }

        /**
         * <pre>
         *Profile事件
         * </pre>
         *
         * <code>repeated .profiler.ProfileEvent events = 3;</code>
         */
        public ProfileEvent.Builder addEventsBuilder(
            int index) {
            // Like the no-argument form, but inserts at index, shifting later elements up by one.
            return getEventsFieldBuilder().addBuilder(
                index, ProfileEvent.getDefaultInstance());
        }

        /**
         * <pre>
         *Profile事件
         * </pre>
         *
         * <code>repeated .profiler.ProfileEvent events = 3;</code>
         */
        public List<ProfileEvent.Builder>
            getEventsBuilderList() {
            // Returns a builder for every element, switching the whole list into field-builder
            // mode.
            return getEventsFieldBuilder().getBuilderList();
        }

        private RepeatedFieldBuilderV3<
            ProfileEvent, ProfileEvent.Builder, ProfileEventOrBuilder>
            getEventsFieldBuilder() {
            // Hands the current list to a new RepeatedFieldBuilderV3, passing whether this builder
            // owns it (bit 0x2) so a shared list is copied before change, not edited in place.
            if (eventsBuilder_ == null) {
                eventsBuilder_ = new RepeatedFieldBuilderV3<
                    ProfileEvent, ProfileEvent.Builder, ProfileEventOrBuilder>(
                    events_,
                    ((bitField0_ & 0x00000002) != 0), getParentForChildren(),
                    isClean());
                // After the handover the field builder is the only store; leaving events_ set
                // would create two lists that could drift apart.
                events_ = null;
            }
            return eventsBuilder_;
        }

        /**
         * Created on demand by getErrorFieldBuilder and kept afterwards, even when another oneof
         * member becomes present.
         */
        private SingleFieldBuilderV3<ResponseError, ResponseError.Builder, ResponseErrorOrBuilder> errorBuilder_;

        /**
         * <pre>
         *错误信息
         * </pre>
         *
         * <code>.profiler.ResponseError error = 10;</code>
         *
         * @return Whether the error field is set.
         */
        @Override
        public boolean hasError() {
            // Reads only the discriminator; getErrorBuilder alone is enough to make this true.
            return contentCase_ == 10;
        }

        /**
         * <pre>
         *错误信息
         * </pre>
         *
         * <code>.profiler.ResponseError error = 10;</code>
         *
         * @return The error.
         */
        @Override
        public ResponseError getError() {
            // With a field builder, the current state is built on demand; without one, content_ is
            // cast only when the case is 10.
            if (errorBuilder_ == null) {
                if (contentCase_ == 10) {
                    return (ResponseError) content_;
                }
                return ResponseError.getDefaultInstance();
            } else {
                if (contentCase_ == 10) {
                    return errorBuilder_.getMessage();
                }
                return ResponseError.getDefaultInstance();
            }
        }

        /**
         * <pre>
         *错误信息
         * </pre>
         *
         * <code>.profiler.ResponseError error = 10;</code>
         */
        public Builder setError(ResponseError value) {
            // Replaces whatever member was present. content_ is overwritten directly on the plain
            // path, so a previous member of another type is dropped.
            if (errorBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                content_ = value;
                onChanged();
            } else {
                errorBuilder_.setMessage(value);
            }
            // Set after the storage step on both paths, so the discriminator always names the
            // member just stored.
            contentCase_ = 10;
            return this;
        }

        /**
         * <pre>
         *错误信息
         * </pre>
         *
         * <code>.profiler.ResponseError error = 10;</code>
         */
        public Builder setError(
            ResponseError.Builder builderForValue) {
            // The argument builder is built at once; later changes to builderForValue are not
            // seen.
            if (errorBuilder_ == null) {
                content_ = builderForValue.build();
                onChanged();
            } else {
                errorBuilder_.setMessage(builderForValue.build());
            }
            contentCase_ = 10;
            return this;
        }

        /**
         * <pre>
         *错误信息
         * </pre>
         *
         * <code>.profiler.ResponseError error = 10;</code>
         */
        public Builder mergeError(ResponseError value) {
            // Merges into the present error or, if another member or none is present, replaces it
            // with value.
            if (errorBuilder_ == null) {
                // Identity check against the default instance: merging into the empty default
                // would give value's contents anyway, so value is stored as is. For example, with
                // a real error already present, its set fields are kept and value's non-default
                // fields overwrite them.
                if (contentCase_ == 10
                    && content_ != ResponseError.getDefaultInstance()) {
                    content_ = ResponseError.newBuilder((ResponseError) content_)
                        .mergeFrom(value).buildPartial();
                } else {
                    content_ = value;
                }
                onChanged();
            } else {
                // With a field builder, a present error is merged field by field; otherwise the
                // builder's contents are replaced with value.
                if (contentCase_ == 10) {
                    errorBuilder_.mergeFrom(value);
                } else {
                    errorBuilder_.setMessage(value);
                }
            }
            contentCase_ = 10;
            return this;
        }

        /**
         * <pre>
         *错误信息
         * </pre>
         *
         * <code>.profiler.ResponseError error = 10;</code>
         */
        public Builder clearError() {
            // Only acts when error is the present member, so clearing error never removes another
            // member.
            if (errorBuilder_ == null) {
                if (contentCase_ == 10) {
                    contentCase_ = 0;
                    content_ = null;
                    onChanged();
                }
            } else {
                // The field builder is reset in every case, so a later getErrorBuilder starts from
                // an empty message.
                if (contentCase_ == 10) {
                    contentCase_ = 0;
                    content_ = null;
                }
                errorBuilder_.clear();
            }
            return this;
        }

        /**
         * <pre>
         *错误信息
         * </pre>
         *
         * <code>.profiler.ResponseError error = 10;</code>
         */
        public ResponseError.Builder getErrorBuilder() {
            // Calling this selects error as the oneof member even if nothing is set afterwards;
            // the built message then carries an empty error that serialises as 2 bytes: tag 82 and
            // length 0.
            return getErrorFieldBuilder().getBuilder();
        }

        /**
         * <pre>
         *错误信息
         * </pre>
         *
         * <code>.profiler.ResponseError error = 10;</code>
         */
        @Override
        public ResponseErrorOrBuilder getErrorOrBuilder() {
            // Returns the live builder view while error is present and has a field builder;
            // otherwise a plain message or the default instance.
            if ((contentCase_ == 10) && (errorBuilder_ != null)) {
                return errorBuilder_.getMessageOrBuilder();
            } else {
                if (contentCase_ == 10) {
                    return (ResponseError) content_;
                }
                return ResponseError.getDefaultInstance();
            }
        }

        /**
         * <pre>
         *错误信息
         * </pre>
         *
         * <code>.profiler.ResponseError error = 10;</code>
         */
        private SingleFieldBuilderV3<
            ResponseError, ResponseError.Builder, ResponseErrorOrBuilder>
            getErrorFieldBuilder() {
            // Lazy creation seeds the field builder from the present error, or from the default
            // instance if another member or none was present, which drops that other member.
            if (errorBuilder_ == null) {
                if (!(contentCase_ == 10)) {
                    content_ = ResponseError.getDefaultInstance();
                }
                errorBuilder_ = new SingleFieldBuilderV3<
                    ResponseError, ResponseError.Builder, ResponseErrorOrBuilder>(
                    (ResponseError) content_,
                    getParentForChildren(),
                    isClean());
                // Ownership moves to the field builder, so content_ must not keep a second copy.
                content_ = null;
            }
            // Setting the case here is what makes the builder-accessor calls and parsing switch
            // the oneof to error.
            contentCase_ = 10;
            onChanged();
            return errorBuilder_;
        }

        /**
         * Same lazy field-builder pattern as errorBuilder_, for case 20.
         */
        private SingleFieldBuilderV3<RuntimeState, RuntimeState.Builder, RuntimeStateOrBuilder> runtimeStateBuilder_;

        /**
         * <pre>
         *运行时状态
         * </pre>
         *
         * <code>.profiler.RuntimeState runtimeState = 20;</code>
         *
         * @return Whether the runtimeState field is set.
         */
        @Override
        public boolean hasRuntimeState() {
            return contentCase_ == 20;
        }

        /**
         * <pre>
         *运行时状态
         * </pre>
         *
         * <code>.profiler.RuntimeState runtimeState = 20;</code>
         *
         * @return The runtimeState.
         */
        @Override
        public RuntimeState getRuntimeState() {
            // Mirrors getError: the field builder when present, else content_ when the case
            // matches, else the default instance.
            if (runtimeStateBuilder_ == null) {
                if (contentCase_ == 20) {
                    return (RuntimeState) content_;
                }
                return RuntimeState.getDefaultInstance();
            } else {
                if (contentCase_ == 20) {
                    return runtimeStateBuilder_.getMessage();
                }
                return RuntimeState.getDefaultInstance();
            }
        }

        /**
         * <pre>
         *运行时状态
         * </pre>
         *
         * <code>.profiler.RuntimeState runtimeState = 20;</code>
         */
        public Builder setRuntimeState(
            RuntimeState value) {
            // Rejects null on the plain path, then stores value and selects case 20, dropping any
            // other member.
            if (runtimeStateBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                content_ = value;
                onChanged();
            } else {
                runtimeStateBuilder_.setMessage(value);
            }
            contentCase_ = 20;
            return this;
        }

        /**
         * <pre>
         *运行时状态
         * </pre>
         *
         * <code>.profiler.RuntimeState runtimeState = 20;</code>
         */
        public Builder setRuntimeState(
            RuntimeState.Builder builderForValue) {
            if (runtimeStateBuilder_ == null) {
                content_ = builderForValue.build();
                onChanged();
            } else {
                runtimeStateBuilder_.setMessage(builderForValue.build());
            }
            contentCase_ = 20;
            return this;
        }

        /**
         * <pre>
         *运行时状态
         * </pre>
         *
         * <code>.profiler.RuntimeState runtimeState = 20;</code>
         */
        public Builder mergeRuntimeState(
            RuntimeState value) {
            // Merges into a present, non-default runtimeState; from any other state it simply
            // stores value and switches the case to 20.
            if (runtimeStateBuilder_ == null) {
                if (contentCase_ == 20
                    && content_ != RuntimeState.getDefaultInstance()) {
                    content_ = RuntimeState.newBuilder((RuntimeState) content_)
                        .mergeFrom(value).buildPartial();
                } else {
                    content_ = value;
                }
                onChanged();
            } else {
                if (contentCase_ == 20) {
                    runtimeStateBuilder_.mergeFrom(value);
                } else {
                    runtimeStateBuilder_.setMessage(value);
                }
            }
            contentCase_ = 20;
            return this;
        }

        /**
         * <pre>
         *运行时状态
         * </pre>
         *
         * <code>.profiler.RuntimeState runtimeState = 20;</code>
         */
        public Builder clearRuntimeState() {
            // A no-op unless runtimeState is the present member, apart from resetting an existing
            // field builder.
            if (runtimeStateBuilder_ == null) {
                if (contentCase_ == 20) {
                    contentCase_ = 0;
                    content_ = null;
                    onChanged();
                }
            } else {
                if (contentCase_ == 20) {
                    contentCase_ = 0;
                    content_ = null;
                }
                runtimeStateBuilder_.clear();
            }
            return this;
        }

        /**
         * <pre>
         *运行时状态
         * </pre>
         *
         * <code>.profiler.RuntimeState runtimeState = 20;</code>
         */
        public RuntimeState.Builder getRuntimeStateBuilder() {
            // Selects runtimeState as the oneof member as a side effect, like getErrorBuilder does
            // for error.
            return getRuntimeStateFieldBuilder().getBuilder();
        }

        /**
         * <pre>
         *运行时状态
         * </pre>
         *
         * <code>.profiler.RuntimeState runtimeState = 20;</code>
         */
        @Override
        public RuntimeStateOrBuilder getRuntimeStateOrBuilder() {
            // Live builder view only when both the case is 20 and a field builder exists.
            if ((contentCase_ == 20) && (runtimeStateBuilder_ != null)) {
                return runtimeStateBuilder_.getMessageOrBuilder();
            } else {
                if (contentCase_ == 20) {
                    return (RuntimeState) content_;
                }
                return RuntimeState.getDefaultInstance();
            }
        }

        /**
         * <pre>
         *运行时状态
         * </pre>
         *
         * <code>.profiler.RuntimeState runtimeState = 20;</code>
         */
        private SingleFieldBuilderV3<
            RuntimeState, RuntimeState.Builder, RuntimeStateOrBuilder>
            getRuntimeStateFieldBuilder() {
            // Seeds the new field builder from the present runtimeState or the default instance,
            // then nulls content_ to pass ownership.
            if (runtimeStateBuilder_ == null) {
                if (!(contentCase_ == 20)) {
                    content_ = RuntimeState.getDefaultInstance();
                }
                runtimeStateBuilder_ = new SingleFieldBuilderV3<
                    RuntimeState, RuntimeState.Builder, RuntimeStateOrBuilder>(
                    (RuntimeState) content_,
                    getParentForChildren(),
                    isClean());
                content_ = null;
            }
            contentCase_ = 20;
            onChanged();
            return runtimeStateBuilder_;
        }

        /**
         * Same lazy field-builder pattern, for case 101.
         */
        private SingleFieldBuilderV3<GcLogCheckInfo, GcLogCheckInfo.Builder, GcLogCheckInfoOrBuilder> gcLogCheckInfoBuilder_;

        /**
         * <pre>
         *是否支持gclog
         * </pre>
         *
         * <code>.profiler.GcLogCheckInfo gcLogCheckInfo = 101;</code>
         *
         * @return Whether the gcLogCheckInfo field is set.
         */
        @Override
        public boolean hasGcLogCheckInfo() {
            return contentCase_ == 101;
        }

        /**
         * <pre>
         *是否支持gclog
         * </pre>
         *
         * <code>.profiler.GcLogCheckInfo gcLogCheckInfo = 101;</code>
         *
         * @return The gcLogCheckInfo.
         */
        @Override
        public GcLogCheckInfo getGcLogCheckInfo() {
            // Same three-way lookup as getError, for case 101.
            if (gcLogCheckInfoBuilder_ == null) {
                if (contentCase_ == 101) {
                    return (GcLogCheckInfo) content_;
                }
                return GcLogCheckInfo.getDefaultInstance();
            } else {
                if (contentCase_ == 101) {
                    return gcLogCheckInfoBuilder_.getMessage();
                }
                return GcLogCheckInfo.getDefaultInstance();
            }
        }

        /**
         * <pre>
         *是否支持gclog
         * </pre>
         *
         * <code>.profiler.GcLogCheckInfo gcLogCheckInfo = 101;</code>
         */
        public Builder setGcLogCheckInfo(
            GcLogCheckInfo value) {
            // Stores value and selects case 101; any other present member is discarded.
            if (gcLogCheckInfoBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                content_ = value;
                onChanged();
            } else {
                gcLogCheckInfoBuilder_.setMessage(value);
            }
            contentCase_ = 101;
            return this;
        }

        /**
         * <pre>
         *是否支持gclog
         * </pre>
         *
         * <code>.profiler.GcLogCheckInfo gcLogCheckInfo = 101;</code>
         */
        public Builder setGcLogCheckInfo(
            GcLogCheckInfo.Builder builderForValue) {
            if (gcLogCheckInfoBuilder_ == null) {
                content_ = builderForValue.build();
                onChanged();
            } else {
                gcLogCheckInfoBuilder_.setMessage(builderForValue.build());
            }
            contentCase_ = 101;
            return this;
        }

        /**
         * <pre>
         *是否支持gclog
         * </pre>
         *
         * <code>.profiler.GcLogCheckInfo gcLogCheckInfo = 101;</code>
         */
        public Builder mergeGcLogCheckInfo(
            GcLogCheckInfo value) {
            // Merges only into a present, non-default gcLogCheckInfo; otherwise value replaces
            // whatever member was there.
            if (gcLogCheckInfoBuilder_ == null) {
                if (contentCase_ == 101
                    && content_ != GcLogCheckInfo.getDefaultInstance()) {
                    content_ = GcLogCheckInfo.newBuilder((GcLogCheckInfo) content_)
                        .mergeFrom(value).buildPartial();
                } else {
                    content_ = value;
                }
                onChanged();
            } else {
                if (contentCase_ == 101) {
                    gcLogCheckInfoBuilder_.mergeFrom(value);
                } else {
                    gcLogCheckInfoBuilder_.setMessage(value);
                }
            }
            contentCase_ = 101;
            return this;
        }

        /**
         * <pre>
         *是否支持gclog
         * </pre>
         *
         * <code>.profiler.GcLogCheckInfo gcLogCheckInfo = 101;</code>
         */
        public Builder clearGcLogCheckInfo() {
            // Leaves the oneof untouched when another member is present.
            if (gcLogCheckInfoBuilder_ == null) {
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
                gcLogCheckInfoBuilder_.clear();
            }
            return this;
        }

        /**
         * <pre>
         *是否支持gclog
         * </pre>
         *
         * <code>.profiler.GcLogCheckInfo gcLogCheckInfo = 101;</code>
         */
        public GcLogCheckInfo.Builder getGcLogCheckInfoBuilder() {
            // Switches the oneof to case 101 even if the returned builder is never modified.
            return getGcLogCheckInfoFieldBuilder().getBuilder();
        }

        /**
         * <pre>
         *是否支持gclog
         * </pre>
         *
         * <code>.profiler.GcLogCheckInfo gcLogCheckInfo = 101;</code>
         */
        @Override
        public GcLogCheckInfoOrBuilder getGcLogCheckInfoOrBuilder() {
            // Returns the live nested builder when one exists for the present member.
            if ((contentCase_ == 101) && (gcLogCheckInfoBuilder_ != null)) {
                return gcLogCheckInfoBuilder_.getMessageOrBuilder();
            } else {
                if (contentCase_ == 101) {
                    return (GcLogCheckInfo) content_;
                }
                return GcLogCheckInfo.getDefaultInstance();
            }
        }

        /**
         * <pre>
         *是否支持gclog
         * </pre>
         *
         * <code>.profiler.GcLogCheckInfo gcLogCheckInfo = 101;</code>
         */
        private SingleFieldBuilderV3<
            GcLogCheckInfo, GcLogCheckInfo.Builder, GcLogCheckInfoOrBuilder>
            getGcLogCheckInfoFieldBuilder() {
            // Seeds from the present value or the default instance, then hands ownership to the
            // field builder.
            if (gcLogCheckInfoBuilder_ == null) {
                if (!(contentCase_ == 101)) {
                    content_ = GcLogCheckInfo.getDefaultInstance();
                }
                gcLogCheckInfoBuilder_ = new SingleFieldBuilderV3<
                    GcLogCheckInfo, GcLogCheckInfo.Builder, GcLogCheckInfoOrBuilder>(
                    (GcLogCheckInfo) content_,
                    getParentForChildren(),
                    isClean());
                content_ = null;
            }
            contentCase_ = 101;
            onChanged();
            return gcLogCheckInfoBuilder_;
        }

        /**
         * Same lazy field-builder pattern, for case 102.
         */
        private SingleFieldBuilderV3<Hotspot, Hotspot.Builder, HotspotOrBuilder> hotspotBuilder_;

        /**
         * <pre>
         *热点
         * </pre>
         *
         * <code>.profiler.Hotspot hotspot = 102;</code>
         *
         * @return Whether the hotspot field is set.
         */
        @Override
        public boolean hasHotspot() {
            return contentCase_ == 102;
        }

        /**
         * <pre>
         *热点
         * </pre>
         *
         * <code>.profiler.Hotspot hotspot = 102;</code>
         *
         * @return The hotspot.
         */
        @Override
        public Hotspot getHotspot() {
            // Same three-way lookup as getError, for case 102.
            if (hotspotBuilder_ == null) {
                if (contentCase_ == 102) {
                    return (Hotspot) content_;
                }
                return Hotspot.getDefaultInstance();
            } else {
                if (contentCase_ == 102) {
                    return hotspotBuilder_.getMessage();
                }
                return Hotspot.getDefaultInstance();
            }
        }

        /**
         * <pre>
         *热点
         * </pre>
         *
         * <code>.profiler.Hotspot hotspot = 102;</code>
         */
        public Builder setHotspot(Hotspot value) {
            // Stores value and selects case 102, replacing any present member.
            if (hotspotBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                content_ = value;
                onChanged();
            } else {
                hotspotBuilder_.setMessage(value);
            }
            contentCase_ = 102;
            return this;
        }

        /**
         * <pre>
         *热点
         * </pre>
         *
         * <code>.profiler.Hotspot hotspot = 102;</code>
         */
        public Builder setHotspot(
            Hotspot.Builder builderForValue) {
            if (hotspotBuilder_ == null) {
                content_ = builderForValue.build();
                onChanged();
            } else {
                hotspotBuilder_.setMessage(builderForValue.build());
            }
            contentCase_ = 102;
            return this;
        }

        /**
         * <pre>
         *热点
         * </pre>
         *
         * <code>.profiler.Hotspot hotspot = 102;</code>
         */
        public Builder mergeHotspot(Hotspot value) {
            // Merges only into a present, non-default hotspot; otherwise replaces the present
            // member with value.
            if (hotspotBuilder_ == null) {
                if (contentCase_ == 102
                    && content_ != Hotspot.getDefaultInstance()) {
                    content_ = Hotspot.newBuilder((Hotspot) content_)
                        .mergeFrom(value).buildPartial();
                } else {
                    content_ = value;
                }
                onChanged();
            } else {
                if (contentCase_ == 102) {
                    hotspotBuilder_.mergeFrom(value);
                } else {
                    hotspotBuilder_.setMessage(value);
                }
            }
            contentCase_ = 102;
            return this;
        }

        /**
         * <pre>
         *热点
         * </pre>
         *
         * <code>.profiler.Hotspot hotspot = 102;</code>
         */
        public Builder clearHotspot() {
            // Acts only when hotspot is the present member, apart from resetting an existing field
            // builder.
            if (hotspotBuilder_ == null) {
                if (contentCase_ == 102) {
                    contentCase_ = 0;
                    content_ = null;
                    onChanged();
                }
            } else {
                if (contentCase_ == 102) {
                    contentCase_ = 0;
                    content_ = null;
                }
                hotspotBuilder_.clear();
            }
            return this;
        }

        /**
         * <pre>
         *热点
         * </pre>
         *
         * <code>.profiler.Hotspot hotspot = 102;</code>
         */
        public Hotspot.Builder getHotspotBuilder() {
            // Selects case 102 as a side effect of creating or returning the field builder.
            return getHotspotFieldBuilder().getBuilder();
        }

        /**
         * <pre>
         *热点
         * </pre>
         *
         * <code>.profiler.Hotspot hotspot = 102;</code>
         */
        @Override
        public HotspotOrBuilder getHotspotOrBuilder() {
            if ((contentCase_ == 102) && (hotspotBuilder_ != null)) {
                return hotspotBuilder_.getMessageOrBuilder();
            } else {
                if (contentCase_ == 102) {
                    return (Hotspot) content_;
                }
                return Hotspot.getDefaultInstance();
            }
        }

        /**
         * <pre>
         *热点
         * </pre>
         *
         * <code>.profiler.Hotspot hotspot = 102;</code>
         */
        private SingleFieldBuilderV3<
            Hotspot, Hotspot.Builder, HotspotOrBuilder>
            getHotspotFieldBuilder() {
            // Seeds from the present value or the default instance, then nulls content_.
            if (hotspotBuilder_ == null) {
                if (!(contentCase_ == 102)) {
                    content_ = Hotspot.getDefaultInstance();
                }
                hotspotBuilder_ = new SingleFieldBuilderV3<
                    Hotspot, Hotspot.Builder, HotspotOrBuilder>(
                    (Hotspot) content_,
                    getParentForChildren(),
                    isClean());
                content_ = null;
            }
            contentCase_ = 102;
            onChanged();
            return hotspotBuilder_;
        }

        /**
         * Same lazy field-builder pattern, for case 103.
         */
        private SingleFieldBuilderV3<ByteCodeInfo, ByteCodeInfo.Builder, ByteCodeInfoOrBuilder> byteCodeInfoBuilder_;

        /**
         * <pre>
         *字节码仪器信息
         * </pre>
         *
         * <code>.profiler.ByteCodeInfo byteCodeInfo = 103;</code>
         *
         * @return Whether the byteCodeInfo field is set.
         */
        @Override
        public boolean hasByteCodeInfo() {
            return contentCase_ == 103;
        }

        /**
         * <pre>
         *字节码仪器信息
         * </pre>
         *
         * <code>.profiler.ByteCodeInfo byteCodeInfo = 103;</code>
         *
         * @return The byteCodeInfo.
         */
        @Override
        public ByteCodeInfo getByteCodeInfo() {
            // Same three-way lookup as getError, for case 103.
            if (byteCodeInfoBuilder_ == null) {
                if (contentCase_ == 103) {
                    return (ByteCodeInfo) content_;
                }
                return ByteCodeInfo.getDefaultInstance();
            } else {
                if (contentCase_ == 103) {
                    return byteCodeInfoBuilder_.getMessage();
                }
                return ByteCodeInfo.getDefaultInstance();
            }
        }

        /**
         * <pre>
         *字节码仪器信息
         * </pre>
         *
         * <code>.profiler.ByteCodeInfo byteCodeInfo = 103;</code>
         */
        public Builder setByteCodeInfo(ByteCodeInfo value) {
            // Stores value and selects case 103, replacing any present member.
            if (byteCodeInfoBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                content_ = value;
                onChanged();
            } else {
                byteCodeInfoBuilder_.setMessage(value);
            }
            contentCase_ = 103;
            return this;
        }

        /**
         * <pre>
         *字节码仪器信息
         * </pre>
         *
         * <code>.profiler.ByteCodeInfo byteCodeInfo = 103;</code>
         */
        public Builder setByteCodeInfo(
            ByteCodeInfo.Builder builderForValue) {
            if (byteCodeInfoBuilder_ == null) {
                content_ = builderForValue.build();
                onChanged();
            } else {
                byteCodeInfoBuilder_.setMessage(builderForValue.build());
            }
            contentCase_ = 103;
            return this;
        }

        /**
         * <pre>
         *字节码仪器信息
         * </pre>
         *
         * <code>.profiler.ByteCodeInfo byteCodeInfo = 103;</code>
         */
        public Builder mergeByteCodeInfo(ByteCodeInfo value) {
            // Merges only into a present, non-default byteCodeInfo; otherwise value becomes the
            // member.
            if (byteCodeInfoBuilder_ == null) {
                if (contentCase_ == 103
                    && content_ != ByteCodeInfo.getDefaultInstance()) {
                    content_ = ByteCodeInfo.newBuilder((ByteCodeInfo) content_)
                        .mergeFrom(value).buildPartial();
                } else {
                    content_ = value;
                }
                onChanged();
            } else {
                if (contentCase_ == 103) {
                    byteCodeInfoBuilder_.mergeFrom(value);
                } else {
                    byteCodeInfoBuilder_.setMessage(value);
                }
            }
            contentCase_ = 103;
            return this;
        }

        /**
         * <pre>
         *字节码仪器信息
         * </pre>
         *
         * <code>.profiler.ByteCodeInfo byteCodeInfo = 103;</code>
         */
        public Builder clearByteCodeInfo() {
            // Leaves other members alone; resets the field builder if one exists.
            if (byteCodeInfoBuilder_ == null) {
                if (contentCase_ == 103) {
                    contentCase_ = 0;
                    content_ = null;
                    onChanged();
                }
            } else {
                if (contentCase_ == 103) {
                    contentCase_ = 0;
                    content_ = null;
                }
                byteCodeInfoBuilder_.clear();
            }
            return this;
        }

        /**
         * <pre>
         *字节码仪器信息
         * </pre>
         *
         * <code>.profiler.ByteCodeInfo byteCodeInfo = 103;</code>
         */
        public ByteCodeInfo.Builder getByteCodeInfoBuilder() {
            // Selects case 103 as a side effect of creating or returning the field builder.
            return getByteCodeInfoFieldBuilder().getBuilder();
        }

        /**
         * <pre>
         *字节码仪器信息
         * </pre>
         *
         * <code>.profiler.ByteCodeInfo byteCodeInfo = 103;</code>
         */
        @Override
        public ByteCodeInfoOrBuilder getByteCodeInfoOrBuilder() {
            if ((contentCase_ == 103) && (byteCodeInfoBuilder_ != null)) {
                return byteCodeInfoBuilder_.getMessageOrBuilder();
            } else {
                if (contentCase_ == 103) {
                    return (ByteCodeInfo) content_;
                }
                return ByteCodeInfo.getDefaultInstance();
            }
        }

        /**
         * <pre>
         *字节码仪器信息
         * </pre>
         *
         * <code>.profiler.ByteCodeInfo byteCodeInfo = 103;</code>
         */
        private SingleFieldBuilderV3<
            ByteCodeInfo, ByteCodeInfo.Builder, ByteCodeInfoOrBuilder>
            getByteCodeInfoFieldBuilder() {
            // Seeds from the present value or the default instance, then passes ownership to the
            // field builder.
            if (byteCodeInfoBuilder_ == null) {
                if (!(contentCase_ == 103)) {
                    content_ = ByteCodeInfo.getDefaultInstance();
                }
                byteCodeInfoBuilder_ = new SingleFieldBuilderV3<
                    ByteCodeInfo, ByteCodeInfo.Builder, ByteCodeInfoOrBuilder>(
                    (ByteCodeInfo) content_,
                    getParentForChildren(),
                    isClean());
                content_ = null;
            }
            contentCase_ = 103;
            onChanged();
            return byteCodeInfoBuilder_;
        }

        /**
         * Same lazy field-builder pattern, for case 104.
         */
        private SingleFieldBuilderV3<
            MethodTracingInstrumentInfo, MethodTracingInstrumentInfo.Builder,
            MethodTracingInstrumentInfoOrBuilder>
            methodTracingInstrumentInfoBuilder_;

        /**
         * <pre>
         * 方法插桩信息返回
         * </pre>
         *
         * <code>
         * .profiler.MethodTracingInstrumentInfo methodTracingInstrumentInfo = 104;
         * </code>
         *
         * @return Whether the methodTracingInstrumentInfo field is set.
         */
        @Override
        public boolean hasMethodTracingInstrumentInfo() {
            return contentCase_ == 104;
        }

        /**
         * <pre>
         * 方法插桩信息返回
         * </pre>
         *
         * <code>
         * .profiler.MethodTracingInstrumentInfo methodTracingInstrumentInfo = 104;
         * </code>
         *
         * @return The methodTracingInstrumentInfo.
         */
        @Override
        public MethodTracingInstrumentInfo getMethodTracingInstrumentInfo() {
            // Same three-way lookup as getError, for case 104.
            if (methodTracingInstrumentInfoBuilder_ == null) {
                if (contentCase_ == 104) {
                    return (MethodTracingInstrumentInfo) content_;
                }
                return MethodTracingInstrumentInfo.getDefaultInstance();
            } else {
                if (contentCase_ == 104) {
                    return methodTracingInstrumentInfoBuilder_.getMessage();
                }
                return MethodTracingInstrumentInfo.getDefaultInstance();
            }
        }

        /**
         * <pre>
         * 方法插桩信息返回
         * </pre>
         *
         * <code>
         * .profiler.MethodTracingInstrumentInfo methodTracingInstrumentInfo = 104;
         * </code>
         */
        public Builder setMethodTracingInstrumentInfo(
            MethodTracingInstrumentInfo value) {
            // Stores value and selects case 104, replacing any present member.
            if (methodTracingInstrumentInfoBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                content_ = value;
                onChanged();
            } else {
                methodTracingInstrumentInfoBuilder_.setMessage(value);
            }
            contentCase_ = 104;
            return this;
        }

        /**
         * <pre>
         * 方法插桩信息返回
         * </pre>
         *
         * <code>
         * .profiler.MethodTracingInstrumentInfo methodTracingInstrumentInfo = 104;
         * </code>
         */
        public Builder setMethodTracingInstrumentInfo(
            MethodTracingInstrumentInfo.Builder builderForValue) {
            if (methodTracingInstrumentInfoBuilder_ == null) {
                content_ = builderForValue.build();
                onChanged();
            } else {
                methodTracingInstrumentInfoBuilder_.setMessage(builderForValue.build());
            }
            contentCase_ = 104;
            return this;
        }

        /**
         * <pre>
         * 方法插桩信息返回
         * </pre>
         *
         * <code>
         * .profiler.MethodTracingInstrumentInfo methodTracingInstrumentInfo = 104;
         * </code>
         */
        public Builder mergeMethodTracingInstrumentInfo(
            MethodTracingInstrumentInfo value) {
            // Merges only into a present, non-default member of this type; otherwise value
            // replaces the present member.
            if (methodTracingInstrumentInfoBuilder_ == null) {
                if (contentCase_ == 104
                    && content_ != MethodTracingInstrumentInfo.getDefaultInstance()) {
                    content_ = MethodTracingInstrumentInfo.newBuilder((MethodTracingInstrumentInfo) content_)
                        .mergeFrom(value).buildPartial();
                } else {
                    content_ = value;
                }
                onChanged();
            } else {
                if (contentCase_ == 104) {
                    methodTracingInstrumentInfoBuilder_.mergeFrom(value);
                } else {
                    methodTracingInstrumentInfoBuilder_.setMessage(value);
                }
            }
            contentCase_ = 104;
            return this;
        }

        /**
         * <pre>
         * 方法插桩信息返回
         * </pre>
         *
         * <code>
         * .profiler.MethodTracingInstrumentInfo methodTracingInstrumentInfo = 104;
         * </code>
         */
        public Builder clearMethodTracingInstrumentInfo() {
            // Acts only when case 104 is present, apart from resetting an existing field builder.
            if (methodTracingInstrumentInfoBuilder_ == null) {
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
                methodTracingInstrumentInfoBuilder_.clear();
            }
            return this;
        }

        /**
         * <pre>
         * 方法插桩信息返回
         * </pre>
         *
         * <code>
         * .profiler.MethodTracingInstrumentInfo methodTracingInstrumentInfo = 104;
         * </code>
         */
        public MethodTracingInstrumentInfo.Builder getMethodTracingInstrumentInfoBuilder() {
            // Selects case 104 as a side effect of creating or returning the field builder.
            return getMethodTracingInstrumentInfoFieldBuilder().getBuilder();
        }

        /**
         * <pre>
         * 方法插桩信息返回
         * </pre>
         *
         * <code>
         * .profiler.MethodTracingInstrumentInfo methodTracingInstrumentInfo = 104;
         * </code>
         */
        @Override
        public MethodTracingInstrumentInfoOrBuilder getMethodTracingInstrumentInfoOrBuilder() {
            // Live builder view only when both the case is 104 and a field builder exists.
            if ((contentCase_ == 104)
                && (methodTracingInstrumentInfoBuilder_ != null)) {
                return methodTracingInstrumentInfoBuilder_.getMessageOrBuilder();
            } else {
                if (contentCase_ == 104) {
                    return (MethodTracingInstrumentInfo) content_;
                }
                return MethodTracingInstrumentInfo.getDefaultInstance();
            }
        }

        /**
         * <pre>
         * 方法插桩信息返回
         * </pre>
         *
         * <code>
         * .profiler.MethodTracingInstrumentInfo methodTracingInstrumentInfo = 104;
         * </code>
         */
        private SingleFieldBuilderV3<
            MethodTracingInstrumentInfo, MethodTracingInstrumentInfo.Builder,
            MethodTracingInstrumentInfoOrBuilder>
            getMethodTracingInstrumentInfoFieldBuilder() {
            // Seeds from the present value or the default instance, then nulls content_ to pass
            // ownership.
            if (methodTracingInstrumentInfoBuilder_ == null) {
                if (!(contentCase_ == 104)) {
                    content_ = MethodTracingInstrumentInfo.getDefaultInstance();
                }
                methodTracingInstrumentInfoBuilder_ = new SingleFieldBuilderV3<
                    MethodTracingInstrumentInfo, MethodTracingInstrumentInfo.Builder,
                    MethodTracingInstrumentInfoOrBuilder>(
                    (MethodTracingInstrumentInfo) content_,
                    getParentForChildren(),
                    isClean());
                content_ = null;
            }
            contentCase_ = 104;
            onChanged();
            return methodTracingInstrumentInfoBuilder_;
        }

        /**
         * Starts as the shared empty list and is copied on first write, under ownership bit 0x100.
         */
        private List<MethodTracingCollectInfo> methodTracingCollectInfos_ = Collections.emptyList();

        /**
         * Copy-on-write guard, the same as ensureEventsIsMutable, keyed to bit 0x100.
         */
        private void ensureMethodTracingCollectInfosIsMutable() {
            if (!((bitField0_ & 0x00000100) != 0)) {
                methodTracingCollectInfos_ = new ArrayList<MethodTracingCollectInfo>(methodTracingCollectInfos_);
                bitField0_ |= 0x00000100;
            }
        }

        /**
         * While this exists, methodTracingCollectInfos_ is null and all accessors route through
         * it.
         */
        private RepeatedFieldBuilderV3<
            MethodTracingCollectInfo, MethodTracingCollectInfo.Builder, MethodTracingCollectInfoOrBuilder> methodTracingCollectInfosBuilder_;

        /**
         * <pre>
         * 方法插桩数据收集信息
         * 老插桩格式第一次返回
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingCollectInfo methodTracingCollectInfos = 6;
         * </code>
         */
        @Override
        public List<MethodTracingCollectInfo> getMethodTracingCollectInfosList() {
            // A read-only view of the live list, not a copy.
            if (methodTracingCollectInfosBuilder_ == null) {
                return Collections.unmodifiableList(methodTracingCollectInfos_);
            } else {
                return methodTracingCollectInfosBuilder_.getMessageList();
            }
        }

        /**
         * <pre>
         * 方法插桩数据收集信息
         * 老插桩格式第一次返回
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingCollectInfo methodTracingCollectInfos = 6;
         * </code>
         */
        @Override
        public int getMethodTracingCollectInfosCount() {
            if (methodTracingCollectInfosBuilder_ == null) {
                return methodTracingCollectInfos_.size();
            } else {
                return methodTracingCollectInfosBuilder_.getCount();
            }
        }

        /**
         * <pre>
         * 方法插桩数据收集信息
         * 老插桩格式第一次返回
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingCollectInfo methodTracingCollectInfos = 6;
         * </code>
         */
        @Override
        public MethodTracingCollectInfo getMethodTracingCollectInfos(int index) {
            if (methodTracingCollectInfosBuilder_ == null) {
                return methodTracingCollectInfos_.get(index);
            } else {
                return methodTracingCollectInfosBuilder_.getMessage(index);
            }
        }

        /**
         * <pre>
         * 方法插桩数据收集信息
         * 老插桩格式第一次返回
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingCollectInfo methodTracingCollectInfos = 6;
         * </code>
         */
        public Builder setMethodTracingCollectInfos(
            int index, MethodTracingCollectInfo value) {
            // Null is checked only on the plain-list path; the index must already exist.
            if (methodTracingCollectInfosBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureMethodTracingCollectInfosIsMutable();
                methodTracingCollectInfos_.set(index, value);
                onChanged();
            } else {
                methodTracingCollectInfosBuilder_.setMessage(index, value);
            }
            return this;
        }

        /**
         * <pre>
         * 方法插桩数据收集信息
         * 老插桩格式第一次返回
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingCollectInfo methodTracingCollectInfos = 6;
         * </code>
         */
        public Builder setMethodTracingCollectInfos(
            int index, MethodTracingCollectInfo.Builder builderForValue) {
            // The argument builder is built immediately; later edits to it are not seen.
            if (methodTracingCollectInfosBuilder_ == null) {
                ensureMethodTracingCollectInfosIsMutable();
                methodTracingCollectInfos_.set(index, builderForValue.build());
                onChanged();
            } else {
                methodTracingCollectInfosBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <pre>
         * 方法插桩数据收集信息
         * 老插桩格式第一次返回
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingCollectInfo methodTracingCollectInfos = 6;
         * </code>
         */
        public Builder addMethodTracingCollectInfos(MethodTracingCollectInfo value) {
            // Appends after copying a shared list, so a built message is never modified.
            if (methodTracingCollectInfosBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureMethodTracingCollectInfosIsMutable();
                methodTracingCollectInfos_.add(value);
                onChanged();
            } else {
                methodTracingCollectInfosBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         * <pre>
         * 方法插桩数据收集信息
         * 老插桩格式第一次返回
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingCollectInfo methodTracingCollectInfos = 6;
         * </code>
         */
        public Builder addMethodTracingCollectInfos(
            int index, MethodTracingCollectInfo value) {
            // Index may equal the size to append; larger values throw IndexOutOfBoundsException.
            if (methodTracingCollectInfosBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureMethodTracingCollectInfosIsMutable();
                methodTracingCollectInfos_.add(index, value);
                onChanged();
            } else {
                methodTracingCollectInfosBuilder_.addMessage(index, value);
            }
            return this;
        }

        /**
         * <pre>
         * 方法插桩数据收集信息
         * 老插桩格式第一次返回
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingCollectInfo methodTracingCollectInfos = 6;
         * </code>
         */
        public Builder addMethodTracingCollectInfos(
            MethodTracingCollectInfo.Builder builderForValue) {
            // Builds builderForValue at once and appends the result.
            if (methodTracingCollectInfosBuilder_ == null) {
                ensureMethodTracingCollectInfosIsMutable();
                methodTracingCollectInfos_.add(builderForValue.build());
                onChanged();
            } else {
                methodTracingCollectInfosBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        /**
         * <pre>
         * 方法插桩数据收集信息
         * 老插桩格式第一次返回
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingCollectInfo methodTracingCollectInfos = 6;
         * </code>
         */
        public Builder addMethodTracingCollectInfos(
            int index, MethodTracingCollectInfo.Builder builderForValue) {
            if (methodTracingCollectInfosBuilder_ == null) {
                ensureMethodTracingCollectInfosIsMutable();
                methodTracingCollectInfos_.add(index, builderForValue.build());
                onChanged();
            } else {
                methodTracingCollectInfosBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <pre>
         * 方法插桩数据收集信息
         * 老插桩格式第一次返回
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingCollectInfo methodTracingCollectInfos = 6;
         * </code>
         */
        public Builder addAllMethodTracingCollectInfos(
            Iterable<? extends MethodTracingCollectInfo> values) {
            if (methodTracingCollectInfosBuilder_ == null) {
                ensureMethodTracingCollectInfosIsMutable();
                // Null elements are rejected with a NullPointerException by the library helper.
                AbstractMessageLite.Builder.addAll(
                    values, methodTracingCollectInfos_);
                onChanged();
            } else {
                methodTracingCollectInfosBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         * <pre>
         * 方法插桩数据收集信息
         * 老插桩格式第一次返回
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingCollectInfo methodTracingCollectInfos = 6;
         * </code>
         */
        public Builder clearMethodTracingCollectInfos() {
            if (methodTracingCollectInfosBuilder_ == null) {
                // Replaces the list rather than emptying it, since it may be shared with a built
                // message.
                methodTracingCollectInfos_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000100);
                onChanged();
            } else {
                methodTracingCollectInfosBuilder_.clear();
            }
            return this;
        }

        /**
         * <pre>
         * 方法插桩数据收集信息
         * 老插桩格式第一次返回
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingCollectInfo methodTracingCollectInfos = 6;
         * </code>
         */
        public Builder removeMethodTracingCollectInfos(int index) {
            if (methodTracingCollectInfosBuilder_ == null) {
                ensureMethodTracingCollectInfosIsMutable();
                // Copies a shared list first; an invalid index then throws
                // IndexOutOfBoundsException.
                methodTracingCollectInfos_.remove(index);
                onChanged();
            } else {
                methodTracingCollectInfosBuilder_.remove(index);
            }
            return this;
        }

        /**
         * <pre>
         * 方法插桩数据收集信息
         * 老插桩格式第一次返回
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingCollectInfo methodTracingCollectInfos = 6;
         * </code>
         */
        public MethodTracingCollectInfo.Builder getMethodTracingCollectInfosBuilder(
            int index) {
            // Forces field-builder mode for the whole list.
            return getMethodTracingCollectInfosFieldBuilder().getBuilder(index);
        }

        /**
         * <pre>
         * 方法插桩数据收集信息
         * 老插桩格式第一次返回
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingCollectInfo methodTracingCollectInfos = 6;
         * </code>
         */
        @Override
        public MethodTracingCollectInfoOrBuilder getMethodTracingCollectInfosOrBuilder(
            int index) {
            // Falls back to the stored message as its own read-only view.
            if (methodTracingCollectInfosBuilder_ == null) {
                return methodTracingCollectInfos_.get(index);
            } else {
                return methodTracingCollectInfosBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         * <pre>
         * 方法插桩数据收集信息
         * 老插桩格式第一次返回
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingCollectInfo methodTracingCollectInfos = 6;
         * </code>
         */
        @Override
        public List<? extends MethodTracingCollectInfoOrBuilder>
            getMethodTracingCollectInfosOrBuilderList() {
            // Mixed list of live nested builders and messages, through the read-only interface.
            if (methodTracingCollectInfosBuilder_ != null) {
                return methodTracingCollectInfosBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(methodTracingCollectInfos_);
            }
        }

        /**
         * <pre>
         * 方法插桩数据收集信息
         * 老插桩格式第一次返回
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingCollectInfo methodTracingCollectInfos = 6;
         * </code>
         */
        public MethodTracingCollectInfo.Builder addMethodTracingCollectInfosBuilder() {
            // Appends an element seeded from the default instance and returns its live builder.
            return getMethodTracingCollectInfosFieldBuilder().addBuilder(
                MethodTracingCollectInfo.getDefaultInstance());
        }

        /**
         * <pre>
         * 方法插桩数据收集信息
         * 老插桩格式第一次返回
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingCollectInfo methodTracingCollectInfos = 6;
         * </code>
         */
        public MethodTracingCollectInfo.Builder addMethodTracingCollectInfosBuilder(
            int index) {
            // Inserts a default-seeded element at index and returns its builder.
            return getMethodTracingCollectInfosFieldBuilder().addBuilder(
                index, MethodTracingCollectInfo.getDefaultInstance());
        }

        /**
         * <pre>
         * 方法插桩数据收集信息
         * 老插桩格式第一次返回
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingCollectInfo methodTracingCollectInfos = 6;
         * </code>
         */
        public List<MethodTracingCollectInfo.Builder>
            getMethodTracingCollectInfosBuilderList() {
            // Turns every element into an editable builder.
            return getMethodTracingCollectInfosFieldBuilder().getBuilderList();
        }

        private RepeatedFieldBuilderV3<
            MethodTracingCollectInfo, MethodTracingCollectInfo.Builder, MethodTracingCollectInfoOrBuilder>
            getMethodTracingCollectInfosFieldBuilder() {
            if (methodTracingCollectInfosBuilder_ == null) {
                // Hands the list over together with its ownership bit, so a shared list is copied
                // before change rather than edited.
                methodTracingCollectInfosBuilder_ = new RepeatedFieldBuilderV3<
                    MethodTracingCollectInfo, MethodTracingCollectInfo.Builder, MethodTracingCollectInfoOrBuilder>(
                    methodTracingCollectInfos_,
                    ((bitField0_ & 0x00000100) != 0), getParentForChildren(),
                    isClean());
                // The field builder becomes the only store of elements.
                methodTracingCollectInfos_ = null;
            }
            return methodTracingCollectInfosBuilder_;
        }

        /**
         * Starts as the shared empty list, copied on first write under bit 0x200.
         */
        private List<MethodTracingNameIndexData> methodTracingNameIndexData_ = Collections.emptyList();

        /**
         * Copy-on-write guard, the same as ensureEventsIsMutable, keyed to bit 0x200.
         */
        private void ensureMethodTracingNameIndexDataIsMutable() {
            if (!((bitField0_ & 0x00000200) != 0)) {
                methodTracingNameIndexData_ = new ArrayList<MethodTracingNameIndexData>(methodTracingNameIndexData_);
                bitField0_ |= 0x00000200;
            }
        }

        /**
         * While this exists, methodTracingNameIndexData_ is null and accessors route through it.
         */
        private RepeatedFieldBuilderV3<
            MethodTracingNameIndexData, MethodTracingNameIndexData.Builder, MethodTracingNameIndexDataOrBuilder>
            methodTracingNameIndexDataBuilder_;

        /**
         * <pre>
         * 方法插桩字节码pair信息
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingNameIndexData methodTracingNameIndexData = 7;
         * </code>
         */
        @Override
        public List<MethodTracingNameIndexData> getMethodTracingNameIndexDataList() {
            // A read-only view of the live list, not a copy.
            if (methodTracingNameIndexDataBuilder_ == null) {
                return Collections.unmodifiableList(methodTracingNameIndexData_);
            } else {
                return methodTracingNameIndexDataBuilder_.getMessageList();
            }
        }

        /**
         * <pre>
         * 方法插桩字节码pair信息
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingNameIndexData methodTracingNameIndexData = 7;
         * </code>
         */
        @Override
        public int getMethodTracingNameIndexDataCount() {
            if (methodTracingNameIndexDataBuilder_ == null) {
                return methodTracingNameIndexData_.size();
            } else {
                return methodTracingNameIndexDataBuilder_.getCount();
            }
        }

        /**
         * <pre>
         * 方法插桩字节码pair信息
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingNameIndexData methodTracingNameIndexData = 7;
         * </code>
         */
        @Override
        public MethodTracingNameIndexData getMethodTracingNameIndexData(int index) {
            if (methodTracingNameIndexDataBuilder_ == null) {
                return methodTracingNameIndexData_.get(index);
            } else {
                return methodTracingNameIndexDataBuilder_.getMessage(index);
            }
        }

        /**
         * <pre>
         * 方法插桩字节码pair信息
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingNameIndexData methodTracingNameIndexData = 7;
         * </code>
         */
        public Builder setMethodTracingNameIndexData(
            int index, MethodTracingNameIndexData value) {
            // Replaces an existing element; null is refused on the plain-list path.
            if (methodTracingNameIndexDataBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureMethodTracingNameIndexDataIsMutable();
                methodTracingNameIndexData_.set(index, value);
                onChanged();
            } else {
                methodTracingNameIndexDataBuilder_.setMessage(index, value);
            }
            return this;
        }

        /**
         * <pre>
         * 方法插桩字节码pair信息
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingNameIndexData methodTracingNameIndexData = 7;
         * </code>
         */
        public Builder setMethodTracingNameIndexData(
            int index, MethodTracingNameIndexData.Builder builderForValue) {
            // Builds the argument immediately and stores the result at index.
            if (methodTracingNameIndexDataBuilder_ == null) {
                ensureMethodTracingNameIndexDataIsMutable();
                methodTracingNameIndexData_.set(index, builderForValue.build());
                onChanged();
            } else {
                methodTracingNameIndexDataBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <pre>
         * 方法插桩字节码pair信息
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingNameIndexData methodTracingNameIndexData = 7;
         * </code>
         */
        public Builder addMethodTracingNameIndexData(MethodTracingNameIndexData value) {
            // Appends after taking ownership of the list.
            if (methodTracingNameIndexDataBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureMethodTracingNameIndexDataIsMutable();
                methodTracingNameIndexData_.add(value);
                onChanged();
            } else {
                methodTracingNameIndexDataBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         * <pre>
         * 方法插桩字节码pair信息
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingNameIndexData methodTracingNameIndexData = 7;
         * </code>
         */
        public Builder addMethodTracingNameIndexData(
            int index, MethodTracingNameIndexData value) {
            // Inserts at index; index equal to the size appends.
            if (methodTracingNameIndexDataBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureMethodTracingNameIndexDataIsMutable();
                methodTracingNameIndexData_.add(index, value);
                onChanged();
            } else {
                methodTracingNameIndexDataBuilder_.addMessage(index, value);
            }
            return this;
        }

        /**
         * <pre>
         * 方法插桩字节码pair信息
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingNameIndexData methodTracingNameIndexData = 7;
         * </code>
         */
        public Builder addMethodTracingNameIndexData(
            MethodTracingNameIndexData.Builder builderForValue) {
            // Builds builderForValue now and appends the result.
            if (methodTracingNameIndexDataBuilder_ == null) {
                ensureMethodTracingNameIndexDataIsMutable();
                methodTracingNameIndexData_.add(builderForValue.build());
                onChanged();
            } else {
                methodTracingNameIndexDataBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        /**
         * <pre>
         * 方法插桩字节码pair信息
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingNameIndexData methodTracingNameIndexData = 7;
         * </code>
         */
        public Builder addMethodTracingNameIndexData(
            int index, MethodTracingNameIndexData.Builder builderForValue) {
            if (methodTracingNameIndexDataBuilder_ == null) {
                ensureMethodTracingNameIndexDataIsMutable();
                methodTracingNameIndexData_.add(index, builderForValue.build());
                onChanged();
            } else {
                methodTracingNameIndexDataBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <pre>
         * 方法插桩字节码pair信息
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingNameIndexData methodTracingNameIndexData = 7;
         * </code>
         */
        public Builder addAllMethodTracingNameIndexData(
            Iterable<? extends MethodTracingNameIndexData> values) {
            if (methodTracingNameIndexDataBuilder_ == null) {
                ensureMethodTracingNameIndexDataIsMutable();
                // The library helper rejects null elements with a NullPointerException.
                AbstractMessageLite.Builder.addAll(
                    values, methodTracingNameIndexData_);
                onChanged();
            } else {
                methodTracingNameIndexDataBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         * <pre>
         * 方法插桩字节码pair信息
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingNameIndexData methodTracingNameIndexData = 7;
         * </code>
         */
        public Builder clearMethodTracingNameIndexData() {
            if (methodTracingNameIndexDataBuilder_ == null) {
                // Swaps in the shared empty list instead of mutating one that may be shared.
                methodTracingNameIndexData_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000200);
                onChanged();
            } else {
                methodTracingNameIndexDataBuilder_.clear();
            }
            return this;
        }

        /**
         * <pre>
         * 方法插桩字节码pair信息
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingNameIndexData methodTracingNameIndexData = 7;
         * </code>
         */
        public Builder removeMethodTracingNameIndexData(int index) {
            if (methodTracingNameIndexDataBuilder_ == null) {
                ensureMethodTracingNameIndexDataIsMutable();
                // Copies a shared list before removing; an invalid index throws afterwards.
                methodTracingNameIndexData_.remove(index);
                onChanged();
            } else {
                methodTracingNameIndexDataBuilder_.remove(index);
            }
            return this;
        }

        /**
         * <pre>
         * 方法插桩字节码pair信息
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingNameIndexData methodTracingNameIndexData = 7;
         * </code>
         */
        public MethodTracingNameIndexData.Builder getMethodTracingNameIndexDataBuilder(
            int index) {
            // Switches the list to field-builder mode and returns the builder at index.
            return getMethodTracingNameIndexDataFieldBuilder().getBuilder(index);
        }

        /**
         * <pre>
         * 方法插桩字节码pair信息
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingNameIndexData methodTracingNameIndexData = 7;
         * </code>
         */
        @Override
        public MethodTracingNameIndexDataOrBuilder getMethodTracingNameIndexDataOrBuilder(
            int index) {
            // With no field builder, the stored message is returned as its own read-only view.
            if (methodTracingNameIndexDataBuilder_ == null) {
                return methodTracingNameIndexData_.get(index);
            } else {
                return methodTracingNameIndexDataBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         * <pre>
         * 方法插桩字节码pair信息
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingNameIndexData methodTracingNameIndexData = 7;
         * </code>
         */
        @Override
        public List<? extends MethodTracingNameIndexDataOrBuilder>
            getMethodTracingNameIndexDataOrBuilderList() {
            // Live nested builders and plain messages, exposed read-only.
            if (methodTracingNameIndexDataBuilder_ != null) {
                return methodTracingNameIndexDataBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(methodTracingNameIndexData_);
            }
        }

        /**
         * <pre>
         * 方法插桩字节码pair信息
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingNameIndexData methodTracingNameIndexData = 7;
         * </code>
         */
        public MethodTracingNameIndexData.Builder addMethodTracingNameIndexDataBuilder() {
            // Appends a default-seeded element and returns its live builder.
            return getMethodTracingNameIndexDataFieldBuilder().addBuilder(
                MethodTracingNameIndexData.getDefaultInstance());
        }

        /**
         * <pre>
         * 方法插桩字节码pair信息
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingNameIndexData methodTracingNameIndexData = 7;
         * </code>
         */
        public MethodTracingNameIndexData.Builder addMethodTracingNameIndexDataBuilder(
            int index) {
            // Inserts a default-seeded element at index and returns its builder.
            return getMethodTracingNameIndexDataFieldBuilder().addBuilder(
                index, MethodTracingNameIndexData.getDefaultInstance());
        }

        /**
         * <pre>
         * 方法插桩字节码pair信息
         * </pre>
         *
         * <code>
         * repeated .profiler.MethodTracingNameIndexData methodTracingNameIndexData = 7;
         * </code>
         */
        public List<MethodTracingNameIndexData.Builder>
            getMethodTracingNameIndexDataBuilderList() {
            // Returns editable builders for every element.
            return getMethodTracingNameIndexDataFieldBuilder().getBuilderList();
        }

        private RepeatedFieldBuilderV3<
            MethodTracingNameIndexData, MethodTracingNameIndexData.Builder, MethodTracingNameIndexDataOrBuilder>
            getMethodTracingNameIndexDataFieldBuilder() {
            if (methodTracingNameIndexDataBuilder_ == null) {
                // Passes ownership bit 0x200 so the field builder knows whether it may change the
                // list in place.
                methodTracingNameIndexDataBuilder_ = new RepeatedFieldBuilderV3<
                    MethodTracingNameIndexData, MethodTracingNameIndexData.Builder, MethodTracingNameIndexDataOrBuilder>(
                    methodTracingNameIndexData_,
                    ((bitField0_ & 0x00000200) != 0), getParentForChildren(),
                    isClean());
                // Leaves the field builder as the single store of elements.
                methodTracingNameIndexData_ = null;
            }
            return methodTracingNameIndexDataBuilder_;
        }

        /**
         * Starts as the immutable empty list; the first edit replaces it with a modifiable copy.
         */
        private LazyStringArrayList classOrMethodName_ = LazyStringArrayList.emptyList();

        /**
         * Ownership is judged by isModifiable rather than by a bit, because this list may have
         * been frozen by getClassOrMethodNameList or buildPartial0, or shared from another
         * message.
         */
        private void ensureClassOrMethodNameIsMutable() {
            if (!classOrMethodName_.isModifiable()) {
                // The copy keeps each element in its stored form, String or bytes, so nothing is
                // converted here.
                classOrMethodName_ = new LazyStringArrayList(classOrMethodName_);
            }
            // Marks the list for buildPartial0 to freeze and share with the result.
            bitField0_ |= 0x00000400;
        }

        /**
         * repeated string classOrMethodName = 8;
         *
         * @return A list containing the classOrMethodName.
         */
        @Override
        public ProtocolStringList
            getClassOrMethodNameList() {
            // Freezes the builder's own list before returning it. For example, after this call,
            // addClassOrMethodName("a") sees isModifiable() false and copies the list first, so
            // the list returned earlier never changes.
            classOrMethodName_.makeImmutable();
            return classOrMethodName_;
        }

        /**
         * repeated string classOrMethodName = 8;
         *
         * @return The count of classOrMethodName.
         */
        @Override
        public int getClassOrMethodNameCount() {
            // Counts the builder's current list, whether frozen or modifiable.
            return classOrMethodName_.size();
        }

        /**
         * repeated string classOrMethodName = 8;
         *
         * @param index The index of the element to return.
         * @return The classOrMethodName at the given index.
         */
        @Override
        public String getClassOrMethodName(int index) {
            return classOrMethodName_.get(index);
        }

        /**
         * repeated string classOrMethodName = 8;
         *
         * @param index The index of the value to return.
         * @return The bytes of the classOrMethodName at the given index.
         */
        @Override
        public ByteString getClassOrMethodNameBytes(int index) {
            return classOrMethodName_.getByteString(index);
        }

        /**
         * repeated string classOrMethodName = 8;
         *
         * @param index The index to set the value at.
         * @param value The classOrMethodName to set.
         * @return This builder for chaining.
         */
        public Builder setClassOrMethodName(
            int index, String value) {
            // Null is refused before the list is touched.
            if (value == null) {
                throw new NullPointerException();
            }
            // The copy happens before the index is checked, so a bad index leaves a fresh copy of
            // the same contents and then throws IndexOutOfBoundsException.
            ensureClassOrMethodNameIsMutable();
            classOrMethodName_.set(index, value);
            // Repeats the bit already set by ensureClassOrMethodNameIsMutable, keeping
            // buildPartial0's copy step enabled.
            bitField0_ |= 0x00000400;
            onChanged();
            return this;
        }

        /**
         * repeated string classOrMethodName = 8;
         *
         * @param value The classOrMethodName to add.
         * @return This builder for chaining.
         */
        public Builder addClassOrMethodName(
            String value) {
            // Null is refused; an empty string is accepted and stored as one element.
            if (value == null) {
                throw new NullPointerException();
            }
            ensureClassOrMethodNameIsMutable();
            classOrMethodName_.add(value);
            bitField0_ |= 0x00000400;
            onChanged();
            return this;
        }

        /**
         * repeated string classOrMethodName = 8;
         *
         * @param values The classOrMethodName to add.
         * @return This builder for chaining.
         */
        public Builder addAllClassOrMethodName(
            Iterable<String> values) {
            // The library helper rejects null elements with a NullPointerException.
            ensureClassOrMethodNameIsMutable();
            AbstractMessageLite.Builder.addAll(
                values, classOrMethodName_);
            bitField0_ |= 0x00000400;
            onChanged();
            return this;
        }

        /**
         * repeated string classOrMethodName = 8;
         *
         * @return This builder for chaining.
         */
        public Builder clearClassOrMethodName() {
            // Swaps in the shared empty list and clears bit 0x400, so the built message keeps its
            // own empty default.
            classOrMethodName_ = LazyStringArrayList.emptyList();
            bitField0_ = (bitField0_ & ~0x00000400);
            onChanged();
            return this;
        }

        /**
         * repeated string classOrMethodName = 8;
         *
         * @param value The bytes of the classOrMethodName to add.
         * @return This builder for chaining.
         */
        public Builder addClassOrMethodNameBytes(
            ByteString value) {
            // Accepts raw bytes but only valid UTF-8, matching the check readStringRequireUtf8
            // applies when parsing.
            if (value == null) {
                throw new NullPointerException();
            }
            // Invalid UTF-8 throws IllegalArgumentException before the list is copied or changed.
            checkByteStringIsUtf8(value);
            ensureClassOrMethodNameIsMutable();
            classOrMethodName_.add(value);
            bitField0_ |= 0x00000400;
            onChanged();
            return this;
        }

        /**
         * Signed Java storage for a uint32 wire value; see the message field for how large values
         * read back.
         */
        private int classNameNum_;

        /**
         * <pre>
         * 类总数
         * </pre>
         *
         * <code>uint32 classNameNum = 9;</code>
         *
         * @return The classNameNum.
         */
        @Override
        public int getClassNameNum() {
            return classNameNum_;
        }

        /**
         * <pre>
         * 类总数
         * </pre>
         *
         * <code>uint32 classNameNum = 9;</code>
         *
         * @param value The classNameNum to set.
         * @return This builder for chaining.
         */
        public Builder setClassNameNum(int value) {
            // Any int is accepted; -1 is serialised as 4294967295 because writeUInt32 treats it as
            // unsigned.
            classNameNum_ = value;
            bitField0_ |= 0x00000800;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * 类总数
         * </pre>
         *
         * <code>uint32 classNameNum = 9;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearClassNameNum() {
            // Drops the presence bit so buildPartial0 leaves the result at its default 0.
            bitField0_ = (bitField0_ & ~0x00000800);
            classNameNum_ = 0;
            onChanged();
            return this;
        }

        /**
         * Raw response code number; 0 until set, merged or parsed.
         */
        private int code_ = 0;

        /**
         * <pre>
         * 响应码
         * </pre>
         *
         * <code>.profiler.ProfileResponseCode code = 30;</code>
         *
         * @return The enum numeric value on the wire for code.
         */
        @Override
        public int getCodeValue() {
            return code_;
        }

        /**
         * <pre>
         * 响应码
         * </pre>
         *
         * <code>.profiler.ProfileResponseCode code = 30;</code>
         *
         * @param value The enum numeric value on the wire for code to set.
         * @return This builder for chaining.
         */
        public Builder setCodeValue(int value) {
            // Any int is accepted; numbers ProfileResponseCode does not define read back as
            // UNRECOGNIZED.
            code_ = value;
            bitField0_ |= 0x00001000;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * 响应码
         * </pre>
         *
         * <code>.profiler.ProfileResponseCode code = 30;</code>
         *
         * @return The code.
         */
        @Override
        public ProfileResponseCode getCode() {
            // Same mapping as the message: undefined numbers give UNRECOGNIZED.
            ProfileResponseCode result = ProfileResponseCode.forNumber(code_);
            return result == null ? ProfileResponseCode.UNRECOGNIZED : result;
        }

        /**
         * <pre>
         * 响应码
         * </pre>
         *
         * <code>.profiler.ProfileResponseCode code = 30;</code>
         *
         * @param value The code to set.
         * @return This builder for chaining.
         */
        public Builder setCode(ProfileResponseCode value) {
            // Null is refused before the bit or the value changes.
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00001000;
            code_ = value.getNumber();
            onChanged();
            return this;
        }

        /**
         * <pre>
         * 响应码
         * </pre>
         *
         * <code>.profiler.ProfileResponseCode code = 30;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearCode() {
            // Resets to 0 and clears bit 0x1000, so the built message keeps its constructor's 0.
            bitField0_ = (bitField0_ & ~0x00001000);
            code_ = 0;
            onChanged();
            return this;
        }

        @Override
        public final Builder setUnknownFields(
            final UnknownFieldSet unknownFields) {
            // Replaces, rather than merges, the unknown fields carried into the next build.
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
            final UnknownFieldSet unknownFields) {
            // Merges unknown fields field by field into those already held.
            return super.mergeUnknownFields(unknownFields);
        }

        // @@protoc_insertion_point(builder_scope:profiler.ProfileResponse)
    }

    // @@protoc_insertion_point(class_scope:profiler.ProfileResponse)
    private static final ProfileResponse DEFAULT_INSTANCE;

    static {
        // Built once when the class loads; newBuilder, toBuilder and the merge short-cut all
        // compare against this one object by identity.
        DEFAULT_INSTANCE = new ProfileResponse();
    }

    public static ProfileResponse getDefaultInstance() {
        // Shared immutable empty message; the typed getters return default instances like it
        // instead of null.
        return DEFAULT_INSTANCE;
    }

    /**
     * Stateless: each parse creates its own Builder, so one PARSER instance serves every call.
     */
    private static final Parser<ProfileResponse>
        PARSER = new AbstractParser<ProfileResponse>() {
        @Override
        public ProfileResponse parsePartialFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            // A fresh builder per call, so partial results from one parse cannot leak into
            // another.
            Builder builder = newBuilder();
            try {
                builder.mergeFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // Attaches what was read before the failure, so callers can inspect it through the
                // exception's unfinished message.
                throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (UninitializedMessageException e) {
                // Converts the uninitialized-message error into the parser's checked exception
                // type, again with the partial result attached.
                throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
            } catch (IOException e) {
                // Any other IOException is wrapped, so callers of parsePartialFrom see only
                // InvalidProtocolBufferException.
                throw new InvalidProtocolBufferException(e)
                    .setUnfinishedMessage(builder.buildPartial());
            }
            // buildPartial skips the initialization check; the public parseFrom paths of
            // AbstractParser run that check after this returns.
            return builder.buildPartial();
        }
    };

    public static Parser<ProfileResponse> parser() {
        // Exposes the shared parser for APIs that take a Parser instance.
        return PARSER;
    }

    @Override
    public Parser<ProfileResponse> getParserForType() {
        // Instance-side access to the same shared parser, used through the Message interface.
        return PARSER;
    }

    @Override
    public ProfileResponse getDefaultInstanceForType() {
        // Every instance, including DEFAULT_INSTANCE itself, reports the one shared default.
        return DEFAULT_INSTANCE;
    }

}
