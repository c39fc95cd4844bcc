// Stand-in for the host platform: the base of a module's client hook; the host calls startup, then
// initializeScriptManager, and shutdown at the end.
package com.garvozo.vision.api.client;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;

public abstract class AbstractClientModuleHook {

    public void startup(ClientContext context, LicenseState activationState) {
    }

    public void initializeScriptManager(ScriptManager manager) {
    }

    public void shutdown() {
    }
}
