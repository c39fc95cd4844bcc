/*
 * Converts ResultWriterOptions to and from ResultWriterOptionsPB bytes. The options carry a result
 * object type, a result format and a map of header aliases. Four private switch methods translate
 * the two enums, each mapping a constant to the one of the same name on the other side, for
 * example TALL to TALL. encode goes from domain to message through toObjectTypePB and
 * toResultFormatPB, and decode goes the reverse way through fromObjectTypePB and
 * fromResultFormatPB.
 */
package com.garvozo.historian.common.rpc.adapters.query;

import com.garvozo.historian.common.model.options.ResultWriterOptions;
import com.garvozo.historian.common.protobuf.ResultWriterOptionsProto;
import com.garvozo.historian.common.protobuf.ResultWriterOptionsProto.ResultWriterOptionsPB;
import com.garvozo.ignition.common.rpc.proto.BinaryAdapter;
import com.garvozo.ignition.common.rpc.proto.DeserializationContext;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.rpc.proto.SerializationContext;

public class ResultWriterOptionsAdapter implements BinaryAdapter<ResultWriterOptions> {

    private static final ResultWriterOptionsAdapter INSTANCE = new ResultWriterOptionsAdapter();

    private ResultWriterOptionsAdapter() { }

    public static ResultWriterOptionsAdapter getInstance() {
        return INSTANCE;
    }

    /**
     * An unmapped enum value from the from-methods raises IllegalArgumentException inside the try
     * and leaves as ProtoSerializationException. The header alias map is handed to the builder as
     * parsed.
     */
    @Override
    public ResultWriterOptions decode(byte[] serialized, DeserializationContext deserializationContext)
            throws ProtoSerializationException {

        try {
            ResultWriterOptionsPB optionsPB = ResultWriterOptionsPB.parseFrom(serialized);

            return ResultWriterOptions.builder()
                    .objectType(fromObjectTypePB(optionsPB.getObjectType()))
                    .resultFormat(fromResultFormatPB(optionsPB.getResultFormat()))
                    .addHeaderAliases(optionsPB.getHeaderAliasesMap())
                    .build();
        }
        catch (Exception e) {
            throw new ProtoSerializationException("Error decoding ResultWriterOptions", e);
        }
    }

    /**
     * Header aliases are copied entry by entry with putHeaderAliases, so an empty map leaves the
     * message field empty. Exceptions here are not wrapped.
     */
    @Override
    public byte[] encode(ResultWriterOptions any, SerializationContext serializationContext)
            throws ProtoSerializationException {

        ResultWriterOptionsPB.Builder builder = ResultWriterOptionsPB.newBuilder()
                .setObjectType(toObjectTypePB(any.getResultObjectType()))
                .setResultFormat(toResultFormatPB(any.getResultFormat()));

        any.getHeaderAliasMap().forEach(builder::putHeaderAliases);
        return builder.build().toByteArray();
    }

    /**
     * The switch covers the three object types and has no default branch. The throw after it is
     * reached only if a constant other than RAW, JSON and DATASET arrives. Because that throw is
     * an Error, it passes any catch of Exception.
     */
    private static ResultWriterOptionsProto.ObjectTypePB toObjectTypePB(ResultWriterOptions.ObjectType objectType) {
        switch (objectType) {
            case RAW -> {
                return ResultWriterOptionsProto.ObjectTypePB.RAW;
            }
            case JSON -> {
                return ResultWriterOptionsProto.ObjectTypePB.JSON;
            }
            case DATASET -> {
                return ResultWriterOptionsProto.ObjectTypePB.DATASET;
            }
        }
        throw new IncompatibleClassChangeError();
    }

    /**
     * Any message constant other than the three listed raises IllegalArgumentException naming the
     * value. This is the case decode turns into a ProtoSerializationException.
     */
    private static ResultWriterOptions.ObjectType fromObjectTypePB(ResultWriterOptionsProto.ObjectTypePB objectType) {
        switch (objectType) {
            case RAW -> {
                return ResultWriterOptions.ObjectType.RAW;
            }
            case JSON -> {
                return ResultWriterOptions.ObjectType.JSON;
            }
            case DATASET -> {
                return ResultWriterOptions.ObjectType.DATASET;
            }
            default -> throw new IllegalArgumentException("Unknown object type: " + objectType);
        }
    }

    /**
     * The four result formats follow the same pattern: WIDE, TALL, CALCULATION and NONE each map
     * by name. The trailing throw covers only a constant outside these four.
     */
    private static ResultWriterOptionsProto.ResultFormatPB toResultFormatPB(ResultWriterOptions.ResultFormat resultFormat) {
        switch (resultFormat) {
            case WIDE -> {
                return ResultWriterOptionsProto.ResultFormatPB.WIDE;
            }
            case TALL -> {
                return ResultWriterOptionsProto.ResultFormatPB.TALL;
            }
            case CALCULATION -> {
                return ResultWriterOptionsProto.ResultFormatPB.CALCULATION;
            }
            case NONE -> {
                return ResultWriterOptionsProto.ResultFormatPB.NONE;
            }
        }
        throw new IncompatibleClassChangeError();
    }

    /**
     * Any message format other than the four listed is rejected with IllegalArgumentException
     * naming it, which decode then wraps.
     */
    private static ResultWriterOptions.ResultFormat fromResultFormatPB(ResultWriterOptionsProto.ResultFormatPB resultFormat) {
        switch (resultFormat) {
            case WIDE -> {
                return ResultWriterOptions.ResultFormat.WIDE;
            }
            case TALL -> {
                return ResultWriterOptions.ResultFormat.TALL;
            }
            case CALCULATION -> {
                return ResultWriterOptions.ResultFormat.CALCULATION;
            }
            case NONE -> {
                return ResultWriterOptions.ResultFormat.NONE;
            }
            default -> throw new IllegalArgumentException("Unknown result format: " + resultFormat);
        }
    }
}
