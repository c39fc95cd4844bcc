// Stand-in for the host platform: the gateway's system properties.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

public final class GatewaySystemProperties {

    public static final Property<String> SystemName = new BasicProperty<>("SystemName", String.class);

    private GatewaySystemProperties() {
    }
}
