// Stand-in for the host platform: the profile part of an extension point resource, naming its type.
package com.garvozo.ignition.gateway.config;

public interface ExtensionPointProfileConfig {

    String type();
}
