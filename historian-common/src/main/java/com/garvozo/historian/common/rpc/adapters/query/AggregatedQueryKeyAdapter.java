/*
 * Converts an AggregatedQueryKey to and from AggregatedQueryKeyPB bytes, leaving the field mapping
 * to HistorianRpcAdapterHelper. AggregatedQueryOptionsAdapter decodes each of its keys through
 * this singleton but encodes them with the helper directly. Both paths therefore meet in the same
 * toAggregatedQueryKey and toAggregatedQueryKeyPB pair.
 */
package com.garvozo.historian.common.rpc.adapters.query;

import com.garvozo.historian.common.model.options.AggregatedQueryKey;
import com.garvozo.historian.common.protobuf.DataPointQueryKeysProto;
import com.garvozo.historian.common.rpc.adapters.util.HistorianRpcAdapterHelper;
import com.garvozo.ignition.common.rpc.proto.BinaryAdapter;
import com.garvozo.ignition.common.rpc.proto.DeserializationContext;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.rpc.proto.SerializationContext;

public class AggregatedQueryKeyAdapter implements BinaryAdapter<AggregatedQueryKey> {

    private static final AggregatedQueryKeyAdapter INSTANCE = new AggregatedQueryKeyAdapter();

    private AggregatedQueryKeyAdapter() {
    }

    public static AggregatedQueryKeyAdapter getInstance() {
        return INSTANCE;
    }

    @Override
    public AggregatedQueryKey decode(byte[] serialized, DeserializationContext context) throws ProtoSerializationException {

        // Any parse or mapping failure is rethrown as ProtoSerializationException. When
        // AggregatedQueryOptionsAdapter makes the call, its own decode wraps that exception a
        // second time.
        try {
            DataPointQueryKeysProto.AggregatedQueryKeyPB key = DataPointQueryKeysProto.AggregatedQueryKeyPB.parseFrom(serialized);
            return HistorianRpcAdapterHelper.toAggregatedQueryKey(key);

        } catch (Exception e) {
            throw new ProtoSerializationException("Error decoding AggregatedQueryKey", e);
        }
    }

    @Override
    public byte[] encode(AggregatedQueryKey any, SerializationContext context) throws ProtoSerializationException {

        return HistorianRpcAdapterHelper.toAggregatedQueryKeyPB(any).toByteArray();
    }
}
