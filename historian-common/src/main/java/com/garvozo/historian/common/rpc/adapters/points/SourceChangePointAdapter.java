/*
 * Converts a SourceChangePoint to and from SourceChangePointPB bytes. A point always carries an
 * old source and a timestamp, and may carry a new source. The wire form tells the two kinds apart
 * only by whether the new-source field is set. Encode leaves that field unset when newSource is
 * null. Decode maps an absent field to SourceChangePoint.retirement and a present one to
 * SourceChangePoint.update, so both kinds survive a round trip.
 */
package com.garvozo.historian.common.rpc.adapters.points;

import com.garvozo.historian.common.model.data.SourceChangePoint;
import com.garvozo.historian.common.protobuf.ChangePointProto;
import com.garvozo.historian.common.rpc.adapters.util.HistorianRpcAdapterHelper;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.rpc.proto.BinaryAdapter;
import com.garvozo.ignition.common.rpc.proto.DeserializationContext;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.rpc.proto.SerializationContext;

import java.time.Instant;

public class SourceChangePointAdapter implements BinaryAdapter<SourceChangePoint> {

    private static final SourceChangePointAdapter INSTANCE = new SourceChangePointAdapter();

    private SourceChangePointAdapter() {
    }

    public static SourceChangePointAdapter getInstance() {
        return INSTANCE;
    }

    @Override
    public SourceChangePoint decode(byte[] serialized, DeserializationContext context) throws ProtoSerializationException {

        try {

            ChangePointProto.SourceChangePointPB sourceChangePointPB = ChangePointProto.SourceChangePointPB.parseFrom(serialized);

            // The old source and the timestamp are read before branching because both factory
            // methods need them.
            QualifiedPath oldSource = QualifiedPath.parse(sourceChangePointPB.getOldSource().getAsString());
            Instant timestamp = HistorianRpcAdapterHelper.fromProtoMilliToInstant(sourceChangePointPB.getTimestamp());

            // The choice rests on field presence alone, not on the content of the path.
            if (!sourceChangePointPB.hasNewSource()) {
                return SourceChangePoint.retirement(oldSource, timestamp);

            } else {
                QualifiedPath newSource = QualifiedPath.parse(sourceChangePointPB.getNewSource().getAsString());
                return SourceChangePoint.update(oldSource, newSource, timestamp);
            }

        } catch (Exception e) {
            throw new ProtoSerializationException("Error decoding SourceChangePoint", e);
        }
    }

    @Override
    public byte[] encode(SourceChangePoint any, SerializationContext context) throws ProtoSerializationException {

        // The timestamp is sent as epoch milliseconds, so any finer precision in the model is
        // lost.
        ChangePointProto.SourceChangePointPB.Builder builder = ChangePointProto.SourceChangePointPB.newBuilder()
                .setOldSource(HistorianRpcAdapterHelper.toQualifiedPathPB(any.oldSource()))
                .setTimestamp(any.timestamp().toEpochMilli());

        if (any.newSource() != null) {

            builder.setNewSource(HistorianRpcAdapterHelper.toQualifiedPathPB(any.newSource()));
        }

        return builder.build().toByteArray();
    }
}
