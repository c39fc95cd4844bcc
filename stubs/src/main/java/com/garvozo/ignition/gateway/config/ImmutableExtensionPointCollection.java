// Stand-in for the host platform: a fixed set of extension point types.
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.model.ModuleManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class ImmutableExtensionPointCollection<E extends AbstractExtensionPoint<?>> implements ExtensionPointCollection<E> {

    private final Map<String, E> types = new LinkedHashMap<>();

    private ImmutableExtensionPointCollection() {
    }

    /**
     * The module manager would tie the types to the module that brings them; one module runs here.
     */
    @SafeVarargs
    public static <E extends AbstractExtensionPoint<?>> ImmutableExtensionPointCollection<E> build(
        ResourceType resourceType, ModuleManager moduleManager, E... extensionPoints) {
        ImmutableExtensionPointCollection<E> collection = new ImmutableExtensionPointCollection<>();
        for (E type : extensionPoints) {
            if (!resourceType.equals(type.resourceType())) {
                throw new IllegalArgumentException(type.typeId() + " is not a type of " + resourceType);
            }
            collection.types.put(type.typeId(), type);
        }
        return collection;
    }

    @Override
    public Optional<E> getType(String typeId) {
        return Optional.ofNullable(types.get(typeId));
    }
}
