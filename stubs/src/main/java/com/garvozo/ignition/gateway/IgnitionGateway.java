// Stand-in for the host platform: static access to the running gateway.
package com.garvozo.ignition.gateway;

import com.garvozo.ignition.gateway.model.GatewayContext;

public final class IgnitionGateway {

    private static volatile GatewayContext current;

    private IgnitionGateway() {
    }

    public static GatewayContext get() {
        return current;
    }

    /**
     * Called by the gateway as it starts.
     */
    public static void set(GatewayContext gateway) {
        current = gateway;
    }
}
