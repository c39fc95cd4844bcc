// Stand-in for the host platform: the gateway's resources, by resource type and name, decoded by
// their type's registered meta; listeners hear of each change.
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigurationManager {

    public interface ResourceListener {

        /**
         * The resource was added or changed; resource is null when it was removed.
         */
        void onResourceChanged(String name, DecodedResource<?> resource);

        /**
         * The resource was renamed; by default that is the old name removed and the new one added.
         */
        default void onResourceRenamed(String oldName, DecodedResource<?> resource) {
            onResourceChanged(oldName, null);
            onResourceChanged(resource.name(), resource);
        }
    }

    private final ResourceTypeMetaRegistry metaRegistry = new ResourceTypeMetaRegistry();
    private final Map<ResourceType, Map<String, DecodedResource<?>>> resources = new ConcurrentHashMap<>();
    private final Map<ResourceType, List<ResourceListener>> listeners = new ConcurrentHashMap<>();

    public ResourceTypeMetaRegistry getResourceTypeMetaRegistry() {
        return metaRegistry;
    }

    /**
     * Adds or replaces a resource from its JSON config; throws IllegalArgumentException when the
     * resource type is not registered or the config is not valid.
     */
    public DecodedResource<?> putResource(ResourceType type, String name, boolean enabled, String json) {
        ResourceTypeMeta<?> meta = metaRegistry.get(type)
            .orElseThrow(() -> new IllegalArgumentException("Unknown resource type: " + type));
        DecodedResource<?> resource = new DecodedResource<>(name, enabled, meta.decode(json));
        putResource(type, resource);
        return resource;
    }

    public void putResource(ResourceType type, DecodedResource<?> resource) {
        synchronized (resources) {
            resources.computeIfAbsent(type, t -> new LinkedHashMap<>()).put(resource.name(), resource);
        }
        tell(type, resource.name(), resource);
    }

    public void removeResource(ResourceType type, String name) {
        DecodedResource<?> removed;
        synchronized (resources) {
            removed = resources.getOrDefault(type, Map.of()).remove(name);
        }
        if (removed != null) {
            tell(type, name, null);
        }
    }

    public void renameResource(ResourceType type, String oldName, String newName) {
        DecodedResource<?> renamed;
        synchronized (resources) {
            Map<String, DecodedResource<?>> ofType = resources.getOrDefault(type, Map.of());
            DecodedResource<?> old = ofType.remove(oldName);
            if (old == null) {
                throw new IllegalArgumentException("No resource " + oldName + " of type " + type);
            }
            renamed = new DecodedResource<>(newName, old.enabled(), old.config());
            ofType.put(newName, renamed);
        }
        listeners.getOrDefault(type, List.of()).forEach(listener -> listener.onResourceRenamed(oldName, renamed));
    }

    public List<DecodedResource<?>> getResources(ResourceType type) {
        synchronized (resources) {
            return new ArrayList<>(resources.getOrDefault(type, Map.of()).values());
        }
    }

    public void addResourceListener(ResourceType type, ResourceListener listener) {
        listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void removeResourceListener(ResourceType type, ResourceListener listener) {
        listeners.getOrDefault(type, List.of()).remove(listener);
    }

    private void tell(ResourceType type, String name, DecodedResource<?> resource) {
        listeners.getOrDefault(type, List.of()).forEach(listener -> listener.onResourceChanged(name, resource));
    }
}
