// Stand-in for the host platform: a module part that owns the extension point types of a resource type.
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.ResourceType;

public interface ExtensionPointManager<E extends AbstractExtensionPoint<?>> {

    ResourceType getExtensionPointResourceType();

    ExtensionPointCollection<E> getExtensionPointCollection();
}
