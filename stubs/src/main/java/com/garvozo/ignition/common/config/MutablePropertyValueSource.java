// Stand-in for the host platform: something property values can be set on.
package com.garvozo.ignition.common.config;

public interface MutablePropertyValueSource {

    void set(PropertyValue value);
}
