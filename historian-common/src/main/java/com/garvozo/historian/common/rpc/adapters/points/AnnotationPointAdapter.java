/*
 * Converts an AnnotationPoint to and from AnnotationPointPB bytes, with HistorianRpcAdapterHelper
 * doing the field mapping in both directions, so the wire layout is defined there.
 * AnnotationChangePointAdapter also uses this singleton to decode its nested annotation.
 */
package com.garvozo.historian.common.rpc.adapters.points;

import com.garvozo.historian.common.model.data.AnnotationPoint;
import com.garvozo.historian.common.protobuf.ComplexPointProto;
import com.garvozo.historian.common.rpc.adapters.util.HistorianRpcAdapterHelper;
import com.garvozo.ignition.common.rpc.proto.BinaryAdapter;
import com.garvozo.ignition.common.rpc.proto.DeserializationContext;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.rpc.proto.SerializationContext;

public class AnnotationPointAdapter implements BinaryAdapter<AnnotationPoint> {

    private static final AnnotationPointAdapter INSTANCE = new AnnotationPointAdapter();

    private AnnotationPointAdapter() {
    }

    public static AnnotationPointAdapter getInstance() {
        return INSTANCE;
    }

    @Override
    public AnnotationPoint decode(byte[] serialized, DeserializationContext context) throws ProtoSerializationException {

        // A malformed byte array and a failure inside the helper's mapping both surface as
        // ProtoSerializationException carrying the original cause.
        try {
            ComplexPointProto.AnnotationPointPB annotationPB = ComplexPointProto.AnnotationPointPB.parseFrom(serialized);
            return HistorianRpcAdapterHelper.fromAnnotationPB(annotationPB);

        } catch (Exception e) {
            throw new ProtoSerializationException("Error decoding AnnotationPoint", e);
        }
    }

    /**
     * Encoding catches nothing, so an unchecked exception from the helper reaches the caller
     * unwrapped.
     */
    @Override
    public byte[] encode(AnnotationPoint any, SerializationContext context) throws ProtoSerializationException {

        return HistorianRpcAdapterHelper.toAnnotationPB(any).toByteArray();
    }
}
