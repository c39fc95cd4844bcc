// Stand-in for the host platform: a named configuration resource with its decoded config.
package com.garvozo.ignition.gateway.config;

public record DecodedResource<T>(String name, boolean enabled, T config) {
}
