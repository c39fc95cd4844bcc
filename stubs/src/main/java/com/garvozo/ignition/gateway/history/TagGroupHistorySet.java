// Stand-in for the host platform: the historical values one tag group collected at one time.
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.gateway.storeforward.data.RetryPersistentData;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;

import java.util.Date;

public interface TagGroupHistorySet extends TagHistoryData, RetryPersistentData<HistoricalTagValue>, Iterable<HistoricalTagValue> {

    PersistentFlavor<TagGroupHistorySet> FLAVOR = new PersistentFlavor<>("tag-group-history-set", TagGroupHistorySet.class);

    /**
     * The system name of the gateway the values come from.
     */
    String getGatewayName();

    String getProviderName();

    String getTagGroupName();

    int getTagGroupRate();

    Date getExecutionTime();
}
