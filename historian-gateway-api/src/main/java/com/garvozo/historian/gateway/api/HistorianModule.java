/*
 * Gateway module hook that owns the historian manager and is located in the context by its module
 * id.
 */
package com.garvozo.historian.gateway.api;

import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;

public abstract class HistorianModule extends AbstractGatewayModuleHook {

    public static HistorianModule get(GatewayContext context) {
        // Casting through Object lets the compiler accept converting the lookup result to this
        // type.
        return (HistorianModule) (Object) context.getModule("com.garvozo.historian");
    }

    public abstract HistorianManager getHistorianManager();
}
