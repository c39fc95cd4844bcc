// Stand-in for the host platform: services that modules publish to each other, by interface.
package com.garvozo.ignition.gateway.model;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModuleServicesManager {

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private final Set<Object> ready = ConcurrentHashMap.newKeySet();

    public <T> void registerService(Class<T> serviceClass, T service) {
        services.put(serviceClass, service);
    }

    public void unregisterService(Class<?> serviceClass) {
        Object removed = services.remove(serviceClass);
        if (removed != null) {
            ready.remove(removed);
        }
    }

    /**
     * Marks a registered service as ready for use.
     */
    public void notifyServiceReady(Object service) {
        ready.add(service);
    }

    /**
     * The registered service, once it has been announced ready.
     */
    public <T> Optional<T> getService(Class<T> serviceClass) {
        return Optional.ofNullable(services.get(serviceClass)).filter(ready::contains).map(serviceClass::cast);
    }
}
