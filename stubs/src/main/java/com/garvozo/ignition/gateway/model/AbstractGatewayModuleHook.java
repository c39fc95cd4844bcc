// Stand-in for the host platform: the base of a module's gateway hook; the host calls setup, then
// startup, and shutdown at the end.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation;

import java.util.List;
import java.util.Optional;

public abstract class AbstractGatewayModuleHook {

    public abstract void setup(GatewayContext context);

    public abstract void startup(LicenseState activationState);

    public abstract void shutdown();

    public void initializeScriptManager(ScriptManager manager) {
    }

    public List<IdbMigrationStrategy> getRecordMigrationStrategies() {
        return List.of();
    }

    /**
     * The folder, in the module's resources, served under the module's mount path.
     */
    public Optional<String> getMountedResourceFolder() {
        return Optional.empty();
    }

    public void mountRouteHandlers(RouteGroup routes) {
    }

    public Optional<String> getMountPathAlias() {
        return Optional.empty();
    }

    public Optional<GatewayRpcImplementation> getRpcImplementation() {
        return Optional.empty();
    }

    public boolean isMakerEditionCompatible() {
        return false;
    }
}
