/*
 * Defines two immutable query-option messages, MetadataQueryOptionsPB and
 * AnnotationQueryOptionsPB, each with a read-only OrBuilder interface and a mutable Builder, on
 * top of the protobuf GeneratedMessageV3 runtime. Both carry an optional time range, a
 * string-keyed extendedProperties map of GenericObjectPB values, an optional returnSize and a
 * repeated keys list; the metadata form adds a metadataPropertyFilter map and the annotation form
 * an optional typeFilter. Values enter through Builder setters or through
 * Builder.mergeFrom(CodedInputStream), which PARSER drives, and buildPartial copies builder state
 * into a new message while translating the builder's presence bits into the message's own layout.
 * writeTo and getSerializedSize emit fields in field-number order and cache the size. The static
 * block at the end builds the file descriptor and accessor tables that every getDescriptor and
 * reflection call reads.
 */
package com.garvozo.historian.common.protobuf;

/**
 * Outer holder class only: it owns the file-level descriptor state and nests both message types,
 * and its private constructor keeps it from being instantiated.
 */
public final class ComplexQueryOptionsProto {
  private ComplexQueryOptionsProto() {}
  /**
   * Registers nothing because the body is empty; callers can still pass a registry without
   * special-casing this file.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // Casting to the lite registry makes both overloads share the one empty body, so extension
    // registration lives in a single place.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Read-only view implemented by both the immutable message and its Builder, so code that only
   * reads fields can accept either; map getters reject a null key and list getters index like
   * java.util.List.
   */
  public interface MetadataQueryOptionsPBOrBuilder extends
      // @@protoc_insertion_point(interface_extends:common.protobuf.MetadataQueryOptionsPB)
      com.google.protobuf.MessageOrBuilder {

    /**
     * <pre>
     * optional
     * </pre>
     *
     * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
     * @return Whether the timeRange field is set.
     */
    boolean hasTimeRange();
    /**
     * <pre>
     * optional
     * </pre>
     *
     * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
     * @return The timeRange.
     */
    com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB getTimeRange();
    /**
     * <pre>
     * optional
     * </pre>
     *
     * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
     */
    com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePBOrBuilder getTimeRangeOrBuilder();

    /**
     * <pre>
     * extended properties
     * </pre>
     *
     * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
     */
    int getExtendedPropertiesCount();
    /**
     * <pre>
     * extended properties
     * </pre>
     *
     * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
     */
    boolean containsExtendedProperties(
        java.lang.String key);
    /**
     * Use {@link #getExtendedPropertiesMap()} instead.
     */
    @java.lang.Deprecated
    java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB>
    getExtendedProperties();
    /**
     * <pre>
     * extended properties
     * </pre>
     *
     * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
     */
    java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB>
    getExtendedPropertiesMap();
    /**
     * <pre>
     * extended properties
     * </pre>
     *
     * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
     */

    com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB getExtendedPropertiesOrDefault(
        java.lang.String key,
        com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB defaultValue);
    /**
     * <pre>
     * extended properties
     * </pre>
     *
     * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
     */

    com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB getExtendedPropertiesOrThrow(
        java.lang.String key);

    /**
     * <pre>
     * optional
     * </pre>
     *
     * <code>optional int32 returnSize = 3;</code>
     * @return Whether the returnSize field is set.
     */
    boolean hasReturnSize();
    /**
     * <pre>
     * optional
     * </pre>
     *
     * <code>optional int32 returnSize = 3;</code>
     * @return The returnSize.
     */
    int getReturnSize();

    /**
     * <pre>
     * property filter
     * </pre>
     *
     * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; metadataPropertyFilter = 4;</code>
     */
    int getMetadataPropertyFilterCount();
    /**
     * <pre>
     * property filter
     * </pre>
     *
     * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; metadataPropertyFilter = 4;</code>
     */
    boolean containsMetadataPropertyFilter(
        java.lang.String key);
    /**
     * Use {@link #getMetadataPropertyFilterMap()} instead.
     */
    @java.lang.Deprecated
    java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB>
    getMetadataPropertyFilter();
    /**
     * <pre>
     * property filter
     * </pre>
     *
     * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; metadataPropertyFilter = 4;</code>
     */
    java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB>
    getMetadataPropertyFilterMap();
    /**
     * <pre>
     * property filter
     * </pre>
     *
     * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; metadataPropertyFilter = 4;</code>
     */

    com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB getMetadataPropertyFilterOrDefault(
        java.lang.String key,
        com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB defaultValue);
    /**
     * <pre>
     * property filter
     * </pre>
     *
     * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; metadataPropertyFilter = 4;</code>
     */

    com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB getMetadataPropertyFilterOrThrow(
        java.lang.String key);

    /**
     * <pre>
     * keys
     * </pre>
     *
     * <code>repeated .common.protobuf.MetadataQueryKeyPB keys = 5;</code>
     */
    java.util.List<com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB> 
        getKeysList();
    /**
     * <pre>
     * keys
     * </pre>
     *
     * <code>repeated .common.protobuf.MetadataQueryKeyPB keys = 5;</code>
     */
    com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB getKeys(int index);
    /**
     * <pre>
     * keys
     * </pre>
     *
     * <code>repeated .common.protobuf.MetadataQueryKeyPB keys = 5;</code>
     */
    int getKeysCount();
    /**
     * <pre>
     * keys
     * </pre>
     *
     * <code>repeated .common.protobuf.MetadataQueryKeyPB keys = 5;</code>
     */
    java.util.List<? extends com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPBOrBuilder> 
        getKeysOrBuilderList();
    /**
     * <pre>
     * keys
     * </pre>
     *
     * <code>repeated .common.protobuf.MetadataQueryKeyPB keys = 5;</code>
     */
    com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPBOrBuilder getKeysOrBuilder(
        int index);
  }
  /**
   * Protobuf type {@code common.protobuf.MetadataQueryOptionsPB}
   */
  public static final class MetadataQueryOptionsPB extends
      com.google.protobuf.GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:common.protobuf.MetadataQueryOptionsPB)
      MetadataQueryOptionsPBOrBuilder {
  private static final long serialVersionUID = 0L;
    // Use MetadataQueryOptionsPB.newBuilder() to construct.
    private MetadataQueryOptionsPB(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
      // The base constructor receives the builder so it can take the unknown fields; the field
      // values themselves are copied in afterward by Builder.buildPartialRepeatedFields and
      // buildPartial0.
      super(builder);
    }
    /**
     * Used for DEFAULT_INSTANCE and newInstance; keys_ starts as the shared empty list so it is
     * never null, while the two map fields stay null and are read through the internalGet
     * fallbacks.
     */
    private MetadataQueryOptionsPB() {
      keys_ = java.util.Collections.emptyList();
    }

    @java.lang.Override
    @SuppressWarnings({"unused"})
    protected java.lang.Object newInstance(
        UnusedPrivateParameter unused) {
      // Called by the runtime when it needs a fresh empty instance of this type, for example
      // during reflective operations; the unused parameter only distinguishes this overload.
      return new MetadataQueryOptionsPB();
    }

    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      // Reads the message descriptor the outer class's static block takes from the file descriptor
      // at message-type index 0.
      return ComplexQueryOptionsProto.internal_static_common_protobuf_MetadataQueryOptionsPB_descriptor;
    }

    @SuppressWarnings({"rawtypes"})
    @java.lang.Override
    protected com.google.protobuf.MapFieldReflectionAccessor internalGetMapFieldReflection(
        int number) {
      // Reflection asks for map storage by field number: 2 is extendedProperties and 4 is
      // metadataPropertyFilter; any other number, including 5 for the keys list, throws a
      // RuntimeException naming that number.
      switch (number) {
        case 2:
          return internalGetExtendedProperties();
        case 4:
          return internalGetMetadataPropertyFilter();
        default:
          throw new RuntimeException(
              "Invalid map field number: " + number);
      }
    }
    @java.lang.Override
    protected com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
      // Binds the accessor table's field names (TimeRange, ExtendedProperties and so on) to this
      // class's and the Builder's getters the first time reflection needs them, then reuses the
      // bound table.
      return ComplexQueryOptionsProto.internal_static_common_protobuf_MetadataQueryOptionsPB_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB.class, com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB.Builder.class);
    }

    /**
     * Presence bits for the built message: 0x1 means timeRange was set and 0x2 means returnSize
     * was set; the maps and the keys list carry no presence bit and count as present when
     * non-empty.
     */
    private int bitField0_;
    /**
     * Field-number constants mirror the wire numbers and are mixed into hashCode so that equal
     * values in different fields hash differently.
     */
    public static final int TIMERANGE_FIELD_NUMBER = 1;
    /**
     * Null when the time range was never set on the builder; readers fall back to the TimeRangePB
     * default instance.
     */
    private com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB timeRange_;
    /**
     * <pre>
     * optional
     * </pre>
     *
     * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
     * @return Whether the timeRange field is set.
     */
    @java.lang.Override
    public boolean hasTimeRange() {
      // Presence comes only from bit 0x1, so a time range explicitly set to an empty TimeRangePB
      // still reports true here.
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <pre>
     * optional
     * </pre>
     *
     * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
     * @return The timeRange.
     */
    @java.lang.Override
    public com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB getTimeRange() {
      // Never returns null: an absent field yields the shared default TimeRangePB, so callers must
      // use hasTimeRange to tell absent from empty.
      return timeRange_ == null ? com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB.getDefaultInstance() : timeRange_;
    }
    /**
     * <pre>
     * optional
     * </pre>
     *
     * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
     */
    @java.lang.Override
    public com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePBOrBuilder getTimeRangeOrBuilder() {
      // Same fallback as getTimeRange; the message is itself an OrBuilder, so no builder view is
      // needed on the immutable side.
      return timeRange_ == null ? com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB.getDefaultInstance() : timeRange_;
    }

    public static final int EXTENDEDPROPERTIES_FIELD_NUMBER = 2;
    /**
     * Holder class keeps the default map entry in its own static initializer, so it is created
     * only when a map operation first touches it; the entry pairs a STRING key defaulting to ""
     * with the GenericObjectPB default instance and serves as the prototype for writing, sizing
     * and parsing each map entry.
     */
    private static final class ExtendedPropertiesDefaultEntryHolder {
      static final com.google.protobuf.MapEntry<
          java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> defaultEntry =
              com.google.protobuf.MapEntry
              .<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB>newDefaultInstance(
                  ComplexQueryOptionsProto.internal_static_common_protobuf_MetadataQueryOptionsPB_ExtendedPropertiesEntry_descriptor, 
                  com.google.protobuf.WireFormat.FieldType.STRING,
                  "",
                  com.google.protobuf.WireFormat.FieldType.MESSAGE,
                  com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB.getDefaultInstance());
    }
    /**
     * Stays null unless the builder had bit 0x2 set when buildPartial0 ran; every read goes
     * through internalGetExtendedProperties so the null never escapes.
     */
    @SuppressWarnings("serial")
    private com.google.protobuf.MapField<
        java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> extendedProperties_;
    private com.google.protobuf.MapField<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB>
    internalGetExtendedProperties() {
      // A missing map is presented as an empty MapField built from the default entry, so counts,
      // lookups, equals and hashCode treat never-set and empty alike.
      if (extendedProperties_ == null) {
        return com.google.protobuf.MapField.emptyMapField(
            ExtendedPropertiesDefaultEntryHolder.defaultEntry);
      }
      return extendedProperties_;
    }
    public int getExtendedPropertiesCount() {
      // Counts entries in the read-only map view; returns 0 when the field was never populated.
      return internalGetExtendedProperties().getMap().size();
    }
    /**
     * <pre>
     * extended properties
     * </pre>
     *
     * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
     */

    @java.lang.Override
    public boolean containsExtendedProperties(
        java.lang.String key) {
      // A null key throws NullPointerException with message map key instead of returning false,
      // matching the other keyed accessors.
      if (key == null) { throw new NullPointerException("map key"); }
      return internalGetExtendedProperties().getMap().containsKey(key);
    }
    /**
     * Use {@link #getExtendedPropertiesMap()} instead.
     */
    @java.lang.Override
    @java.lang.Deprecated
    public java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> getExtendedProperties() {
      // Deprecated alias kept for the interface; it returns exactly what getExtendedPropertiesMap
      // returns.
      return getExtendedPropertiesMap();
    }
    /**
     * <pre>
     * extended properties
     * </pre>
     *
     * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
     */
    @java.lang.Override
    public java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> getExtendedPropertiesMap() {
      // Returns the MapField's map view; the message is immutable, so callers should treat this
      // map as read-only.
      return internalGetExtendedProperties().getMap();
    }
    /**
     * <pre>
     * extended properties
     * </pre>
     *
     * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
     */
    @java.lang.Override

    public com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB getExtendedPropertiesOrDefault(
        java.lang.String key,
        com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB defaultValue) {
      if (key == null) { throw new NullPointerException("map key"); }
      java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> map =
          internalGetExtendedProperties().getMap();
      // Checks containsKey before get so a stored entry is returned even when the caller's
      // defaultValue differs; defaultValue itself may be null and is then returned unchanged for a
      // missing key.
      return map.containsKey(key) ? map.get(key) : defaultValue;
    }
    /**
     * <pre>
     * extended properties
     * </pre>
     *
     * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
     */
    @java.lang.Override

    public com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB getExtendedPropertiesOrThrow(
        java.lang.String key) {
      if (key == null) { throw new NullPointerException("map key"); }
      java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> map =
          internalGetExtendedProperties().getMap();
      // A missing key throws IllegalArgumentException with no message, unlike the OrDefault
      // variant which returns the fallback.
      if (!map.containsKey(key)) {
        throw new java.lang.IllegalArgumentException();
      }
      return map.get(key);
    }

    public static final int RETURNSIZE_FIELD_NUMBER = 3;
    /**
     * Defaults to 0; presence is tracked separately in bit 0x2, so an explicit returnSize of 0 is
     * distinguishable from an unset one.
     */
    private int returnSize_ = 0;
    /**
     * <pre>
     * optional
     * </pre>
     *
     * <code>optional int32 returnSize = 3;</code>
     * @return Whether the returnSize field is set.
     */
    @java.lang.Override
    public boolean hasReturnSize() {
      // Message bit 0x2 corresponds to builder bit 0x4; buildPartial0 performs that translation
      // when the message is built.
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <pre>
     * optional
     * </pre>
     *
     * <code>optional int32 returnSize = 3;</code>
     * @return The returnSize.
     */
    @java.lang.Override
    public int getReturnSize() {
      // Returns 0 when unset, so callers that care about absence must check hasReturnSize first.
      return returnSize_;
    }

    public static final int METADATAPROPERTYFILTER_FIELD_NUMBER = 4;
    /**
     * Same lazy holder pattern as for extendedProperties, but bound to the
     * MetadataPropertyFilterEntry descriptor at nested-type index 1.
     */
    private static final class MetadataPropertyFilterDefaultEntryHolder {
      static final com.google.protobuf.MapEntry<
          java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> defaultEntry =
              com.google.protobuf.MapEntry
              .<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB>newDefaultInstance(
                  ComplexQueryOptionsProto.internal_static_common_protobuf_MetadataQueryOptionsPB_MetadataPropertyFilterEntry_descriptor, 
                  com.google.protobuf.WireFormat.FieldType.STRING,
                  "",
                  com.google.protobuf.WireFormat.FieldType.MESSAGE,
                  com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB.getDefaultInstance());
    }
    /**
     * Stays null unless the builder had bit 0x8 set at build time; all reads go through
     * internalGetMetadataPropertyFilter.
     */
    @SuppressWarnings("serial")
    private com.google.protobuf.MapField<
        java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> metadataPropertyFilter_;
    private com.google.protobuf.MapField<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB>
    internalGetMetadataPropertyFilter() {
      // Missing filter map reads as an empty MapField, so an unset filter and an empty filter
      // behave the same for every accessor, equals and hashCode.
      if (metadataPropertyFilter_ == null) {
        return com.google.protobuf.MapField.emptyMapField(
            MetadataPropertyFilterDefaultEntryHolder.defaultEntry);
      }
      return metadataPropertyFilter_;
    }
    public int getMetadataPropertyFilterCount() {
      // Entry count of the filter map, 0 when it was never populated.
      return internalGetMetadataPropertyFilter().getMap().size();
    }
    /**
     * <pre>
     * property filter
     * </pre>
     *
     * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; metadataPropertyFilter = 4;</code>
     */

    @java.lang.Override
    public boolean containsMetadataPropertyFilter(
        java.lang.String key) {
      // Null keys throw NullPointerException rather than being looked up.
      if (key == null) { throw new NullPointerException("map key"); }
      return internalGetMetadataPropertyFilter().getMap().containsKey(key);
    }
    /**
     * Use {@link #getMetadataPropertyFilterMap()} instead.
     */
    @java.lang.Override
    @java.lang.Deprecated
    public java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> getMetadataPropertyFilter() {
      return getMetadataPropertyFilterMap();
    }
    /**
     * <pre>
     * property filter
     * </pre>
     *
     * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; metadataPropertyFilter = 4;</code>
     */
    @java.lang.Override
    public java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> getMetadataPropertyFilterMap() {
      // Returns the read-only map view of the filter entries.
      return internalGetMetadataPropertyFilter().getMap();
    }
    /**
     * <pre>
     * property filter
     * </pre>
     *
     * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; metadataPropertyFilter = 4;</code>
     */
    @java.lang.Override

    public com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB getMetadataPropertyFilterOrDefault(
        java.lang.String key,
        com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB defaultValue) {
      if (key == null) { throw new NullPointerException("map key"); }
      java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> map =
          internalGetMetadataPropertyFilter().getMap();
      // containsKey is checked first so a present key always returns its stored value and only a
      // missing key returns defaultValue.
      return map.containsKey(key) ? map.get(key) : defaultValue;
    }
    /**
     * <pre>
     * property filter
     * </pre>
     *
     * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; metadataPropertyFilter = 4;</code>
     */
    @java.lang.Override

    public com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB getMetadataPropertyFilterOrThrow(
        java.lang.String key) {
      if (key == null) { throw new NullPointerException("map key"); }
      java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> map =
          internalGetMetadataPropertyFilter().getMap();
      // A missing filter key throws IllegalArgumentException with no message.
      if (!map.containsKey(key)) {
        throw new java.lang.IllegalArgumentException();
      }
      return map.get(key);
    }

    public static final int KEYS_FIELD_NUMBER = 5;
    /**
     * Holds either the shared empty list, an unmodifiable wrapper from the builder, a list
     * produced by the repeated field builder, or a list shared from another message during merge;
     * it is never mutated through this message.
     */
    @SuppressWarnings("serial")
    private java.util.List<com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB> keys_;
    /**
     * <pre>
     * keys
     * </pre>
     *
     * <code>repeated .common.protobuf.MetadataQueryKeyPB keys = 5;</code>
     */
    @java.lang.Override
    public java.util.List<com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB> getKeysList() {
      // Returns keys_ itself without copying; because buildPartialRepeatedFields wraps or shares
      // only unmodifiable lists, callers cannot alter the message through it.
      return keys_;
    }
    /**
     * <pre>
     * keys
     * </pre>
     *
     * <code>repeated .common.protobuf.MetadataQueryKeyPB keys = 5;</code>
     */
    @java.lang.Override
    public java.util.List<? extends com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPBOrBuilder> 
        getKeysOrBuilderList() {
      // The same list viewed as OrBuilder elements; each element already is a built
      // MetadataQueryKeyPB.
      return keys_;
    }
    /**
     * <pre>
     * keys
     * </pre>
     *
     * <code>repeated .common.protobuf.MetadataQueryKeyPB keys = 5;</code>
     */
    @java.lang.Override
    public int getKeysCount() {
      return keys_.size();
    }
    /**
     * <pre>
     * keys
     * </pre>
     *
     * <code>repeated .common.protobuf.MetadataQueryKeyPB keys = 5;</code>
     */
    @java.lang.Override
    public com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB getKeys(int index) {
      // Delegates to List.get, so an index outside 0 to getKeysCount minus 1 throws
      // IndexOutOfBoundsException.
      return keys_.get(index);
    }
    /**
     * <pre>
     * keys
     * </pre>
     *
     * <code>repeated .common.protobuf.MetadataQueryKeyPB keys = 5;</code>
     */
    @java.lang.Override
    public com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPBOrBuilder getKeysOrBuilder(
        int index) {
      return keys_.get(index);
    }

    /**
     * Cache for isInitialized: -1 means not yet computed, 1 true, 0 false.
     */
    private byte memoizedIsInitialized = -1;
    @java.lang.Override
    public final boolean isInitialized() {
      // With no required fields in this message, the first call stores 1 and every later call
      // returns true from the cache.
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    @java.lang.Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // The time range is written whenever bit 0x1 is set, even if it equals the default
      // TimeRangePB, so explicit presence survives a round trip.
      if (((bitField0_ & 0x00000001) != 0)) {
        output.writeMessage(1, getTimeRange());
      }
      // Writes each map entry as its own field-2 message built from the default entry prototype;
      // an empty or never-set map writes nothing.
      com.google.protobuf.GeneratedMessageV3
        .serializeStringMapTo(
          output,
          internalGetExtendedProperties(),
          ExtendedPropertiesDefaultEntryHolder.defaultEntry,
          2);
      // Written whenever presence bit 0x2 is set, so returnSize 0 set explicitly is still sent,
      // while an unset returnSize writes nothing.
      if (((bitField0_ & 0x00000002) != 0)) {
        output.writeInt32(3, returnSize_);
      }
      com.google.protobuf.GeneratedMessageV3
        .serializeStringMapTo(
          output,
          internalGetMetadataPropertyFilter(),
          MetadataPropertyFilterDefaultEntryHolder.defaultEntry,
          4);
      // Each key is written as a separate field-5 message in list order, so parsing appends them
      // back in the same order.
      for (int i = 0; i < keys_.size(); i++) {
        output.writeMessage(5, keys_.get(i));
      }
      // Unknown fields captured during parsing are appended last, so data from other fields is not
      // lost on re-serialization.
      getUnknownFields().writeTo(output);
    }

    @java.lang.Override
    public int getSerializedSize() {
      // memoizedSize is -1 until computed; the message is immutable, so the cached value stays
      // valid for its lifetime.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(1, getTimeRange());
      }
      // Builds a MapEntry per map entry purely to measure it, matching what serializeStringMapTo
      // writes; for two entries this loop adds two field-2 message sizes.
      for (java.util.Map.Entry<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> entry
           : internalGetExtendedProperties().getMap().entrySet()) {
        com.google.protobuf.MapEntry<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB>
        extendedProperties__ = ExtendedPropertiesDefaultEntryHolder.defaultEntry.newBuilderForType()
            .setKey(entry.getKey())
            .setValue(entry.getValue())
            .build();
        size += com.google.protobuf.CodedOutputStream.computeMessageSize(2, extendedProperties__);
      }
      // Mirrors writeTo: only counted when presence bit 0x2 is set.
      if (((bitField0_ & 0x00000002) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(3, returnSize_);
      }
      for (java.util.Map.Entry<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> entry
           : internalGetMetadataPropertyFilter().getMap().entrySet()) {
        com.google.protobuf.MapEntry<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB>
        metadataPropertyFilter__ = MetadataPropertyFilterDefaultEntryHolder.defaultEntry.newBuilderForType()
            .setKey(entry.getKey())
            .setValue(entry.getValue())
            .build();
        size += com.google.protobuf.CodedOutputStream.computeMessageSize(4, metadataPropertyFilter__);
      }
      // Each key adds its own tag plus length-prefixed body, matching the per-element writes in
      // writeTo.
      for (int i = 0; i < keys_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(5, keys_.get(i));
      }
      size += getUnknownFields().getSerializedSize();
      // Stores the total so repeated calls and writeTo's callers avoid recomputing the map entry
      // sizes.
      memoizedSize = size;
      return size;
    }

    @java.lang.Override
    public boolean equals(final java.lang.Object obj) {
      // Identity short-circuit; the field-by-field comparison below is skipped when comparing an
      // object to itself.
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB)) {
        // Objects of any other type are handed to the base class equals instead of being rejected
        // here.
        return super.equals(obj);
      }
      com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB other = (com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB) obj;

      // Presence is compared before value, so an unset time range never equals one explicitly set
      // to the default instance.
      if (hasTimeRange() != other.hasTimeRange()) return false;
      if (hasTimeRange()) {
        if (!getTimeRange()
            .equals(other.getTimeRange())) return false;
      }
      // Maps compare by content; a null MapField reads as empty, so never-set and empty maps are
      // equal.
      if (!internalGetExtendedProperties().equals(
          other.internalGetExtendedProperties())) return false;
      // Same presence-then-value rule as the time range: an unset returnSize differs from an
      // explicit 0.
      if (hasReturnSize() != other.hasReturnSize()) return false;
      if (hasReturnSize()) {
        if (getReturnSize()
            != other.getReturnSize()) return false;
      }
      if (!internalGetMetadataPropertyFilter().equals(
          other.internalGetMetadataPropertyFilter())) return false;
      // List equality is order-sensitive, so the same keys in a different order make the messages
      // unequal.
      if (!getKeysList()
          .equals(other.getKeysList())) return false;
      // Unknown fields take part in equality, so two messages parsed from inputs that differ only
      // in unknown fields are not equal.
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @java.lang.Override
    public int hashCode() {
      // 0 means not yet computed; a hash that happens to compute to 0 is simply recomputed on each
      // call.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Starts at 41 and folds in the descriptor hash, so an empty message hashes to 29 * (19 * 41
      // + descriptorHash) + unknownFieldsHash.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      // Each present field mixes in its field number with 37 and then its value with 53; for
      // example returnSize 10 turns h into 53 * (37 * h + 3) + 10.
      if (hasTimeRange()) {
        hash = (37 * hash) + TIMERANGE_FIELD_NUMBER;
        hash = (53 * hash) + getTimeRange().hashCode();
      }
      // Maps contribute only when non-empty, which keeps hashCode consistent with equals treating
      // never-set and empty maps as equal.
      if (!internalGetExtendedProperties().getMap().isEmpty()) {
        hash = (37 * hash) + EXTENDEDPROPERTIES_FIELD_NUMBER;
        hash = (53 * hash) + internalGetExtendedProperties().hashCode();
      }
      if (hasReturnSize()) {
        hash = (37 * hash) + RETURNSIZE_FIELD_NUMBER;
        hash = (53 * hash) + getReturnSize();
      }
      if (!internalGetMetadataPropertyFilter().getMap().isEmpty()) {
        hash = (37 * hash) + METADATAPROPERTYFILTER_FIELD_NUMBER;
        hash = (53 * hash) + internalGetMetadataPropertyFilter().hashCode();
      }
      // An empty keys list adds nothing, again matching equals, where two empty lists compare
      // equal.
      if (getKeysCount() > 0) {
        hash = (37 * hash) + KEYS_FIELD_NUMBER;
        hash = (53 * hash) + getKeysList().hashCode();
      }
      // Unknown fields are mixed last with 29, the same way equals includes them.
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Every byte-oriented parseFrom overload delegates to PARSER, which merges into a fresh
     * builder and returns buildPartial; malformed input throws InvalidProtocolBufferException.
     */
    public static com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Stream overloads use parseWithIOException so an I/O failure surfaces as IOException rather
     * than wrapped inside InvalidProtocolBufferException.
     */
    public static com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Delimited parsing first reads a varint length prefix and then parses exactly that many
     * bytes, so several messages can be read one after another from one stream.
     */
    public static com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Parses directly from an already positioned CodedInputStream; reading continues until end of
     * input or an end-group tag.
     */
    public static com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @java.lang.Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // Because this is the default instance, toBuilder returns a plain new Builder without a
      // merge step.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB prototype) {
      // Starts from an empty builder and merges prototype into it, so the builder gets the
      // prototype's fields and unknown fields.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @java.lang.Override
    public Builder toBuilder() {
      // Merging the default instance would change nothing, so it is skipped; any other message is
      // copied into the new builder through mergeFrom.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @java.lang.Override
    protected Builder newBuilderForType(
        com.google.protobuf.GeneratedMessageV3.BuilderParent parent) {
      // The parent is notified through onChanged when this nested builder is edited, so an
      // enclosing builder knows its cached state is stale.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code common.protobuf.MetadataQueryOptionsPB}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:common.protobuf.MetadataQueryOptionsPB)
        com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPBOrBuilder {
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        // Same descriptor the message exposes; builder and message share one descriptor object.
        return ComplexQueryOptionsProto.internal_static_common_protobuf_MetadataQueryOptionsPB_descriptor;
      }

      @SuppressWarnings({"rawtypes"})
      protected com.google.protobuf.MapFieldReflectionAccessor internalGetMapFieldReflection(
          int number) {
        // Read-only reflection access: returns the builder's map storage for field 2 or 4 and
        // throws for any other field number.
        switch (number) {
          case 2:
            return internalGetExtendedProperties();
          case 4:
            return internalGetMetadataPropertyFilter();
          default:
            throw new RuntimeException(
                "Invalid map field number: " + number);
        }
      }
      @SuppressWarnings({"rawtypes"})
      protected com.google.protobuf.MapFieldReflectionAccessor internalGetMutableMapFieldReflection(
          int number) {
        // Mutable reflection access goes through the internalGetMutable getters, which create the
        // map builder on demand and set presence bit 0x2 or 0x8.
        switch (number) {
          case 2:
            return internalGetMutableExtendedProperties();
          case 4:
            return internalGetMutableMetadataPropertyFilter();
          default:
            throw new RuntimeException(
                "Invalid map field number: " + number);
        }
      }
      @java.lang.Override
      protected com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
          internalGetFieldAccessorTable() {
        // Same accessor table as the message; the call only binds the getters once.
        return ComplexQueryOptionsProto.internal_static_common_protobuf_MetadataQueryOptionsPB_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB.class, com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB.Builder.class);
      }

      // Construct using com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB.newBuilder()
      private Builder() {
        // A top-level builder has no parent; only field-builder setup depends on the runtime flag.
        maybeForceBuilderInitialization();
      }

      private Builder(
          com.google.protobuf.GeneratedMessageV3.BuilderParent parent) {
        super(parent);
        // Nested builders get the parent first so any field builders created next can report
        // changes upward.
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        // When the runtime flag is on, the time range and keys are moved into field builders at
        // once, so all later access goes through timeRangeBuilder_ and keysBuilder_ instead of the
        // plain fields.
        if (com.google.protobuf.GeneratedMessageV3
                .alwaysUseFieldBuilders) {
          getTimeRangeFieldBuilder();
          getKeysFieldBuilder();
        }
      }
      @java.lang.Override
      public Builder clear() {
        // Resets everything to defaults; the base clear also drops unknown fields.
        super.clear();
        // Zeroing all bits first resets presence; the mutable map getters called below set bits
        // 0x2 and 0x8 again, so a later buildPartial0 copies the two now empty maps.
        bitField0_ = 0;
        timeRange_ = null;
        // A live nested builder is disposed and dropped so the next access starts from the cleared
        // value rather than stale nested state.
        if (timeRangeBuilder_ != null) {
          timeRangeBuilder_.dispose();
          timeRangeBuilder_ = null;
        }
        internalGetMutableExtendedProperties().clear();
        returnSize_ = 0;
        internalGetMutableMetadataPropertyFilter().clear();
        // Without a field builder the list just reverts to the shared empty list; with one, the
        // builder owns the data, so keys_ is nulled and the builder cleared instead.
        if (keysBuilder_ == null) {
          keys_ = java.util.Collections.emptyList();
        } else {
          keys_ = null;
          keysBuilder_.clear();
        }
        // Clearing the keys mutable flag ensures the next add copies into a new ArrayList instead
        // of writing into the immutable empty list.
        bitField0_ = (bitField0_ & ~0x00000010);
        return this;
      }

      @java.lang.Override
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        // Descriptor lookup used by reflection on the builder side.
        return ComplexQueryOptionsProto.internal_static_common_protobuf_MetadataQueryOptionsPB_descriptor;
      }

      @java.lang.Override
      public com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB getDefaultInstanceForType() {
        // Returns the shared empty message so callers comparing against the default see the same
        // instance.
        return com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB.getDefaultInstance();
      }

      @java.lang.Override
      public com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB build() {
        // buildPartial does the work; since isInitialized is always true for this type, build
        // never throws for missing fields.
        com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @java.lang.Override
      public com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB buildPartial() {
        // Constructing the result first lets the repeated-field and scalar copies write straight
        // into its private fields.
        com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB result = new com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB(this);
        // Keys are copied unconditionally because they are not tracked by a presence bit in the
        // message.
        buildPartialRepeatedFields(result);
        // Skipped when no builder bit is set, which leaves the result with null maps, a null time
        // range and returnSize 0, all read as defaults.
        if (bitField0_ != 0) { buildPartial0(result); }
        // onBuilt lets the base class note that the current state has been handed out, so later
        // edits notify the parent again.
        onBuilt();
        return result;
      }

      private void buildPartialRepeatedFields(com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB result) {
        // In list mode the result must not share a list the builder can still mutate.
        if (keysBuilder_ == null) {
          // Bit 0x10 set means keys_ is the builder's own ArrayList; wrapping it and clearing the
          // bit makes the next edit copy first, leaving the built message untouched.
          if (((bitField0_ & 0x00000010) != 0)) {
            keys_ = java.util.Collections.unmodifiableList(keys_);
            bitField0_ = (bitField0_ & ~0x00000010);
          }
          // When bit 0x10 is clear the list is already immutable (shared empty or shared from a
          // merge), so it is passed on as is.
          result.keys_ = keys_;
        } else {
          // In builder mode the repeated field builder produces the immutable list, building any
          // nested key builders.
          result.keys_ = keysBuilder_.build();
        }
      }

      private void buildPartial0(com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB result) {
        // Translates builder bits into message bits: for example builder 0x1 and 0x4 (0x5) become
        // message 0x1 and 0x2 (0x3); bits 0x2 and 0x8 only gate map copying and have no message
        // bit.
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          // If the time range lives in a field builder it is built now; otherwise the immutable
          // value is shared.
          result.timeRange_ = timeRangeBuilder_ == null
              ? timeRange_
              : timeRangeBuilder_.build();
          to_bitField0_ |= 0x00000001;
        }
        if (((from_bitField0_ & 0x00000002) != 0)) {
          // The map is frozen into an immutable MapField using the default entry; without bit 0x2
          // the result keeps a null map that reads as empty.
          result.extendedProperties_ = internalGetExtendedProperties().build(
              ExtendedPropertiesDefaultEntryHolder.defaultEntry);
        }
        if (((from_bitField0_ & 0x00000004) != 0)) {
          // returnSize is copied and marked present only when builder bit 0x4 is set, so an
          // untouched builder yields hasReturnSize false.
          result.returnSize_ = returnSize_;
          to_bitField0_ |= 0x00000002;
        }
        if (((from_bitField0_ & 0x00000008) != 0)) {
          // Same freezing step for the filter map, gated by builder bit 0x8.
          result.metadataPropertyFilter_ = internalGetMetadataPropertyFilter().build(
              MetadataPropertyFilterDefaultEntryHolder.defaultEntry);
        }
        // OR rather than assignment keeps any bits already on the result, which starts at 0 for a
        // new message.
        result.bitField0_ |= to_bitField0_;
      }

      @java.lang.Override
      public Builder clone() {
        // This and the overrides below only narrow the return type to this Builder and delegate to
        // the base class.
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
        // A message of this exact type takes the typed merge below; any other message goes through
        // the base class's descriptor-driven merge.
        if (other instanceof com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB) {
          return mergeFrom((com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB other) {
        // Identity check against the default instance: merging it would change nothing, so the
        // method returns at once.
        if (other == com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB.getDefaultInstance()) return this;
        // A present time range is merged field by field into any existing one rather than
        // replacing it.
        if (other.hasTimeRange()) {
          mergeTimeRange(other.getTimeRange());
        }
        // Entries from other are added to this map, replacing an existing value when a key
        // repeats.
        internalGetMutableExtendedProperties().mergeFrom(
            other.internalGetExtendedProperties());
        // Bit 0x2 is set even when other's map is empty, so buildPartial0 will copy the map on the
        // next build.
        bitField0_ |= 0x00000002;
        // returnSize is overwritten only when other explicitly set it; otherwise this builder's
        // value stays.
        if (other.hasReturnSize()) {
          setReturnSize(other.getReturnSize());
        }
        internalGetMutableMetadataPropertyFilter().mergeFrom(
            other.internalGetMetadataPropertyFilter());
        // As with extendedProperties, the filter map's copy bit is set regardless of whether other
        // had entries.
        bitField0_ |= 0x00000008;
        // In list mode keys from other are appended after this builder's keys.
        if (keysBuilder_ == null) {
          if (!other.keys_.isEmpty()) {
            // When this list is empty, other's immutable list is shared without copying and the
            // mutable flag is cleared, so a later edit copies it first.
            if (keys_.isEmpty()) {
              keys_ = other.keys_;
              bitField0_ = (bitField0_ & ~0x00000010);
            } else {
              // Otherwise the list is made private and mutable before appending, so other's list
              // is never altered.
              ensureKeysIsMutable();
              keys_.addAll(other.keys_);
            }
            onChanged();
          }
        } else {
          if (!other.keys_.isEmpty()) {
            // An empty field builder is discarded so other's list can be shared cheaply, exactly
            // as in list mode.
            if (keysBuilder_.isEmpty()) {
              keysBuilder_.dispose();
              keysBuilder_ = null;
              keys_ = other.keys_;
              bitField0_ = (bitField0_ & ~0x00000010);
              // The field builder is only recreated if the runtime flag demands builders;
              // otherwise the builder returns to list mode.
              keysBuilder_ = 
                com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders ?
                   getKeysFieldBuilder() : null;
            } else {
              // A non-empty field builder appends other's keys as messages after its existing
              // entries.
              keysBuilder_.addAllMessages(other.keys_);
            }
          }
        }
        // Unknown fields from other are merged in so data from unrecognized fields survives.
        this.mergeUnknownFields(other.getUnknownFields());
        // Notifies any parent builder once at the end instead of after every field.
        onChanged();
        return this;
      }

      @java.lang.Override
      public final boolean isInitialized() {
        // The builder reports itself initialized because the message type has no required fields.
        return true;
      }

      @java.lang.Override
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // A null registry is rejected before any input is read.
        if (extensionRegistry == null) {
          throw new java.lang.NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            // readTag returns 0 at end of input; each tag is field number times 8 plus wire type,
            // so 10 is field 1 with wire type 2, a length-delimited message.
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              case 10: {
                // Parsing into the field builder's nested builder means a time range that appears
                // twice in the input is merged rather than replaced.
                input.readMessage(
                    getTimeRangeFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000001;
                break;
              } // case 10
              // Tag 18 is field 2, length-delimited; each occurrence is one map entry parsed with
              // the default-entry parser.
              case 18: {
                com.google.protobuf.MapEntry<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB>
                extendedProperties__ = input.readMessage(
                    ExtendedPropertiesDefaultEntryHolder.defaultEntry.getParserForType(),
                    extensionRegistry);
                // put means a key seen again later in the input replaces the earlier value.
                internalGetMutableExtendedProperties().ensureBuilderMap().put(
                    extendedProperties__.getKey(), extendedProperties__.getValue());
                bitField0_ |= 0x00000002;
                break;
              } // case 18
              // Tag 24 is field 3 with wire type 0, a varint; a repeated occurrence overwrites the
              // previous value.
              case 24: {
                returnSize_ = input.readInt32();
                bitField0_ |= 0x00000004;
                break;
              } // case 24
              // Tag 34 is field 4, one filter map entry per occurrence, with later duplicates of a
              // key winning.
              case 34: {
                com.google.protobuf.MapEntry<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB>
                metadataPropertyFilter__ = input.readMessage(
                    MetadataPropertyFilterDefaultEntryHolder.defaultEntry.getParserForType(),
                    extensionRegistry);
                internalGetMutableMetadataPropertyFilter().ensureBuilderMap().put(
                    metadataPropertyFilter__.getKey(), metadataPropertyFilter__.getValue());
                bitField0_ |= 0x00000008;
                break;
              } // case 34
              // Tag 42 is field 5; each occurrence parses one key and appends it in input order.
              case 42: {
                com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB m =
                    input.readMessage(
                        com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB.parser(),
                        extensionRegistry);
                // Appends to whichever storage is active, list or field builder, keeping the two
                // modes consistent.
                if (keysBuilder_ == null) {
                  ensureKeysIsMutable();
                  keys_.add(m);
                } else {
                  keysBuilder_.addMessage(m);
                }
                break;
              } // case 42
              default: {
                // Any other tag is kept as an unknown field; parseUnknownField returns false on an
                // end-group tag, which ends this message.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // If the protocol exception only wraps an IOException, that IOException is rethrown;
          // otherwise the protocol exception itself propagates.
          throw e.unwrapIOException();
        } finally {
          // Runs even when parsing fails, so a parent builder learns about the partial data merged
          // before the error.
          onChanged();
        } // finally
        return this;
      }
      /**
       * Builder presence bits: 0x1 timeRange set, 0x2 extendedProperties touched, 0x4 returnSize
       * set, 0x8 metadataPropertyFilter touched, 0x10 keys_ is this builder's own mutable
       * ArrayList.
       */
      private int bitField0_;

      /**
       * Holds the time range only until a field builder is created; from then on timeRangeBuilder_
       * owns the value and this stays null.
       */
      private com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB timeRange_;
      /**
       * Created lazily by getTimeRangeFieldBuilder when nested editing is requested; at most one
       * of timeRange_ and this holds the value.
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB, com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB.Builder, com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePBOrBuilder> timeRangeBuilder_;
      /**
       * <pre>
       * optional
       * </pre>
       *
       * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
       * @return Whether the timeRange field is set.
       */
      public boolean hasTimeRange() {
        // Presence in the builder is bit 0x1, which buildPartial0 carries over to message bit 0x1.
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <pre>
       * optional
       * </pre>
       *
       * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
       * @return The timeRange.
       */
      public com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB getTimeRange() {
        // Reads from whichever storage currently owns the value, defaulting to the TimeRangePB
        // default instance when nothing is set.
        if (timeRangeBuilder_ == null) {
          return timeRange_ == null ? com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB.getDefaultInstance() : timeRange_;
        } else {
          return timeRangeBuilder_.getMessage();
        }
      }
      /**
       * <pre>
       * optional
       * </pre>
       *
       * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
       */
      public Builder setTimeRange(com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB value) {
        // In plain mode a null value throws; in builder mode the value is handed to setMessage.
        if (timeRangeBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          timeRange_ = value;
        } else {
          timeRangeBuilder_.setMessage(value);
        }
        // Setting marks the field present even if value equals the default instance.
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * optional
       * </pre>
       *
       * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
       */
      public Builder setTimeRange(
          com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB.Builder builderForValue) {
        if (timeRangeBuilder_ == null) {
          // The passed builder is built immediately, so later edits to it do not reach this
          // builder.
          timeRange_ = builderForValue.build();
        } else {
          timeRangeBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * optional
       * </pre>
       *
       * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
       */
      public Builder mergeTimeRange(com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB value) {
        // Merges field by field only when a non-default time range is already present; otherwise
        // the incoming immutable value is stored directly.
        if (timeRangeBuilder_ == null) {
          if (((bitField0_ & 0x00000001) != 0) &&
            timeRange_ != null &&
            timeRange_ != com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB.getDefaultInstance()) {
            // getTimeRangeBuilder moves the current value into a field builder and sets bit 0x1
            // before the merge is applied.
            getTimeRangeBuilder().mergeFrom(value);
          } else {
            timeRange_ = value;
          }
        } else {
          timeRangeBuilder_.mergeFrom(value);
        }
        // Bit and notification are applied here only when a value is stored in timeRange_.
        if (timeRange_ != null) {
          bitField0_ |= 0x00000001;
          onChanged();
        }
        return this;
      }
      /**
       * <pre>
       * optional
       * </pre>
       *
       * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
       */
      public Builder clearTimeRange() {
        // Clears presence, the value and any nested builder, so hasTimeRange becomes false and
        // nothing is written for field 1.
        bitField0_ = (bitField0_ & ~0x00000001);
        timeRange_ = null;
        if (timeRangeBuilder_ != null) {
          timeRangeBuilder_.dispose();
          timeRangeBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <pre>
       * optional
       * </pre>
       *
       * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
       */
      public com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB.Builder getTimeRangeBuilder() {
        // Asking for the nested builder marks the field present even if the caller never changes
        // it, so an empty time range would then be serialized.
        bitField0_ |= 0x00000001;
        onChanged();
        return getTimeRangeFieldBuilder().getBuilder();
      }
      /**
       * <pre>
       * optional
       * </pre>
       *
       * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
       */
      public com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePBOrBuilder getTimeRangeOrBuilder() {
        // Returns the live builder view when one exists, so the caller sees uncommitted nested
        // edits.
        if (timeRangeBuilder_ != null) {
          return timeRangeBuilder_.getMessageOrBuilder();
        } else {
          return timeRange_ == null ?
              com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB.getDefaultInstance() : timeRange_;
        }
      }
      /**
       * <pre>
       * optional
       * </pre>
       *
       * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB, com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB.Builder, com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePBOrBuilder> 
          getTimeRangeFieldBuilder() {
        // Seeds the new field builder with the current value and this builder as parent, then
        // nulls timeRange_ because the field builder now owns it.
        if (timeRangeBuilder_ == null) {
          timeRangeBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB, com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB.Builder, com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePBOrBuilder>(
                  getTimeRange(),
                  getParentForChildren(),
                  isClean());
          timeRange_ = null;
        }
        return timeRangeBuilder_;
      }

      /**
       * The map builder stores each value either as a message or as a builder; build returns
       * messages unchanged and builds builders on demand.
       */
      private static final class ExtendedPropertiesConverter implements com.google.protobuf.MapFieldBuilder.Converter<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPBOrBuilder, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> {
        @java.lang.Override
        public com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB build(com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPBOrBuilder val) {
          if (val instanceof com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB) { return (com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB) val; }
          return ((com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB.Builder) val).build();
        }

        @java.lang.Override
          public com.google.protobuf.MapEntry<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> defaultEntry() {
          // Gives the map builder the same entry prototype the message uses for serialization.
          return ExtendedPropertiesDefaultEntryHolder.defaultEntry;
        }
      };
      /**
       * The converter holds no state, so one static instance is shared by every builder.
       */
      private static final ExtendedPropertiesConverter extendedPropertiesConverter = new ExtendedPropertiesConverter();

      /**
       * Null until the first mutating access; read-only accessors fall back to a fresh empty
       * builder without storing it.
       */
      private com.google.protobuf.MapFieldBuilder<
          java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPBOrBuilder, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB.Builder> extendedProperties_;
      private com.google.protobuf.MapFieldBuilder<
              java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPBOrBuilder, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB.Builder> 
          internalGetExtendedProperties() {
        // Returning a throwaway empty map builder keeps reads from allocating state or setting bit
        // 0x2.
        if (extendedProperties_ == null) {
          return new com.google.protobuf.MapFieldBuilder<>(extendedPropertiesConverter);
        }
        return extendedProperties_;
      }
      private com.google.protobuf.MapFieldBuilder<
              java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPBOrBuilder, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB.Builder> 
          internalGetMutableExtendedProperties() {
        // Creates the map builder on first mutation and sets bit 0x2, so buildPartial0 copies the
        // map even if it ends up empty.
        if (extendedProperties_ == null) {
          extendedProperties_ = new com.google.protobuf.MapFieldBuilder<>(extendedPropertiesConverter);
        }
        bitField0_ |= 0x00000002;
        onChanged();
        return extendedProperties_;
      }
      public int getExtendedPropertiesCount() {
        // Counts entries after ensuring the builder-side map view exists.
        return internalGetExtendedProperties().ensureBuilderMap().size();
      }
      /**
       * <pre>
       * extended properties
       * </pre>
       *
       * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
       */
      @java.lang.Override
      public boolean containsExtendedProperties(
          java.lang.String key) {
        // Null keys throw rather than being looked up.
        if (key == null) { throw new NullPointerException("map key"); }
        return internalGetExtendedProperties().ensureBuilderMap()
            .containsKey(key);
      }
      /**
       * Use {@link #getExtendedPropertiesMap()} instead.
       */
      @java.lang.Override
      @java.lang.Deprecated
      public java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> getExtendedProperties() {
        // Deprecated alias for getExtendedPropertiesMap.
        return getExtendedPropertiesMap();
      }
      /**
       * <pre>
       * extended properties
       * </pre>
       *
       * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
       */
      @java.lang.Override
      public java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> getExtendedPropertiesMap() {
        // Returns an immutable snapshot of the entries, building any builder-valued entries into
        // messages.
        return internalGetExtendedProperties().getImmutableMap();
      }
      /**
       * <pre>
       * extended properties
       * </pre>
       *
       * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
       */
      @java.lang.Override

      public com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB getExtendedPropertiesOrDefault(
          java.lang.String key,
          com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB defaultValue) {
        if (key == null) { throw new NullPointerException("map key"); }
        // This read goes through the mutable getter, so it creates the map builder if needed, sets
        // bit 0x2 and calls onChanged.
        java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPBOrBuilder> map = internalGetMutableExtendedProperties().ensureBuilderMap();
        // A stored value that is currently a builder is built before returning, so callers always
        // get a GenericObjectPB.
        return map.containsKey(key) ? extendedPropertiesConverter.build(map.get(key)) : defaultValue;
      }
      /**
       * <pre>
       * extended properties
       * </pre>
       *
       * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
       */
      @java.lang.Override

      public com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB getExtendedPropertiesOrThrow(
          java.lang.String key) {
        if (key == null) { throw new NullPointerException("map key"); }
        // Like OrDefault, this lookup uses the mutable getter and so marks the map as touched.
        java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPBOrBuilder> map = internalGetMutableExtendedProperties().ensureBuilderMap();
        // A missing key throws IllegalArgumentException instead of returning null.
        if (!map.containsKey(key)) {
          throw new java.lang.IllegalArgumentException();
        }
        return extendedPropertiesConverter.build(map.get(key));
      }
      public Builder clearExtendedProperties() {
        // Presence bit 0x2 is cleared before the mutable getter is called to empty the map.
        bitField0_ = (bitField0_ & ~0x00000002);
        internalGetMutableExtendedProperties().clear();
        return this;
      }
      /**
       * <pre>
       * extended properties
       * </pre>
       *
       * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
       */
      public Builder removeExtendedProperties(
          java.lang.String key) {
        // Removing a missing key is a no-op; a null key throws.
        if (key == null) { throw new NullPointerException("map key"); }
        internalGetMutableExtendedProperties().ensureBuilderMap()
            .remove(key);
        return this;
      }
      /**
       * Use alternate mutation accessors instead.
       */
      @java.lang.Deprecated
      public java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB>
          getMutableExtendedProperties() {
        // Deprecated mutable view: ensureMessageMap turns stored builders into messages so the
        // returned map holds GenericObjectPB values only.
        bitField0_ |= 0x00000002;
        return internalGetMutableExtendedProperties().ensureMessageMap();
      }
      /**
       * <pre>
       * extended properties
       * </pre>
       *
       * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
       */
      public Builder putExtendedProperties(
          java.lang.String key,
          com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB value) {
        if (key == null) { throw new NullPointerException("map key"); }
        // Both key and value must be non-null; either null throws with a message naming which part
        // failed.
        if (value == null) { throw new NullPointerException("map value"); }
        internalGetMutableExtendedProperties().ensureBuilderMap()
            .put(key, value);
        // Setting bit 0x2 ensures the map is copied into the message on the next build.
        bitField0_ |= 0x00000002;
        return this;
      }
      /**
       * <pre>
       * extended properties
       * </pre>
       *
       * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
       */
      public Builder putAllExtendedProperties(
          java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> values) {
        // Every entry is checked before anything is inserted, so a null anywhere leaves the map
        // unchanged.
        for (java.util.Map.Entry<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> e : values.entrySet()) {
          if (e.getKey() == null || e.getValue() == null) {
            throw new NullPointerException();
          }
        }
        internalGetMutableExtendedProperties().ensureBuilderMap()
            .putAll(values);
        bitField0_ |= 0x00000002;
        return this;
      }
      /**
       * <pre>
       * extended properties
       * </pre>
       *
       * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
       */
      public com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB.Builder putExtendedPropertiesBuilderIfAbsent(
          java.lang.String key) {
        // Works on the builder-side map so the returned builder can stay stored in the map and be
        // edited in place.
        java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPBOrBuilder> builderMap = internalGetMutableExtendedProperties().ensureBuilderMap();
        com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPBOrBuilder entry = builderMap.get(key);
        // A missing key gets a new empty GenericObjectPB builder stored under it.
        if (entry == null) {
          entry = com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB.newBuilder();
          builderMap.put(key, entry);
        }
        // A stored immutable value is replaced by its own builder so edits through the returned
        // builder show up when the map is built.
        if (entry instanceof com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB) {
          entry = ((com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB) entry).toBuilder();
          builderMap.put(key, entry);
        }
        return (com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB.Builder) entry;
      }

      /**
       * Builder copy of returnSize; meaningful only when bit 0x4 is set.
       */
      private int returnSize_ ;
      /**
       * <pre>
       * optional
       * </pre>
       *
       * <code>optional int32 returnSize = 3;</code>
       * @return Whether the returnSize field is set.
       */
      @java.lang.Override
      public boolean hasReturnSize() {
        // Builder bit 0x4 becomes message bit 0x2 in buildPartial0.
        return ((bitField0_ & 0x00000004) != 0);
      }
      /**
       * <pre>
       * optional
       * </pre>
       *
       * <code>optional int32 returnSize = 3;</code>
       * @return The returnSize.
       */
      @java.lang.Override
      public int getReturnSize() {
        return returnSize_;
      }
      /**
       * <pre>
       * optional
       * </pre>
       *
       * <code>optional int32 returnSize = 3;</code>
       * @param value The returnSize to set.
       * @return This builder for chaining.
       */
      public Builder setReturnSize(int value) {

        // Any int is accepted, including 0 and negative values, and the field is marked present.
        returnSize_ = value;
        bitField0_ |= 0x00000004;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * optional
       * </pre>
       *
       * <code>optional int32 returnSize = 3;</code>
       * @return This builder for chaining.
       */
      public Builder clearReturnSize() {
        // Clearing resets both presence and value, so the built message reports hasReturnSize
        // false and getReturnSize 0.
        bitField0_ = (bitField0_ & ~0x00000004);
        returnSize_ = 0;
        onChanged();
        return this;
      }

      /**
       * Same build-on-demand converter as for extendedProperties, tied to the filter's default
       * entry.
       */
      private static final class MetadataPropertyFilterConverter implements com.google.protobuf.MapFieldBuilder.Converter<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPBOrBuilder, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> {
        @java.lang.Override
        public com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB build(com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPBOrBuilder val) {
          if (val instanceof com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB) { return (com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB) val; }
          return ((com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB.Builder) val).build();
        }

        @java.lang.Override
          public com.google.protobuf.MapEntry<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> defaultEntry() {
          return MetadataPropertyFilterDefaultEntryHolder.defaultEntry;
        }
      };
      /**
       * Stateless, shared by all builders of this type.
       */
      private static final MetadataPropertyFilterConverter metadataPropertyFilterConverter = new MetadataPropertyFilterConverter();

      /**
       * Null until the filter map is first mutated; reads fall back to a throwaway empty builder.
       */
      private com.google.protobuf.MapFieldBuilder<
          java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPBOrBuilder, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB.Builder> metadataPropertyFilter_;
      private com.google.protobuf.MapFieldBuilder<
              java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPBOrBuilder, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB.Builder> 
          internalGetMetadataPropertyFilter() {
        // Reads do not store the empty builder, so they neither allocate lasting state nor set bit
        // 0x8.
        if (metadataPropertyFilter_ == null) {
          return new com.google.protobuf.MapFieldBuilder<>(metadataPropertyFilterConverter);
        }
        return metadataPropertyFilter_;
      }
      private com.google.protobuf.MapFieldBuilder<
              java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPBOrBuilder, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB.Builder> 
          internalGetMutableMetadataPropertyFilter() {
        // First mutation creates the filter map builder and sets bit 0x8 so buildPartial0 copies
        // it.
        if (metadataPropertyFilter_ == null) {
          metadataPropertyFilter_ = new com.google.protobuf.MapFieldBuilder<>(metadataPropertyFilterConverter);
        }
        bitField0_ |= 0x00000008;
        onChanged();
        return metadataPropertyFilter_;
      }
      public int getMetadataPropertyFilterCount() {
        // Entry count of the filter map on the builder side.
        return internalGetMetadataPropertyFilter().ensureBuilderMap().size();
      }
      /**
       * <pre>
       * property filter
       * </pre>
       *
       * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; metadataPropertyFilter = 4;</code>
       */
      @java.lang.Override
      public boolean containsMetadataPropertyFilter(
          java.lang.String key) {
        // A null filter key throws NullPointerException.
        if (key == null) { throw new NullPointerException("map key"); }
        return internalGetMetadataPropertyFilter().ensureBuilderMap()
            .containsKey(key);
      }
      /**
       * Use {@link #getMetadataPropertyFilterMap()} instead.
       */
      @java.lang.Override
      @java.lang.Deprecated
      public java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> getMetadataPropertyFilter() {
        return getMetadataPropertyFilterMap();
      }
      /**
       * <pre>
       * property filter
       * </pre>
       *
       * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; metadataPropertyFilter = 4;</code>
       */
      @java.lang.Override
      public java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> getMetadataPropertyFilterMap() {
        // Immutable snapshot of the filter entries with any builder values built.
        return internalGetMetadataPropertyFilter().getImmutableMap();
      }
      /**
       * <pre>
       * property filter
       * </pre>
       *
       * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; metadataPropertyFilter = 4;</code>
       */
      @java.lang.Override

      public com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB getMetadataPropertyFilterOrDefault(
          java.lang.String key,
          com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB defaultValue) {
        if (key == null) { throw new NullPointerException("map key"); }
        // Goes through the mutable getter, so this lookup also sets bit 0x8 and calls onChanged.
        java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPBOrBuilder> map = internalGetMutableMetadataPropertyFilter().ensureBuilderMap();
        return map.containsKey(key) ? metadataPropertyFilterConverter.build(map.get(key)) : defaultValue;
      }
      /**
       * <pre>
       * property filter
       * </pre>
       *
       * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; metadataPropertyFilter = 4;</code>
       */
      @java.lang.Override

      public com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB getMetadataPropertyFilterOrThrow(
          java.lang.String key) {
        if (key == null) { throw new NullPointerException("map key"); }
        java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPBOrBuilder> map = internalGetMutableMetadataPropertyFilter().ensureBuilderMap();
        // A missing filter key throws IllegalArgumentException with no message.
        if (!map.containsKey(key)) {
          throw new java.lang.IllegalArgumentException();
        }
        return metadataPropertyFilterConverter.build(map.get(key));
      }
      public Builder clearMetadataPropertyFilter() {
        // Presence bit 0x8 is cleared first, then the map emptied through the mutable getter.
        bitField0_ = (bitField0_ & ~0x00000008);
        internalGetMutableMetadataPropertyFilter().clear();
        return this;
      }
      /**
       * <pre>
       * property filter
       * </pre>
       *
       * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; metadataPropertyFilter = 4;</code>
       */
      public Builder removeMetadataPropertyFilter(
          java.lang.String key) {
        if (key == null) { throw new NullPointerException("map key"); }
        // Removing an absent filter key changes nothing; null throws.
        internalGetMutableMetadataPropertyFilter().ensureBuilderMap()
            .remove(key);
        return this;
      }
      /**
       * Use alternate mutation accessors instead.
       */
      @java.lang.Deprecated
      public java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB>
          getMutableMetadataPropertyFilter() {
        // Deprecated message-valued mutable view; stored builders are built so the map holds
        // GenericObjectPB values.
        bitField0_ |= 0x00000008;
        return internalGetMutableMetadataPropertyFilter().ensureMessageMap();
      }
      /**
       * <pre>
       * property filter
       * </pre>
       *
       * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; metadataPropertyFilter = 4;</code>
       */
      public Builder putMetadataPropertyFilter(
          java.lang.String key,
          com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB value) {
        if (key == null) { throw new NullPointerException("map key"); }
        // Null keys and values are both rejected before the entry is stored.
        if (value == null) { throw new NullPointerException("map value"); }
        internalGetMutableMetadataPropertyFilter().ensureBuilderMap()
            .put(key, value);
        bitField0_ |= 0x00000008;
        return this;
      }
      /**
       * <pre>
       * property filter
       * </pre>
       *
       * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; metadataPropertyFilter = 4;</code>
       */
      public Builder putAllMetadataPropertyFilter(
          java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> values) {
        // All entries are validated first so a null entry leaves the filter map untouched.
        for (java.util.Map.Entry<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> e : values.entrySet()) {
          if (e.getKey() == null || e.getValue() == null) {
            throw new NullPointerException();
          }
        }
        internalGetMutableMetadataPropertyFilter().ensureBuilderMap()
            .putAll(values);
        bitField0_ |= 0x00000008;
        return this;
      }
      /**
       * <pre>
       * property filter
       * </pre>
       *
       * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; metadataPropertyFilter = 4;</code>
       */
      public com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB.Builder putMetadataPropertyFilterBuilderIfAbsent(
          java.lang.String key) {
        // Returns a builder stored in the filter map, creating one for a missing key or converting
        // a stored message into its builder.
        java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPBOrBuilder> builderMap = internalGetMutableMetadataPropertyFilter().ensureBuilderMap();
        com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPBOrBuilder entry = builderMap.get(key);
        if (entry == null) {
          entry = com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB.newBuilder();
          builderMap.put(key, entry);
        }
        if (entry instanceof com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB) {
          entry = ((com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB) entry).toBuilder();
          builderMap.put(key, entry);
        }
        return (com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB.Builder) entry;
      }

      /**
       * Starts as the shared immutable empty list with bit 0x10 clear; ensureKeysIsMutable copies
       * it before the first write.
       */
      private java.util.List<com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB> keys_ =
        java.util.Collections.emptyList();
      /**
       * Copy-on-write: if bit 0x10 is clear, keys_ may be shared or immutable, so it is copied
       * into a new ArrayList; for example after sharing another message's three keys, the first
       * add copies those three and then appends a fourth.
       */
      private void ensureKeysIsMutable() {
        if (!((bitField0_ & 0x00000010) != 0)) {
          keys_ = new java.util.ArrayList<com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB>(keys_);
          bitField0_ |= 0x00000010;
         }
      }

      /**
       * Once created, this owns the keys and keys_ is null; every keys accessor below branches on
       * which mode is active.
       */
      private com.google.protobuf.RepeatedFieldBuilderV3<
          com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB, com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB.Builder, com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPBOrBuilder> keysBuilder_;

      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.MetadataQueryKeyPB keys = 5;</code>
       */
      public java.util.List<com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB> getKeysList() {
        if (keysBuilder_ == null) {
          // Wrapping prevents callers from mutating the builder's list directly, which would
          // bypass onChanged and the copy-on-write flag.
          return java.util.Collections.unmodifiableList(keys_);
        } else {
          return keysBuilder_.getMessageList();
        }
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.MetadataQueryKeyPB keys = 5;</code>
       */
      public int getKeysCount() {
        if (keysBuilder_ == null) {
          // Count from whichever storage is active.
          return keys_.size();
        } else {
          return keysBuilder_.getCount();
        }
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.MetadataQueryKeyPB keys = 5;</code>
       */
      public com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB getKeys(int index) {
        if (keysBuilder_ == null) {
          // Index outside the list throws IndexOutOfBoundsException in either mode.
          return keys_.get(index);
        } else {
          return keysBuilder_.getMessage(index);
        }
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.MetadataQueryKeyPB keys = 5;</code>
       */
      public Builder setKeys(
          int index, com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB value) {
        if (keysBuilder_ == null) {
          // A null value is rejected in list mode; the list is made mutable before replacing the
          // element.
          if (value == null) {
            throw new NullPointerException();
          }
          ensureKeysIsMutable();
          keys_.set(index, value);
          onChanged();
        } else {
          keysBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.MetadataQueryKeyPB keys = 5;</code>
       */
      public Builder setKeys(
          int index, com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB.Builder builderForValue) {
        if (keysBuilder_ == null) {
          ensureKeysIsMutable();
          // The passed builder is built now, so later edits to it do not affect the stored key.
          keys_.set(index, builderForValue.build());
          onChanged();
        } else {
          keysBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.MetadataQueryKeyPB keys = 5;</code>
       */
      public Builder addKeys(com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB value) {
        if (keysBuilder_ == null) {
          // Null values throw; otherwise the key is appended after copy-on-write.
          if (value == null) {
            throw new NullPointerException();
          }
          ensureKeysIsMutable();
          keys_.add(value);
          onChanged();
        } else {
          keysBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.MetadataQueryKeyPB keys = 5;</code>
       */
      public Builder addKeys(
          int index, com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB value) {
        if (keysBuilder_ == null) {
          // Inserts at index, shifting later keys right; an index above the current size throws.
          if (value == null) {
            throw new NullPointerException();
          }
          ensureKeysIsMutable();
          keys_.add(index, value);
          onChanged();
        } else {
          keysBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.MetadataQueryKeyPB keys = 5;</code>
       */
      public Builder addKeys(
          com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB.Builder builderForValue) {
        if (keysBuilder_ == null) {
          ensureKeysIsMutable();
          // Appends a built snapshot of builderForValue.
          keys_.add(builderForValue.build());
          onChanged();
        } else {
          keysBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.MetadataQueryKeyPB keys = 5;</code>
       */
      public Builder addKeys(
          int index, com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB.Builder builderForValue) {
        if (keysBuilder_ == null) {
          ensureKeysIsMutable();
          // Inserts a built snapshot at index.
          keys_.add(index, builderForValue.build());
          onChanged();
        } else {
          keysBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.MetadataQueryKeyPB keys = 5;</code>
       */
      public Builder addAllKeys(
          java.lang.Iterable<? extends com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB> values) {
        if (keysBuilder_ == null) {
          ensureKeysIsMutable();
          // Appends every element of values to the now private list.
          com.google.protobuf.AbstractMessageLite.Builder.addAll(
              values, keys_);
          onChanged();
        } else {
          keysBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.MetadataQueryKeyPB keys = 5;</code>
       */
      public Builder clearKeys() {
        if (keysBuilder_ == null) {
          // Returns to the shared empty list and clears the mutable flag, so no private list is
          // kept.
          keys_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000010);
          onChanged();
        } else {
          // In builder mode the field builder is emptied but kept.
          keysBuilder_.clear();
        }
        return this;
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.MetadataQueryKeyPB keys = 5;</code>
       */
      public Builder removeKeys(int index) {
        if (keysBuilder_ == null) {
          // A shared list is copied before removal, so the removal never reaches a list another
          // message uses.
          ensureKeysIsMutable();
          keys_.remove(index);
          onChanged();
        } else {
          keysBuilder_.remove(index);
        }
        return this;
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.MetadataQueryKeyPB keys = 5;</code>
       */
      public com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB.Builder getKeysBuilder(
          int index) {
        // Switches the keys to builder mode if needed and returns an editable builder for the key
        // at index.
        return getKeysFieldBuilder().getBuilder(index);
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.MetadataQueryKeyPB keys = 5;</code>
       */
      public com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPBOrBuilder getKeysOrBuilder(
          int index) {
        if (keysBuilder_ == null) {
          // Returns the stored message in list mode or the live builder view in builder mode.
          return keys_.get(index);  } else {
          return keysBuilder_.getMessageOrBuilder(index);
        }
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.MetadataQueryKeyPB keys = 5;</code>
       */
      public java.util.List<? extends com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPBOrBuilder> 
           getKeysOrBuilderList() {
        if (keysBuilder_ != null) {
          // In builder mode this list reflects uncommitted nested edits.
          return keysBuilder_.getMessageOrBuilderList();
        } else {
          return java.util.Collections.unmodifiableList(keys_);
        }
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.MetadataQueryKeyPB keys = 5;</code>
       */
      public com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB.Builder addKeysBuilder() {
        // Appends a new key builder starting from the default MetadataQueryKeyPB and switches to
        // builder mode.
        return getKeysFieldBuilder().addBuilder(
            com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB.getDefaultInstance());
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.MetadataQueryKeyPB keys = 5;</code>
       */
      public com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB.Builder addKeysBuilder(
          int index) {
        // Inserts a new default key builder at index.
        return getKeysFieldBuilder().addBuilder(
            index, com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB.getDefaultInstance());
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.MetadataQueryKeyPB keys = 5;</code>
       */
      public java.util.List<com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB.Builder> 
           getKeysBuilderList() {
        // Returns the field builder's list of per-element builders, forcing builder mode.
        return getKeysFieldBuilder().getBuilderList();
      }
      private com.google.protobuf.RepeatedFieldBuilderV3<
          com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB, com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB.Builder, com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPBOrBuilder> 
          getKeysFieldBuilder() {
        // Passes whether keys_ is privately owned (bit 0x10), so the field builder knows if it may
        // mutate the list or must copy it, then nulls keys_ because ownership moved.
        if (keysBuilder_ == null) {
          keysBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
              com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB, com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB.Builder, com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPBOrBuilder>(
                  keys_,
                  ((bitField0_ & 0x00000010) != 0),
                  getParentForChildren(),
                  isClean());
          keys_ = null;
        }
        return keysBuilder_;
      }
      @java.lang.Override
      public final Builder setUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
        // Final delegate so the unknown-field handling of this builder cannot be overridden.
        return super.setUnknownFields(unknownFields);
      }

      @java.lang.Override
      public final Builder mergeUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:common.protobuf.MetadataQueryOptionsPB)
    }

    // @@protoc_insertion_point(class_scope:common.protobuf.MetadataQueryOptionsPB)
    private static final com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB DEFAULT_INSTANCE;
    static {
      // The empty message shared by getDefaultInstance, newBuilder and the identity checks in
      // mergeFrom and toBuilder.
      DEFAULT_INSTANCE = new com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB();
    }

    public static com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB getDefaultInstance() {
      // Always the same instance, so callers can compare against it with ==.
      return DEFAULT_INSTANCE;
    }

    /**
     * Parser shared by every parseFrom overload and by other messages that embed this type.
     */
    private static final com.google.protobuf.Parser<MetadataQueryOptionsPB>
        PARSER = new com.google.protobuf.AbstractParser<MetadataQueryOptionsPB>() {
      @java.lang.Override
      public MetadataQueryOptionsPB parsePartialFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        // Parsing always starts from a fresh empty builder, so nothing leaks between parses.
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // On malformed input the partially parsed message is attached to the exception so
          // callers can inspect what was read.
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (com.google.protobuf.UninitializedMessageException e) {
          // A missing-required-field error is converted to InvalidProtocolBufferException, keeping
          // one checked exception type for callers.
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          // Plain I/O failures are wrapped the same way, also carrying the partial message.
          throw new com.google.protobuf.InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        // buildPartial rather than build, so parsing itself never fails an initialization check.
        return builder.buildPartial();
      }
    };

    public static com.google.protobuf.Parser<MetadataQueryOptionsPB> parser() {
      // Exposes PARSER for callers that need a Parser object, such as nested message parsing.
      return PARSER;
    }

    @java.lang.Override
    public com.google.protobuf.Parser<MetadataQueryOptionsPB> getParserForType() {
      // Instance-level access to the same PARSER.
      return PARSER;
    }

    @java.lang.Override
    public com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB getDefaultInstanceForType() {
      // Returns the shared empty message for this type.
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Read-only view shared by AnnotationQueryOptionsPB and its Builder; it matches the metadata
   * view except that field 4 is an optional TypeFilterPB instead of a filter map.
   */
  public interface AnnotationQueryOptionsPBOrBuilder extends
      // @@protoc_insertion_point(interface_extends:common.protobuf.AnnotationQueryOptionsPB)
      com.google.protobuf.MessageOrBuilder {

    /**
     * <pre>
     * optional
     * </pre>
     *
     * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
     * @return Whether the timeRange field is set.
     */
    boolean hasTimeRange();
    /**
     * <pre>
     * optional
     * </pre>
     *
     * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
     * @return The timeRange.
     */
    com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB getTimeRange();
    /**
     * <pre>
     * optional
     * </pre>
     *
     * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
     */
    com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePBOrBuilder getTimeRangeOrBuilder();

    /**
     * <pre>
     * extended properties
     * </pre>
     *
     * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
     */
    int getExtendedPropertiesCount();
    /**
     * <pre>
     * extended properties
     * </pre>
     *
     * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
     */
    boolean containsExtendedProperties(
        java.lang.String key);
    /**
     * Use {@link #getExtendedPropertiesMap()} instead.
     */
    @java.lang.Deprecated
    java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB>
    getExtendedProperties();
    /**
     * <pre>
     * extended properties
     * </pre>
     *
     * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
     */
    java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB>
    getExtendedPropertiesMap();
    /**
     * <pre>
     * extended properties
     * </pre>
     *
     * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
     */

    com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB getExtendedPropertiesOrDefault(
        java.lang.String key,
        com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB defaultValue);
    /**
     * <pre>
     * extended properties
     * </pre>
     *
     * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
     */

    com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB getExtendedPropertiesOrThrow(
        java.lang.String key);

    /**
     * <pre>
     * optional
     * </pre>
     *
     * <code>optional int32 returnSize = 3;</code>
     * @return Whether the returnSize field is set.
     */
    boolean hasReturnSize();
    /**
     * <pre>
     * optional
     * </pre>
     *
     * <code>optional int32 returnSize = 3;</code>
     * @return The returnSize.
     */
    int getReturnSize();

    /**
     * <pre>
     * type filter
     * </pre>
     *
     * <code>optional .common.protobuf.TypeFilterPB typeFilter = 4;</code>
     * @return Whether the typeFilter field is set.
     */
    boolean hasTypeFilter();
    /**
     * <pre>
     * type filter
     * </pre>
     *
     * <code>optional .common.protobuf.TypeFilterPB typeFilter = 4;</code>
     * @return The typeFilter.
     */
    com.garvozo.historian.common.protobuf.TypeFilterProto.TypeFilterPB getTypeFilter();
    /**
     * <pre>
     * type filter
     * </pre>
     *
     * <code>optional .common.protobuf.TypeFilterPB typeFilter = 4;</code>
     */
    com.garvozo.historian.common.protobuf.TypeFilterProto.TypeFilterPBOrBuilder getTypeFilterOrBuilder();

    /**
     * <pre>
     * keys
     * </pre>
     *
     * <code>repeated .common.protobuf.AnnotationQueryKeyPB keys = 5;</code>
     */
    java.util.List<com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB> 
        getKeysList();
    /**
     * <pre>
     * keys
     * </pre>
     *
     * <code>repeated .common.protobuf.AnnotationQueryKeyPB keys = 5;</code>
     */
    com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB getKeys(int index);
    /**
     * <pre>
     * keys
     * </pre>
     *
     * <code>repeated .common.protobuf.AnnotationQueryKeyPB keys = 5;</code>
     */
    int getKeysCount();
    /**
     * <pre>
     * keys
     * </pre>
     *
     * <code>repeated .common.protobuf.AnnotationQueryKeyPB keys = 5;</code>
     */
    java.util.List<? extends com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPBOrBuilder> 
        getKeysOrBuilderList();
    /**
     * <pre>
     * keys
     * </pre>
     *
     * <code>repeated .common.protobuf.AnnotationQueryKeyPB keys = 5;</code>
     */
    com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPBOrBuilder getKeysOrBuilder(
        int index);
  }
  /**
   * Protobuf type {@code common.protobuf.AnnotationQueryOptionsPB}
   */
  public static final class AnnotationQueryOptionsPB extends
      com.google.protobuf.GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:common.protobuf.AnnotationQueryOptionsPB)
      AnnotationQueryOptionsPBOrBuilder {
  private static final long serialVersionUID = 0L;
    // Use AnnotationQueryOptionsPB.newBuilder() to construct.
    private AnnotationQueryOptionsPB(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
      // The base constructor receives the builder for its unknown fields; field values are copied
      // in afterward by buildPartialRepeatedFields and buildPartial0.
      super(builder);
    }
    /**
     * Used for DEFAULT_INSTANCE and newInstance; keys_ begins as the shared empty list so it is
     * never null.
     */
    private AnnotationQueryOptionsPB() {
      keys_ = java.util.Collections.emptyList();
    }

    @java.lang.Override
    @SuppressWarnings({"unused"})
    protected java.lang.Object newInstance(
        UnusedPrivateParameter unused) {
      // Fresh empty instance for runtime use.
      return new AnnotationQueryOptionsPB();
    }

    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      // Descriptor at message-type index 1 of the file, assigned in the outer static block.
      return ComplexQueryOptionsProto.internal_static_common_protobuf_AnnotationQueryOptionsPB_descriptor;
    }

    @SuppressWarnings({"rawtypes"})
    @java.lang.Override
    protected com.google.protobuf.MapFieldReflectionAccessor internalGetMapFieldReflection(
        int number) {
      // This type has only one map, so field 2 is the sole valid number; 4 is the type filter
      // message and, like any other number, throws.
      switch (number) {
        case 2:
          return internalGetExtendedProperties();
        default:
          throw new RuntimeException(
              "Invalid map field number: " + number);
      }
    }
    @java.lang.Override
    protected com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
      // Binds TimeRange, ExtendedProperties, ReturnSize, TypeFilter and Keys to the getters on
      // first reflective use.
      return ComplexQueryOptionsProto.internal_static_common_protobuf_AnnotationQueryOptionsPB_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB.class, com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB.Builder.class);
    }

    /**
     * Message presence bits: 0x1 timeRange, 0x2 returnSize, 0x4 typeFilter; the map and keys list
     * have no bit.
     */
    private int bitField0_;
    public static final int TIMERANGE_FIELD_NUMBER = 1;
    /**
     * Null when the builder never set a time range.
     */
    private com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB timeRange_;
    /**
     * <pre>
     * optional
     * </pre>
     *
     * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
     * @return Whether the timeRange field is set.
     */
    @java.lang.Override
    public boolean hasTimeRange() {
      // Bit 0x1 alone decides presence, so an explicitly empty time range still counts as set.
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <pre>
     * optional
     * </pre>
     *
     * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
     * @return The timeRange.
     */
    @java.lang.Override
    public com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB getTimeRange() {
      // Never null: falls back to the TimeRangePB default instance.
      return timeRange_ == null ? com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB.getDefaultInstance() : timeRange_;
    }
    /**
     * <pre>
     * optional
     * </pre>
     *
     * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
     */
    @java.lang.Override
    public com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePBOrBuilder getTimeRangeOrBuilder() {
      // Same fallback, typed as the OrBuilder view.
      return timeRange_ == null ? com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB.getDefaultInstance() : timeRange_;
    }

    public static final int EXTENDEDPROPERTIES_FIELD_NUMBER = 2;
    /**
     * Lazily created default map entry bound to this type's own ExtendedPropertiesEntry
     * descriptor, separate from the metadata type's entry.
     */
    private static final class ExtendedPropertiesDefaultEntryHolder {
      static final com.google.protobuf.MapEntry<
          java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> defaultEntry =
              com.google.protobuf.MapEntry
              .<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB>newDefaultInstance(
                  ComplexQueryOptionsProto.internal_static_common_protobuf_AnnotationQueryOptionsPB_ExtendedPropertiesEntry_descriptor, 
                  com.google.protobuf.WireFormat.FieldType.STRING,
                  "",
                  com.google.protobuf.WireFormat.FieldType.MESSAGE,
                  com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB.getDefaultInstance());
    }
    /**
     * Null unless builder bit 0x2 was set at build time.
     */
    @SuppressWarnings("serial")
    private com.google.protobuf.MapField<
        java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> extendedProperties_;
    private com.google.protobuf.MapField<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB>
    internalGetExtendedProperties() {
      // A null map reads as an empty MapField, so absent and empty behave alike.
      if (extendedProperties_ == null) {
        return com.google.protobuf.MapField.emptyMapField(
            ExtendedPropertiesDefaultEntryHolder.defaultEntry);
      }
      return extendedProperties_;
    }
    public int getExtendedPropertiesCount() {
      // Returns 0 when the map was never populated.
      return internalGetExtendedProperties().getMap().size();
    }
    /**
     * <pre>
     * extended properties
     * </pre>
     *
     * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
     */

    @java.lang.Override
    public boolean containsExtendedProperties(
        java.lang.String key) {
      // Null key throws instead of returning false.
      if (key == null) { throw new NullPointerException("map key"); }
      return internalGetExtendedProperties().getMap().containsKey(key);
    }
    /**
     * Use {@link #getExtendedPropertiesMap()} instead.
     */
    @java.lang.Override
    @java.lang.Deprecated
    public java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> getExtendedProperties() {
      // Deprecated alias for getExtendedPropertiesMap.
      return getExtendedPropertiesMap();
    }
    /**
     * <pre>
     * extended properties
     * </pre>
     *
     * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
     */
    @java.lang.Override
    public java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> getExtendedPropertiesMap() {
      // Read-only view of the frozen map.
      return internalGetExtendedProperties().getMap();
    }
    /**
     * <pre>
     * extended properties
     * </pre>
     *
     * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
     */
    @java.lang.Override

    public com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB getExtendedPropertiesOrDefault(
        java.lang.String key,
        com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB defaultValue) {
      if (key == null) { throw new NullPointerException("map key"); }
      java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> map =
          internalGetExtendedProperties().getMap();
      // containsKey before get, so a stored value always wins and only a missing key yields
      // defaultValue.
      return map.containsKey(key) ? map.get(key) : defaultValue;
    }
    /**
     * <pre>
     * extended properties
     * </pre>
     *
     * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
     */
    @java.lang.Override

    public com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB getExtendedPropertiesOrThrow(
        java.lang.String key) {
      if (key == null) { throw new NullPointerException("map key"); }
      java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> map =
          internalGetExtendedProperties().getMap();
      // Missing key throws IllegalArgumentException with no message.
      if (!map.containsKey(key)) {
        throw new java.lang.IllegalArgumentException();
      }
      return map.get(key);
    }

    public static final int RETURNSIZE_FIELD_NUMBER = 3;
    /**
     * Defaults to 0; bit 0x2 tells whether it was set explicitly.
     */
    private int returnSize_ = 0;
    /**
     * <pre>
     * optional
     * </pre>
     *
     * <code>optional int32 returnSize = 3;</code>
     * @return Whether the returnSize field is set.
     */
    @java.lang.Override
    public boolean hasReturnSize() {
      // Message bit 0x2 comes from builder bit 0x4.
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <pre>
     * optional
     * </pre>
     *
     * <code>optional int32 returnSize = 3;</code>
     * @return The returnSize.
     */
    @java.lang.Override
    public int getReturnSize() {
      // 0 when unset; check hasReturnSize to tell the cases apart.
      return returnSize_;
    }

    public static final int TYPEFILTER_FIELD_NUMBER = 4;
    /**
     * Null when no type filter was set; reads then fall back to the TypeFilterPB default instance.
     */
    private com.garvozo.historian.common.protobuf.TypeFilterProto.TypeFilterPB typeFilter_;
    /**
     * <pre>
     * type filter
     * </pre>
     *
     * <code>optional .common.protobuf.TypeFilterPB typeFilter = 4;</code>
     * @return Whether the typeFilter field is set.
     */
    @java.lang.Override
    public boolean hasTypeFilter() {
      // Message bit 0x4 for the type filter comes from builder bit 0x8 in buildPartial0.
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <pre>
     * type filter
     * </pre>
     *
     * <code>optional .common.protobuf.TypeFilterPB typeFilter = 4;</code>
     * @return The typeFilter.
     */
    @java.lang.Override
    public com.garvozo.historian.common.protobuf.TypeFilterProto.TypeFilterPB getTypeFilter() {
      // Never returns null; use hasTypeFilter to distinguish absent from empty.
      return typeFilter_ == null ? com.garvozo.historian.common.protobuf.TypeFilterProto.TypeFilterPB.getDefaultInstance() : typeFilter_;
    }
    /**
     * <pre>
     * type filter
     * </pre>
     *
     * <code>optional .common.protobuf.TypeFilterPB typeFilter = 4;</code>
     */
    @java.lang.Override
    public com.garvozo.historian.common.protobuf.TypeFilterProto.TypeFilterPBOrBuilder getTypeFilterOrBuilder() {
      // Same default fallback for the OrBuilder view.
      return typeFilter_ == null ? com.garvozo.historian.common.protobuf.TypeFilterProto.TypeFilterPB.getDefaultInstance() : typeFilter_;
    }

    public static final int KEYS_FIELD_NUMBER = 5;
    /**
     * Holds only unmodifiable or shared lists handed over by the builder, never mutated through
     * this message.
     */
    @SuppressWarnings("serial")
    private java.util.List<com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB> keys_;
    /**
     * <pre>
     * keys
     * </pre>
     *
     * <code>repeated .common.protobuf.AnnotationQueryKeyPB keys = 5;</code>
     */
    @java.lang.Override
    public java.util.List<com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB> getKeysList() {
      // Returned without copying; the list is already unmodifiable or owned by no builder.
      return keys_;
    }
    /**
     * <pre>
     * keys
     * </pre>
     *
     * <code>repeated .common.protobuf.AnnotationQueryKeyPB keys = 5;</code>
     */
    @java.lang.Override
    public java.util.List<? extends com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPBOrBuilder> 
        getKeysOrBuilderList() {
      // Same list typed as OrBuilder elements.
      return keys_;
    }
    /**
     * <pre>
     * keys
     * </pre>
     *
     * <code>repeated .common.protobuf.AnnotationQueryKeyPB keys = 5;</code>
     */
    @java.lang.Override
    public int getKeysCount() {
      // Number of annotation query keys, 0 when none were added.
      return keys_.size();
    }
    /**
     * <pre>
     * keys
     * </pre>
     *
     * <code>repeated .common.protobuf.AnnotationQueryKeyPB keys = 5;</code>
     */
    @java.lang.Override
    public com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB getKeys(int index) {
      // An index outside the list throws IndexOutOfBoundsException.
      return keys_.get(index);
    }
    /**
     * <pre>
     * keys
     * </pre>
     *
     * <code>repeated .common.protobuf.AnnotationQueryKeyPB keys = 5;</code>
     */
    @java.lang.Override
    public com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPBOrBuilder getKeysOrBuilder(
        int index) {
      // Same element as getKeys, typed as the OrBuilder view.
      return keys_.get(index);
    }

    /**
     * -1 means not yet computed; with no required fields the first call caches 1.
     */
    private byte memoizedIsInitialized = -1;
    @java.lang.Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    @java.lang.Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Written when bit 0x1 is set, even for a default-valued time range.
      if (((bitField0_ & 0x00000001) != 0)) {
        output.writeMessage(1, getTimeRange());
      }
      // Each extendedProperties entry becomes a separate field-2 message; an empty map writes
      // nothing.
      com.google.protobuf.GeneratedMessageV3
        .serializeStringMapTo(
          output,
          internalGetExtendedProperties(),
          ExtendedPropertiesDefaultEntryHolder.defaultEntry,
          2);
      // returnSize is written when explicitly set, including 0.
      if (((bitField0_ & 0x00000002) != 0)) {
        output.writeInt32(3, returnSize_);
      }
      // The type filter is written as field 4 only when bit 0x4 is set.
      if (((bitField0_ & 0x00000004) != 0)) {
        output.writeMessage(4, getTypeFilter());
      }
      // Keys go out as separate field-5 messages in list order.
      for (int i = 0; i < keys_.size(); i++) {
        output.writeMessage(5, keys_.get(i));
      }
      // Unknown fields are written last so they round-trip.
      getUnknownFields().writeTo(output);
    }

    @java.lang.Override
    public int getSerializedSize() {
      // Cached after the first computation because the message cannot change.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(1, getTimeRange());
      }
      // Measures each map entry by building its MapEntry, matching serializeStringMapTo in
      // writeTo.
      for (java.util.Map.Entry<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> entry
           : internalGetExtendedProperties().getMap().entrySet()) {
        com.google.protobuf.MapEntry<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB>
        extendedProperties__ = ExtendedPropertiesDefaultEntryHolder.defaultEntry.newBuilderForType()
            .setKey(entry.getKey())
            .setValue(entry.getValue())
            .build();
        size += com.google.protobuf.CodedOutputStream.computeMessageSize(2, extendedProperties__);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(3, returnSize_);
      }
      // Counted under the same bit 0x4 condition as in writeTo.
      if (((bitField0_ & 0x00000004) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(4, getTypeFilter());
      }
      // Each key adds its own tag and length-prefixed body.
      for (int i = 0; i < keys_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(5, keys_.get(i));
      }
      size += getUnknownFields().getSerializedSize();
      // Caches the total for later calls.
      memoizedSize = size;
      return size;
    }

    @java.lang.Override
    public boolean equals(final java.lang.Object obj) {
      if (obj == this) {
       // Identity short-circuit before comparing fields.
       return true;
      }
      if (!(obj instanceof com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB)) {
        // Objects of other types are compared by the base class.
        return super.equals(obj);
      }
      com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB other = (com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB) obj;

      // Presence first, so unset and explicitly default time ranges are not equal.
      if (hasTimeRange() != other.hasTimeRange()) return false;
      if (hasTimeRange()) {
        if (!getTimeRange()
            .equals(other.getTimeRange())) return false;
      }
      // Map content comparison; a null map reads as empty.
      if (!internalGetExtendedProperties().equals(
          other.internalGetExtendedProperties())) return false;
      // Unset returnSize differs from an explicit 0.
      if (hasReturnSize() != other.hasReturnSize()) return false;
      if (hasReturnSize()) {
        if (getReturnSize()
            != other.getReturnSize()) return false;
      }
      // Type filter uses the same presence-then-value rule.
      if (hasTypeFilter() != other.hasTypeFilter()) return false;
      if (hasTypeFilter()) {
        if (!getTypeFilter()
            .equals(other.getTypeFilter())) return false;
      }
      // Key order matters for equality.
      if (!getKeysList()
          .equals(other.getKeysList())) return false;
      // Unknown fields take part in equality.
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @java.lang.Override
    public int hashCode() {
      // 0 means not computed; a computed hash of 0 is recomputed each time.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Starts from 41 mixed with the descriptor hash, so this type and the metadata type hash
      // differently even when both are empty.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      // Present fields mix in their field number with 37 and value with 53, for example typeFilter
      // turns h into 53 * (37 * h + 4) + typeFilterHash.
      if (hasTimeRange()) {
        hash = (37 * hash) + TIMERANGE_FIELD_NUMBER;
        hash = (53 * hash) + getTimeRange().hashCode();
      }
      // The map contributes only when non-empty, consistent with equals.
      if (!internalGetExtendedProperties().getMap().isEmpty()) {
        hash = (37 * hash) + EXTENDEDPROPERTIES_FIELD_NUMBER;
        hash = (53 * hash) + internalGetExtendedProperties().hashCode();
      }
      if (hasReturnSize()) {
        hash = (37 * hash) + RETURNSIZE_FIELD_NUMBER;
        hash = (53 * hash) + getReturnSize();
      }
      if (hasTypeFilter()) {
        hash = (37 * hash) + TYPEFILTER_FIELD_NUMBER;
        hash = (53 * hash) + getTypeFilter().hashCode();
      }
      // Empty keys add nothing, matching list equality.
      if (getKeysCount() > 0) {
        hash = (37 * hash) + KEYS_FIELD_NUMBER;
        hash = (53 * hash) + getKeysList().hashCode();
      }
      // Unknown fields mixed last with 29.
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Byte-based parseFrom overloads all delegate to PARSER; malformed input throws
     * InvalidProtocolBufferException.
     */
    public static com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Stream overloads surface I/O failures as IOException via parseWithIOException.
     */
    public static com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix, then exactly one message of that length, leaving the stream
     * positioned at the next message.
     */
    public static com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Parses from an already positioned CodedInputStream until end of input or an end-group tag.
     */
    public static com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @java.lang.Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // On the default instance toBuilder returns a plain new Builder with no merge.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB prototype) {
      // Fresh builder merged with prototype's fields and unknown fields.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @java.lang.Override
    public Builder toBuilder() {
      // The default instance is not merged because that would change nothing; any other message is
      // copied in through mergeFrom.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @java.lang.Override
    protected Builder newBuilderForType(
        com.google.protobuf.GeneratedMessageV3.BuilderParent parent) {
      // The parent receives onChanged notifications when this nested builder is edited.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code common.protobuf.AnnotationQueryOptionsPB}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:common.protobuf.AnnotationQueryOptionsPB)
        com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPBOrBuilder {
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        // Same descriptor object as the message uses.
        return ComplexQueryOptionsProto.internal_static_common_protobuf_AnnotationQueryOptionsPB_descriptor;
      }

      @SuppressWarnings({"rawtypes"})
      protected com.google.protobuf.MapFieldReflectionAccessor internalGetMapFieldReflection(
          int number) {
        // Read-only reflection access to the single map, field 2; other numbers throw.
        switch (number) {
          case 2:
            return internalGetExtendedProperties();
          default:
            throw new RuntimeException(
                "Invalid map field number: " + number);
        }
      }
      @SuppressWarnings({"rawtypes"})
      protected com.google.protobuf.MapFieldReflectionAccessor internalGetMutableMapFieldReflection(
          int number) {
        // Mutable reflection access to field 2, which also sets builder bit 0x2.
        switch (number) {
          case 2:
            return internalGetMutableExtendedProperties();
          default:
            throw new RuntimeException(
                "Invalid map field number: " + number);
        }
      }
      @java.lang.Override
      protected com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
          internalGetFieldAccessorTable() {
        // Shares the message's accessor table.
        return ComplexQueryOptionsProto.internal_static_common_protobuf_AnnotationQueryOptionsPB_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB.class, com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB.Builder.class);
      }

      // Construct using com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB.newBuilder()
      private Builder() {
        // Top-level builder; only field-builder setup depends on the runtime flag.
        maybeForceBuilderInitialization();
      }

      private Builder(
          com.google.protobuf.GeneratedMessageV3.BuilderParent parent) {
        super(parent);
        // Parent is set before any field builder is created so they can report changes upward.
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        // When the runtime flag is on, time range, type filter and keys move into field builders
        // at once.
        if (com.google.protobuf.GeneratedMessageV3
                .alwaysUseFieldBuilders) {
          getTimeRangeFieldBuilder();
          getTypeFilterFieldBuilder();
          getKeysFieldBuilder();
        }
      }
      @java.lang.Override
      public Builder clear() {
        // Resets all fields; the base clear also drops unknown fields.
        super.clear();
        // Zeroes presence; the mutable map getter below sets bit 0x2 again, so the now empty map
        // is still copied on the next build.
        bitField0_ = 0;
        timeRange_ = null;
        // Disposing a live nested builder ensures later access starts from the cleared value.
        if (timeRangeBuilder_ != null) {
          timeRangeBuilder_.dispose();
          timeRangeBuilder_ = null;
        }
        internalGetMutableExtendedProperties().clear();
        returnSize_ = 0;
        // The type filter is reset in both plain and builder storage, like the time range.
        typeFilter_ = null;
        if (typeFilterBuilder_ != null) {
          typeFilterBuilder_.dispose();
          typeFilterBuilder_ = null;
        }
        // List mode reverts to the shared empty list; builder mode clears the field builder and
        // nulls keys_.
        if (keysBuilder_ == null) {
          keys_ = java.util.Collections.emptyList();
        } else {
          keys_ = null;
          keysBuilder_.clear();
        }
        // Clears the keys mutable flag so the next add copies into a new list rather than writing
        // into the immutable empty list.
        bitField0_ = (bitField0_ & ~0x00000010);
        return this;
      }

      @java.lang.Override
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        // Descriptor lookup for reflection on this builder.
        return ComplexQueryOptionsProto.internal_static_common_protobuf_AnnotationQueryOptionsPB_descriptor;
      }

      @java.lang.Override
      public com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB getDefaultInstanceForType() {
        // Shared empty AnnotationQueryOptionsPB.
        return com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB.getDefaultInstance();
      }

      @java.lang.Override
      public com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB build() {
        // isInitialized is always true here, so build never throws for missing fields.
        com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @java.lang.Override
      public com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB buildPartial() {
        // The result is created first so the helpers below can fill its private fields.
        com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB result = new com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB(this);
        // Keys are always copied because they have no message presence bit.
        buildPartialRepeatedFields(result);
        // Skipped when no bit is set, leaving every optional field and the map at its default.
        if (bitField0_ != 0) { buildPartial0(result); }
        // Records that state was handed out so the next edit notifies the parent again.
        onBuilt();
        return result;
      }

      private void buildPartialRepeatedFields(com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB result) {
        // In list mode the built message must not share a list this builder can still change.
        if (keysBuilder_ == null) {
          // Bit 0x10 means keys_ is privately owned; it is wrapped unmodifiable and the bit
          // cleared so later edits copy first.
          if (((bitField0_ & 0x00000010) != 0)) {
            keys_ = java.util.Collections.unmodifiableList(keys_);
            bitField0_ = (bitField0_ & ~0x00000010);
          }
          // Without bit 0x10 the list is already shared or immutable and passes through unchanged.
          result.keys_ = keys_;
        } else {
          // Builder mode builds the list, including any nested key builders.
          result.keys_ = keysBuilder_.build();
        }
      }

      private void buildPartial0(com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB result) {
        // Translates builder bits to message bits: builder 0x1, 0x4 and 0x8 (0xD) become message
        // 0x1, 0x2 and 0x4 (0x7); builder bit 0x2 only gates the map copy.
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          // Builds the time range from its field builder if one exists, otherwise shares the
          // stored value.
          result.timeRange_ = timeRangeBuilder_ == null
              ? timeRange_
              : timeRangeBuilder_.build();
          to_bitField0_ |= 0x00000001;
        }
        if (((from_bitField0_ & 0x00000002) != 0)) {
          // Freezes the map into the message only when bit 0x2 is set.
          result.extendedProperties_ = internalGetExtendedProperties().build(
              ExtendedPropertiesDefaultEntryHolder.defaultEntry);
        }
        if (((from_bitField0_ & 0x00000004) != 0)) {
          // returnSize copied and marked present only under builder bit 0x4.
          result.returnSize_ = returnSize_;
          to_bitField0_ |= 0x00000002;
        }
        if (((from_bitField0_ & 0x00000008) != 0)) {
          // Type filter taken from its field builder or the stored value, then marked with message
          // bit 0x4.
          result.typeFilter_ = typeFilterBuilder_ == null
              ? typeFilter_
              : typeFilterBuilder_.build();
          to_bitField0_ |= 0x00000004;
        }
        // OR keeps bits already on the result, which starts at 0.
        result.bitField0_ |= to_bitField0_;
      }

      @java.lang.Override
      public Builder clone() {
        // This and the following overrides only narrow the return type and delegate to the base
        // class.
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
        // Same type uses the typed merge; any other message uses the base descriptor-driven merge.
        if (other instanceof com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB) {
          return mergeFrom((com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB other) {
        // Merging the default instance is a no-op, detected by identity.
        if (other == com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB.getDefaultInstance()) return this;
        // A present time range is merged field by field.
        if (other.hasTimeRange()) {
          mergeTimeRange(other.getTimeRange());
        }
        // Other's map entries are added, replacing values for repeated keys.
        internalGetMutableExtendedProperties().mergeFrom(
            other.internalGetExtendedProperties());
        // Bit 0x2 is set even when other's map is empty, so the map is copied on the next build.
        bitField0_ |= 0x00000002;
        // returnSize is overwritten only when other set it explicitly.
        if (other.hasReturnSize()) {
          setReturnSize(other.getReturnSize());
        }
        // A present type filter is merged field by field into any existing one.
        if (other.hasTypeFilter()) {
          mergeTypeFilter(other.getTypeFilter());
        }
        // List mode appends other's keys after this builder's.
        if (keysBuilder_ == null) {
          if (!other.keys_.isEmpty()) {
            // An empty list here is replaced by other's immutable list without copying, and the
            // mutable flag is cleared.
            if (keys_.isEmpty()) {
              keys_ = other.keys_;
              bitField0_ = (bitField0_ & ~0x00000010);
            } else {
              // A non-empty list is made private before appending, leaving other's list untouched.
              ensureKeysIsMutable();
              keys_.addAll(other.keys_);
            }
            onChanged();
          }
        } else {
          if (!other.keys_.isEmpty()) {
            // An empty field builder is dropped so other's list can be shared.
            if (keysBuilder_.isEmpty()) {
              keysBuilder_.dispose();
              keysBuilder_ = null;
              keys_ = other.keys_;
              bitField0_ = (bitField0_ & ~0x00000010);
              // The field builder is recreated only when the runtime flag requires builders.
              keysBuilder_ = 
                com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders ?
                   getKeysFieldBuilder() : null;
            } else {
              // A non-empty field builder appends other's keys after its entries.
              keysBuilder_.addAllMessages(other.keys_);
            }
          }
        }
        // Unknown fields from other are merged in.
        this.mergeUnknownFields(other.getUnknownFields());
        // One notification for the whole merge.
        onChanged();
        return this;
      }

      @java.lang.Override
      public final boolean isInitialized() {
        // No required fields, so the builder always reports initialized.
        return true;
      }

      @java.lang.Override
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // A null registry is rejected before reading.
        if (extensionRegistry == null) {
          throw new java.lang.NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            // Tag 0 marks end of input; other tags encode field number times 8 plus wire type.
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              case 10: {
                // Tag 10, field 1: parsed into the time range's nested builder, so a repeated
                // occurrence merges.
                input.readMessage(
                    getTimeRangeFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000001;
                break;
              } // case 10
              // Tag 18, field 2: one map entry per occurrence.
              case 18: {
                com.google.protobuf.MapEntry<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB>
                extendedProperties__ = input.readMessage(
                    ExtendedPropertiesDefaultEntryHolder.defaultEntry.getParserForType(),
                    extensionRegistry);
                // Later entries with the same key replace earlier ones.
                internalGetMutableExtendedProperties().ensureBuilderMap().put(
                    extendedProperties__.getKey(), extendedProperties__.getValue());
                bitField0_ |= 0x00000002;
                break;
              } // case 18
              // Tag 24 is field 3 as a varint; later occurrences overwrite.
              case 24: {
                returnSize_ = input.readInt32();
                bitField0_ |= 0x00000004;
                break;
              } // case 24
              // Tag 34 here is field 4 as a nested TypeFilterPB, parsed into its field builder and
              // merged if repeated, unlike the metadata type where 34 is a map entry.
              case 34: {
                input.readMessage(
                    getTypeFilterFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000008;
                break;
              } // case 34
              // Tag 42, field 5: each occurrence appends one AnnotationQueryKeyPB in input order.
              case 42: {
                com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB m =
                    input.readMessage(
                        com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB.parser(),
                        extensionRegistry);
                // Appends to whichever storage is active.
                if (keysBuilder_ == null) {
                  ensureKeysIsMutable();
                  keys_.add(m);
                } else {
                  keysBuilder_.addMessage(m);
                }
                break;
              } // case 42
              default: {
                // Unrecognized tags are kept as unknown fields; an end-group tag ends parsing.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // A wrapped IOException is rethrown as itself.
          throw e.unwrapIOException();
        } finally {
          // Runs on failure too, so the parent learns about data merged before the error.
          onChanged();
        } // finally
        return this;
      }
      /**
       * Builder presence bits: 0x1 timeRange, 0x2 extendedProperties touched, 0x4 returnSize, 0x8
       * typeFilter, 0x10 keys_ is a privately owned ArrayList.
       */
      private int bitField0_;

      /**
       * Holds the time range until a field builder takes it over; then it stays null.
       */
      private com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB timeRange_;
      /**
       * Lazily created; at most one of timeRange_ and this holds the value.
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB, com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB.Builder, com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePBOrBuilder> timeRangeBuilder_;
      /**
       * <pre>
       * optional
       * </pre>
       *
       * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
       * @return Whether the timeRange field is set.
       */
      public boolean hasTimeRange() {
        // Builder bit 0x1 becomes message bit 0x1.
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <pre>
       * optional
       * </pre>
       *
       * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
       * @return The timeRange.
       */
      public com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB getTimeRange() {
        // Reads from whichever storage owns the value, defaulting when unset.
        if (timeRangeBuilder_ == null) {
          return timeRange_ == null ? com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB.getDefaultInstance() : timeRange_;
        } else {
          return timeRangeBuilder_.getMessage();
        }
      }
      /**
       * <pre>
       * optional
       * </pre>
       *
       * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
       */
      public Builder setTimeRange(com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB value) {
        // Null is rejected in plain mode; builder mode hands the value to setMessage.
        if (timeRangeBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          timeRange_ = value;
        } else {
          timeRangeBuilder_.setMessage(value);
        }
        // Marks present even when value equals the default.
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * optional
       * </pre>
       *
       * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
       */
      public Builder setTimeRange(
          com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB.Builder builderForValue) {
        if (timeRangeBuilder_ == null) {
          // builderForValue is built now; later edits to it are not seen here.
          timeRange_ = builderForValue.build();
        } else {
          timeRangeBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * optional
       * </pre>
       *
       * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
       */
      public Builder mergeTimeRange(com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB value) {
        // Merges field by field only when a non-default time range is present; otherwise stores
        // the incoming value directly.
        if (timeRangeBuilder_ == null) {
          if (((bitField0_ & 0x00000001) != 0) &&
            timeRange_ != null &&
            timeRange_ != com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB.getDefaultInstance()) {
            // getTimeRangeBuilder moves the value into a field builder and sets bit 0x1 before
            // merging.
            getTimeRangeBuilder().mergeFrom(value);
          } else {
            timeRange_ = value;
          }
        } else {
          timeRangeBuilder_.mergeFrom(value);
        }
        // Bit and notification applied here when a value is stored in timeRange_.
        if (timeRange_ != null) {
          bitField0_ |= 0x00000001;
          onChanged();
        }
        return this;
      }
      /**
       * <pre>
       * optional
       * </pre>
       *
       * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
       */
      public Builder clearTimeRange() {
        // Clears presence, value and nested builder, so field 1 is no longer written.
        bitField0_ = (bitField0_ & ~0x00000001);
        timeRange_ = null;
        if (timeRangeBuilder_ != null) {
          timeRangeBuilder_.dispose();
          timeRangeBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <pre>
       * optional
       * </pre>
       *
       * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
       */
      public com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB.Builder getTimeRangeBuilder() {
        // Requesting the nested builder marks the field present even without edits.
        bitField0_ |= 0x00000001;
        onChanged();
        return getTimeRangeFieldBuilder().getBuilder();
      }
      /**
       * <pre>
       * optional
       * </pre>
       *
       * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
       */
      public com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePBOrBuilder getTimeRangeOrBuilder() {
        // Prefers the live builder view so uncommitted nested edits are visible.
        if (timeRangeBuilder_ != null) {
          return timeRangeBuilder_.getMessageOrBuilder();
        } else {
          return timeRange_ == null ?
              com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB.getDefaultInstance() : timeRange_;
        }
      }
      /**
       * <pre>
       * optional
       * </pre>
       *
       * <code>optional .common.protobuf.TimeRangePB timeRange = 1;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB, com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB.Builder, com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePBOrBuilder> 
          getTimeRangeFieldBuilder() {
        // Seeds the field builder with the current value and this builder as parent, then nulls
        // timeRange_ since ownership moved.
        if (timeRangeBuilder_ == null) {
          timeRangeBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB, com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB.Builder, com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePBOrBuilder>(
                  getTimeRange(),
                  getParentForChildren(),
                  isClean());
          timeRange_ = null;
        }
        return timeRangeBuilder_;
      }

      /**
       * Converts map values stored as builders into messages on demand, returning messages
       * unchanged.
       */
      private static final class ExtendedPropertiesConverter implements com.google.protobuf.MapFieldBuilder.Converter<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPBOrBuilder, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> {
        @java.lang.Override
        public com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB build(com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPBOrBuilder val) {
          if (val instanceof com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB) { return (com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB) val; }
          return ((com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB.Builder) val).build();
        }

        @java.lang.Override
          public com.google.protobuf.MapEntry<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> defaultEntry() {
          // Same entry prototype the message uses for this map.
          return ExtendedPropertiesDefaultEntryHolder.defaultEntry;
        }
      };
      /**
       * Stateless, so one shared instance serves all builders.
       */
      private static final ExtendedPropertiesConverter extendedPropertiesConverter = new ExtendedPropertiesConverter();

      /**
       * Null until first mutation.
       */
      private com.google.protobuf.MapFieldBuilder<
          java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPBOrBuilder, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB.Builder> extendedProperties_;
      private com.google.protobuf.MapFieldBuilder<
              java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPBOrBuilder, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB.Builder> 
          internalGetExtendedProperties() {
        // Reads get a throwaway empty builder, so they neither allocate lasting state nor set bit
        // 0x2.
        if (extendedProperties_ == null) {
          return new com.google.protobuf.MapFieldBuilder<>(extendedPropertiesConverter);
        }
        return extendedProperties_;
      }
      private com.google.protobuf.MapFieldBuilder<
              java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPBOrBuilder, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB.Builder> 
          internalGetMutableExtendedProperties() {
        // First mutation creates the map builder and sets bit 0x2.
        if (extendedProperties_ == null) {
          extendedProperties_ = new com.google.protobuf.MapFieldBuilder<>(extendedPropertiesConverter);
        }
        bitField0_ |= 0x00000002;
        onChanged();
        return extendedProperties_;
      }
      public int getExtendedPropertiesCount() {
        // Entry count from the builder-side map.
        return internalGetExtendedProperties().ensureBuilderMap().size();
      }
      /**
       * <pre>
       * extended properties
       * </pre>
       *
       * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
       */
      @java.lang.Override
      public boolean containsExtendedProperties(
          java.lang.String key) {
        // Null key throws.
        if (key == null) { throw new NullPointerException("map key"); }
        return internalGetExtendedProperties().ensureBuilderMap()
            .containsKey(key);
      }
      /**
       * Use {@link #getExtendedPropertiesMap()} instead.
       */
      @java.lang.Override
      @java.lang.Deprecated
      public java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> getExtendedProperties() {
        // Deprecated alias.
        return getExtendedPropertiesMap();
      }
      /**
       * <pre>
       * extended properties
       * </pre>
       *
       * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
       */
      @java.lang.Override
      public java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> getExtendedPropertiesMap() {
        // Immutable snapshot with builder values built.
        return internalGetExtendedProperties().getImmutableMap();
      }
      /**
       * <pre>
       * extended properties
       * </pre>
       *
       * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
       */
      @java.lang.Override

      public com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB getExtendedPropertiesOrDefault(
          java.lang.String key,
          com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB defaultValue) {
        if (key == null) { throw new NullPointerException("map key"); }
        // Goes through the mutable getter, so this read also sets bit 0x2 and calls onChanged.
        java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPBOrBuilder> map = internalGetMutableExtendedProperties().ensureBuilderMap();
        return map.containsKey(key) ? extendedPropertiesConverter.build(map.get(key)) : defaultValue;
      }
      /**
       * <pre>
       * extended properties
       * </pre>
       *
       * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
       */
      @java.lang.Override

      public com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB getExtendedPropertiesOrThrow(
          java.lang.String key) {
        if (key == null) { throw new NullPointerException("map key"); }
        // Also a mutable-getter read; missing keys then throw below.
        java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPBOrBuilder> map = internalGetMutableExtendedProperties().ensureBuilderMap();
        if (!map.containsKey(key)) {
          throw new java.lang.IllegalArgumentException();
        }
        return extendedPropertiesConverter.build(map.get(key));
      }
      public Builder clearExtendedProperties() {
        // Clears bit 0x2 and then empties the map via the mutable getter.
        bitField0_ = (bitField0_ & ~0x00000002);
        internalGetMutableExtendedProperties().clear();
        return this;
      }
      /**
       * <pre>
       * extended properties
       * </pre>
       *
       * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
       */
      public Builder removeExtendedProperties(
          java.lang.String key) {
        // Null key throws; an absent key is a no-op.
        if (key == null) { throw new NullPointerException("map key"); }
        internalGetMutableExtendedProperties().ensureBuilderMap()
            .remove(key);
        return this;
      }
      /**
       * Use alternate mutation accessors instead.
       */
      @java.lang.Deprecated
      public java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB>
          getMutableExtendedProperties() {
        // Deprecated message-valued mutable view.
        bitField0_ |= 0x00000002;
        return internalGetMutableExtendedProperties().ensureMessageMap();
      }
      /**
       * <pre>
       * extended properties
       * </pre>
       *
       * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
       */
      public Builder putExtendedProperties(
          java.lang.String key,
          com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB value) {
        if (key == null) { throw new NullPointerException("map key"); }
        // Rejects null keys and null values separately.
        if (value == null) { throw new NullPointerException("map value"); }
        internalGetMutableExtendedProperties().ensureBuilderMap()
            .put(key, value);
        // Marks the map for copying on the next build.
        bitField0_ |= 0x00000002;
        return this;
      }
      /**
       * <pre>
       * extended properties
       * </pre>
       *
       * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
       */
      public Builder putAllExtendedProperties(
          java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> values) {
        // Validates all entries before inserting any.
        for (java.util.Map.Entry<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB> e : values.entrySet()) {
          if (e.getKey() == null || e.getValue() == null) {
            throw new NullPointerException();
          }
        }
        internalGetMutableExtendedProperties().ensureBuilderMap()
            .putAll(values);
        bitField0_ |= 0x00000002;
        return this;
      }
      /**
       * <pre>
       * extended properties
       * </pre>
       *
       * <code>map&lt;string, .common.protobuf.GenericObjectPB&gt; extendedProperties = 2;</code>
       */
      public com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB.Builder putExtendedPropertiesBuilderIfAbsent(
          java.lang.String key) {
        // Creates a builder entry for a missing key or converts a stored message to its builder,
        // so edits through the returned builder land in the map.
        java.util.Map<java.lang.String, com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPBOrBuilder> builderMap = internalGetMutableExtendedProperties().ensureBuilderMap();
        com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPBOrBuilder entry = builderMap.get(key);
        if (entry == null) {
          entry = com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB.newBuilder();
          builderMap.put(key, entry);
        }
        if (entry instanceof com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB) {
          entry = ((com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB) entry).toBuilder();
          builderMap.put(key, entry);
        }
        return (com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB.Builder) entry;
      }

      /**
       * Builder copy of returnSize, meaningful when bit 0x4 is set.
       */
      private int returnSize_ ;
      /**
       * <pre>
       * optional
       * </pre>
       *
       * <code>optional int32 returnSize = 3;</code>
       * @return Whether the returnSize field is set.
       */
      @java.lang.Override
      public boolean hasReturnSize() {
        // Builder bit 0x4 maps to message bit 0x2.
        return ((bitField0_ & 0x00000004) != 0);
      }
      /**
       * <pre>
       * optional
       * </pre>
       *
       * <code>optional int32 returnSize = 3;</code>
       * @return The returnSize.
       */
      @java.lang.Override
      public int getReturnSize() {
        return returnSize_;
      }
      /**
       * <pre>
       * optional
       * </pre>
       *
       * <code>optional int32 returnSize = 3;</code>
       * @param value The returnSize to set.
       * @return This builder for chaining.
       */
      public Builder setReturnSize(int value) {

        // Accepts any int, including 0 and negatives, and marks it present.
        returnSize_ = value;
        bitField0_ |= 0x00000004;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * optional
       * </pre>
       *
       * <code>optional int32 returnSize = 3;</code>
       * @return This builder for chaining.
       */
      public Builder clearReturnSize() {
        // Resets presence and value together.
        bitField0_ = (bitField0_ & ~0x00000004);
        returnSize_ = 0;
        onChanged();
        return this;
      }

      /**
       * Holds the type filter until a field builder takes it over.
       */
      private com.garvozo.historian.common.protobuf.TypeFilterProto.TypeFilterPB typeFilter_;
      /**
       * Lazily created nested builder for the type filter; when present, typeFilter_ is null.
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          com.garvozo.historian.common.protobuf.TypeFilterProto.TypeFilterPB, com.garvozo.historian.common.protobuf.TypeFilterProto.TypeFilterPB.Builder, com.garvozo.historian.common.protobuf.TypeFilterProto.TypeFilterPBOrBuilder> typeFilterBuilder_;
      /**
       * <pre>
       * type filter
       * </pre>
       *
       * <code>optional .common.protobuf.TypeFilterPB typeFilter = 4;</code>
       * @return Whether the typeFilter field is set.
       */
      public boolean hasTypeFilter() {
        // Builder bit 0x8 for the type filter; buildPartial0 turns it into message bit 0x4.
        return ((bitField0_ & 0x00000008) != 0);
      }
      /**
       * <pre>
       * type filter
       * </pre>
       *
       * <code>optional .common.protobuf.TypeFilterPB typeFilter = 4;</code>
       * @return The typeFilter.
       */
      public com.garvozo.historian.common.protobuf.TypeFilterProto.TypeFilterPB getTypeFilter() {
        // Reads from the active storage, defaulting to the TypeFilterPB default instance.
        if (typeFilterBuilder_ == null) {
          return typeFilter_ == null ? com.garvozo.historian.common.protobuf.TypeFilterProto.TypeFilterPB.getDefaultInstance() : typeFilter_;
        } else {
          return typeFilterBuilder_.getMessage();
        }
      }
      /**
       * <pre>
       * type filter
       * </pre>
       *
       * <code>optional .common.protobuf.TypeFilterPB typeFilter = 4;</code>
       */
      public Builder setTypeFilter(com.garvozo.historian.common.protobuf.TypeFilterProto.TypeFilterPB value) {
        // Null rejected in plain mode; builder mode delegates to setMessage.
        if (typeFilterBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          typeFilter_ = value;
        } else {
          typeFilterBuilder_.setMessage(value);
        }
        // Marks the type filter present regardless of its content.
        bitField0_ |= 0x00000008;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * type filter
       * </pre>
       *
       * <code>optional .common.protobuf.TypeFilterPB typeFilter = 4;</code>
       */
      public Builder setTypeFilter(
          com.garvozo.historian.common.protobuf.TypeFilterProto.TypeFilterPB.Builder builderForValue) {
        if (typeFilterBuilder_ == null) {
          // Stores a built snapshot; later edits to builderForValue are not seen.
          typeFilter_ = builderForValue.build();
        } else {
          typeFilterBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000008;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * type filter
       * </pre>
       *
       * <code>optional .common.protobuf.TypeFilterPB typeFilter = 4;</code>
       */
      public Builder mergeTypeFilter(com.garvozo.historian.common.protobuf.TypeFilterProto.TypeFilterPB value) {
        // Merges field by field only into a present, non-default type filter; otherwise the
        // incoming value is stored as is.
        if (typeFilterBuilder_ == null) {
          if (((bitField0_ & 0x00000008) != 0) &&
            typeFilter_ != null &&
            typeFilter_ != com.garvozo.historian.common.protobuf.TypeFilterProto.TypeFilterPB.getDefaultInstance()) {
            // getTypeFilterBuilder moves the value into a field builder and sets bit 0x8 before
            // merging.
            getTypeFilterBuilder().mergeFrom(value);
          } else {
            typeFilter_ = value;
          }
        } else {
          typeFilterBuilder_.mergeFrom(value);
        }
        // Bit and notification applied here when a value is stored in typeFilter_.
        if (typeFilter_ != null) {
          bitField0_ |= 0x00000008;
          onChanged();
        }
        return this;
      }
      /**
       * <pre>
       * type filter
       * </pre>
       *
       * <code>optional .common.protobuf.TypeFilterPB typeFilter = 4;</code>
       */
      public Builder clearTypeFilter() {
        // Clears presence, value and nested builder, so field 4 is no longer written.
        bitField0_ = (bitField0_ & ~0x00000008);
        typeFilter_ = null;
        if (typeFilterBuilder_ != null) {
          typeFilterBuilder_.dispose();
          typeFilterBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <pre>
       * type filter
       * </pre>
       *
       * <code>optional .common.protobuf.TypeFilterPB typeFilter = 4;</code>
       */
      public com.garvozo.historian.common.protobuf.TypeFilterProto.TypeFilterPB.Builder getTypeFilterBuilder() {
        // Requesting the nested builder marks the type filter present even without edits.
        bitField0_ |= 0x00000008;
        onChanged();
        return getTypeFilterFieldBuilder().getBuilder();
      }
      /**
       * <pre>
       * type filter
       * </pre>
       *
       * <code>optional .common.protobuf.TypeFilterPB typeFilter = 4;</code>
       */
      public com.garvozo.historian.common.protobuf.TypeFilterProto.TypeFilterPBOrBuilder getTypeFilterOrBuilder() {
        // Prefers the live builder view when one exists.
        if (typeFilterBuilder_ != null) {
          return typeFilterBuilder_.getMessageOrBuilder();
        } else {
          return typeFilter_ == null ?
              com.garvozo.historian.common.protobuf.TypeFilterProto.TypeFilterPB.getDefaultInstance() : typeFilter_;
        }
      }
      /**
       * <pre>
       * type filter
       * </pre>
       *
       * <code>optional .common.protobuf.TypeFilterPB typeFilter = 4;</code>
       */
      private com.google.protobuf.SingleFieldBuilderV3<
          com.garvozo.historian.common.protobuf.TypeFilterProto.TypeFilterPB, com.garvozo.historian.common.protobuf.TypeFilterProto.TypeFilterPB.Builder, com.garvozo.historian.common.protobuf.TypeFilterProto.TypeFilterPBOrBuilder> 
          getTypeFilterFieldBuilder() {
        // Seeds the field builder with the current type filter and this builder as parent, then
        // nulls typeFilter_.
        if (typeFilterBuilder_ == null) {
          typeFilterBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
              com.garvozo.historian.common.protobuf.TypeFilterProto.TypeFilterPB, com.garvozo.historian.common.protobuf.TypeFilterProto.TypeFilterPB.Builder, com.garvozo.historian.common.protobuf.TypeFilterProto.TypeFilterPBOrBuilder>(
                  getTypeFilter(),
                  getParentForChildren(),
                  isClean());
          typeFilter_ = null;
        }
        return typeFilterBuilder_;
      }

      /**
       * Starts as the shared immutable empty list with bit 0x10 clear.
       */
      private java.util.List<com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB> keys_ =
        java.util.Collections.emptyList();
      /**
       * Copy-on-write: a shared or immutable list is copied into a new ArrayList and bit 0x10 set
       * before the first write.
       */
      private void ensureKeysIsMutable() {
        if (!((bitField0_ & 0x00000010) != 0)) {
          keys_ = new java.util.ArrayList<com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB>(keys_);
          bitField0_ |= 0x00000010;
         }
      }

      /**
       * Once created, owns the keys and keys_ becomes null.
       */
      private com.google.protobuf.RepeatedFieldBuilderV3<
          com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB, com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB.Builder, com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPBOrBuilder> keysBuilder_;

      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.AnnotationQueryKeyPB keys = 5;</code>
       */
      public java.util.List<com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB> getKeysList() {
        if (keysBuilder_ == null) {
          // Unmodifiable wrapper so callers cannot bypass onChanged or the mutable flag.
          return java.util.Collections.unmodifiableList(keys_);
        } else {
          return keysBuilder_.getMessageList();
        }
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.AnnotationQueryKeyPB keys = 5;</code>
       */
      public int getKeysCount() {
        if (keysBuilder_ == null) {
          // Count from the active storage.
          return keys_.size();
        } else {
          return keysBuilder_.getCount();
        }
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.AnnotationQueryKeyPB keys = 5;</code>
       */
      public com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB getKeys(int index) {
        if (keysBuilder_ == null) {
          // Out-of-range index throws in either mode.
          return keys_.get(index);
        } else {
          return keysBuilder_.getMessage(index);
        }
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.AnnotationQueryKeyPB keys = 5;</code>
       */
      public Builder setKeys(
          int index, com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB value) {
        if (keysBuilder_ == null) {
          // Null rejected, list made private, element replaced.
          if (value == null) {
            throw new NullPointerException();
          }
          ensureKeysIsMutable();
          keys_.set(index, value);
          onChanged();
        } else {
          keysBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.AnnotationQueryKeyPB keys = 5;</code>
       */
      public Builder setKeys(
          int index, com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB.Builder builderForValue) {
        if (keysBuilder_ == null) {
          ensureKeysIsMutable();
          // Stores a built snapshot of the given builder.
          keys_.set(index, builderForValue.build());
          onChanged();
        } else {
          keysBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.AnnotationQueryKeyPB keys = 5;</code>
       */
      public Builder addKeys(com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB value) {
        if (keysBuilder_ == null) {
          // Null rejected, then appended after copy-on-write.
          if (value == null) {
            throw new NullPointerException();
          }
          ensureKeysIsMutable();
          keys_.add(value);
          onChanged();
        } else {
          keysBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.AnnotationQueryKeyPB keys = 5;</code>
       */
      public Builder addKeys(
          int index, com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB value) {
        if (keysBuilder_ == null) {
          // Inserts at index, shifting later keys; an index above size throws.
          if (value == null) {
            throw new NullPointerException();
          }
          ensureKeysIsMutable();
          keys_.add(index, value);
          onChanged();
        } else {
          keysBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.AnnotationQueryKeyPB keys = 5;</code>
       */
      public Builder addKeys(
          com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB.Builder builderForValue) {
        if (keysBuilder_ == null) {
          ensureKeysIsMutable();
          // Appends a built snapshot.
          keys_.add(builderForValue.build());
          onChanged();
        } else {
          keysBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.AnnotationQueryKeyPB keys = 5;</code>
       */
      public Builder addKeys(
          int index, com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB.Builder builderForValue) {
        if (keysBuilder_ == null) {
          ensureKeysIsMutable();
          // Inserts a built snapshot at index.
          keys_.add(index, builderForValue.build());
          onChanged();
        } else {
          keysBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.AnnotationQueryKeyPB keys = 5;</code>
       */
      public Builder addAllKeys(
          java.lang.Iterable<? extends com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB> values) {
        if (keysBuilder_ == null) {
          ensureKeysIsMutable();
          // Appends every element of values to the private list.
          com.google.protobuf.AbstractMessageLite.Builder.addAll(
              values, keys_);
          onChanged();
        } else {
          keysBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.AnnotationQueryKeyPB keys = 5;</code>
       */
      public Builder clearKeys() {
        if (keysBuilder_ == null) {
          // Back to the shared empty list with the mutable flag cleared.
          keys_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000010);
          onChanged();
        } else {
          // Empties the field builder but keeps it.
          keysBuilder_.clear();
        }
        return this;
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.AnnotationQueryKeyPB keys = 5;</code>
       */
      public Builder removeKeys(int index) {
        if (keysBuilder_ == null) {
          // Copies a shared list before removing, so no other message is affected.
          ensureKeysIsMutable();
          keys_.remove(index);
          onChanged();
        } else {
          keysBuilder_.remove(index);
        }
        return this;
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.AnnotationQueryKeyPB keys = 5;</code>
       */
      public com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB.Builder getKeysBuilder(
          int index) {
        // Forces builder mode and returns an editable builder for the key at index.
        return getKeysFieldBuilder().getBuilder(index);
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.AnnotationQueryKeyPB keys = 5;</code>
       */
      public com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPBOrBuilder getKeysOrBuilder(
          int index) {
        if (keysBuilder_ == null) {
          // Stored message in list mode, live builder view in builder mode.
          return keys_.get(index);  } else {
          return keysBuilder_.getMessageOrBuilder(index);
        }
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.AnnotationQueryKeyPB keys = 5;</code>
       */
      public java.util.List<? extends com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPBOrBuilder> 
           getKeysOrBuilderList() {
        if (keysBuilder_ != null) {
          // Reflects uncommitted nested edits in builder mode.
          return keysBuilder_.getMessageOrBuilderList();
        } else {
          return java.util.Collections.unmodifiableList(keys_);
        }
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.AnnotationQueryKeyPB keys = 5;</code>
       */
      public com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB.Builder addKeysBuilder() {
        // Appends a new default AnnotationQueryKeyPB builder, switching to builder mode.
        return getKeysFieldBuilder().addBuilder(
            com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB.getDefaultInstance());
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.AnnotationQueryKeyPB keys = 5;</code>
       */
      public com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB.Builder addKeysBuilder(
          int index) {
        // Inserts a new default key builder at index.
        return getKeysFieldBuilder().addBuilder(
            index, com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB.getDefaultInstance());
      }
      /**
       * <pre>
       * keys
       * </pre>
       *
       * <code>repeated .common.protobuf.AnnotationQueryKeyPB keys = 5;</code>
       */
      public java.util.List<com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB.Builder> 
           getKeysBuilderList() {
        // Per-element builder list, forcing builder mode.
        return getKeysFieldBuilder().getBuilderList();
      }
      private com.google.protobuf.RepeatedFieldBuilderV3<
          com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB, com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB.Builder, com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPBOrBuilder> 
          getKeysFieldBuilder() {
        // Tells the field builder whether keys_ is privately owned via bit 0x10, then nulls keys_
        // because ownership moved.
        if (keysBuilder_ == null) {
          keysBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
              com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB, com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB.Builder, com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPBOrBuilder>(
                  keys_,
                  ((bitField0_ & 0x00000010) != 0),
                  getParentForChildren(),
                  isClean());
          keys_ = null;
        }
        return keysBuilder_;
      }
      @java.lang.Override
      public final Builder setUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
        // Final delegate for unknown-field replacement.
        return super.setUnknownFields(unknownFields);
      }

      @java.lang.Override
      public final Builder mergeUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:common.protobuf.AnnotationQueryOptionsPB)
    }

    // @@protoc_insertion_point(class_scope:common.protobuf.AnnotationQueryOptionsPB)
    private static final com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB DEFAULT_INSTANCE;
    static {
      // Shared empty instance used by getDefaultInstance, newBuilder and identity checks.
      DEFAULT_INSTANCE = new com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB();
    }

    public static com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB getDefaultInstance() {
      // Always the same instance, comparable with ==.
      return DEFAULT_INSTANCE;
    }

    private static final com.google.protobuf.Parser<AnnotationQueryOptionsPB>
        PARSER = new com.google.protobuf.AbstractParser<AnnotationQueryOptionsPB>() {
      @java.lang.Override
      public AnnotationQueryOptionsPB parsePartialFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        // Each parse starts from a fresh builder.
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // Malformed input carries the partially parsed message on the exception.
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (com.google.protobuf.UninitializedMessageException e) {
          // Missing-field errors become InvalidProtocolBufferException with the partial message.
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          // I/O failures are wrapped the same way.
          throw new com.google.protobuf.InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        // buildPartial avoids an initialization check during parsing.
        return builder.buildPartial();
      }
    };

    public static com.google.protobuf.Parser<AnnotationQueryOptionsPB> parser() {
      // Exposes PARSER for nested parsing and generic callers.
      return PARSER;
    }

    @java.lang.Override
    public com.google.protobuf.Parser<AnnotationQueryOptionsPB> getParserForType() {
      return PARSER;
    }

    @java.lang.Override
    public com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.AnnotationQueryOptionsPB getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Descriptor and accessor table fields for both messages and their map-entry types; all are
   * assigned once in the static block and read by getDescriptor and internalGetFieldAccessorTable.
   */
  private static final com.google.protobuf.Descriptors.Descriptor
    internal_static_common_protobuf_MetadataQueryOptionsPB_descriptor;
  private static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_common_protobuf_MetadataQueryOptionsPB_fieldAccessorTable;
  private static final com.google.protobuf.Descriptors.Descriptor
    internal_static_common_protobuf_MetadataQueryOptionsPB_ExtendedPropertiesEntry_descriptor;
  private static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_common_protobuf_MetadataQueryOptionsPB_ExtendedPropertiesEntry_fieldAccessorTable;
  private static final com.google.protobuf.Descriptors.Descriptor
    internal_static_common_protobuf_MetadataQueryOptionsPB_MetadataPropertyFilterEntry_descriptor;
  private static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_common_protobuf_MetadataQueryOptionsPB_MetadataPropertyFilterEntry_fieldAccessorTable;
  private static final com.google.protobuf.Descriptors.Descriptor
    internal_static_common_protobuf_AnnotationQueryOptionsPB_descriptor;
  private static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_common_protobuf_AnnotationQueryOptionsPB_fieldAccessorTable;
  private static final com.google.protobuf.Descriptors.Descriptor
    internal_static_common_protobuf_AnnotationQueryOptionsPB_ExtendedPropertiesEntry_descriptor;
  private static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_common_protobuf_AnnotationQueryOptionsPB_ExtendedPropertiesEntry_fieldAccessorTable;

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    // Returns the file descriptor built in the static block; the message types' descriptors are
    // looked up from it by index.
    return descriptor;
  }
  /**
   * Assigned once in the static block below.
   */
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // The serialized file descriptor split across string literals; it is handed to the protobuf
    // runtime as is and not read field by field by this code.
    java.lang.String[] descriptorData = {
      "\n+common/protobuf/complex_query_options." +
      "proto\022\017common.protobuf\032 common/protobuf" +
      "/time_range.proto\032$common/protobuf/gener" +
      "ic_object.proto\032!common/protobuf/type_fi" +
      "lter.proto\032(common/protobuf/complex_quer" +
      "y_keys.proto\"\267\004\n\026MetadataQueryOptionsPB\022" +
      "4\n\ttimeRange\030\001 \001(\0132\034.common.protobuf.Ti" +
      "meRangePBH\000\210\001\001\022[\n\022extendedProperties\030\002 \003" +
      "(\0132?.common.protobuf.MetadataQueryOption" +
      "sPB.ExtendedPropertiesEntry\022\027\n\nreturnSiz" +
      "e\030\003 \001(\005H\001\210\001\001\022c\n\026metadataPropertyFilter\030\004" +
      " \003(\0132C.common.protobuf.MetadataQueryOpti" +
      "onsPB.MetadataPropertyFilterEntry\0221\n\004key" +
      "s\030\005 \003(\0132#.common.protobuf.MetadataQueryK" +
      "eyPB\032[\n\027ExtendedPropertiesEntry\022\013\n\003key\030\001" +
      " \001(\t\022/\n\005value\030\002 \001(\0132 .common.protobuf.Ge" +
      "nericObjectPB:\0028\001\032_\n\033MetadataPropertyFil" +
      "terEntry\022\013\n\003key\030\001 \001(\t\022/\n\005value\030\002 \001(\0132 .c" +
      "ommon.protobuf.GenericObjectPB:\0028\001B\014\n\n_t" +
      "imeRangeB\r\n\013_returnSize\"\252\003\n\030AnnotationQue" +
      "ryOptionsPB\0224\n\ttimeRange\030\001 \001(\0132\034.common." +
      "protobuf.TimeRangePBH\000\210\001\001\022]\n\022extendedPro" +
      "perties\030\002 \003(\0132A.common.protobuf.Annotati" +
      "onQueryOptionsPB.ExtendedPropertiesEntry" +
      "\022\027\n\nreturnSize\030\003 \001(\005H\001\210\001\001\0221\n\ntypeFilter\030" +
      "\004 \001(\0132\035.common.protobuf.TypeFilterPB\0223\n\004" +
      "keys\030\005 \003(\0132%.common.protobuf.AnnotationQ" +
      "ueryKeyPB\032[\n\027ExtendedPropertiesEntry\022\013\n\003" +
      "key\030\001 \001(\t\022/\n\005value\030\002 \001(\0132 .common.protob" +
      "uf.GenericObjectPB:\0028\001B\014\n\n_timeRangeB\r\n\013" +
      "_returnSizeBC\n%com.garvozo.h" +
      "istorian.common.protobufB\030ComplexQueryOp" +
      "tionsProtoP\000b\006proto3"
    };
    // Builds the file descriptor, resolving references against the time range, generic object,
    // type filter and query keys descriptors passed in the array.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.garvozo.historian.common.protobuf.TimeRangeProto.getDescriptor(),
          com.garvozo.historian.common.protobuf.GenericObjectProto.getDescriptor(),
          com.garvozo.historian.common.protobuf.TypeFilterProto.getDescriptor(),
          com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.getDescriptor(),
        });
    // Index 0 is MetadataQueryOptionsPB; the order of the getMessageTypes lookups must match the
    // message order in the descriptor data.
    internal_static_common_protobuf_MetadataQueryOptionsPB_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Field names here must match the getter suffixes, for example TimeRange for getTimeRange and
    // hasTimeRange, for reflection to find them.
    internal_static_common_protobuf_MetadataQueryOptionsPB_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_common_protobuf_MetadataQueryOptionsPB_descriptor,
        new java.lang.String[] { "TimeRange", "ExtendedProperties", "ReturnSize", "MetadataPropertyFilter", "Keys", });
    // Nested type 0 of the metadata message is its extendedProperties entry type.
    internal_static_common_protobuf_MetadataQueryOptionsPB_ExtendedPropertiesEntry_descriptor =
      internal_static_common_protobuf_MetadataQueryOptionsPB_descriptor.getNestedTypes().get(0);
    // Map entry types expose just Key and Value.
    internal_static_common_protobuf_MetadataQueryOptionsPB_ExtendedPropertiesEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_common_protobuf_MetadataQueryOptionsPB_ExtendedPropertiesEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    // Nested type 1 is the metadataPropertyFilter entry type.
    internal_static_common_protobuf_MetadataQueryOptionsPB_MetadataPropertyFilterEntry_descriptor =
      internal_static_common_protobuf_MetadataQueryOptionsPB_descriptor.getNestedTypes().get(1);
    internal_static_common_protobuf_MetadataQueryOptionsPB_MetadataPropertyFilterEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_common_protobuf_MetadataQueryOptionsPB_MetadataPropertyFilterEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    // Index 1 is AnnotationQueryOptionsPB.
    internal_static_common_protobuf_AnnotationQueryOptionsPB_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // Accessor names for the annotation type, with TypeFilter in place of the filter map.
    internal_static_common_protobuf_AnnotationQueryOptionsPB_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_common_protobuf_AnnotationQueryOptionsPB_descriptor,
        new java.lang.String[] { "TimeRange", "ExtendedProperties", "ReturnSize", "TypeFilter", "Keys", });
    // The annotation message's only nested type, its extendedProperties entry.
    internal_static_common_protobuf_AnnotationQueryOptionsPB_ExtendedPropertiesEntry_descriptor =
      internal_static_common_protobuf_AnnotationQueryOptionsPB_descriptor.getNestedTypes().get(0);
    internal_static_common_protobuf_AnnotationQueryOptionsPB_ExtendedPropertiesEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_common_protobuf_AnnotationQueryOptionsPB_ExtendedPropertiesEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    com.garvozo.historian.common.protobuf.TimeRangeProto.getDescriptor();
    com.garvozo.historian.common.protobuf.GenericObjectProto.getDescriptor();
    com.garvozo.historian.common.protobuf.TypeFilterProto.getDescriptor();
    com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
