// Stand-in for the host platform: what the store-and-forward status shows of a sink.
package com.garvozo.ignition.gateway.storeforward.sinks.info;

import com.codahale.metrics.Meter;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;

import java.util.List;

public interface DataSinkInformation {

    LocalizedString description();

    SinkStatus status();

    Meter storeMetric();

    PersistentFlavor<?> supportedFlavor();

    StorageKey storageKey();

    List<LocalizedString> messages();
}
