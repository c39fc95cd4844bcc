// Stand-in for the host platform: the services this gateway offers on the gateway network, and
// the services of other gateways.
package com.garvozo.metro.api;

import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.api.services.ServiceStateListener;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class ServiceManager {

    private final Map<String, Object> services = new ConcurrentHashMap<>();
    private final Function<ServerId, Optional<ServiceManager>> network;

    /**
     * The network gives the service manager of the gateway with an id, when it is reachable.
     */
    public ServiceManager(Function<ServerId, Optional<ServiceManager>> network) {
        this.network = network;
    }

    public <T> void registerService(Class<T> serviceClass, T service) {
        registerService(serviceClass.getName(), serviceClass, service);
    }

    /**
     * Registers the service under another name as well, for callers that know it by that name.
     */
    public <T> void registerService(String name, Class<T> serviceClass, T service) {
        services.put(name, service);
    }

    public void unregisterService(String name) {
        services.remove(name);
    }

    public <T> Service<T> getService(ServerId server, Class<T> serviceClass) {
        return new Service<>() {

            private Optional<T> find() {
                return network.apply(server).map(target -> target.services.get(serviceClass.getName())).map(serviceClass::cast);
            }

            @Override
            public T get() {
                return find().orElseThrow(() -> new IllegalStateException(serviceClass.getSimpleName() + " is not available on " + server));
            }

            @Override
            public ServiceState getState() {
                if (network.apply(server).isEmpty()) {
                    return ServiceState.ServerUnavailable;
                }
                return find().isPresent() ? ServiceState.Available : ServiceState.ServiceUnavailable;
            }

            @Override
            public void addStateChangeListener(ServiceStateListener listener) {
                listener.onStateChange(getState());
            }

            @Override
            public void removeStateChangeListener(ServiceStateListener listener) {
            }
        };
    }
}
