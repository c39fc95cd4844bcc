// Stand-in for the host platform: store-and-forward data of the tag history flavor.
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.gateway.storeforward.data.PersistentData;

public interface TagHistoryData extends PersistentData {

    /**
     * How many values, paths or entries the item holds.
     */
    int getDataCount();
}
