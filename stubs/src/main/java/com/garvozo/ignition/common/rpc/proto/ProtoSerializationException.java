// Stand-in for the host platform: a failure to encode or decode an RPC value.
package com.garvozo.ignition.common.rpc.proto;

public class ProtoSerializationException extends RuntimeException {

    public ProtoSerializationException(String message) {
        super(message);
    }

    public ProtoSerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
