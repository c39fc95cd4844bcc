/*
 * Converts an AnnotationChangePoint to and from AnnotationChangePointPB bytes through a shared
 * singleton. The identifier travels as UUID text, the source as a qualified-path message, the
 * timestamp as epoch milliseconds, and the annotation as an optional nested message. Encoding
 * builds that nested message with the same helper that AnnotationPointAdapter.encode uses.
 * Decoding passes its bytes back to AnnotationPointAdapter, so both directions share one
 * annotation format.
 */
package com.garvozo.historian.common.rpc.adapters.points;

import com.garvozo.historian.common.model.data.AnnotationChangePoint;
import com.garvozo.historian.common.model.data.AnnotationPoint;
import com.garvozo.historian.common.protobuf.ChangePointProto;
import com.garvozo.historian.common.rpc.adapters.util.HistorianRpcAdapterHelper;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.rpc.proto.BinaryAdapter;
import com.garvozo.ignition.common.rpc.proto.DeserializationContext;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.rpc.proto.SerializationContext;

import java.util.UUID;

public class AnnotationChangePointAdapter implements BinaryAdapter<AnnotationChangePoint> {

    private static final AnnotationChangePointAdapter INSTANCE = new AnnotationChangePointAdapter();

    private AnnotationChangePointAdapter() {
    }

    public static AnnotationChangePointAdapter getInstance() {
        return INSTANCE;
    }

    @Override
    public AnnotationChangePoint decode(byte[] serialized, DeserializationContext context) throws ProtoSerializationException {

        try {

            ChangePointProto.AnnotationChangePointPB annotationChangePointPB =
                    ChangePointProto.AnnotationChangePointPB.parseFrom(serialized);

            AnnotationPoint annotationPoint = null;
            // Encode never writes a null value, so a missing nested annotation decodes back to a
            // null value rather than to an empty annotation.
            if (annotationChangePointPB.hasAnnotationPoint()) {

                annotationPoint = AnnotationPointAdapter.getInstance()
                        .decode(annotationChangePointPB.getAnnotationPoint().toByteArray(), context);
            }

            // An identifier that is not valid UUID text makes UUID.fromString throw. Like any
            // parse or conversion failure here, it is rethrown below as
            // ProtoSerializationException with the cause attached.
            return new AnnotationChangePoint(
                    UUID.fromString(annotationChangePointPB.getIdentifier()),
                    QualifiedPath.parse(annotationChangePointPB.getSource().getAsString()),
                    HistorianRpcAdapterHelper.fromProtoMilliToInstant(annotationChangePointPB.getTimestamp()),
                    annotationPoint
            );

        } catch (Exception e) {
            throw new ProtoSerializationException("Error decoding AnnotationChangePoint", e);
        }
    }

    @Override
    public byte[] encode(AnnotationChangePoint any, SerializationContext context) throws ProtoSerializationException {

        // toEpochMilli drops sub-millisecond precision. An instant 1.0015 seconds after the epoch
        // goes out as 1001 and comes back one half millisecond earlier.
        ChangePointProto.AnnotationChangePointPB.Builder builder = ChangePointProto.AnnotationChangePointPB.newBuilder()
                .setIdentifier(any.identifier().toString())
                .setSource(HistorianRpcAdapterHelper.toQualifiedPathPB(any.source()))
                .setTimestamp(any.timestamp().toEpochMilli());

        if (any.value() != null) {

            builder.setAnnotationPoint(HistorianRpcAdapterHelper.toAnnotationPB(any.value()));
        }

        return builder.build().toByteArray();
    }
}
