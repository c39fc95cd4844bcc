/*
 * Converts a MetadataQueryKey to and from MetadataQueryKeyPB bytes for RPC. The field mapping in
 * both directions is delegated to HistorianRpcAdapterHelper, and MetadataQueryOptionsAdapter maps
 * its keys with the same two helper methods, so both produce the same key messages. One shared
 * instance is exposed through getInstance.
 */
package com.garvozo.historian.common.rpc.adapters.query;

import com.garvozo.historian.common.model.options.MetadataQueryKey;
import com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB;
import com.garvozo.historian.common.rpc.adapters.util.HistorianRpcAdapterHelper;
import com.garvozo.ignition.common.rpc.proto.BinaryAdapter;
import com.garvozo.ignition.common.rpc.proto.DeserializationContext;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.rpc.proto.SerializationContext;

public class MetadataQueryKeyAdapter implements BinaryAdapter<MetadataQueryKey> {

    private static final MetadataQueryKeyAdapter INSTANCE = new MetadataQueryKeyAdapter();

    private MetadataQueryKeyAdapter() { }

    public static MetadataQueryKeyAdapter getInstance() {
        return INSTANCE;
    }

    /**
     * Parse errors and any exception from the helper conversion are rethrown as
     * ProtoSerializationException, carrying the original exception as the cause.
     */
    @Override
    public MetadataQueryKey decode(byte[] serialized, DeserializationContext deserializationContext)
            throws ProtoSerializationException {

        try {
            MetadataQueryKeyPB key = MetadataQueryKeyPB.parseFrom(serialized);
            return HistorianRpcAdapterHelper.toMetadataKey(key);
        }
        catch (Exception e) {
            throw new ProtoSerializationException("Error decoding MetadataQueryKey", e);
        }
    }

    /**
     * This path is not wrapped, so any exception from toMetadataKeyPB reaches the caller as
     * thrown.
     */
    @Override
    public byte[] encode(MetadataQueryKey any, SerializationContext serializationContext)
            throws ProtoSerializationException {

        return HistorianRpcAdapterHelper.toMetadataKeyPB(any).toByteArray();
    }
}
