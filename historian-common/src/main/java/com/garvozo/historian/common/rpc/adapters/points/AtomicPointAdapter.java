/*
 * Converts a single AtomicPoint to and from AtomicPointPB bytes. Source, value, quality and
 * timestamp are always written. The snapshot timestamp is optional on both sides: an Optional on
 * the model and a presence-checked field on the wire. Value and quality pass through
 * HistorianRpcAdapterHelper, and decoding rebuilds the point through
 * DataPointFactory.createAtomicPoint rather than a constructor.
 */
package com.garvozo.historian.common.rpc.adapters.points;

import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.data.DataPointFactory;
import com.garvozo.historian.common.protobuf.DataPointProto;
import com.garvozo.historian.common.rpc.adapters.util.HistorianRpcAdapterHelper;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.rpc.proto.BinaryAdapter;
import com.garvozo.ignition.common.rpc.proto.DeserializationContext;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.rpc.proto.SerializationContext;

import java.time.Instant;

public class AtomicPointAdapter implements BinaryAdapter<AtomicPoint> {

    private static final AtomicPointAdapter INSTANCE = new AtomicPointAdapter();

    private AtomicPointAdapter() {
    }

    public static AtomicPointAdapter getInstance() {
        return INSTANCE;
    }

    @Override
    public AtomicPoint decode(byte[] serialized, DeserializationContext context) throws ProtoSerializationException {

        try {
            DataPointProto.AtomicPointPB atomicPointPB = DataPointProto.AtomicPointPB.parseFrom(serialized);

            QualifiedPath source = QualifiedPath.parse(atomicPointPB.getSource().getAsString());
            // The value arrives as a generic object message, and the helper that mirrors
            // toGenericObjectPB in encode turns it back into a plain Java object.
            Object value = HistorianRpcAdapterHelper.toJavaObject(atomicPointPB.getValue());
            QualityCode quality = HistorianRpcAdapterHelper.toQualityCode(atomicPointPB.getQuality());
            Instant timestamp = Instant.ofEpochMilli(atomicPointPB.getTimestamp());
            // hasSnapshotTimestamp tells an unset field apart from a zero value. A point with a
            // snapshot at epoch millisecond 0 keeps that time, while a point without a snapshot
            // gets null.
            Instant snapshotTime = atomicPointPB.hasSnapshotTimestamp() ? Instant.ofEpochMilli(atomicPointPB.getSnapshotTimestamp()) : null;

            return DataPointFactory.createAtomicPoint(value, quality, timestamp, source, snapshotTime);

        } catch (Exception e) {
            throw new ProtoSerializationException("Error decoding AtomicPoint", e);
        }
    }

    @Override
    public byte[] encode(AtomicPoint any, SerializationContext context) throws ProtoSerializationException {

        DataPointProto.AtomicPointPB.Builder builder = DataPointProto.AtomicPointPB.newBuilder()
                .setSource(HistorianRpcAdapterHelper.toQualifiedPathPB(any.source()))
                .setValue(HistorianRpcAdapterHelper.toGenericObjectPB(any.value()))
                .setTimestamp(any.timestamp().toEpochMilli())
                .setQuality(HistorianRpcAdapterHelper.toQualityCodePB(any.quality()));

        // Only a present snapshot time is written, which is what lets decode's presence check tell
        // the two cases apart. Both timestamps lose any sub-millisecond part here.
        any.snapshotTimestamp().ifPresent(snapshotTime -> builder.setSnapshotTimestamp(snapshotTime.toEpochMilli()));

        return builder.build().toByteArray();
    }
}
