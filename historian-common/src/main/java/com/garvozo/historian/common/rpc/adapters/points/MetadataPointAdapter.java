/*
 * Converts a MetadataPoint to and from MetadataPointPB bytes, leaving the field mapping to
 * HistorianRpcAdapterHelper in both directions. A round trip holds only as long as
 * fromMetadataPointPB and toMetadataPointPB agree with each other.
 */
package com.garvozo.historian.common.rpc.adapters.points;

import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.historian.common.protobuf.ComplexPointProto;
import com.garvozo.historian.common.rpc.adapters.util.HistorianRpcAdapterHelper;
import com.garvozo.ignition.common.rpc.proto.BinaryAdapter;
import com.garvozo.ignition.common.rpc.proto.DeserializationContext;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.rpc.proto.SerializationContext;

public class MetadataPointAdapter implements BinaryAdapter<MetadataPoint> {

    private static final MetadataPointAdapter INSTANCE = new MetadataPointAdapter();

    private MetadataPointAdapter() {
    }

    public static MetadataPointAdapter getInstance() {
        return INSTANCE;
    }

    @Override
    public MetadataPoint decode(byte[] serialized, DeserializationContext context) throws ProtoSerializationException {

        // Parse errors and any exception from the helper are both rethrown as
        // ProtoSerializationException naming MetadataPoint.
        try {
            ComplexPointProto.MetadataPointPB metadataPB = ComplexPointProto.MetadataPointPB.parseFrom(serialized);
            return HistorianRpcAdapterHelper.fromMetadataPointPB(metadataPB);

        } catch (Exception e) {
            throw new ProtoSerializationException("Error decoding MetadataPoint", e);
        }
    }

    /**
     * Unlike decode, this declares no checked exception and wraps nothing, so a failure in the
     * helper propagates unchanged.
     */
    @Override
    public byte[] encode(MetadataPoint any, SerializationContext context) {

        return HistorianRpcAdapterHelper.toMetadataPointPB(any).toByteArray();
    }
}
