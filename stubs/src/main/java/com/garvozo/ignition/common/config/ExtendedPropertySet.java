// Stand-in for the host platform: a property set whose missing values come from another set.
package com.garvozo.ignition.common.config;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ExtendedPropertySet implements PropertySet {

    private final PropertySet primary;
    private final PropertySet fallback;

    private ExtendedPropertySet(PropertySet primary, PropertySet fallback) {
        this.primary = primary;
        this.fallback = fallback;
    }

    public static PropertySet extend(PropertySet primary, PropertySet fallback) {
        return new ExtendedPropertySet(primary, fallback);
    }

    @Override
    public <T> T get(Property<T> property) {
        return primary.contains(property) ? primary.get(property) : fallback.get(property);
    }

    @Override
    public boolean contains(Property<?> property) {
        return primary.contains(property) || fallback.contains(property);
    }

    @Override
    public int getCount() {
        return values().size();
    }

    @Override
    public void set(PropertyValue value) {
        primary.set(value);
    }

    private Map<String, PropertyValue> values() {
        Map<String, PropertyValue> values = new LinkedHashMap<>();
        fallback.forEach(v -> values.put(v.getProperty().getName(), v));
        primary.forEach(v -> values.put(v.getProperty().getName(), v));
        return values;
    }

    @Override
    public Iterator<PropertyValue> iterator() {
        return values().values().iterator();
    }
}
