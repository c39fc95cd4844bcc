/*
 * Converts QualifiedPath values to and from a protobuf message that carries the path only in its
 * string form. encode writes toString() and decode parses that string back with
 * QualifiedPath.parse. Any decoding failure is rethrown as ProtoSerializationException.
 */
package com.garvozo.historian.common.rpc.adapters.common;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.protocolbuffers.QualifiedPathProto;
import com.garvozo.ignition.common.rpc.proto.BinaryAdapter;
import com.garvozo.ignition.common.rpc.proto.DeserializationContext;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.rpc.proto.SerializationContext;

/**
 * {@link BinaryAdapter} implementation for serializing {@link QualifiedPath} instances.
 * <p>
 * This is a singleton.
 */
public class QualifiedPathAdapter implements BinaryAdapter<QualifiedPath> {

    /**
     * One shared instance; the adapter has no instance fields, so it keeps no state between calls.
     */
    private static final QualifiedPathAdapter INSTANCE = new QualifiedPathAdapter();

    private QualifiedPathAdapter() {
    }

    public static QualifiedPathAdapter getInstance() {
        return INSTANCE;
    }

    @Override
    public QualifiedPath decode(byte[] serialized, DeserializationContext context) throws ProtoSerializationException {
        try {
            QualifiedPathProto.QualifiedPathPB pathPB = QualifiedPathProto.QualifiedPathPB.parseFrom(serialized);

            // Round-tripping depends on QualifiedPath.parse accepting whatever toString() produced
            // on the encoding side.
            return QualifiedPath.parse(pathPB.getAsString());
        } catch (Exception e) {
            // Catching Exception covers both malformed bytes and a string that parse rejects, and
            // keeps the cause for callers.
            throw new ProtoSerializationException("Error decoding QualifiedPath", e);
        }
    }

    @Override
    public byte[] encode(QualifiedPath any, SerializationContext context) throws ProtoSerializationException {
        return QualifiedPathProto.QualifiedPathPB.newBuilder()
                .setAsString(any.toString())
                .build()
                .toByteArray();
    }
}
