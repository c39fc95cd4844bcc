// Stand-in for the host platform: the properties a configurable object offers; this host keeps no
// allowed values.
package com.garvozo.ignition.common.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MutableConfigurationPropertyModel {

    private final Map<String, Property<?>> properties = new LinkedHashMap<>();

    public void addProperty(Property<?> property) {
        properties.put(property.getName(), property);
    }

    public <T> void setAllowedValues(Property<T> property, List<? extends T> values) {
    }

    public Map<String, Property<?>> getProperties() {
        return properties;
    }
}
