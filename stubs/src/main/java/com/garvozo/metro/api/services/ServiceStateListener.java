// Stand-in for the host platform: told the state of a service when it is added and on each change.
package com.garvozo.metro.api.services;

@FunctionalInterface
public interface ServiceStateListener {

    void onStateChange(ServiceState state);
}
