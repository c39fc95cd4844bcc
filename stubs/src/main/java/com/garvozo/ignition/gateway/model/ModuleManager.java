// Stand-in for the host platform: the modules installed in the gateway, by id.
package com.garvozo.ignition.gateway.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModuleManager {

    public static final class InstalledModule {

        private final String id;
        private final AbstractGatewayModuleHook hook;

        InstalledModule(String id, AbstractGatewayModuleHook hook) {
            this.id = id;
            this.hook = hook;
        }

        public String getId() {
            return id;
        }

        public AbstractGatewayModuleHook getHook() {
            return hook;
        }
    }

    private final Map<String, InstalledModule> modules = new ConcurrentHashMap<>();

    public void install(String moduleId, AbstractGatewayModuleHook hook) {
        modules.put(moduleId, new InstalledModule(moduleId, hook));
    }

    /**
     * The module with that id, or null.
     */
    public InstalledModule getModule(String moduleId) {
        return modules.get(moduleId);
    }
}
