/*
 * Registers a "Historian" bundle on startup and removes it on shutdown, and exposes gateway
 * historian RPC calls to designer scripts as the system.historian module.
 */
package com.garvozo.historian.designer;

import com.garvozo.historian.client.scripting.ClientHistorianFunctions;
import com.garvozo.historian.common.rpc.HistorianRpcFunctions;
import com.garvozo.historian.common.rpc.HistorianRpcSerializer;
import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.designer.model.AbstractDesignerModuleHook;
import com.garvozo.ignition.designer.model.DesignerContext;

public class HistorianDesignerHook extends AbstractDesignerModuleHook
{
    /**
     * Set in startup and later handed to the script functions, so initializeScriptManager relies
     * on startup having run first.
     */
    private DesignerContext context;

    public void initializeScriptManager(ScriptManager manager)
    {
        PropertiesFileDocProvider docProvider = new PropertiesFileDocProvider();

        // Builds an RPC proxy for the "com.garvozo.historian" module, using the historian
        // serializer for calls.
        HistorianRpcFunctions rpc = GatewayConnection.getRpcInterface(HistorianRpcSerializer.get(),
                "com.garvozo.historian", HistorianRpcFunctions.class, 120000);
        manager.addScriptModule("system.historian", new ClientHistorianFunctions(context, rpc), docProvider);
    }

    public void startup(DesignerContext context, LicenseState activationState)
    {
        this.context = context;
        BundleUtil.get().addBundle("Historian", getClass(), "Historian");
    }

    public void shutdown()
    {
        // Uses the same "Historian" key that startup registered, so the two names must stay in
        // step.
        BundleUtil.get().removeBundle("Historian");
    }
}
