/*
 * Converts QualityCode values to and from QualityCodePB. Encode writes the code and the diagnostic
 * message directly, and decode reads them back through HistorianRpcAdapterHelper.toQualityCode.
 */
package com.garvozo.historian.common.rpc.adapters.common;

import com.garvozo.historian.common.rpc.adapters.util.HistorianRpcAdapterHelper;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.protocolbuffers.QualityCodeProto;
import com.garvozo.ignition.common.rpc.proto.BinaryAdapter;
import com.garvozo.ignition.common.rpc.proto.DeserializationContext;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.rpc.proto.SerializationContext;

/**
 * {@link BinaryAdapter} implementation for serializing {@link QualityCode} instances.
 * <p>
 * This is a singleton.
 */
public class QualityCodeAdapter implements BinaryAdapter<QualityCode> {

    /**
     * Shared singleton with no other fields, reachable only through getInstance().
     */
    private static final QualityCodeAdapter INSTANCE = new QualityCodeAdapter();

    private QualityCodeAdapter() {
    }

    public static QualityCodeAdapter getInstance() {
        return INSTANCE;
    }

    @Override
    public QualityCode decode(byte[] serialized, DeserializationContext context) throws ProtoSerializationException {
        try {
            // Decode relies on the helper to read back the same two fields that encode writes, so
            // a field added to encode must also be handled there.
            return HistorianRpcAdapterHelper.toQualityCode(QualityCodeProto.QualityCodePB.parseFrom(serialized));
        } catch (Exception e) {
            // Parse errors and helper errors alike surface as ProtoSerializationException, with
            // the original cause attached.
            throw new ProtoSerializationException("Error decoding QualityCode", e);
        }
    }

    @Override
    public byte[] encode(QualityCode any, SerializationContext context) {
        // Encode declares no checked exception and carries only the code and the diagnostic
        // message, so nothing else about the QualityCode crosses the wire.
        return QualityCodeProto.QualityCodePB.newBuilder()
                .setCode(any.getCode())
                .setDiagnosticMsg(any.getDiagnosticMessage())
                .build().toByteArray();
    }
}
