// Stand-in for the host platform: proxies of a module's RPC interface; each call is sent to the
// gateway with its arguments encoded by the module's serializer, and its result decoded by it.
package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.common.rpc.RpcCall;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;

public final class GatewayConnection {

    private GatewayConnection() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getRpcInterface(ProtoRpcSerializer serializer, String moduleId, Class<T> rpcInterface, int timeoutMs) {
        return (T) Proxy.newProxyInstance(rpcInterface.getClassLoader(), new Class<?>[]{rpcInterface}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(rpcInterface.getName(), args);
            }
            RpcCall call = new RpcCall(moduleId, rpcInterface.getSimpleName(), method.getName());
            Object[] parameters = args == null ? new Object[0] : args;
            try (InputStream response = GatewayConnectionManager.getInstance().getGatewayInterface()
                .invokeRaw(call, timeoutMs, out -> serializer.writeParameters(out, call, parameters))) {
                if (method.getReturnType() == void.class) {
                    return null;
                }
                DataInputStream in = new DataInputStream(response);
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                return serializer.decode(frame);
            }
        });
    }
}
