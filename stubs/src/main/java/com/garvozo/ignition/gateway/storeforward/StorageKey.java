// Stand-in for the host platform: names the store-and-forward engine and the sink data goes to.
package com.garvozo.ignition.gateway.storeforward;

public record StorageKey(String engineId, String sinkId) {

    public static StorageKey of(String engineId, String sinkId) {
        return new StorageKey(engineId, sinkId);
    }

    /**
     * A key whose engine and sink have the same name.
     */
    public static StorageKey repeated(String name) {
        return new StorageKey(name, name);
    }

    @Override
    public String toString() {
        return engineId + "/" + sinkId;
    }
}
