// Stand-in for the host platform: the id of a gateway on the gateway network, its server name.
package com.garvozo.metro.api;

public record ServerId(String serverName) {

    public static ServerId fromString(String text) {
        return new ServerId(text.trim());
    }

    public String getServerName() {
        return serverName;
    }

    @Override
    public String toString() {
        return serverName;
    }
}
