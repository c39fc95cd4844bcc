package com.garvozo.historian.common.protobuf;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ResultProto {

    private static final Descriptors.Descriptor internal_static_common_protobuf_ResultPB_descriptor;
    private static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_common_protobuf_ResultPB_fieldAccessorTable;
    private static Descriptors.FileDescriptor descriptor;

    static {
        String[] descriptorData = {"\n\u001ccommon/protobuf/result.proto\u0012\u000fcommon.protobuf\u001a\"common/protobuf/basic_result.proto\u001a#common/protobuf/complex_point.proto\"\u0088\u0001\n\bResultPB\u00125\n\u000bbasicResult\u0018\u0001 \u0001(\u000b2\u001e.common.protobuf.BasicResultPBH\u0000\u00128\n\rcomplexResult\u0018\u0002 \u0001(\u000b2\u001f.common.protobuf.ComplexPointPBH\u0000B\u000b\n\ttheResultB@\n1com.inductiveautomation.historian.common.protobufB\u000bResultProtob\u0006proto3"};

        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[] {
                BasicResultProto.getDescriptor(), ComplexPointProto.getDescriptor()
        });
        internal_static_common_protobuf_ResultPB_descriptor = getDescriptor().getMessageTypes().get(0);
        internal_static_common_protobuf_ResultPB_fieldAccessorTable = new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(internal_static_common_protobuf_ResultPB_descriptor, new String[] {
                "BasicResult", "ComplexResult", "TheResult",
        });
        BasicResultProto.getDescriptor();
        ComplexPointProto.getDescriptor();
    }

    private ResultProto() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public interface ResultPBOrBuilder extends MessageOrBuilder {

        boolean hasBasicResult();

        BasicResultProto.BasicResultPB getBasicResult();

        BasicResultProto.BasicResultPBOrBuilder getBasicResultOrBuilder();

        boolean hasComplexResult();

        ComplexPointProto.ComplexPointPB getComplexResult();

        ComplexPointProto.ComplexPointPBOrBuilder getComplexResultOrBuilder();

        ResultPB.TheResultCase getTheResultCase();
    }

    public static final class ResultPB extends com.google.protobuf.GeneratedMessageV3 implements ResultPBOrBuilder {

        public static final int BASICRESULT_FIELD_NUMBER = 1;
        public static final int COMPLEXRESULT_FIELD_NUMBER = 2;
        private static final long serialVersionUID = 0L;
        private static final ResultPB DEFAULT_INSTANCE = new ResultPB();
        private static final Parser<ResultPB> PARSER = new AbstractParser<ResultPB>() {
            public ResultPB parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                ResultPB.Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
                }
                return builder.buildPartial();
            }
        };
        private int theResultCase_ = 0;
        private Object theResult_;

        private ResultPB(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        private ResultPB() {
        }

        public static final com.google.protobuf.Descriptors.Descriptor getDescriptor() {
            return internal_static_common_protobuf_ResultPB_descriptor;
        }

        public static ResultPB getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<ResultPB> parser() {
            return PARSER;
        }

        public static ResultPB parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ResultPB parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ResultPB parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ResultPB parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ResultPB parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ResultPB parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ResultPB parseFrom(InputStream input) throws IOException {
            return com.google.protobuf.GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static ResultPB parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return com.google.protobuf.GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static ResultPB parseDelimitedFrom(InputStream input) throws IOException {
            return com.google.protobuf.GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static ResultPB parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return com.google.protobuf.GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static ResultPB parseFrom(CodedInputStream input) throws IOException {
            return com.google.protobuf.GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static ResultPB parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return com.google.protobuf.GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(ResultPB prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        protected Object newInstance(UnusedPrivateParameter unused) {
            return new ResultPB();
        }

        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return ResultProto.internal_static_common_protobuf_ResultPB_fieldAccessorTable.ensureFieldAccessorsInitialized(ResultPB.class, ResultPB.Builder.class);
        }

        public TheResultCase getTheResultCase() {
            return TheResultCase.forNumber(theResultCase_);
        }

        public boolean hasBasicResult() {
            return theResultCase_ == 1;
        }

        public BasicResultProto.BasicResultPB getBasicResult() {
            if (theResultCase_ == 1) {
                return (BasicResultProto.BasicResultPB) theResult_;
            }
            return BasicResultProto.BasicResultPB.getDefaultInstance();
        }

        public BasicResultProto.BasicResultPBOrBuilder getBasicResultOrBuilder() {
            if (theResultCase_ == 1) {
                return (BasicResultProto.BasicResultPB) theResult_;
            }
            return BasicResultProto.BasicResultPB.getDefaultInstance();
        }

        public boolean hasComplexResult() {
            return theResultCase_ == 2;
        }

        public ComplexPointProto.ComplexPointPB getComplexResult() {
            if (theResultCase_ == 2) {
                return (ComplexPointProto.ComplexPointPB) theResult_;
            }
            return ComplexPointProto.ComplexPointPB.getDefaultInstance();
        }

        public ComplexPointProto.ComplexPointPBOrBuilder getComplexResultOrBuilder() {
            if (theResultCase_ == 2) {
                return (ComplexPointProto.ComplexPointPB) theResult_;
            }
            return ComplexPointProto.ComplexPointPB.getDefaultInstance();
        }

        private byte memoizedIsInitialized = -1;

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

        public void writeTo(CodedOutputStream output) throws IOException {
            if (theResultCase_ == 1) {
                output.writeMessage(1, (BasicResultProto.BasicResultPB) theResult_);
            }
            if (theResultCase_ == 2) {
                output.writeMessage(2, (ComplexPointProto.ComplexPointPB) theResult_);
            }
            getUnknownFields().writeTo(output);
        }

        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (theResultCase_ == 1) {
                size += CodedOutputStream.computeMessageSize(1, (BasicResultProto.BasicResultPB) theResult_);
            }
            if (theResultCase_ == 2) {
                size += CodedOutputStream.computeMessageSize(2, (ComplexPointProto.ComplexPointPB) theResult_);
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof ResultPB)) {
                return super.equals(obj);
            }
            ResultPB other = (ResultPB) obj;

            if (!getTheResultCase().equals(other.getTheResultCase())) return false;
            switch (theResultCase_) {
                case 1:
                    if (!getBasicResult()
                            .equals(other.getBasicResult())) return false;
                    break;
                case 2:
                    if (!getComplexResult()
                            .equals(other.getComplexResult())) return false;
                    break;
            }
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;

            return true;
        }

        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            switch (theResultCase_) {
                case 1:
                    hash = (37 * hash) + BASICRESULT_FIELD_NUMBER;
                    hash = (53 * hash) + getBasicResult().hashCode();
                    break;
                case 2:
                    hash = (37 * hash) + COMPLEXRESULT_FIELD_NUMBER;
                    hash = (53 * hash) + getComplexResult().hashCode();
                    break;
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new Builder() :
                    new Builder().mergeFrom(this);
        }

        protected Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        public ResultPB getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public Parser<ResultPB> getParserForType() {
            return PARSER;
        }

        public enum TheResultCase implements Internal.EnumLite, AbstractMessageLite.InternalOneOfEnum {
            BASICRESULT(1),
            COMPLEXRESULT(2),
            THERESULT_NOT_SET(0);
            private final int value;

            TheResultCase(int value) {
                this.value = value;
            }

            /**
             * @param value The number of the enum to look for.
             * @return The enum associated with the given number.
             * @deprecated Use {@link #forNumber(int)} instead.
             */
            @Deprecated
            public static TheResultCase valueOf(int value) {
                return forNumber(value);
            }

            public static TheResultCase forNumber(int value) {
                switch (value) {
                    case 1:
                        return BASICRESULT;
                    case 2:
                        return COMPLEXRESULT;
                    case 0:
                        return THERESULT_NOT_SET;
                    default:
                        return null;
                }
            }

            public int getNumber() {
                return this.value;
            }
        }

        public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements ResultPBOrBuilder {

            private int theResultCase_ = 0;
            private Object theResult_;
            private int bitField0_;
            private SingleFieldBuilderV3<BasicResultProto.BasicResultPB, BasicResultProto.BasicResultPB.Builder, BasicResultProto.BasicResultPBOrBuilder> basicResultBuilder_;
            private SingleFieldBuilderV3<ComplexPointProto.ComplexPointPB, ComplexPointProto.ComplexPointPB.Builder, ComplexPointProto.ComplexPointPBOrBuilder> complexResultBuilder_;

            public static final com.google.protobuf.Descriptors.Descriptor getDescriptor() {
                return internal_static_common_protobuf_ResultPB_descriptor;
            }

            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return ResultProto.internal_static_common_protobuf_ResultPB_fieldAccessorTable.ensureFieldAccessorsInitialized(ResultPB.class, ResultPB.Builder.class);
            }

            private Builder() {
            }

            private Builder(BuilderParent parent) {
                super(parent);
            }

            public Builder clear() {
                super.clear();
                bitField0_ = 0;
                if (basicResultBuilder_ != null) {
                    basicResultBuilder_.clear();
                }
                if (complexResultBuilder_ != null) {
                    complexResultBuilder_.clear();
                }
                theResultCase_ = 0;
                theResult_ = null;
                return this;
            }

            public com.google.protobuf.Descriptors.Descriptor getDescriptorForType() {
                return internal_static_common_protobuf_ResultPB_descriptor;
            }

            public ResultPB getDefaultInstanceForType() {
                return ResultPB.getDefaultInstance();
            }

            public ResultPB build() {
                ResultPB result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public ResultPB buildPartial() {
                ResultPB result = new ResultPB(this);
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                buildPartialOneofs(result);
                onBuilt();
                return result;
            }

            private void buildPartial0(ResultPB result) {
                int from_bitField0_ = bitField0_;
            }

            private void buildPartialOneofs(ResultPB result) {
                result.theResultCase_ = theResultCase_;
                result.theResult_ = this.theResult_;
                if (theResultCase_ == 1 &&
                        basicResultBuilder_ != null) {
                    result.theResult_ = basicResultBuilder_.build();
                }
                if (theResultCase_ == 2 &&
                        complexResultBuilder_ != null) {
                    result.theResult_ = complexResultBuilder_.build();
                }
            }

            public Builder clone() {
                return (Builder) super.clone();
            }

            public Builder setField(Descriptors.FieldDescriptor field, Object value) {
                return (Builder) super.setField(field, value);
            }

            public Builder clearField(Descriptors.FieldDescriptor field) {
                return (Builder) super.clearField(field);
            }

            public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
                return (Builder) super.clearOneof(oneof);
            }

            public Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
                return (Builder) super.setRepeatedField(field, index, value);
            }

            public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
                return (Builder) super.addRepeatedField(field, value);
            }

            public Builder mergeFrom(Message other) {
                if (other instanceof ResultPB) {
                    return mergeFrom((ResultPB) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(ResultPB other) {
                if (other == ResultPB.getDefaultInstance()) return this;
                switch (other.getTheResultCase()) {
                    case BASICRESULT: {
                        mergeBasicResult(other.getBasicResult());
                        break;
                    }
                    case COMPLEXRESULT: {
                        mergeComplexResult(other.getComplexResult());
                        break;
                    }
                }
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            public final boolean isInitialized() {
                return true;
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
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
                                input.readMessage(getBasicResultFieldBuilder().getBuilder(), extensionRegistry);
                                theResultCase_ = 1;
                                break;
                            } // case 10
                            case 18: {
                                input.readMessage(getComplexResultFieldBuilder().getBuilder(), extensionRegistry);
                                theResultCase_ = 2;
                                break;
                            } // case 18
                            default: {
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    throw e.unwrapIOException();
                } finally {
                    onChanged();
                } // finally
                return this;
            }

            public TheResultCase getTheResultCase() {
                return TheResultCase.forNumber(theResultCase_);
            }

            public Builder clearTheResult() {
                theResultCase_ = 0;
                theResult_ = null;
                onChanged();
                return this;
            }

            public boolean hasBasicResult() {
                return theResultCase_ == 1;
            }

            public BasicResultProto.BasicResultPB getBasicResult() {
                if (basicResultBuilder_ == null) {
                    if (theResultCase_ == 1) {
                        return (BasicResultProto.BasicResultPB) theResult_;
                    }
                    return BasicResultProto.BasicResultPB.getDefaultInstance();
                } else {
                    if (theResultCase_ == 1) {
                        return basicResultBuilder_.getMessage();
                    }
                    return BasicResultProto.BasicResultPB.getDefaultInstance();
                }
            }

            public Builder setBasicResult(BasicResultProto.BasicResultPB value) {
                if (basicResultBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    theResult_ = value;
                    onChanged();
                } else {
                    basicResultBuilder_.setMessage(value);
                }
                theResultCase_ = 1;
                return this;
            }

            public Builder setBasicResult(
                    BasicResultProto.BasicResultPB.Builder builderForValue) {
                if (basicResultBuilder_ == null) {
                    theResult_ = builderForValue.build();
                    onChanged();
                } else {
                    basicResultBuilder_.setMessage(builderForValue.build());
                }
                theResultCase_ = 1;
                return this;
            }

            public Builder mergeBasicResult(BasicResultProto.BasicResultPB value) {
                if (basicResultBuilder_ == null) {
                    if (theResultCase_ == 1 &&
                            theResult_ != BasicResultProto.BasicResultPB.getDefaultInstance()) {
                        theResult_ = BasicResultProto.BasicResultPB.newBuilder((BasicResultProto.BasicResultPB) theResult_).mergeFrom(value).buildPartial();
                    } else {
                        theResult_ = value;
                    }
                    onChanged();
                } else {
                    if (theResultCase_ == 1) {
                        basicResultBuilder_.mergeFrom(value);
                    } else {
                        basicResultBuilder_.setMessage(value);
                    }
                }
                theResultCase_ = 1;
                return this;
            }

            public Builder clearBasicResult() {
                if (basicResultBuilder_ == null) {
                    if (theResultCase_ == 1) {
                        theResultCase_ = 0;
                        theResult_ = null;
                        onChanged();
                    }
                } else {
                    if (theResultCase_ == 1) {
                        theResultCase_ = 0;
                        theResult_ = null;
                    }
                    basicResultBuilder_.clear();
                }
                return this;
            }

            public BasicResultProto.BasicResultPB.Builder getBasicResultBuilder() {
                return getBasicResultFieldBuilder().getBuilder();
            }

            public BasicResultProto.BasicResultPBOrBuilder getBasicResultOrBuilder() {
                if ((theResultCase_ == 1) && (basicResultBuilder_ != null)) {
                    return basicResultBuilder_.getMessageOrBuilder();
                } else {
                    if (theResultCase_ == 1) {
                        return (BasicResultProto.BasicResultPB) theResult_;
                    }
                    return BasicResultProto.BasicResultPB.getDefaultInstance();
                }
            }

            private SingleFieldBuilderV3<BasicResultProto.BasicResultPB, BasicResultProto.BasicResultPB.Builder, BasicResultProto.BasicResultPBOrBuilder> getBasicResultFieldBuilder() {
                if (basicResultBuilder_ == null) {
                    if (!(theResultCase_ == 1)) {
                        theResult_ = BasicResultProto.BasicResultPB.getDefaultInstance();
                    }
                    basicResultBuilder_ = new SingleFieldBuilderV3<BasicResultProto.BasicResultPB, BasicResultProto.BasicResultPB.Builder, BasicResultProto.BasicResultPBOrBuilder>((BasicResultProto.BasicResultPB) theResult_,
                            getParentForChildren(),
                            isClean());
                    theResult_ = null;
                }
                theResultCase_ = 1;
                onChanged();
                return basicResultBuilder_;
            }

            public boolean hasComplexResult() {
                return theResultCase_ == 2;
            }

            public ComplexPointProto.ComplexPointPB getComplexResult() {
                if (complexResultBuilder_ == null) {
                    if (theResultCase_ == 2) {
                        return (ComplexPointProto.ComplexPointPB) theResult_;
                    }
                    return ComplexPointProto.ComplexPointPB.getDefaultInstance();
                } else {
                    if (theResultCase_ == 2) {
                        return complexResultBuilder_.getMessage();
                    }
                    return ComplexPointProto.ComplexPointPB.getDefaultInstance();
                }
            }

            public Builder setComplexResult(ComplexPointProto.ComplexPointPB value) {
                if (complexResultBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    theResult_ = value;
                    onChanged();
                } else {
                    complexResultBuilder_.setMessage(value);
                }
                theResultCase_ = 2;
                return this;
            }

            public Builder setComplexResult(
                    ComplexPointProto.ComplexPointPB.Builder builderForValue) {
                if (complexResultBuilder_ == null) {
                    theResult_ = builderForValue.build();
                    onChanged();
                } else {
                    complexResultBuilder_.setMessage(builderForValue.build());
                }
                theResultCase_ = 2;
                return this;
            }

            public Builder mergeComplexResult(ComplexPointProto.ComplexPointPB value) {
                if (complexResultBuilder_ == null) {
                    if (theResultCase_ == 2 &&
                            theResult_ != ComplexPointProto.ComplexPointPB.getDefaultInstance()) {
                        theResult_ = ComplexPointProto.ComplexPointPB.newBuilder((ComplexPointProto.ComplexPointPB) theResult_).mergeFrom(value).buildPartial();
                    } else {
                        theResult_ = value;
                    }
                    onChanged();
                } else {
                    if (theResultCase_ == 2) {
                        complexResultBuilder_.mergeFrom(value);
                    } else {
                        complexResultBuilder_.setMessage(value);
                    }
                }
                theResultCase_ = 2;
                return this;
            }

            public Builder clearComplexResult() {
                if (complexResultBuilder_ == null) {
                    if (theResultCase_ == 2) {
                        theResultCase_ = 0;
                        theResult_ = null;
                        onChanged();
                    }
                } else {
                    if (theResultCase_ == 2) {
                        theResultCase_ = 0;
                        theResult_ = null;
                    }
                    complexResultBuilder_.clear();
                }
                return this;
            }

            public ComplexPointProto.ComplexPointPB.Builder getComplexResultBuilder() {
                return getComplexResultFieldBuilder().getBuilder();
            }

            public ComplexPointProto.ComplexPointPBOrBuilder getComplexResultOrBuilder() {
                if ((theResultCase_ == 2) && (complexResultBuilder_ != null)) {
                    return complexResultBuilder_.getMessageOrBuilder();
                } else {
                    if (theResultCase_ == 2) {
                        return (ComplexPointProto.ComplexPointPB) theResult_;
                    }
                    return ComplexPointProto.ComplexPointPB.getDefaultInstance();
                }
            }

            private SingleFieldBuilderV3<ComplexPointProto.ComplexPointPB, ComplexPointProto.ComplexPointPB.Builder, ComplexPointProto.ComplexPointPBOrBuilder> getComplexResultFieldBuilder() {
                if (complexResultBuilder_ == null) {
                    if (!(theResultCase_ == 2)) {
                        theResult_ = ComplexPointProto.ComplexPointPB.getDefaultInstance();
                    }
                    complexResultBuilder_ = new SingleFieldBuilderV3<ComplexPointProto.ComplexPointPB, ComplexPointProto.ComplexPointPB.Builder, ComplexPointProto.ComplexPointPBOrBuilder>((ComplexPointProto.ComplexPointPB) theResult_,
                            getParentForChildren(),
                            isClean());
                    theResult_ = null;
                }
                theResultCase_ = 2;
                onChanged();
                return complexResultBuilder_;
            }

            public final Builder setUnknownFields(final UnknownFieldSet unknownFields) {
                return (Builder) super.setUnknownFields(unknownFields);
            }

            public final Builder mergeUnknownFields(final UnknownFieldSet unknownFields) {
                return (Builder) super.mergeUnknownFields(unknownFields);
            }

        }

    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
}
