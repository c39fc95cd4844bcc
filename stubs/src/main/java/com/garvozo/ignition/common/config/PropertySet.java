// Stand-in for the host platform: a set of property values, keyed by property name.
package com.garvozo.ignition.common.config;

public interface PropertySet extends MutablePropertyValueSource, Iterable<PropertyValue> {

    PropertySet EMPTY = new BasicPropertySet() {
        @Override
        public void set(PropertyValue value) {
            throw new UnsupportedOperationException("The empty property set is immutable");
        }
    };

    static BasicPropertySet.Builder builder() {
        return new BasicPropertySet.Builder();
    }

    /**
     * The value of the property with that name, or null when the set holds none.
     */
    <T> T get(Property<T> property);

    /**
     * The value, or the property's default when the set holds none.
     */
    default <T> T getOrDefault(Property<T> property) {
        return contains(property) ? get(property) : property.getDefaultValue();
    }

    /**
     * The value, or the fallback when it is null.
     */
    default <T> T getNonNull(Property<T> property, T fallback) {
        T value = get(property);
        return value == null ? fallback : value;
    }

    boolean contains(Property<?> property);

    /**
     * Removes the property's value; sets that cannot change refuse.
     */
    default void remove(Property<?> property) {
        throw new UnsupportedOperationException("This property set cannot change");
    }

    default <T> void set(Property<T> property, T value) {
        set(PropertyValue.of(property, value));
    }

    int getCount();
}
