/*
 * Lays out a config folder and a data folder under the given folder and hands both to
 * Launcher.start, which returns the running launcher that the caller must close.
 */
package com.garvozo.historian.gateway;

import com.garvozo.ignition.gateway.standin.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Starts the launcher's gateway with the historian module over a config folder written under the
 * given folder: gateway.properties, and historians/<name>.json for each profile.
 */
final class TestGateways {

    private TestGateways() {
    }

    static Launcher start(Path folder, String systemName, String extraProperties, Map<String, String> historians)
        throws Exception {
        // For example, start(folder, "Page", "", Map.of("Local", json)) writes
        // folder/config/gateway.properties and folder/config/historians/Local.json, and uses
        // folder/data for data.
        Path config = Files.createDirectories(folder.resolve("config/historians"));
        // webPort=0 means the port must be read back from the launcher. extraProperties is
        // appended as is, so each of its lines must end in a newline.
        Files.writeString(config.resolveSibling("gateway.properties"), """
            gateway.systemName=%s
            gateway.webPort=0
            module.id=com.garvozo.historian
            module.gatewayHook=com.garvozo.historian.gateway.HistorianGatewayHook
            resources.historians=com.garvozo.historian/historian-provider
            """.formatted(systemName) + extraProperties);
        for (Map.Entry<String, String> historian : historians.entrySet()) {
            Files.writeString(config.resolve(historian.getKey() + ".json"), historian.getValue());
        }
        return Launcher.start(config.getParent(), Files.createDirectories(folder.resolve("data")));
    }
}
