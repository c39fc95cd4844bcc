// Stand-in for the host platform: a service of another gateway, as the caller sees it.
package com.garvozo.metro.api.services;

public interface Service<T> {

    /**
     * The service to call; throws IllegalStateException when it is not available.
     */
    T get();

    ServiceState getState();

    void addStateChangeListener(ServiceStateListener listener);

    void removeStateChangeListener(ServiceStateListener listener);
}
