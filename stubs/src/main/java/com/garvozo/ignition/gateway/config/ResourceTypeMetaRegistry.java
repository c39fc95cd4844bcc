// Stand-in for the host platform: the resource types that modules have registered.
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class ResourceTypeMetaRegistry {

    private final Map<ResourceType, ResourceTypeMeta<?>> metas = new ConcurrentHashMap<>();

    public void register(ResourceTypeMeta<?> meta) {
        metas.put(meta.getResourceType(), meta);
    }

    public Optional<ResourceTypeMeta<?>> get(ResourceType resourceType) {
        return Optional.ofNullable(metas.get(resourceType));
    }
}
