// Stand-in for the host platform: the client's connection to its gateway. Here the gateway runs
// in the same process, so a call goes straight to the module's RPC implementation.
package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.common.rpc.RpcCall;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class GatewayConnectionManager {

    /**
     * Writes a call's request body.
     */
    @FunctionalInterface
    public interface RequestWriter {

        void write(OutputStream out) throws Exception;
    }

    public final class GatewayInterface {

        /**
         * Sends the request and gives the response body; a failure of the call is a
         * GatewayException. The timeout is for a network, which this connection does not cross.
         */
        public InputStream invokeRaw(RpcCall call, int timeoutMs, RequestWriter request) {
            try {
                ByteArrayOutputStream requestBody = new ByteArrayOutputStream();
                request.write(requestBody);
                AbstractGatewayModuleHook hook = IgnitionGateway.get().getModule(call.moduleId());
                GatewayRpcImplementation rpc = hook == null ? null : hook.getRpcImplementation().orElse(null);
                if (rpc == null) {
                    throw new GatewayException(404, new IllegalStateException("No RPC for module " + call.moduleId()));
                }
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                rpc.handle(call.methodName(), new ByteArrayInputStream(requestBody.toByteArray()), response);
                return new ByteArrayInputStream(response.toByteArray());
            } catch (GatewayException e) {
                throw e;
            } catch (Exception e) {
                throw new GatewayException(500, e);
            }
        }
    }

    private static final GatewayConnectionManager INSTANCE = new GatewayConnectionManager();

    private final GatewayInterface gatewayInterface = new GatewayInterface();

    private GatewayConnectionManager() {
    }

    public static GatewayConnectionManager getInstance() {
        return INSTANCE;
    }

    public GatewayInterface getGatewayInterface() {
        return gatewayInterface;
    }
}
