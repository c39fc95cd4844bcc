// Stand-in for the host platform: the base of a module's designer hook; the host calls startup,
// then initializeScriptManager, and shutdown at the end.
package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;

public abstract class AbstractDesignerModuleHook {

    public void startup(DesignerContext context, LicenseState activationState) {
    }

    public void initializeScriptManager(ScriptManager manager) {
    }

    public void shutdown() {
    }
}
