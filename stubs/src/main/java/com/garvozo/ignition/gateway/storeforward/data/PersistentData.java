// Stand-in for the host platform: an item of store-and-forward data.
package com.garvozo.ignition.gateway.storeforward.data;

import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;

public interface PersistentData {

    PersistentFlavor<?> getFlavor();
}
