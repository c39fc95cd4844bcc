/*
 * Defines two protocol buffer message types in the common.protobuf package. The first is a key
 * holding only a source path. The second adds an aggregation type and a fill mode to that path.
 * Each message pairs with a mutable Builder: values are assembled in the builder, frozen by build
 * or buildPartial, written with writeTo and read back through a shared static PARSER. A static
 * initializer builds the file descriptor from a serialized schema and the descriptors of three
 * imported files, and every reflective accessor reads the per-message descriptor and accessor
 * table it fills, so that initializer must finish before any message is used. Presence of each
 * field is tracked in a bitField0_ int, one bit per field in field-number order.
 */
package com.garvozo.historian.common.protobuf;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;
import com.garvozo.ignition.common.protocolbuffers.QualifiedPathProto;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Holder class that is never instantiated; it only carries the file descriptor, the per-message
 * descriptors and accessor tables, and the two nested message types with their builders.
 */
public final class DataPointQueryKeysProto {

    private DataPointQueryKeysProto() { }

    /**
     * Descriptor of the first message type in the schema, looked up by index 0 in the static
     * initializer; RawQueryKeyPB and its Builder both return it from getDescriptor.
     */
    private static final Descriptors.Descriptor internal_static_common_protobuf_RawQueryKeyPB_descriptor;
    /**
     * Maps the field name Source onto RawQueryKeyPB's accessor methods for reflective get and set;
     * it binds to the concrete classes lazily through ensureFieldAccessorsInitialized.
     */
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_common_protobuf_RawQueryKeyPB_fieldAccessorTable;
    /**
     * Descriptor of the second message type in the schema, looked up by index 1.
     */
    private static final Descriptors.Descriptor internal_static_common_protobuf_AggregatedQueryKeyPB_descriptor;
    /**
     * Accessor table for AggregatedQueryKeyPB, holding its three field names in field-number
     * order.
     */
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_common_protobuf_AggregatedQueryKeyPB_fieldAccessorTable;

    /**
     * Assigned once in the static initializer and only read afterwards through getDescriptor; the
     * four fields above are derived from it, so it must be set first.
     */
    private static Descriptors.FileDescriptor descriptor;

    static {
        // Serialized schema for this file, kept as concatenated string pieces and passed as-is to
        // the descriptor builder; its bytes must agree with the field numbers and accessor names
        // used throughout this class.
        String[] descriptorData = {
                "\n+common/protobuf/data_point_query_keys" +
                        ".proto\022\017common.protobuf\032$common/protobuf/qualified_path" +
                        ".proto\032&common/protobuf/aggregation_type" +
                        ".proto\032\037common/protobuf/fill_mode.proto\"A\n\rRawQueryKe" +
                        "yPB\0220\n\006source\030\001 \001(\0132 .common.protobuf.Qua" +
                        "lifiedPathPB\"\264\001\n\024AggregatedQueryKeyPB\0220" +
                        "\n\006source\030\001 \001(\0132 .common.protobuf.Qualifie" +
                        "dPathPB\022;\n\017aggregationType\030\002 \001(\0132\".common" +
                        ".protobuf.AggregationTypePB\022-\n\010fillMode\030" +
                        "\003 \001(\0132\033.common.protobuf.FillModePBBB\n%com" +
                        ".garvozo.historian.common.pr" +
                        "otobufB\027DataPointQueryKeysProtoP\000b\006proto3"
        };

        // Builds the file descriptor from the serialized schema together with the descriptors of
        // the three imported files, so that the message-typed fields can resolve their types.
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(
                        descriptorData,
                        new Descriptors.FileDescriptor[] {
                               QualifiedPathProto.getDescriptor(),
                               AggregationTypeProto.getDescriptor(),
                               FillModeProto.getDescriptor(),
                        });

        // Index 0 is the first message declared in the schema; if the message order there changed,
        // these indexes would have to change with it or each class would read the other's
        // descriptor.
        internal_static_common_protobuf_RawQueryKeyPB_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // Source is the camel-case field name from which the library derives method names such as
        // getSource, hasSource and setSource, so renaming those methods would break reflective
        // access.
        internal_static_common_protobuf_RawQueryKeyPB_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_common_protobuf_RawQueryKeyPB_descriptor,
                new String[] { "Source", });
        internal_static_common_protobuf_AggregatedQueryKeyPB_descriptor =
                getDescriptor().getMessageTypes().get(1);
        // The three names are paired with the descriptor's fields by position, so their order must
        // stay 1, 2, 3 as in the schema.
        internal_static_common_protobuf_AggregatedQueryKeyPB_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_common_protobuf_AggregatedQueryKeyPB_descriptor,
                new String[] { "Source", "AggregationType", "FillMode", });
        // Calls each dependency's getDescriptor again after setup, which ensures those classes are
        // initialized before any message here is used.
        QualifiedPathProto.getDescriptor();
        AggregationTypeProto.getDescriptor();
        FillModeProto.getDescriptor();
    }

    /**
     * No extensions are declared in this schema, so registering adds nothing to the registry.
     */
    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

    /**
     * The full registry overload widens to the lite form, so both entry points behave the same.
     */
    public static void registerAllExtensions(
            ExtensionRegistry registry) {
        registerAllExtensions(
                (ExtensionRegistryLite) registry);
    }
    /**
     * Read-only view shared by the message and its Builder, so callers can read a key without
     * caring whether it is frozen or still being assembled.
     */
    public interface RawQueryKeyPBOrBuilder extends
            MessageOrBuilder {

        /**
         * True only when source was explicitly set or parsed, even if it was set to its default
         * value; getSource alone cannot show that, because it never returns null.
         */
        boolean hasSource();
        QualifiedPathProto.QualifiedPathPB getSource();
        QualifiedPathProto.QualifiedPathPBOrBuilder getSourceOrBuilder();
    }
    /**
     * Protobuf type {@code common.protobuf.RawQueryKeyPB}
     */
    public static final class RawQueryKeyPB extends
            GeneratedMessageV3 implements
            RawQueryKeyPBOrBuilder {
        private static final long serialVersionUID = 0L;

        /**
         * Used only by Builder.buildPartial. The base constructor takes the builder's unknown
         * fields, and buildPartial0 copies the declared fields in afterwards.
         */
        private RawQueryKeyPB(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }
        /**
         * Builds the empty form used for DEFAULT_INSTANCE and newInstance: source stays null and
         * bitField0_ stays zero.
         */
        private RawQueryKeyPB() {
        }

        /**
         * Hook the base class calls when it needs a fresh blank instance of this type.
         */
        @Override
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            return new RawQueryKeyPB();
        }

        /**
         * Static access to the message descriptor filled in by the outer static initializer.
         */
        public static final Descriptors.Descriptor
        getDescriptor() {
            return DataPointQueryKeysProto.internal_static_common_protobuf_RawQueryKeyPB_descriptor;
        }

        /**
         * The binding to the concrete message and builder classes happens on the first call and is
         * kept inside the table, so later calls are cheap.
         */
        @Override
        protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
            return DataPointQueryKeysProto.internal_static_common_protobuf_RawQueryKeyPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            RawQueryKeyPB.class, RawQueryKeyPB.Builder.class);
        }

        /**
         * Presence bits, where 0x1 means source was set. A message built from a builder that never
         * touched source holds 0 here, so hasSource is false and getSource falls back to the
         * default instance.
         */
        private int bitField0_;
        public static final int SOURCE_FIELD_NUMBER = 1;
        /**
         * Null whenever source is absent; the getters substitute the default instance so callers
         * never see null.
         */
        private QualifiedPathProto.QualifiedPathPB source_;

        @Override
        public boolean hasSource() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        @Override
        public QualifiedPathProto.QualifiedPathPB getSource() {
            return source_ == null ? QualifiedPathProto.QualifiedPathPB.getDefaultInstance() : source_;
        }

        @Override
        public QualifiedPathProto.QualifiedPathPBOrBuilder getSourceOrBuilder() {
            return source_ == null ? QualifiedPathProto.QualifiedPathPB.getDefaultInstance() : source_;
        }

        /**
         * Caches the initialization check: -1 means not yet computed, 1 means initialized and 0
         * means not.
         */
        private byte memoizedIsInitialized = -1;

        /**
         * Always returns true. memoizedIsInitialized starts at -1 and 1 is the only value ever
         * written to it, because this message declares no required fields.
         */
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes only fields whose presence bit is set, so an unset source produces no bytes.
         * Field 1 is a nested message and is emitted with tag 10, that is (1 << 3) | 2 for the
         * length-delimited wire type. Unknown fields captured during parsing are written after the
         * known ones, so they survive a round trip.
         */
        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (((bitField0_ & 0x00000001) != 0)) {
                output.writeMessage(1, getSource());
            }
            getUnknownFields().writeTo(output);
        }

        /**
         * The size is cached in memoizedSize, where -1 means not computed; a built message does
         * not change, so the cached value stays valid. Example: a source whose own encoding is 5
         * bytes costs 1 tag byte, 1 length byte and 5 payload bytes, 7 in total, plus any
         * unknown-field bytes.
         */
        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (((bitField0_ & 0x00000001) != 0)) {
                size += CodedOutputStream
                        .computeMessageSize(1, getSource());
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        /**
         * Two keys are equal when they agree on presence, on the source value where present, and
         * on unknown fields. A key with source explicitly set to the default path differs from one
         * with source unset, because presence is compared first. Objects of other types go to the
         * base class comparison.
         */
        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof RawQueryKeyPB)) {
                return super.equals(obj);
            }
            RawQueryKeyPB other = (RawQueryKeyPB) obj;

            if (hasSource() != other.hasSource()) return false;
            if (hasSource()) {
                if (!getSource()
                        .equals(other.getSource())) return false;
            }
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        /**
         * Mixes the descriptor, then each present field as its field number followed by its value
         * hash, then the unknown fields, using the multipliers 19, 37, 53 and 29 to keep those
         * parts apart. The result is cached in memoizedHashCode, where 0 means not computed, so a
         * hash that happens to equal 0 is recomputed on every call.
         */
        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            if (hasSource()) {
                hash = (37 * hash) + SOURCE_FIELD_NUMBER;
                hash = (53 * hash) + getSource().hashCode();
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * Each in-memory parseFrom overload hands its input to the shared PARSER, which builds
         * with buildPartial; malformed input raises InvalidProtocolBufferException carrying
         * whatever was read before the error.
         */
        public static RawQueryKeyPB parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static RawQueryKeyPB parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static RawQueryKeyPB parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static RawQueryKeyPB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * A byte array input must hold exactly one encoded key; trailing bytes are read as further
         * tags and merged.
         */
        public static RawQueryKeyPB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static RawQueryKeyPB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * Stream variants go through parseWithIOException, so a plain IOException from the stream
         * reaches the caller as itself and is not wrapped in InvalidProtocolBufferException.
         */
        public static RawQueryKeyPB parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }
        public static RawQueryKeyPB parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }
        /**
         * Reads a varint length prefix, then exactly that many bytes, so several keys can sit back
         * to back in one stream; it returns null when the stream is already at its end.
         */
        public static RawQueryKeyPB parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }
        public static RawQueryKeyPB parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        /**
         * Reads from the current position of input until the end of its data or its current limit.
         */
        public static RawQueryKeyPB parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }
        public static RawQueryKeyPB parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Instance route to a fresh empty builder, used by reflective and generic code that only
         * holds a message.
         */
        @Override
        public RawQueryKeyPB.Builder newBuilderForType() {
            return newBuilder();
        }
        /**
         * Starting from the default instance yields a fresh empty Builder, because toBuilder
         * special-cases DEFAULT_INSTANCE.
         */
        public static RawQueryKeyPB.Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }
        /**
         * Copies every present field and the unknown fields of prototype into a new builder; the
         * prototype itself is not changed.
         */
        public static RawQueryKeyPB.Builder newBuilder(RawQueryKeyPB prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        /**
         * For the default instance there is nothing to copy, so the merge is skipped; otherwise
         * mergeFrom copies the present fields and leaves absent ones absent.
         */
        @Override
        public RawQueryKeyPB.Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new RawQueryKeyPB.Builder() : new RawQueryKeyPB.Builder().mergeFrom(this);
        }

        /**
         * Creates a builder that reports its changes to parent, for use when this message is
         * edited as a nested field of another builder.
         */
        @Override
        protected RawQueryKeyPB.Builder newBuilderForType(
                BuilderParent parent) {
            RawQueryKeyPB.Builder builder = new RawQueryKeyPB.Builder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code common.protobuf.RawQueryKeyPB}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<RawQueryKeyPB.Builder> implements
                RawQueryKeyPBOrBuilder {
            /**
             * Same descriptor as the message, reachable from the builder class without an
             * instance.
             */
            public static final Descriptors.Descriptor
            getDescriptor() {
                return DataPointQueryKeysProto.internal_static_common_protobuf_RawQueryKeyPB_descriptor;
            }

            /**
             * Lets the reflective setField and getField calls find this builder's accessor
             * methods.
             */
            @Override
            protected GeneratedMessageV3.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return DataPointQueryKeysProto.internal_static_common_protobuf_RawQueryKeyPB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                RawQueryKeyPB.class, RawQueryKeyPB.Builder.class);
            }

            // Construct using DataPointQueryKeysProto.RawQueryKeyPB.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            /**
             * A parent-linked builder tells parent about every change, so the enclosing builder
             * knows its nested value moved.
             */
            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }
            /**
             * Creates the source field builder up front when the library's alwaysUseFieldBuilders
             * flag is on; otherwise it is created lazily on first need.
             */
            private void maybeForceBuilderInitialization() {
                if (RawQueryKeyPB.alwaysUseFieldBuilders) {
                    getSourceFieldBuilder();
                }
            }
            /**
             * Resets to the empty state. The base class drops unknown fields, the presence bits
             * and the direct value are cleared, and any field builder is disposed so it stops
             * forwarding changes to this builder.
             */
            @Override
            public RawQueryKeyPB.Builder clear() {
                super.clear();
                bitField0_ = 0;
                source_ = null;
                if (sourceBuilder_ != null) {
                    sourceBuilder_.dispose();
                    sourceBuilder_ = null;
                }
                return this;
            }

            /**
             * Reflective callers use this descriptor to address fields of the builder by
             * FieldDescriptor.
             */
            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return DataPointQueryKeysProto.internal_static_common_protobuf_RawQueryKeyPB_descriptor;
            }

            /**
             * Returns the shared empty key, the same object compared by identity in mergeFrom.
             */
            @Override
            public RawQueryKeyPB getDefaultInstanceForType() {
                return RawQueryKeyPB.getDefaultInstance();
            }

            /**
             * Because the message's isInitialized always returns true, this path never throws and
             * gives the same result as buildPartial.
             */
            @Override
            public RawQueryKeyPB build() {
                RawQueryKeyPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Declared fields are copied only when some presence bit is set, so a builder with
             * bitField0_ equal to 0 yields a message whose fields are all null. onBuilt then
             * informs the base class that a message was produced.
             */
            @Override
            public RawQueryKeyPB buildPartial() {
                RawQueryKeyPB result = new RawQueryKeyPB(this);
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            /**
             * Copies each present field into result and sets its bit there. A value held in a
             * field builder is built now, so later edits to this builder do not reach the returned
             * message. Example: with bitField0_ 0x1, source is copied and result.bitField0_
             * becomes 0x1.
             */
            private void buildPartial0(RawQueryKeyPB result) {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    result.source_ = sourceBuilder_ == null
                            ? source_ : sourceBuilder_.build();
                    to_bitField0_ |= 0x00000001;
                }
                result.bitField0_ |= to_bitField0_;
            }

            /**
             * Returns a separate builder, so edits to the clone leave this one unchanged.
             */
            @Override
            public RawQueryKeyPB.Builder clone() {
                return super.clone();
            }
            /**
             * The reflective field operations below only narrow the return type to this Builder
             * and otherwise defer to the base class.
             */
            @Override
            public RawQueryKeyPB.Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }
            @Override
            public RawQueryKeyPB.Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }
            @Override
            public RawQueryKeyPB.Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }
            @Override
            public RawQueryKeyPB.Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }
            @Override
            public RawQueryKeyPB.Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }
            /**
             * Same-type messages take the typed fast path below; any other Message is merged
             * reflectively, field by field through the descriptor, by the base class.
             */
            @Override
            public RawQueryKeyPB.Builder mergeFrom(Message other) {
                if (other instanceof RawQueryKeyPB) {
                    return mergeFrom((RawQueryKeyPB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Present fields of other are merged into this builder, absent ones leave existing
             * values alone, and unknown fields are appended. Merging the default instance returns
             * at once without notifying any parent, since it carries nothing.
             */
            public RawQueryKeyPB.Builder mergeFrom(RawQueryKeyPB other) {
                if (other == RawQueryKeyPB.getDefaultInstance()) {
                    return this;
                }
                if (other.hasSource()) {
                    mergeSource(other.getSource());
                }
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            /**
             * No required fields exist, so a builder is always complete.
             */
            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Reads tag after tag until the end of input. A tag is (field number << 3) | wire
             * type, so 10 is field 1 with the length-delimited type 2; its bytes are merged into
             * the source field builder, which combines repeated occurrences of the field instead
             * of replacing them. Tag 0 means the input ran out. Any other tag goes to
             * parseUnknownField, which keeps it as an unknown field and returns false only for an
             * end-group tag, ending this message.
             */
            @Override
            public RawQueryKeyPB.Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                // A null registry is rejected before any input is consumed.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                input.readMessage(
                                        getSourceFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 10
                            default: {
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // unwrapIOException rethrows the underlying IOException when the parse error
                    // only wrapped one, so stream failures reach the caller with their original
                    // type.
                    throw e.unwrapIOException();
                } finally {
                    // Runs even when parsing fails, because fields may already have been merged
                    // and a parent builder must learn of the change.
                    onChanged();
                } // finally
                return this;
            }
            /**
             * Builder presence bits, laid out as in the message: 0x1 is source.
             */
            private int bitField0_;

            /**
             * Holds the value while no field builder exists. Once getSourceFieldBuilder runs, this
             * is set to null and sourceBuilder_ becomes the only holder, so every reader checks
             * sourceBuilder_ first.
             */
            private QualifiedPathProto.QualifiedPathPB source_;
            private SingleFieldBuilderV3<
                    QualifiedPathProto.QualifiedPathPB, QualifiedPathProto.QualifiedPathPB.Builder, QualifiedPathProto.QualifiedPathPBOrBuilder> sourceBuilder_;
            public boolean hasSource() {
                return ((bitField0_ & 0x00000001) != 0);
            }
            /**
             * Reads through the field builder when one exists, since source_ is null from then on;
             * an unset field yields the default instance.
             */
            public QualifiedPathProto.QualifiedPathPB getSource() {
                if (sourceBuilder_ == null) {
                    return source_ == null ? QualifiedPathProto.QualifiedPathPB.getDefaultInstance() : source_;
                } else {
                    return sourceBuilder_.getMessage();
                }
            }
            /**
             * Without a field builder, a null value is rejected here; with one, the value goes
             * into that field builder and replaces whatever it held. The presence bit is set on
             * both paths.
             */
            public RawQueryKeyPB.Builder setSource(QualifiedPathProto.QualifiedPathPB value) {
                if (sourceBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    source_ = value;
                } else {
                    sourceBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }
            /**
             * builderForValue is built immediately, so later changes to that builder do not affect
             * this key.
             */
            public RawQueryKeyPB.Builder setSource(
                    QualifiedPathProto.QualifiedPathPB.Builder builderForValue) {
                if (sourceBuilder_ == null) {
                    source_ = builderForValue.build();
                } else {
                    sourceBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }
            /**
             * When source is already present with a non-default value, value is merged into it
             * field by field through the nested builder. Otherwise value simply replaces it, since
             * merging into an empty message would give the same result. If a field builder already
             * exists, the merge always goes through it.
             */
            public RawQueryKeyPB.Builder mergeSource(QualifiedPathProto.QualifiedPathPB value) {
                if (sourceBuilder_ == null) {
                    if (((bitField0_ & 0x00000001) != 0) &&
                            source_ != null &&
                            source_ != QualifiedPathProto.QualifiedPathPB.getDefaultInstance()) {
                        getSourceBuilder().mergeFrom(value);
                    } else {
                        source_ = value;
                    }
                } else {
                    sourceBuilder_.mergeFrom(value);
                }
                // On the direct-value path source_ now holds the result, so the presence bit is
                // set and the parent is notified.
                if (source_ != null) {
                    bitField0_ |= 0x00000001;
                    onChanged();
                }
                return this;
            }
            /**
             * Removes the value and its presence bit and disposes any field builder, so a nested
             * builder obtained earlier from getSourceBuilder no longer feeds this one.
             */
            public RawQueryKeyPB.Builder clearSource() {
                bitField0_ = (bitField0_ & ~0x00000001);
                source_ = null;
                if (sourceBuilder_ != null) {
                    sourceBuilder_.dispose();
                    sourceBuilder_ = null;
                }
                onChanged();
                return this;
            }
            /**
             * Marks source present before returning the nested builder, so merely asking for it
             * makes hasSource true and the field is written even if the caller changes nothing.
             */
            public QualifiedPathProto.QualifiedPathPB.Builder getSourceBuilder() {
                bitField0_ |= 0x00000001;
                onChanged();
                return getSourceFieldBuilder().getBuilder();
            }
            /**
             * Returns a read view without building anything: the field builder's current message
             * or builder, else the stored value, else the default instance.
             */
            public QualifiedPathProto.QualifiedPathPBOrBuilder getSourceOrBuilder() {
                if (sourceBuilder_ != null) {
                    return sourceBuilder_.getMessageOrBuilder();
                } else {
                    return source_ == null ?
                            QualifiedPathProto.QualifiedPathPB.getDefaultInstance() : source_;
                }
            }
            /**
             * Creates the field builder on first use, seeded with the current value (the default
             * instance if unset), wired to notify this builder's parent chain, and starting clean
             * if this builder is clean. source_ is then nulled, so the value has exactly one
             * holder.
             */
            private SingleFieldBuilderV3<
                    QualifiedPathProto.QualifiedPathPB, QualifiedPathProto.QualifiedPathPB.Builder, QualifiedPathProto.QualifiedPathPBOrBuilder>
            getSourceFieldBuilder() {
                if (sourceBuilder_ == null) {
                    sourceBuilder_ = new SingleFieldBuilderV3<
                            QualifiedPathProto.QualifiedPathPB, QualifiedPathProto.QualifiedPathPB.Builder, QualifiedPathProto.QualifiedPathPBOrBuilder>(
                            getSource(),
                            getParentForChildren(),
                            isClean());
                    source_ = null;
                }
                return sourceBuilder_;
            }
            /**
             * Both unknown-field methods only narrow the return type; the base class stores the
             * set.
             */
            @Override
            public final RawQueryKeyPB.Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }
            @Override
            public final RawQueryKeyPB.Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }

        /**
         * Shared empty key with every field null and no presence bits. newBuilder starts from it,
         * and mergeFrom and toBuilder compare against it by identity to skip work.
         */
        private static final RawQueryKeyPB DEFAULT_INSTANCE;
        static {
            DEFAULT_INSTANCE = new RawQueryKeyPB();
        }
        /**
         * Returns the same shared object on every call, so callers may compare against it with ==.
         */
        public static RawQueryKeyPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }
        /**
         * The single parser for this type. parsePartialFrom uses buildPartial, so missing fields
         * are not an error. On any failure the partly filled message is attached to the thrown
         * InvalidProtocolBufferException, and other IOExceptions and uninitialized-message errors
         * are converted to that type first.
         */
        private static final Parser<RawQueryKeyPB>
                PARSER = new AbstractParser<RawQueryKeyPB>() {
            @Override
            public RawQueryKeyPB parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    throw e.asInvalidProtocolBufferException()
                            .setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                return builder.buildPartial();
            }
        };

        /**
         * Exposes the same shared parser that getParserForType hands to the library.
         */
        public static Parser<RawQueryKeyPB> parser() {
            return PARSER;
        }

        @Override
        public Parser<RawQueryKeyPB> getParserForType() {
            return PARSER;
        }

        /**
         * Instance access to the shared empty key, used by generic code that holds only a message.
         */
        @Override
        public RawQueryKeyPB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }
    /**
     * Read view over the three optional fields; each has a has method for presence, and getters
     * that never return null.
     */
    public interface AggregatedQueryKeyPBOrBuilder extends
            MessageOrBuilder {

        /**
         * Presence methods report explicit setting, so a field set to its default value still
         * counts as present.
         */
        boolean hasSource();
        QualifiedPathProto.QualifiedPathPB getSource();
        QualifiedPathProto.QualifiedPathPBOrBuilder getSourceOrBuilder();
        boolean hasAggregationType();
        AggregationTypeProto.AggregationTypePB getAggregationType();
        AggregationTypeProto.AggregationTypePBOrBuilder getAggregationTypeOrBuilder();
        boolean hasFillMode();
        FillModeProto.FillModePB getFillMode();
        FillModeProto.FillModePBOrBuilder getFillModeOrBuilder();
    }
    /**
     * Protobuf type {@code common.protobuf.AggregatedQueryKeyPB}
     */
    public static final class AggregatedQueryKeyPB extends
            GeneratedMessageV3 implements
            AggregatedQueryKeyPBOrBuilder {
        private static final long serialVersionUID = 0L;

        private AggregatedQueryKeyPB(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }
        private AggregatedQueryKeyPB() {
        }

        @Override
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            return new AggregatedQueryKeyPB();
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            return DataPointQueryKeysProto.internal_static_common_protobuf_AggregatedQueryKeyPB_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
            return DataPointQueryKeysProto.internal_static_common_protobuf_AggregatedQueryKeyPB_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            AggregatedQueryKeyPB.class, AggregatedQueryKeyPB.Builder.class);
        }

        /**
         * Presence bits in field-number order: 0x1 source, 0x2 aggregationType, 0x4 fillMode.
         * Example: a key built with source and fillMode only holds 0x5, so hasAggregationType is
         * false and getAggregationType returns the default instance.
         */
        private int bitField0_;
        public static final int SOURCE_FIELD_NUMBER = 1;
        private QualifiedPathProto.QualifiedPathPB source_;

        @Override
        public boolean hasSource() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        @Override
        public QualifiedPathProto.QualifiedPathPB getSource() {
            return source_ == null ? QualifiedPathProto.QualifiedPathPB.getDefaultInstance() : source_;
        }

        @Override
        public QualifiedPathProto.QualifiedPathPBOrBuilder getSourceOrBuilder() {
            return source_ == null ? QualifiedPathProto.QualifiedPathPB.getDefaultInstance() : source_;
        }

        /**
         * Field numbers serve both as wire tags and as hash mix-ins and must match the schema in
         * the descriptor.
         */
        public static final int AGGREGATIONTYPE_FIELD_NUMBER = 2;
        private AggregationTypeProto.AggregationTypePB aggregationType_;

        /**
         * Bit 0x2 is set by the builder only when an aggregation type was given or parsed.
         */
        @Override
        public boolean hasAggregationType() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        @Override
        public AggregationTypeProto.AggregationTypePB getAggregationType() {
            return aggregationType_ == null ? AggregationTypeProto.AggregationTypePB.getDefaultInstance() : aggregationType_;
        }

        @Override
        public AggregationTypeProto.AggregationTypePBOrBuilder getAggregationTypeOrBuilder() {
            return aggregationType_ == null ? AggregationTypeProto.AggregationTypePB.getDefaultInstance() : aggregationType_;
        }

        /**
         * Field 3, with presence bit 0x4.
         */
        public static final int FILLMODE_FIELD_NUMBER = 3;
        private FillModeProto.FillModePB fillMode_;

        @Override
        public boolean hasFillMode() {
            return ((bitField0_ & 0x00000004) != 0);
        }

        /**
         * Falls back to the default fill mode when the field is absent; use hasFillMode to tell an
         * absent field from one set to its default.
         */
        @Override
        public FillModeProto.FillModePB getFillMode() {
            return fillMode_ == null ? FillModeProto.FillModePB.getDefaultInstance() : fillMode_;
        }

        @Override
        public FillModeProto.FillModePBOrBuilder getFillModeOrBuilder() {
            return fillMode_ == null ? FillModeProto.FillModePB.getDefaultInstance() : fillMode_;
        }

        private byte memoizedIsInitialized = -1;

        /**
         * As in RawQueryKeyPB, none of the three fields is required, so this always ends up
         * returning true and caching 1.
         */
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes present fields in ascending field number with tags 10, 18 and 26, that is (n <<
         * 3) | 2 for fields 1 to 3, then the unknown fields. An empty key encodes to zero bytes
         * unless it carries unknown fields.
         */
        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (((bitField0_ & 0x00000001) != 0)) {
                output.writeMessage(1, getSource());
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                output.writeMessage(2, getAggregationType());
            }
            if (((bitField0_ & 0x00000004) != 0)) {
                output.writeMessage(3, getFillMode());
            }
            getUnknownFields().writeTo(output);
        }

        /**
         * Sums one computeMessageSize term per present field plus the unknown fields, cached as in
         * RawQueryKeyPB. Example: a source of 5 bytes and a fill mode of 2 bytes with no
         * aggregation type give (1+1+5) + (1+1+2) = 11 bytes.
         */
        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (((bitField0_ & 0x00000001) != 0)) {
                size += CodedOutputStream
                        .computeMessageSize(1, getSource());
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                size += CodedOutputStream
                        .computeMessageSize(2, getAggregationType());
            }
            if (((bitField0_ & 0x00000004) != 0)) {
                size += CodedOutputStream
                        .computeMessageSize(3, getFillMode());
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        /**
         * Compares field by field in number order; any presence mismatch returns false before
         * values are compared, so an explicitly set default aggregation type is not equal to an
         * unset one.
         */
        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof AggregatedQueryKeyPB)) {
                return super.equals(obj);
            }
            AggregatedQueryKeyPB other = (AggregatedQueryKeyPB) obj;

            if (hasSource() != other.hasSource()) return false;
            if (hasSource()) {
                if (!getSource()
                        .equals(other.getSource())) return false;
            }
            if (hasAggregationType() != other.hasAggregationType()) return false;
            if (hasAggregationType()) {
                if (!getAggregationType()
                        .equals(other.getAggregationType())) return false;
            }
            if (hasFillMode() != other.hasFillMode()) return false;
            if (hasFillMode()) {
                if (!getFillMode()
                        .equals(other.getFillMode())) return false;
            }
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        /**
         * Only present fields contribute, each as its field number followed by its value hash, so
         * presence changes the mix in the same way it changes equals.
         */
        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            if (hasSource()) {
                hash = (37 * hash) + SOURCE_FIELD_NUMBER;
                hash = (53 * hash) + getSource().hashCode();
            }
            if (hasAggregationType()) {
                hash = (37 * hash) + AGGREGATIONTYPE_FIELD_NUMBER;
                hash = (53 * hash) + getAggregationType().hashCode();
            }
            if (hasFillMode()) {
                hash = (37 * hash) + FILLMODE_FIELD_NUMBER;
                hash = (53 * hash) + getFillMode().hashCode();
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * Byte-array, ByteString and ByteBuffer forms all parse through PARSER and throw
         * InvalidProtocolBufferException on malformed data.
         */
        public static AggregatedQueryKeyPB parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static AggregatedQueryKeyPB parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static AggregatedQueryKeyPB parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static AggregatedQueryKeyPB parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static AggregatedQueryKeyPB parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static AggregatedQueryKeyPB parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * Plain IOExceptions from the stream pass through unchanged; parse errors surface as
         * InvalidProtocolBufferException.
         */
        public static AggregatedQueryKeyPB parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }
        public static AggregatedQueryKeyPB parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }
        /**
         * Reads a varint length and then that many bytes; this reads keys that were written one
         * after another with writeDelimitedTo.
         */
        public static AggregatedQueryKeyPB parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }
        public static AggregatedQueryKeyPB parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        public static AggregatedQueryKeyPB parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }
        public static AggregatedQueryKeyPB parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public AggregatedQueryKeyPB.Builder newBuilderForType() {
            return newBuilder();
        }
        /**
         * The default instance turns into an empty builder with no copying.
         */
        public static AggregatedQueryKeyPB.Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }
        public static AggregatedQueryKeyPB.Builder newBuilder(AggregatedQueryKeyPB prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        /**
         * Non-default keys are copied in through mergeFrom; the default instance gets a plain
         * empty builder.
         */
        @Override
        public AggregatedQueryKeyPB.Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new AggregatedQueryKeyPB.Builder() : new AggregatedQueryKeyPB.Builder().mergeFrom(this);
        }

        /**
         * Parent-linked builder for editing this key as a field inside an enclosing message
         * builder.
         */
        @Override
        protected AggregatedQueryKeyPB.Builder newBuilderForType(
                BuilderParent parent) {
            AggregatedQueryKeyPB.Builder builder = new AggregatedQueryKeyPB.Builder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code common.protobuf.AggregatedQueryKeyPB}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<AggregatedQueryKeyPB.Builder> implements
                AggregatedQueryKeyPBOrBuilder {
            /**
             * Static descriptor access for the builder class, matching the message's.
             */
            public static final Descriptors.Descriptor
            getDescriptor() {
                return DataPointQueryKeysProto.internal_static_common_protobuf_AggregatedQueryKeyPB_descriptor;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return DataPointQueryKeysProto.internal_static_common_protobuf_AggregatedQueryKeyPB_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                AggregatedQueryKeyPB.class, AggregatedQueryKeyPB.Builder.class);
            }

            // Construct using DataPointQueryKeysProto.AggregatedQueryKeyPB.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            /**
             * Changes made here are reported to parent, and the same parent link is passed on to
             * the three nested field builders.
             */
            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }
            /**
             * With the library flag alwaysUseFieldBuilders on, all three field builders are
             * created eagerly; otherwise each waits until its first use.
             */
            private void maybeForceBuilderInitialization() {
                if (AggregatedQueryKeyPB.alwaysUseFieldBuilders) {
                    getSourceFieldBuilder();
                    getAggregationTypeFieldBuilder();
                    getFillModeFieldBuilder();
                }
            }
            /**
             * Every field is reset the same way: its value is nulled and its field builder
             * disposed, so earlier nested builders stop notifying this one. Setting bitField0_ to
             * 0 clears all three presence bits at once.
             */
            @Override
            public AggregatedQueryKeyPB.Builder clear() {
                super.clear();
                bitField0_ = 0;
                source_ = null;
                if (sourceBuilder_ != null) {
                    sourceBuilder_.dispose();
                    sourceBuilder_ = null;
                }
                aggregationType_ = null;
                if (aggregationTypeBuilder_ != null) {
                    aggregationTypeBuilder_.dispose();
                    aggregationTypeBuilder_ = null;
                }
                fillMode_ = null;
                if (fillModeBuilder_ != null) {
                    fillModeBuilder_.dispose();
                    fillModeBuilder_ = null;
                }
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return DataPointQueryKeysProto.internal_static_common_protobuf_AggregatedQueryKeyPB_descriptor;
            }

            /**
             * The shared empty key, used by identity checks in mergeFrom.
             */
            @Override
            public AggregatedQueryKeyPB getDefaultInstanceForType() {
                return AggregatedQueryKeyPB.getDefaultInstance();
            }

            /**
             * Never throws here, because the message's isInitialized always returns true.
             */
            @Override
            public AggregatedQueryKeyPB build() {
                AggregatedQueryKeyPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Skips buildPartial0 when no bit is set, which leaves all three fields null in the
             * result.
             */
            @Override
            public AggregatedQueryKeyPB buildPartial() {
                AggregatedQueryKeyPB result = new AggregatedQueryKeyPB(this);
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            /**
             * Each field is copied independently according to its own bit. Example:
             * from_bitField0_ 0x6 copies aggregationType and fillMode, leaves source null and ORs
             * 0x6 into result.bitField0_.
             */
            private void buildPartial0(AggregatedQueryKeyPB result) {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    result.source_ = sourceBuilder_ == null
                            ? source_ : sourceBuilder_.build();
                    to_bitField0_ |= 0x00000001;
                }
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    result.aggregationType_ = aggregationTypeBuilder_ == null
                            ? aggregationType_ : aggregationTypeBuilder_.build();
                    to_bitField0_ |= 0x00000002;
                }
                if (((from_bitField0_ & 0x00000004) != 0)) {
                    result.fillMode_ = fillModeBuilder_ == null
                            ? fillMode_ : fillModeBuilder_.build();
                    to_bitField0_ |= 0x00000004;
                }
                result.bitField0_ |= to_bitField0_;
            }

            /**
             * The copy is independent of this builder, so edits to either do not affect the other.
             */
            @Override
            public AggregatedQueryKeyPB.Builder clone() {
                return super.clone();
            }
            @Override
            public AggregatedQueryKeyPB.Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }
            @Override
            public AggregatedQueryKeyPB.Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }
            @Override
            public AggregatedQueryKeyPB.Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }
            @Override
            public AggregatedQueryKeyPB.Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }
            @Override
            public AggregatedQueryKeyPB.Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }
            /**
             * Messages of another type are merged reflectively through the descriptor by the base
             * class.
             */
            @Override
            public AggregatedQueryKeyPB.Builder mergeFrom(Message other) {
                if (other instanceof AggregatedQueryKeyPB) {
                    return mergeFrom((AggregatedQueryKeyPB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Present fields of other are merged one by one in field order through the merge
             * methods below, so nested values combine rather than replace when this builder
             * already holds non-default ones; unknown fields are appended.
             */
            public AggregatedQueryKeyPB.Builder mergeFrom(AggregatedQueryKeyPB other) {
                if (other == AggregatedQueryKeyPB.getDefaultInstance()) {
                    return this;
                }
                if (other.hasSource()) {
                    mergeSource(other.getSource());
                }
                if (other.hasAggregationType()) {
                    mergeAggregationType(other.getAggregationType());
                }
                if (other.hasFillMode()) {
                    mergeFillMode(other.getFillMode());
                }
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Dispatches by tag: 10, 18 and 26 are fields 1, 2 and 3 as length-delimited messages.
             * A field seen twice in the input is merged into its field builder both times, so the
             * later occurrence overrides only the sub-fields it sets.
             */
            @Override
            public AggregatedQueryKeyPB.Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                // The registry must not be null, even though this schema declares no extensions.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                input.readMessage(
                                        getSourceFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 10
                            case 18: {
                                input.readMessage(
                                        getAggregationTypeFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000002;
                                break;
                            } // case 18
                            case 26: {
                                input.readMessage(
                                        getFillModeFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000004;
                                break;
                            } // case 26
                            default: {
                                // Unrecognised tags are kept as unknown fields; only an end-group
                                // tag stops the loop here.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // An IOException wrapped by the parse error is unwrapped and rethrown as
                    // itself.
                    throw e.unwrapIOException();
                } finally {
                    onChanged();
                } // finally
                return this;
            }
            /**
             * Builder presence bits in the message's layout: 0x1, 0x2 and 0x4 for fields 1, 2 and
             * 3.
             */
            private int bitField0_;

            /**
             * source_ and sourceBuilder_ hold the value in turn: the plain field until a field
             * builder is needed, then the field builder alone.
             */
            private QualifiedPathProto.QualifiedPathPB source_;
            private SingleFieldBuilderV3<
                    QualifiedPathProto.QualifiedPathPB, QualifiedPathProto.QualifiedPathPB.Builder, QualifiedPathProto.QualifiedPathPBOrBuilder> sourceBuilder_;
            public boolean hasSource() {
                return ((bitField0_ & 0x00000001) != 0);
            }
            /**
             * Reads the field builder's message when one exists, otherwise the stored value or the
             * default instance.
             */
            public QualifiedPathProto.QualifiedPathPB getSource() {
                if (sourceBuilder_ == null) {
                    return source_ == null ? QualifiedPathProto.QualifiedPathPB.getDefaultInstance() : source_;
                } else {
                    return sourceBuilder_.getMessage();
                }
            }
            public AggregatedQueryKeyPB.Builder setSource(QualifiedPathProto.QualifiedPathPB value) {
                if (sourceBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    source_ = value;
                } else {
                    sourceBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }
            /**
             * Builds builderForValue at once, so this key keeps a snapshot and is not affected by
             * later edits to it.
             */
            public AggregatedQueryKeyPB.Builder setSource(
                    QualifiedPathProto.QualifiedPathPB.Builder builderForValue) {
                if (sourceBuilder_ == null) {
                    source_ = builderForValue.build();
                } else {
                    sourceBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }
            /**
             * Merges into a present, non-default source through its nested builder; otherwise it
             * adopts value outright.
             */
            public AggregatedQueryKeyPB.Builder mergeSource(QualifiedPathProto.QualifiedPathPB value) {
                if (sourceBuilder_ == null) {
                    if (((bitField0_ & 0x00000001) != 0) &&
                            source_ != null &&
                            source_ != QualifiedPathProto.QualifiedPathPB.getDefaultInstance()) {
                        getSourceBuilder().mergeFrom(value);
                    } else {
                        source_ = value;
                    }
                } else {
                    sourceBuilder_.mergeFrom(value);
                }
                if (source_ != null) {
                    bitField0_ |= 0x00000001;
                    onChanged();
                }
                return this;
            }
            /**
             * Clears only bit 0x1; the other two fields keep their state.
             */
            public AggregatedQueryKeyPB.Builder clearSource() {
                bitField0_ = (bitField0_ & ~0x00000001);
                source_ = null;
                if (sourceBuilder_ != null) {
                    sourceBuilder_.dispose();
                    sourceBuilder_ = null;
                }
                onChanged();
                return this;
            }
            /**
             * Sets bit 0x1 before returning, so source counts as present from this call on.
             */
            public QualifiedPathProto.QualifiedPathPB.Builder getSourceBuilder() {
                bitField0_ |= 0x00000001;
                onChanged();
                return getSourceFieldBuilder().getBuilder();
            }
            /**
             * Gives read access to the live nested state without building a message.
             */
            public QualifiedPathProto.QualifiedPathPBOrBuilder getSourceOrBuilder() {
                if (sourceBuilder_ != null) {
                    return sourceBuilder_.getMessageOrBuilder();
                } else {
                    return source_ == null ?
                            QualifiedPathProto.QualifiedPathPB.getDefaultInstance() : source_;
                }
            }
            private SingleFieldBuilderV3<
                    QualifiedPathProto.QualifiedPathPB, QualifiedPathProto.QualifiedPathPB.Builder, QualifiedPathProto.QualifiedPathPBOrBuilder>
            getSourceFieldBuilder() {
                if (sourceBuilder_ == null) {
                    sourceBuilder_ = new SingleFieldBuilderV3<
                            QualifiedPathProto.QualifiedPathPB, QualifiedPathProto.QualifiedPathPB.Builder, QualifiedPathProto.QualifiedPathPBOrBuilder>(
                            getSource(),
                            getParentForChildren(),
                            isClean());
                    source_ = null;
                }
                return sourceBuilder_;
            }

            /**
             * Same value and field-builder hand-off as for source, here for field 2 with presence
             * bit 0x2.
             */
            private AggregationTypeProto.AggregationTypePB aggregationType_;
            private SingleFieldBuilderV3<
                    AggregationTypeProto.AggregationTypePB, AggregationTypeProto.AggregationTypePB.Builder, AggregationTypeProto.AggregationTypePBOrBuilder> aggregationTypeBuilder_;
            public boolean hasAggregationType() {
                return ((bitField0_ & 0x00000002) != 0);
            }
            /**
             * Never returns null: an unset aggregation type reads as the default instance.
             */
            public AggregationTypeProto.AggregationTypePB getAggregationType() {
                if (aggregationTypeBuilder_ == null) {
                    return aggregationType_ == null ? AggregationTypeProto.AggregationTypePB.getDefaultInstance() : aggregationType_;
                } else {
                    return aggregationTypeBuilder_.getMessage();
                }
            }
            /**
             * Null is rejected only on the plain-field path; bit 0x2 is set on both paths.
             */
            public AggregatedQueryKeyPB.Builder setAggregationType(AggregationTypeProto.AggregationTypePB value) {
                if (aggregationTypeBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    aggregationType_ = value;
                } else {
                    aggregationTypeBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }
            /**
             * Takes a built snapshot of builderForValue and marks field 2 present.
             */
            public AggregatedQueryKeyPB.Builder setAggregationType(
                    AggregationTypeProto.AggregationTypePB.Builder builderForValue) {
                if (aggregationTypeBuilder_ == null) {
                    aggregationType_ = builderForValue.build();
                } else {
                    aggregationTypeBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }
            /**
             * Adopts value when aggregationType is unset or is the default instance by identity.
             * Otherwise it merges value into the existing one through getAggregationTypeBuilder,
             * which also moves the value into a field builder.
             */
            public AggregatedQueryKeyPB.Builder mergeAggregationType(AggregationTypeProto.AggregationTypePB value) {
                if (aggregationTypeBuilder_ == null) {
                    if (((bitField0_ & 0x00000002) != 0) &&
                            aggregationType_ != null &&
                            aggregationType_ != AggregationTypeProto.AggregationTypePB.getDefaultInstance()) {
                        getAggregationTypeBuilder().mergeFrom(value);
                    } else {
                        aggregationType_ = value;
                    }
                } else {
                    aggregationTypeBuilder_.mergeFrom(value);
                }
                if (aggregationType_ != null) {
                    bitField0_ |= 0x00000002;
                    onChanged();
                }
                return this;
            }
            /**
             * Clears bit 0x2 with the mask ~0x2 and leaves bits 0x1 and 0x4 untouched. Example:
             * 0x7 becomes 0x5.
             */
            public AggregatedQueryKeyPB.Builder clearAggregationType() {
                bitField0_ = (bitField0_ & ~0x00000002);
                aggregationType_ = null;
                if (aggregationTypeBuilder_ != null) {
                    aggregationTypeBuilder_.dispose();
                    aggregationTypeBuilder_ = null;
                }
                onChanged();
                return this;
            }
            /**
             * Marks aggregationType present and returns a nested builder whose edits flow back
             * into this one.
             */
            public AggregationTypeProto.AggregationTypePB.Builder getAggregationTypeBuilder() {
                bitField0_ |= 0x00000002;
                onChanged();
                return getAggregationTypeFieldBuilder().getBuilder();
            }
            /**
             * Read view of the current aggregation type without building.
             */
            public AggregationTypeProto.AggregationTypePBOrBuilder getAggregationTypeOrBuilder() {
                if (aggregationTypeBuilder_ != null) {
                    return aggregationTypeBuilder_.getMessageOrBuilder();
                } else {
                    return aggregationType_ == null ?
                            AggregationTypeProto.AggregationTypePB.getDefaultInstance() : aggregationType_;
                }
            }
            /**
             * Created lazily and seeded with getAggregationType, so it starts from the current
             * value or the default instance; aggregationType_ is nulled afterwards.
             */
            private SingleFieldBuilderV3<
                    AggregationTypeProto.AggregationTypePB, AggregationTypeProto.AggregationTypePB.Builder, AggregationTypeProto.AggregationTypePBOrBuilder>
            getAggregationTypeFieldBuilder() {
                if (aggregationTypeBuilder_ == null) {
                    aggregationTypeBuilder_ = new SingleFieldBuilderV3<
                            AggregationTypeProto.AggregationTypePB, AggregationTypeProto.AggregationTypePB.Builder, AggregationTypeProto.AggregationTypePBOrBuilder>(
                            getAggregationType(),
                            getParentForChildren(),
                            isClean());
                    aggregationType_ = null;
                }
                return aggregationTypeBuilder_;
            }

            /**
             * Field 3 with presence bit 0x4. The value is held either directly in fillMode_ or in
             * fillModeBuilder_, never in both.
             */
            private FillModeProto.FillModePB fillMode_;
            private SingleFieldBuilderV3<
                    FillModeProto.FillModePB, FillModeProto.FillModePB.Builder, FillModeProto.FillModePBOrBuilder> fillModeBuilder_;
            public boolean hasFillMode() {
                return ((bitField0_ & 0x00000004) != 0);
            }
            /**
             * Reads from the field builder when one exists, since fillMode_ is null from then on.
             */
            public FillModeProto.FillModePB getFillMode() {
                if (fillModeBuilder_ == null) {
                    return fillMode_ == null ? FillModeProto.FillModePB.getDefaultInstance() : fillMode_;
                } else {
                    return fillModeBuilder_.getMessage();
                }
            }
            /**
             * Null is rejected only when no field builder exists; the presence bit is set
             * afterwards either way.
             */
            public AggregatedQueryKeyPB.Builder setFillMode(FillModeProto.FillModePB value) {
                if (fillModeBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    fillMode_ = value;
                } else {
                    fillModeBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }
            /**
             * Stores a built snapshot of builderForValue and sets bit 0x4.
             */
            public AggregatedQueryKeyPB.Builder setFillMode(
                    FillModeProto.FillModePB.Builder builderForValue) {
                if (fillModeBuilder_ == null) {
                    fillMode_ = builderForValue.build();
                } else {
                    fillModeBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }
            /**
             * Merges or replaces exactly as for the other two fields: a present, non-default fill
             * mode is merged into, anything else is replaced.
             */
            public AggregatedQueryKeyPB.Builder mergeFillMode(FillModeProto.FillModePB value) {
                if (fillModeBuilder_ == null) {
                    if (((bitField0_ & 0x00000004) != 0) &&
                            fillMode_ != null &&
                            fillMode_ != FillModeProto.FillModePB.getDefaultInstance()) {
                        getFillModeBuilder().mergeFrom(value);
                    } else {
                        fillMode_ = value;
                    }
                } else {
                    fillModeBuilder_.mergeFrom(value);
                }
                // Sets bit 0x4 here only when the value ends up in fillMode_ after the merge.
                if (fillMode_ != null) {
                    bitField0_ |= 0x00000004;
                    onChanged();
                }
                return this;
            }
            /**
             * Clears only bit 0x4 and disposes any fill mode field builder.
             */
            public AggregatedQueryKeyPB.Builder clearFillMode() {
                bitField0_ = (bitField0_ & ~0x00000004);
                fillMode_ = null;
                if (fillModeBuilder_ != null) {
                    fillModeBuilder_.dispose();
                    fillModeBuilder_ = null;
                }
                onChanged();
                return this;
            }
            /**
             * Asking for the nested builder marks fill mode present (bit 0x4) and notifies the
             * parent.
             */
            public FillModeProto.FillModePB.Builder getFillModeBuilder() {
                bitField0_ |= 0x00000004;
                onChanged();
                return getFillModeFieldBuilder().getBuilder();
            }
            /**
             * Read view of the fill mode: the field builder's state if present, else the stored
             * value or the default instance.
             */
            public FillModeProto.FillModePBOrBuilder getFillModeOrBuilder() {
                if (fillModeBuilder_ != null) {
                    return fillModeBuilder_.getMessageOrBuilder();
                } else {
                    return fillMode_ == null ?
                            FillModeProto.FillModePB.getDefaultInstance() : fillMode_;
                }
            }
            /**
             * Creates fillModeBuilder_ once and hands the value over to it, passing isClean so it
             * starts in the same clean state as this builder.
             */
            private SingleFieldBuilderV3<
                    FillModeProto.FillModePB, FillModeProto.FillModePB.Builder, FillModeProto.FillModePBOrBuilder>
            getFillModeFieldBuilder() {
                if (fillModeBuilder_ == null) {
                    fillModeBuilder_ = new SingleFieldBuilderV3<
                            FillModeProto.FillModePB, FillModeProto.FillModePB.Builder, FillModeProto.FillModePBOrBuilder>(
                            getFillMode(),
                            getParentForChildren(),
                            isClean());
                    fillMode_ = null;
                }
                return fillModeBuilder_;
            }
            @Override
            public final AggregatedQueryKeyPB.Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }
            @Override
            public final AggregatedQueryKeyPB.Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }

        /**
         * Empty key with no fields present; identity comparisons against it in toBuilder and
         * mergeFrom skip needless copying.
         */
        private static final AggregatedQueryKeyPB DEFAULT_INSTANCE;
        static {
            DEFAULT_INSTANCE = new AggregatedQueryKeyPB();
        }
        public static AggregatedQueryKeyPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }
        /**
         * Parses into a fresh builder and returns buildPartial, attaching the partial result to
         * any parse failure so the caller can inspect what was read.
         */
        private static final Parser<AggregatedQueryKeyPB>
                PARSER = new AbstractParser<AggregatedQueryKeyPB>() {
            @Override
            public AggregatedQueryKeyPB parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    throw e.asInvalidProtocolBufferException()
                            .setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                return builder.buildPartial();
            }
        };

        /**
         * Exposes the shared parser for callers that parse keys generically.
         */
        public static Parser<AggregatedQueryKeyPB> parser() {
            return PARSER;
        }

        @Override
        public Parser<AggregatedQueryKeyPB> getParserForType() {
            return PARSER;
        }

        /**
         * Returns the shared empty key for this message type.
         */
        @Override
        public AggregatedQueryKeyPB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Returns the file descriptor set in the static initializer; the per-message descriptor fields
     * were taken from it by index.
     */
    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }

}
