// Stand-in for the host platform: a module's gateway side of RPC, its implementation of the RPC
// interface and the serializer of the arguments and results. A call names a method; its request
// is one frame (an int length and the serializer's encoding of the argument list) and its
// response is one frame of the result, unless the method streams its result itself (returns void).
package com.garvozo.ignition.gateway.rpc;

import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class GatewayRpcImplementation {

    private final ProtoRpcSerializer serializer;
    private final Object implementation;

    private GatewayRpcImplementation(ProtoRpcSerializer serializer, Object implementation) {
        this.serializer = serializer;
        this.implementation = implementation;
    }

    public static GatewayRpcImplementation of(ProtoRpcSerializer serializer, Object implementation) {
        return new GatewayRpcImplementation(serializer, implementation);
    }

    public ProtoRpcSerializer getSerializer() {
        return serializer;
    }

    /**
     * Serves one call; a failure of the method is thrown as it is.
     */
    public void handle(String methodName, InputStream request, OutputStream response) throws Exception {
        DataInputStream in = new DataInputStream(request);
        byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        List<?> args = (List<?>) serializer.decode(frame);
        Method method = Arrays.stream(implementation.getClass().getMethods())
            .filter(m -> m.getName().equals(methodName) && m.getParameterCount() == args.size())
            .findFirst()
            .orElseThrow(() -> new NoSuchMethodException(methodName));
        RpcDelegate.begin(UUID.randomUUID().toString(), response);
        Object result;
        try {
            result = method.invoke(implementation, args.toArray());
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        } finally {
            RpcDelegate.end();
        }
        if (method.getReturnType() != void.class) {
            writeFrame(response, serializer.encode(result));
        }
        response.flush();
    }

    static void writeFrame(OutputStream out, byte[] frame) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(frame.length);
        data.write(frame);
        data.flush();
    }
}
