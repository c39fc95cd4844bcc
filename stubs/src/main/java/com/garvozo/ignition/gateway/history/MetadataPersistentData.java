// Stand-in for the host platform: a metadata point to store.
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;

import com.garvozo.ignition.gateway.storeforward.serialization.util.HistorySerializerHelper;

import java.time.Instant;

public record MetadataPersistentData(PropertySet value, QualityCode quality, Instant timestamp, QualifiedPath source)
    implements TagHistoryData {

    public static final PersistentFlavor<MetadataPersistentData> FLAVOR =
        new PersistentFlavor<>("metadata", MetadataPersistentData.class, HistorySerializerHelper.METADATA);

    @Override
    public PersistentFlavor<MetadataPersistentData> getFlavor() {
        return FLAVOR;
    }

    @Override
    public int getDataCount() {
        return 1;
    }
}
