// Stand-in for the host platform: an extension point resource's profile and its type's settings.
package com.garvozo.ignition.gateway.config;

public record ExtensionPointConfig<P extends ExtensionPointProfileConfig, S>(P profile, S settings) {

    public String type() {
        return profile.type();
    }
}
