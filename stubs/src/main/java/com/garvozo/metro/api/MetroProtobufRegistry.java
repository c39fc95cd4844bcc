// Stand-in for the host platform: the protobuf form of classes sent over the gateway network.
package com.garvozo.metro.api;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class MetroProtobufRegistry {

    private final Map<Class<?>, ProtobufSerializable<?, ?>> serializers = new ConcurrentHashMap<>();

    public <T> void register(ProtobufSerializable<T, ?> serializer, Class<T> type) {
        serializers.put(type, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<ProtobufSerializable<T, ?>> get(Class<T> type) {
        return Optional.ofNullable((ProtobufSerializable<T, ?>) serializers.get(type));
    }
}
