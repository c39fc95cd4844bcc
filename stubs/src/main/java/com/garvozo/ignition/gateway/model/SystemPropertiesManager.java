// Stand-in for the host platform: the gateway's system properties, the Edge edition's own
// properties, and their listeners.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SystemPropertiesManager {

    /**
     * A snapshot of the properties handed to the listeners.
     */
    public static class PropertyMap extends BasicPropertySet {

        public PropertyMap(BasicPropertySet values) {
            super(values);
        }
    }

    private final List<SystemPropertiesListener> listeners = new CopyOnWriteArrayList<>();
    private final List<SystemPropertiesListener> edgeListeners = new CopyOnWriteArrayList<>();
    private final BasicPropertySet gatewayProps = new BasicPropertySet();
    private final BasicPropertySet edgeProps = new BasicPropertySet();

    public SystemPropertiesManager(String systemName) {
        gatewayProps.set(GatewaySystemProperties.SystemName, systemName);
    }

    public String getSystemName() {
        return gatewayProps.get(GatewaySystemProperties.SystemName);
    }

    /**
     * Renames the gateway and tells the listeners.
     */
    public void setSystemName(String newName) {
        setAndNotify(gatewayProps, GatewaySystemProperties.SystemName, newName, listeners);
    }

    public <T> T getEdgePropertyValue(Property<T> property) {
        return edgeProps.get(property);
    }

    /**
     * Changes one of the Edge edition's properties and tells the Edge listeners.
     */
    public <T> void setEdgePropertyValue(Property<T> property, T value) {
        setAndNotify(edgeProps, property, value, edgeListeners);
    }

    private static <T> void setAndNotify(BasicPropertySet props, Property<T> property, T value,
                                         List<SystemPropertiesListener> toTell) {
        PropertyMap snapshot;
        synchronized (props) {
            props.set(property, value);
            snapshot = new PropertyMap(props);
        }
        toTell.forEach(listener -> listener.onSystemPropertiesChanged(snapshot));
    }

    public void addSystemPropsListener(SystemPropertiesListener listener) {
        listeners.add(listener);
    }

    public void removeSystemPropsListener(SystemPropertiesListener listener) {
        listeners.remove(listener);
    }

    public void addEdgeSystemPropsListener(SystemPropertiesListener listener) {
        edgeListeners.add(listener);
    }

    public void removeEdgeSystemPropsListener(SystemPropertiesListener listener) {
        edgeListeners.remove(listener);
    }
}
