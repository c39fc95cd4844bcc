/*
 * Encodes a QualifiedPath to bytes and back for the RPC layer, as a QualifiedPathPB holding the
 * path's string form, the same form HistorianRpcAdapterHelper.toQualifiedPathPB writes. The
 * adapter keeps no state, so one shared instance serves every caller.
 */
package com.garvozo.historian.common.rpc.adapters.util;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.protocolbuffers.QualifiedPathProto.QualifiedPathPB;
import com.garvozo.ignition.common.rpc.proto.BinaryAdapter;
import com.garvozo.ignition.common.rpc.proto.DeserializationContext;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.rpc.proto.SerializationContext;

public class QualifiedPathAdapter implements BinaryAdapter<QualifiedPath> {

    private static final QualifiedPathAdapter INSTANCE = new QualifiedPathAdapter();

    private QualifiedPathAdapter() {}

    public static QualifiedPathAdapter getInstance() {
        return INSTANCE;
    }

    @Override
    public QualifiedPath decode(byte[] serialized, DeserializationContext context) throws ProtoSerializationException {
        try {
            return QualifiedPath.parse(
                QualifiedPathPB.parseFrom(serialized)
                    .getAsString()
            );
        } catch (Exception e) {
            throw new ProtoSerializationException("Error decoding QualifiedPath", e);
        }
    }

    @Override
    public byte[] encode(QualifiedPath path, SerializationContext context) throws ProtoSerializationException {
        return QualifiedPathPB.newBuilder()
            .setAsString(path.toString())
            .build()
            .toByteArray();
    }

}
