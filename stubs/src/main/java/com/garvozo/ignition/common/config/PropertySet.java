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

    int getCount();
}
