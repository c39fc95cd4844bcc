// Stand-in for the host platform: the gateway a module runs in, in one process, over a data folder.
package com.garvozo.ignition.gateway.standin;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.datasource.DatasourceManager;
import com.garvozo.ignition.gateway.execution.ExecutionManager;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.gan.sync.SyncManager;
import com.garvozo.ignition.gateway.historian.TagHistoryManager;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ModuleManager;
import com.garvozo.ignition.gateway.model.ModuleServicesManager;
import com.garvozo.ignition.gateway.model.SystemManager;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;
import com.garvozo.ignition.gateway.sqltags.history.distributed.TagHistoryService;
import com.garvozo.ignition.gateway.storeforward.StoreAndForwardManager;
import com.garvozo.ignition.gateway.tags.model.GatewayTagManager;
import com.garvozo.ignition.gateway.web.WebResourceManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class StandInGateway implements GatewayContext {

    private final SystemPropertiesManager systemProperties;
    private final MetricRegistry metricRegistry = new MetricRegistry();
    private final HealthCheckRegistry healthCheckRegistry = new HealthCheckRegistry();
    private final StoreAndForwardManager storeAndForward = new StoreAndForwardManager();
    private final LicenseManager licenseManager = new LicenseManager();
    private final ScriptManager scriptManager = new ScriptManager();
    private final ModuleManager moduleManager = new ModuleManager();
    private final ModuleServicesManager moduleServices = new ModuleServicesManager();
    private final ConfigurationManager configurationManager = new ConfigurationManager();
    private final GatewayTagManager tagManager = new GatewayTagManager();
    private final SchemaUpdater schemaUpdater = new SchemaUpdater();
    private final SystemManager systemManager;
    private final ExecutionManager executionManager = new ExecutionManager();
    private final DatasourceManager datasourceManager = new DatasourceManager();
    private final GatewayNetworkManager networkManager;
    private final WebResourceManager webResourceManager = new WebResourceManager();
    private final SyncManager syncManager = new SyncManager();

    /**
     * A gateway over a new temporary data folder.
     */
    public StandInGateway(String systemName) {
        this(systemName, temporaryFolder());
    }

    public StandInGateway(String systemName, Path dataDir) {
        this.systemProperties = new SystemPropertiesManager(systemName);
        this.systemManager = new SystemManager(dataDir);
        this.networkManager = new GatewayNetworkManager(this, systemName);
        networkManager.getServiceManager().registerService(TagHistoryService.class, new GatewayTagHistoryService(this));
        scriptManager.addScriptModule("system.tag", tagManager.new ScriptFunctions(), null);
        IgnitionGateway.set(this);
    }

    private static Path temporaryFolder() {
        try {
            return Files.createTempDirectory("gateway");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void registerModule(String moduleId, AbstractGatewayModuleHook hook) {
        moduleManager.install(moduleId, hook);
    }

    /**
     * Leaves the gateway network and stops the gateway's own threads.
     */
    public void shutdown() {
        networkManager.shutdown();
        executionManager.shutdown();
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
    public HealthCheckRegistry getHealthCheckRegistry() {
        return healthCheckRegistry;
    }

    @Override
    public StoreAndForwardManager getStoreAndForwardManager() {
        return storeAndForward;
    }

    @Override
    public AbstractGatewayModuleHook getModule(String moduleId) {
        ModuleManager.InstalledModule module = moduleManager.getModule(moduleId);
        return module == null ? null : module.getHook();
    }

    @Override
    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    @Override
    public ModuleServicesManager getModuleServicesManager() {
        return moduleServices;
    }

    @Override
    public LicenseManager getLicenseManager() {
        return licenseManager;
    }

    @Override
    public ScriptManager getScriptManager() {
        return scriptManager;
    }

    @Override
    public ConfigurationManager getConfigurationManager() {
        return configurationManager;
    }

    @Override
    public GatewayTagManager getTagManager() {
        return tagManager;
    }

    @Override
    public SchemaUpdater getSchemaUpdater() {
        return schemaUpdater;
    }

    @Override
    public SystemManager getSystemManager() {
        return systemManager;
    }

    @Override
    public ExecutionManager getExecutionManager() {
        return executionManager;
    }

    @Override
    public DatasourceManager getDatasourceManager() {
        return datasourceManager;
    }

    @Override
    public GatewayNetworkManager getGatewayNetworkManager() {
        return networkManager;
    }

    @Override
    public WebResourceManager getWebResourceManager() {
        return webResourceManager;
    }

    @Override
    public SyncManager getSyncManager() {
        return syncManager;
    }

    @Override
    public TagHistoryManager getTagHistoryManager() {
        return moduleServices.getService(TagHistoryManager.class).orElse(null);
    }
}
