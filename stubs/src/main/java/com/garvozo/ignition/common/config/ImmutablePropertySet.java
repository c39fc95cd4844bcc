// Stand-in for the host platform: a property set that cannot change after it is made.
package com.garvozo.ignition.common.config;

public class ImmutablePropertySet extends BasicPropertySet {

    private final boolean sealed;

    public ImmutablePropertySet(PropertySet values) {
        super(values);
        sealed = true;
    }

    @Override
    public void set(PropertyValue value) {
        if (sealed) {
            throw new UnsupportedOperationException("The property set is immutable");
        }
        super.set(value);
    }
}
