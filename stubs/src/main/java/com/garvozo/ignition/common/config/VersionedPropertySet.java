// Stand-in for the host platform: a new configuration that knows which properties changed from the last one.
package com.garvozo.ignition.common.config;

import java.util.Objects;

public class VersionedPropertySet extends BasicPropertySet {

    private final PropertySet previous;

    public VersionedPropertySet(PropertySet current, PropertySet previous) {
        super(current);
        this.previous = previous;
    }

    /**
     * True when the property's value differs from the previous configuration's.
     */
    public boolean isModified(Property<?> property) {
        return previous == null || !Objects.equals(getOrDefault(property), previous.getOrDefault(property));
    }
}
