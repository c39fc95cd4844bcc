// Stand-in for the host platform: a property with display keys.
package com.garvozo.ignition.common.config;

public interface DescriptiveProperty<T> extends Property<T> {
}
