/*
 * Registers the historian scripting functions for the client and manages the module's "Historian"
 * resource bundle. startup stores the client context and adds the bundle, and shutdown removes it.
 * initializeScriptManager builds one gateway RPC proxy and mounts two script modules that share a
 * single doc provider. Both modules receive whatever the context field holds at that moment, and
 * it stays null until startup assigns it.
 */
package com.garvozo.historian.client;

import com.garvozo.historian.client.scripting.ClientHistorianFunctions;
import com.garvozo.historian.client.scripting.ClientPointTypeFunctions;
import com.garvozo.historian.common.rpc.HistorianRpcFunctions;
import com.garvozo.historian.common.rpc.HistorianRpcSerializer;
import com.garvozo.historian.common.scripting.HistorianDocProvider;
import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.vision.api.client.AbstractClientModuleHook;

public class HistorianClientHook extends AbstractClientModuleHook {

    private ClientContext context;

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        HistorianDocProvider docProvider = new HistorianDocProvider();

        String path = "com.garvozo.historian";
        int timeout = 120000;
        // Builds a HistorianRpcFunctions proxy that sends calls through the gateway connection
        // under the given path, serialized by HistorianRpcSerializer, with the timeout above.
        HistorianRpcFunctions rpc = GatewayConnection.getRpcInterface(HistorianRpcSerializer.get(), path,
                HistorianRpcFunctions.class, timeout);
        manager.addScriptModule("system.historian", new ClientHistorianFunctions(context, rpc), docProvider);
        manager.addScriptModule("system.historian.types", new ClientPointTypeFunctions(context), docProvider);
    }

    @Override
    public void startup(ClientContext context, LicenseState activationState) {
        this.context = context;

        BundleUtil.get().addBundle("Historian", getClass(), "Historian");
    }

    @Override
    public void shutdown() {
        // Removes the bundle by the same "Historian" key that startup used when adding it.
        BundleUtil.get().removeBundle("Historian");
    }

}
