// Stand-in for the host platform: what the gateway offers a module.
package com.garvozo.ignition.gateway.model;

import com.codahale.metrics.MetricRegistry;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.storeforward.StoreAndForwardManager;

public interface GatewayContext {

    SystemPropertiesManager getSystemPropertiesManager();

    MetricRegistry getMetricRegistry();

    StoreAndForwardManager getStoreAndForwardManager();

    /**
     * The hook of the module with that id, or null.
     */
    AbstractGatewayModuleHook getModule(String moduleId);

    LicenseManager getLicenseManager();

    ScriptManager getScriptManager();
}
