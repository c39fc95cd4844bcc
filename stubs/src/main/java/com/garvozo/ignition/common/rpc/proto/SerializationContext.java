// Stand-in for the host platform: the serializer an adapter encodes under.
package com.garvozo.ignition.common.rpc.proto;

public record SerializationContext(ProtoRpcSerializer serializer) {
}
