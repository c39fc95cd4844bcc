// Stand-in for the host platform: converts store-and-forward data of one flavor to and from the
// protobuf message it travels or is kept as.
package com.garvozo.ignition.gateway.storeforward.serialization;

import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.DeserializeException;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.SerializeException;
import com.google.protobuf.Message;

public interface PersistentSerializer<T, M extends Message> {

    /**
     * The context is the host's; none of this host's serializers needs one.
     */
    M toProtoMessage(T data, Object context) throws SerializeException;

    T fromProtoMessage(M message, Object context) throws DeserializeException;
}
