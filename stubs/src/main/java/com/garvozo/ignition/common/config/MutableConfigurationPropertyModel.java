// Stand-in for the host platform: the properties a configurable object offers, with their allowed values.
package com.garvozo.ignition.common.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MutableConfigurationPropertyModel {

    private final Map<String, Property<?>> properties = new LinkedHashMap<>();
    private final Map<String, List<?>> allowedValues = new LinkedHashMap<>();

    public void addProperty(Property<?> property) {
        properties.put(property.getName(), property);
    }

    public <T> void setAllowedValues(Property<T> property, List<? extends T> values) {
        allowedValues.put(property.getName(), List.copyOf(values));
    }

    public Map<String, Property<?>> getProperties() {
        return properties;
    }

    /**
     * The values the property may take, or null when any value is allowed.
     */
    public List<?> getAllowedValues(Property<?> property) {
        return allowedValues.get(property.getName());
    }
}
