// Stand-in for the host platform: a named, typed property.
package com.garvozo.ignition.common.config;

public interface Property<T> {

    String getName();

    Class<T> getType();

    T getDefaultValue();
}
