// Stand-in for the host platform: a type that resources of one resource type can be made of.
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.util.Optional;

public abstract class AbstractExtensionPoint<S> {

    private final String typeId;

    /**
     * The name and description keys name the type in a user interface, which this host does not have.
     */
    protected AbstractExtensionPoint(String typeId, String nameKey, String descriptionKey) {
        this.typeId = typeId;
    }

    public String typeId() {
        return typeId;
    }

    public abstract ResourceType resourceType();

    public Optional<Class<S>> settingsType() {
        return Optional.empty();
    }

    /**
     * The config's settings when they are of this type's settings class.
     */
    public Optional<S> getSettings(ExtensionPointConfig<?, ?> config) {
        return settingsType().filter(type -> type.isInstance(config.settings())).map(type -> type.cast(config.settings()));
    }
}
