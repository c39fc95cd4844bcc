/*
 * Connects a client module to scripting and resource bundles. startup keeps the client context and
 * registers the Historian bundle. initializeScriptManager publishes a system.historian script
 * module whose calls reach the gateway through an RPC proxy, and shutdown drops the bundle.
 */
package com.garvozo.historian.client;

import com.garvozo.historian.client.scripting.ClientHistorianFunctions;
import com.garvozo.historian.common.rpc.HistorianRpcFunctions;
import com.garvozo.historian.common.rpc.HistorianRpcSerializer;
import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.vision.api.client.AbstractClientModuleHook;

public class HistorianClientHook extends AbstractClientModuleHook {

    private ClientContext context;

    public HistorianClientHook() {
    }

    public void initializeScriptManager(ScriptManager manager) {
        PropertiesFileDocProvider docProvider = new PropertiesFileDocProvider();

        // 120000 milliseconds gives each RPC call two minutes before it times out.
        int defaultRpcTimeoutMillis = 120000;

        // The proxy sends calls to the gateway module with the id com.garvozo.historian and
        // encodes them with the historian serializer.
        HistorianRpcFunctions rpc = (HistorianRpcFunctions)GatewayConnection.getRpcInterface(HistorianRpcSerializer.get(),
                "com.garvozo.historian", HistorianRpcFunctions.class, defaultRpcTimeoutMillis);

        manager.addScriptModule("system.historian", new ClientHistorianFunctions(context, rpc), docProvider);
    }

    public void startup(ClientContext context, LicenseState activationState) {
        this.context = context;

        BundleUtil.get().addBundle("Historian", getClass(), "Historian");
    }

    public void shutdown() {
        // Uses the same "Historian" key that startup registered, so the bundle added there is the
        // one removed.
        BundleUtil.get().removeBundle("Historian");
    }

}
