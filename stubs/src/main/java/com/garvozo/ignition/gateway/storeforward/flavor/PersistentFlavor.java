// Stand-in for the host platform: the kind of data a store-and-forward item is.
package com.garvozo.ignition.gateway.storeforward.flavor;

public record PersistentFlavor<T>(String signature, Class<T> type) {
}
