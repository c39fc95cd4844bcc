// Stand-in for the host platform: what the script running on this thread was started with.
package com.garvozo.ignition.common.script;

import java.util.Optional;

public final class ScriptContext {

    private ScriptContext() {
    }

    /**
     * This host starts scripts with no default tag provider.
     */
    public static Optional<String> getDefaultTagProvider() {
        return Optional.empty();
    }
}
