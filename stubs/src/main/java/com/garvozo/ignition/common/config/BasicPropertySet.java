// Stand-in for the host platform: a mutable property set that keeps insertion order.
package com.garvozo.ignition.common.config;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BasicPropertySet implements PropertySet {

    private final Map<String, PropertyValue> values = new LinkedHashMap<>();

    public BasicPropertySet() {
    }

    public BasicPropertySet(PropertySet values) {
        values.forEach(this::set);
    }

    @Override
    public void set(PropertyValue value) {
        values.put(value.getProperty().getName(), value);
    }

    @Override
    public void remove(Property<?> property) {
        values.remove(property.getName());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(Property<T> property) {
        PropertyValue value = values.get(property.getName());
        return value == null ? null : (T) value.getValue();
    }

    @Override
    public boolean contains(Property<?> property) {
        return values.containsKey(property.getName());
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Iterator<PropertyValue> iterator() {
        return values.values().iterator();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BasicPropertySet other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.values().toString();
    }

    public static class Builder {

        private final BasicPropertySet set = new BasicPropertySet();

        public Builder set(PropertyValue value) {
            set.set(value);
            return this;
        }

        public <T> Builder set(Property<T> property, T value) {
            return set(PropertyValue.of(property, value));
        }

        public BasicPropertySet build() {
            BasicPropertySet built = new BasicPropertySet();
            set.forEach(built::set);
            return built;
        }
    }
}
