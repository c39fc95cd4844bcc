// Stand-in for the host platform: told when the gateway's system properties change.
package com.garvozo.ignition.gateway.model;

public interface SystemPropertiesListener {

    void onSystemPropertiesChanged(SystemPropertiesManager.PropertyMap properties);
}
