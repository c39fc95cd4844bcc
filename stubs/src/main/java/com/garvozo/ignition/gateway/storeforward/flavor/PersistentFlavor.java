// Stand-in for the host platform: the kind of data a store-and-forward item is, and the serializer
// of its kind when it can travel between gateways.
package com.garvozo.ignition.gateway.storeforward.flavor;

import com.garvozo.ignition.gateway.storeforward.serialization.PersistentSerializer;
import com.google.protobuf.Message;

import java.util.Objects;

public final class PersistentFlavor<T> {

    private final String signature;
    private final Class<T> type;
    private final PersistentSerializer<T, ?> serializer;

    public PersistentFlavor(String signature, Class<T> type) {
        this(signature, type, null);
    }

    public PersistentFlavor(String signature, Class<T> type, PersistentSerializer<T, ?> serializer) {
        this.signature = signature;
        this.type = type;
        this.serializer = serializer;
    }

    public String signature() {
        return signature;
    }

    public Class<T> type() {
        return type;
    }

    @SuppressWarnings("unchecked")
    public <M extends Message> PersistentSerializer<T, M> serializer() {
        if (serializer == null) {
            throw new UnsupportedOperationException("No serializer for the " + signature + " flavor");
        }
        return (PersistentSerializer<T, M>) serializer;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PersistentFlavor<?> other && signature.equals(other.signature) && type.equals(other.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(signature, type);
    }

    @Override
    public String toString() {
        return signature;
    }
}
