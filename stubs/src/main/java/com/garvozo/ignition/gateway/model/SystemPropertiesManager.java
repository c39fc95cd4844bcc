// Stand-in for the host platform: the gateway's system properties and their listeners.
package com.garvozo.ignition.gateway.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SystemPropertiesManager {

    private final List<SystemPropertiesListener> listeners = new CopyOnWriteArrayList<>();
    private volatile String systemName;

    public SystemPropertiesManager(String systemName) {
        this.systemName = systemName;
    }

    public String getSystemName() {
        return systemName;
    }

    /**
     * Renames the gateway and tells the listeners.
     */
    public void setSystemName(String newName) {
        systemName = newName;
        listeners.forEach(listener -> listener.systemPropertiesChanged(this));
    }

    public void addSystemPropsListener(SystemPropertiesListener listener) {
        listeners.add(listener);
    }

    public void removeSystemPropsListener(SystemPropertiesListener listener) {
        listeners.remove(listener);
    }
}
