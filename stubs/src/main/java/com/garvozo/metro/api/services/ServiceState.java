// Stand-in for the host platform: whether a gateway network service can be called.
package com.garvozo.metro.api.services;

public enum ServiceState {
    Available, ServiceUnavailable, ServerUnavailable
}
