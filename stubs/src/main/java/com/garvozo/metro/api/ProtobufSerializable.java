// Stand-in for the host platform: converts a class to and from its protobuf message for the
// gateway network.
package com.garvozo.metro.api;

import com.google.protobuf.Message;

public interface ProtobufSerializable<T, M extends Message> {

    M getProtoMsgInstance();

    M toProtobufMessage(T value);

    T fromProtobufMessage(Message message);
}
