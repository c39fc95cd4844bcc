// Stand-in for the host platform: what the gateway offers a module.
package com.garvozo.ignition.gateway.model;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.datasource.DatasourceManager;
import com.garvozo.ignition.gateway.execution.ExecutionManager;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.gan.sync.SyncManager;
import com.garvozo.ignition.gateway.historian.TagHistoryManager;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.storeforward.StoreAndForwardManager;
import com.garvozo.ignition.gateway.tags.model.GatewayTagManager;
import com.garvozo.ignition.gateway.web.WebResourceManager;

public interface GatewayContext {

    SystemPropertiesManager getSystemPropertiesManager();

    MetricRegistry getMetricRegistry();

    HealthCheckRegistry getHealthCheckRegistry();

    StoreAndForwardManager getStoreAndForwardManager();

    /**
     * The hook of the module with that id, or null.
     */
    AbstractGatewayModuleHook getModule(String moduleId);

    ModuleManager getModuleManager();

    ModuleServicesManager getModuleServicesManager();

    LicenseManager getLicenseManager();

    ScriptManager getScriptManager();

    ConfigurationManager getConfigurationManager();

    GatewayTagManager getTagManager();

    SchemaUpdater getSchemaUpdater();

    SystemManager getSystemManager();

    ExecutionManager getExecutionManager();

    DatasourceManager getDatasourceManager();

    GatewayNetworkManager getGatewayNetworkManager();

    WebResourceManager getWebResourceManager();

    SyncManager getSyncManager();

    /**
     * The tag history service a module has published, or null.
     */
    TagHistoryManager getTagHistoryManager();
}
