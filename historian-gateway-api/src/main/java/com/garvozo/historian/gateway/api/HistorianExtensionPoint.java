/*
 * Base for registering a historian type with the gateway config system: every subclass shares one
 * resource type, and each builds a running Historian from a decoded profile resource.
 */
package com.garvozo.historian.gateway.api;

import com.garvozo.historian.gateway.api.config.HistorianSettings;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.AbstractExtensionPoint;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;

public abstract class HistorianExtensionPoint<S extends HistorianSettings> extends AbstractExtensionPoint<S> {

    /**
     * resourceType is final and returns this constant, so no subclass can report a different type.
     */
    public static final ResourceType RESOURCE_TYPE = new ResourceType(
        "com.garvozo.historian",
        "historian-provider"
    );

    public HistorianExtensionPoint(String typeId, String nameKey, String descriptionKey) {
        super(typeId, nameKey, descriptionKey);
    }

    public static ResourceType getResourceType() {
        return RESOURCE_TYPE;
    }

    @Override
    public final ResourceType resourceType() {
        return getResourceType();
    }

    /**
     * The config arrives typed with the base settings interface, not S.
     */
    public abstract Historian<S> createHistorianProvider(
        GatewayContext context,
        DecodedResource<ExtensionPointConfig<HistorianProvider, HistorianSettings>> config
    ) throws Exception;
}
