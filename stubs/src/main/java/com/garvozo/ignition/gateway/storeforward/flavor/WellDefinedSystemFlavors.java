// Stand-in for the host platform: the flavors every gateway knows.
package com.garvozo.ignition.gateway.storeforward.flavor;

import com.garvozo.ignition.gateway.history.TagHistoryData;

public final class WellDefinedSystemFlavors {

    public static final PersistentFlavor<TagHistoryData> TAG_HISTORY = new PersistentFlavor<>("tag-history", TagHistoryData.class);

    private WellDefinedSystemFlavors() {
    }
}
