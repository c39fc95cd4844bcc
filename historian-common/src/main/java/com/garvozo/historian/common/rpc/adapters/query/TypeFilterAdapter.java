/*
 * Serializes a `TypeFilter` as the repeated list of allowed filter strings in a `TypeFilterPB`,
 * and rebuilds it through `TypeFilter.custom`. One shared, stateless instance is reached through
 * `getInstance`.
 */
package com.garvozo.historian.common.rpc.adapters.query;

import com.google.protobuf.ProtocolStringList;
import com.garvozo.historian.common.protobuf.TypeFilterProto.TypeFilterPB;
import com.garvozo.ignition.common.rpc.proto.BinaryAdapter;
import com.garvozo.ignition.common.rpc.proto.DeserializationContext;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.rpc.proto.SerializationContext;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;

import java.util.Arrays;
import java.util.Collections;

public class TypeFilterAdapter implements BinaryAdapter<TypeFilter> {
    private static final TypeFilterAdapter INSTANCE = new TypeFilterAdapter();

    private TypeFilterAdapter() {}

    public static TypeFilterAdapter getInstance() {
        return INSTANCE;
    }

    @Override
    public TypeFilter decode(byte[] serialized, DeserializationContext context) throws ProtoSerializationException {
        try {
            TypeFilterPB typeFilterPB = TypeFilterPB.parseFrom(serialized);
            ProtocolStringList types = typeFilterPB.getAllowedFiltersList();
            // An empty list gives a zero-length array in both branches, so a decoded filter always
            // holds a non-null array.
            return types.isEmpty()
                    ? TypeFilter.custom(new String[0])
                    : TypeFilter.custom(types.toArray(new String[0]));

        } catch (Exception e) {
            throw new ProtoSerializationException("Error decoding TypeFilter", e);
        }
    }

    @Override
    public byte[] encode(TypeFilter any, SerializationContext context) throws ProtoSerializationException {
        // Null allowed filters are written as an empty list. A filter encoded with null therefore
        // decodes to an empty array rather than null, for example null becomes `custom(new
        // String[0])`.
        return TypeFilterPB.newBuilder()
                .addAllAllowedFilters(
                        any.getAllowedFilters() == null
                                ? Collections.emptyList()
                                : Arrays.asList(any.getAllowedFilters())
                )
                .build()
                .toByteArray();
    }
}
