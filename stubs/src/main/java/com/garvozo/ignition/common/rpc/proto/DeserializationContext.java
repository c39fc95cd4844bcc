// Stand-in for the host platform: the serializer an adapter decodes under.
package com.garvozo.ignition.common.rpc.proto;

public record DeserializationContext(ProtoRpcSerializer serializer) {
}
