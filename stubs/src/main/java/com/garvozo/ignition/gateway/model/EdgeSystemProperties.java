// Stand-in for the host platform: the Edge edition's system properties.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

public final class EdgeSystemProperties {

    /**
     * The name of the Edge edition's built-in historian.
     */
    public static final Property<String> HistorianName = new BasicProperty<>("HistorianName", String.class, "Edge Historian");

    private EdgeSystemProperties() {
    }
}
