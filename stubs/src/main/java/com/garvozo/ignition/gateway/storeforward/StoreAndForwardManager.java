// Stand-in for the host platform: hands stored data to the sink registered under its storage key.
package com.garvozo.ignition.gateway.storeforward;

import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.sinks.AbstractSink;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StoreAndForwardManager {

    private final Map<StorageKey, AbstractSink<?>> sinks = new ConcurrentHashMap<>();
    private final Set<PersistentFlavor<?>> flavors = ConcurrentHashMap.newKeySet();

    public void registerDataFlavor(PersistentFlavor<?> flavor) {
        flavors.add(flavor);
    }

    public void registerSink(AbstractSink<?> sink) {
        sinks.put(sink.getStorageKey(), sink);
    }

    public void unregisterSink(AbstractSink<?> sink) {
        sinks.remove(sink.getStorageKey(), sink);
    }

    /**
     * The engine names of the sinks that take data of the flavor.
     */
    public List<String> getSupportedEngines(PersistentFlavor<?> flavor) {
        return sinks.values().stream()
            .filter(sink -> sink.getSupportedFlavor().equals(flavor))
            .map(sink -> sink.getStorageKey().engineId())
            .distinct()
            .toList();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void storeData(StorageKey key, List<? extends PersistentData> data) throws Exception {
        AbstractSink sink = sinks.get(key);
        if (sink == null) {
            throw new IllegalStateException("No store and forward sink for " + key);
        }
        if (!sink.getWriter().queueData((List) data)) {
            throw new IllegalStateException("Sink " + key + " did not take the data");
        }
    }
}
