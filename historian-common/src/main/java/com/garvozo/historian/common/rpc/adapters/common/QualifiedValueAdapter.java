/*
 * Converts QualifiedValue instances to and from the historian's BasicQualifiedValuePB message,
 * leaving the field mapping in both directions to HistorianRpcAdapterHelper. Decoding goes through
 * toBasicQualifiedValue, so the result is whatever that helper builds, not necessarily the class
 * that was encoded.
 */
package com.garvozo.historian.common.rpc.adapters.common;

import com.garvozo.historian.common.protobuf.BasicQualifiedValueProto;
import com.garvozo.historian.common.rpc.adapters.util.HistorianRpcAdapterHelper;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.rpc.proto.BinaryAdapter;
import com.garvozo.ignition.common.rpc.proto.DeserializationContext;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.rpc.proto.SerializationContext;

/**
 * {@link BinaryAdapter} implementation for serializing {@link QualifiedValue} instances.
 * <p>
 * This is a singleton.
 */
public class QualifiedValueAdapter implements BinaryAdapter<QualifiedValue> {

    /**
     * Shared singleton; it has no instance fields, so one object serves every call.
     */
    private static final QualifiedValueAdapter INSTANCE = new QualifiedValueAdapter();

    private QualifiedValueAdapter() {
    }

    public static QualifiedValueAdapter getInstance() {
        return INSTANCE;
    }

    @Override
    public QualifiedValue decode(byte[] serialized, DeserializationContext context) throws ProtoSerializationException {
        try {
            BasicQualifiedValueProto.BasicQualifiedValuePB value = BasicQualifiedValueProto.BasicQualifiedValuePB.parseFrom(serialized);
            // A failure in this helper, like a protobuf parse error on the line above, is wrapped
            // below into ProtoSerializationException.
            return HistorianRpcAdapterHelper.toBasicQualifiedValue(value);
        } catch (Exception e) {
            throw new ProtoSerializationException("Error decoding QualifiedValue", e);
        }
    }

    @Override
    public byte[] encode(QualifiedValue any, SerializationContext context) throws ProtoSerializationException {
        // Encoding catches nothing, so exceptions from the helper propagate unwrapped, unlike in
        // decode.
        return HistorianRpcAdapterHelper.toBasicQualifiedValuePB(any).toByteArray();
    }
}
