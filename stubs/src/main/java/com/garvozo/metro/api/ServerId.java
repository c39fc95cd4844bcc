// Stand-in for the host platform: the id of a gateway on the gateway network, its server name.
package com.garvozo.metro.api;

public record ServerId(String serverName) {

    /**
     * The id a server name stands for, or null when the name is blank.
     */
    public static ServerId fromString(String text) {
        return text == null || text.isBlank() ? null : new ServerId(text.trim());
    }

    public String getServerName() {
        return serverName;
    }

    @Override
    public String toString() {
        return serverName;
    }
}
