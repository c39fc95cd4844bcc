/*
 * Converts an AnnotationQueryKey to and from AnnotationQueryKeyPB bytes, with
 * HistorianRpcAdapterHelper doing the field mapping. AnnotationQueryOptionsAdapter does not use
 * this singleton for its keys; it calls toAnnotationKey and toAnnotationKeyPB itself. A change to
 * the key format must therefore be made in the helper to reach both.
 */
package com.garvozo.historian.common.rpc.adapters.query;

import com.garvozo.historian.common.model.options.AnnotationQueryKey;
import com.garvozo.historian.common.protobuf.ComplexQueryKeysProto;
import com.garvozo.historian.common.rpc.adapters.util.HistorianRpcAdapterHelper;
import com.garvozo.ignition.common.rpc.proto.BinaryAdapter;
import com.garvozo.ignition.common.rpc.proto.DeserializationContext;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.rpc.proto.SerializationContext;

public class AnnotationQueryKeyAdapter implements BinaryAdapter<AnnotationQueryKey> {

    private static final AnnotationQueryKeyAdapter INSTANCE = new AnnotationQueryKeyAdapter();

    private AnnotationQueryKeyAdapter() {
    }

    public static AnnotationQueryKeyAdapter getInstance() {
        return INSTANCE;
    }

    @Override
    public AnnotationQueryKey decode(byte[] serialized, DeserializationContext context) throws ProtoSerializationException {

        // A malformed byte array or a mapping failure in the helper comes out as
        // ProtoSerializationException carrying the cause.
        try {
            ComplexQueryKeysProto.AnnotationQueryKeyPB key = ComplexQueryKeysProto.AnnotationQueryKeyPB.parseFrom(serialized);
            return HistorianRpcAdapterHelper.toAnnotationKey(key);

        } catch (Exception e) {
            throw new ProtoSerializationException("Error decoding AnnotationQueryKey", e);
        }
    }

    @Override
    public byte[] encode(AnnotationQueryKey any, SerializationContext context) throws ProtoSerializationException {

        return HistorianRpcAdapterHelper.toAnnotationKeyPB(any).toByteArray();
    }
}
