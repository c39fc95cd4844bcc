// Stand-in for the host platform: the extension point types of a resource type, by type id.
package com.garvozo.ignition.gateway.config;

import java.util.Optional;

public interface ExtensionPointCollection<E extends AbstractExtensionPoint<?>> {

    Optional<E> getType(String typeId);
}
