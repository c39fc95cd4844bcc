// Stand-in for the host platform: encodes RPC arguments and return values. Plain values travel as
// themselves; any other value goes through the binary adapter of the first registered class it is
// an instance of.
package com.garvozo.ignition.common.rpc.proto;

import com.garvozo.ignition.common.rpc.proto.RpcValueProto.AdaptedValuePB;
import com.garvozo.ignition.common.rpc.proto.RpcValueProto.RpcListPB;
import com.garvozo.ignition.common.rpc.proto.RpcValueProto.RpcValuePB;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProtoRpcSerializer {

    private final Map<Class<?>, BinaryAdapter<?>> adapters;

    ProtoRpcSerializer(Map<Class<?>, BinaryAdapter<?>> adapters) {
        this.adapters = new LinkedHashMap<>(adapters);
    }

    public static ProtoSerializerBuilder newBuilder() {
        return new ProtoSerializerBuilder();
    }

    public byte[] encode(Object value) throws ProtoSerializationException {
        return toValuePB(value).toByteArray();
    }

    /**
     * Writes a call's arguments as one frame: an int length and the encoded argument list.
     */
    public void writeParameters(java.io.OutputStream out, com.garvozo.ignition.common.rpc.RpcCall call, Object... parameters)
        throws java.io.IOException {
        byte[] frame = encode(java.util.Arrays.asList(parameters));
        java.io.DataOutputStream data = new java.io.DataOutputStream(out);
        data.writeInt(frame.length);
        data.write(frame);
        data.flush();
    }

    public Object decode(byte[] serialized) throws ProtoSerializationException {
        try {
            return fromValuePB(RpcValuePB.parseFrom(serialized));
        } catch (InvalidProtocolBufferException e) {
            throw new ProtoSerializationException("Error decoding RPC value", e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private RpcValuePB toValuePB(Object value) {
        RpcValuePB.Builder builder = RpcValuePB.newBuilder();
        if (value == null) {
            return builder.setIsNull(true).build();
        } else if (value instanceof Boolean b) {
            return builder.setBoolValue(b).build();
        } else if (value instanceof Integer i) {
            return builder.setIntValue(i).build();
        } else if (value instanceof Long l) {
            return builder.setLongValue(l).build();
        } else if (value instanceof Double d) {
            return builder.setDoubleValue(d).build();
        } else if (value instanceof String s) {
            return builder.setStringValue(s).build();
        } else if (value instanceof List<?> list) {
            RpcListPB.Builder listBuilder = RpcListPB.newBuilder();
            list.forEach(element -> listBuilder.addValues(toValuePB(element)));
            return builder.setListValue(listBuilder).build();
        }
        for (Map.Entry<Class<?>, BinaryAdapter<?>> entry : adapters.entrySet()) {
            if (entry.getKey().isInstance(value)) {
                byte[] data = ((BinaryAdapter) entry.getValue()).encode(value, new SerializationContext(this));
                return builder.setAdapted(AdaptedValuePB.newBuilder()
                    .setType(entry.getKey().getName())
                    .setData(ByteString.copyFrom(data))).build();
            }
        }
        throw new ProtoSerializationException("No binary adapter for " + value.getClass().getName());
    }

    private Object fromValuePB(RpcValuePB valuePB) {
        switch (valuePB.getKindCase()) {
            case BOOLVALUE:
                return valuePB.getBoolValue();
            case INTVALUE:
                return valuePB.getIntValue();
            case LONGVALUE:
                return valuePB.getLongValue();
            case DOUBLEVALUE:
                return valuePB.getDoubleValue();
            case STRINGVALUE:
                return valuePB.getStringValue();
            case LISTVALUE:
                List<Object> list = new ArrayList<>();
                valuePB.getListValue().getValuesList().forEach(element -> list.add(fromValuePB(element)));
                return list;
            case ADAPTED:
                String type = valuePB.getAdapted().getType();
                BinaryAdapter<?> adapter = adapters.entrySet().stream()
                    .filter(e -> e.getKey().getName().equals(type))
                    .map(Map.Entry::getValue)
                    .findFirst()
                    .orElseThrow(() -> new ProtoSerializationException("No binary adapter for " + type));
                return adapter.decode(valuePB.getAdapted().getData().toByteArray(), new DeserializationContext(this));
            default:
                return null;
        }
    }
}
