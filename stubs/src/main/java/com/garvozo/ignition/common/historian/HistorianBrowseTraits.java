// Stand-in for the host platform: the browse traits that historians read.
package com.garvozo.ignition.common.historian;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

import java.util.Date;

public final class HistorianBrowseTraits {

    public static final Property<Date> TIME_SNAPSHOT = new BasicProperty<>("timeSnapshot", Date.class);
    public static final Property<Boolean> INCLUDE_RETIRED = new BasicProperty<>("includeRetired", Boolean.class, false);
    public static final Property<Boolean> INCLUDE_METADATA = new BasicProperty<>("includeMetadata", Boolean.class, false);

    private HistorianBrowseTraits() {
    }
}
