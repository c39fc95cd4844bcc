// Stand-in for the host platform: the configuration a tag runs with.
package com.garvozo.ignition.common.config;

public class BoundPropertySet extends BasicPropertySet {

    public BoundPropertySet(PropertySet values) {
        super(values);
    }
}
