// Stand-in for the host platform: what the script running on this thread was started with.
package com.garvozo.ignition.common.script;

import java.util.Optional;

public final class ScriptContext {

    private static final ThreadLocal<String> DEFAULT_TAG_PROVIDER = new ThreadLocal<>();

    private ScriptContext() {
    }

    public static Optional<String> getDefaultTagProvider() {
        return Optional.ofNullable(DEFAULT_TAG_PROVIDER.get());
    }

    /**
     * Set by the host around a script's run; null clears it.
     */
    public static void setDefaultTagProvider(String provider) {
        DEFAULT_TAG_PROVIDER.set(provider);
    }
}
