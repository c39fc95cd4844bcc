// Stand-in for the host platform: collects the binary adapters of an RPC serializer.
package com.garvozo.ignition.common.rpc.proto;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProtoSerializerBuilder {

    private final Map<Class<?>, BinaryAdapter<?>> adapters = new LinkedHashMap<>();

    public <T> ProtoSerializerBuilder addBinaryAdapter(Class<T> type, BinaryAdapter<? super T> adapter) {
        adapters.put(type, adapter);
        return this;
    }

    public ProtoRpcSerializer build() {
        return new ProtoRpcSerializer(adapters);
    }
}
