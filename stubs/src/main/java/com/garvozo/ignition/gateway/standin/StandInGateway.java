// Stand-in for the host platform: the gateway a module runs in, in one process.
package com.garvozo.ignition.gateway.standin;

import com.codahale.metrics.MetricRegistry;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;
import com.garvozo.ignition.gateway.storeforward.StoreAndForwardManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInGateway implements GatewayContext {

    private final SystemPropertiesManager systemProperties;
    private final MetricRegistry metricRegistry = new MetricRegistry();
    private final StoreAndForwardManager storeAndForward = new StoreAndForwardManager();
    private final LicenseManager licenseManager = new LicenseManager();
    private final ScriptManager scriptManager = new ScriptManager();
    private final Map<String, AbstractGatewayModuleHook> modules = new ConcurrentHashMap<>();

    public StandInGateway(String systemName) {
        this.systemProperties = new SystemPropertiesManager(systemName);
        IgnitionGateway.set(this);
    }

    public void registerModule(String moduleId, AbstractGatewayModuleHook hook) {
        modules.put(moduleId, hook);
    }

    @Override
    public SystemPropertiesManager getSystemPropertiesManager() {
        return systemProperties;
    }

    @Override
    public MetricRegistry getMetricRegistry() {
        return metricRegistry;
    }

    @Override
    public StoreAndForwardManager getStoreAndForwardManager() {
        return storeAndForward;
    }

    @Override
    public AbstractGatewayModuleHook getModule(String moduleId) {
        return modules.get(moduleId);
    }

    @Override
    public LicenseManager getLicenseManager() {
        return licenseManager;
    }

    @Override
    public ScriptManager getScriptManager() {
        return scriptManager;
    }
}
