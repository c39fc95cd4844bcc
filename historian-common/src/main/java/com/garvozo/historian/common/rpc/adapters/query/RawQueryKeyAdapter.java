/*
 * Converts a RawQueryKey, which wraps one source path, to and from RawQueryKeyPB bytes. encode
 * builds the path message through the shared helper toQualifiedPathPB. decode reads the path back
 * by taking its string form from the message and parsing it with QualifiedPath.parse.
 * RawQueryOptionsAdapter reuses this decode for each of its keys.
 */
package com.garvozo.historian.common.rpc.adapters.query;

import com.garvozo.historian.common.model.options.RawQueryKey;
import com.garvozo.historian.common.protobuf.DataPointQueryKeysProto.RawQueryKeyPB;
import com.garvozo.historian.common.rpc.adapters.util.HistorianRpcAdapterHelper;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.rpc.proto.BinaryAdapter;
import com.garvozo.ignition.common.rpc.proto.DeserializationContext;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.rpc.proto.SerializationContext;

public class RawQueryKeyAdapter implements BinaryAdapter<RawQueryKey> {

    private static final RawQueryKeyAdapter INSTANCE = new RawQueryKeyAdapter();

    private RawQueryKeyAdapter() { }

    public static RawQueryKeyAdapter getInstance() {
        return INSTANCE;
    }

    /**
     * A malformed message, or any exception from parsing the source string, ends in
     * ProtoSerializationException with the original exception as its cause.
     */
    @Override
    public RawQueryKey decode(byte[] serialized, DeserializationContext deserializationContext)
            throws ProtoSerializationException {

        try {
            RawQueryKeyPB key = RawQueryKeyPB.parseFrom(serialized);
            return new RawQueryKey(QualifiedPath.parse(key.getSource().getAsString()));
        }
        catch (Exception e) {
            throw new ProtoSerializationException("Error decoding RawQueryKey", e);
        }
    }

    /**
     * The message holds only the source path, so a RawQueryKey round-trips through its source
     * alone.
     */
    @Override
    public byte[] encode(RawQueryKey any, SerializationContext serializationContext)
            throws ProtoSerializationException {

        return RawQueryKeyPB.newBuilder()
                .setSource(HistorianRpcAdapterHelper.toQualifiedPathPB(any.source()))
                .build()
                .toByteArray();
    }
}
