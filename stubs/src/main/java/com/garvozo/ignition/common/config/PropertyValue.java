// Stand-in for the host platform: a property paired with its value.
package com.garvozo.ignition.common.config;

import java.util.Objects;

@SuppressWarnings("rawtypes")
public final class PropertyValue {

    private final Property property;
    private final Object value;

    private PropertyValue(Property property, Object value) {
        this.property = property;
        this.value = value;
    }

    public static <T> PropertyValue of(Property<T> property, T value) {
        return new PropertyValue(property, value);
    }

    public Property getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PropertyValue other && property.equals(other.property) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(property, value);
    }

    @Override
    public String toString() {
        return property.getName() + "=" + value;
    }
}
