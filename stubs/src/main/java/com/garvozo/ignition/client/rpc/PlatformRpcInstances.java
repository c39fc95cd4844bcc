// Stand-in for the host platform: the platform's own RPC interfaces, as a client reaches them.
package com.garvozo.ignition.client.rpc;

import com.garvozo.ignition.gateway.IgnitionGateway;

public final class PlatformRpcInstances {

    /**
     * What the gateway tells about itself.
     */
    public static final class GatewayInfoRpc {

        private GatewayInfoRpc() {
        }

        public String getGatewayName() {
            return IgnitionGateway.get().getSystemPropertiesManager().getSystemName();
        }
    }

    public static final GatewayInfoRpc GATEWAY_INFO_RPC = new GatewayInfoRpc();

    private PlatformRpcInstances() {
    }
}
