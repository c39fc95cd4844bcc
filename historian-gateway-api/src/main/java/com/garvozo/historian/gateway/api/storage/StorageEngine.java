package com.garvozo.historian.gateway.api.storage;

import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.data.ChangePoint;
import com.garvozo.historian.common.model.data.ComplexPoint;
import com.garvozo.historian.common.model.data.StorageResult;
import com.garvozo.historian.gateway.api.storage.realtime.CollectorId;
import com.garvozo.historian.gateway.api.storage.realtime.DataCollector;
import com.garvozo.historian.gateway.api.storage.realtime.DataCollectorFactory;

import java.util.List;
import java.util.concurrent.CompletionStage;

/**
 * <p>An interface designed to persist point data and apply changesets to that data.
 */
public interface StorageEngine {

    /**
     * <p>This delegation method provides access to the {@link DataCollectorFactory} for the creation of
     * real-time data collectors to place live data into the historian.
     *
     * @param collectorId the collector id to use for this collector
     * @return a {@link DataCollector} that uses this storage engine
     */
    default DataCollector getOrCreateDataCollector(CollectorId collectorId) {
        // Collectors come from the shared factory instance, keyed by this engine and the given id.
        return DataCollectorFactory.getInstance().getOrCreateCollector(this, collectorId);
    }

    /**
     * <p>Store a list of atomic data points to the historian.
     *
     * @param atomicPoints the list of atomic points to persist
     * @return a completion stage that will resolve to the {@link StorageResult} of the operation
     */
    CompletionStage<StorageResult<AtomicPoint<?>>> storeAtomic(List<AtomicPoint<?>> atomicPoints);

    /**
     * <p>Store a list of complex data points to the historian.
     *
     * @param complexPoints the list of complex points to persist
     * @return a completion stage that will resolve to the {@link StorageResult} of the operation
     */
    <C extends ComplexPoint<?>> CompletionStage<StorageResult<C>> storeComplex(List<C> complexPoints);

    /**
     * <p>Apply a set of change points to the historian.
     *
     * @param changePoints the set of change points to apply
     * @return a completion stage that will resolve to the {@link StorageResult} of the operation
     */
    <C extends ChangePoint<?>> CompletionStage<StorageResult<C>> applyChanges(List<C> changePoints);

    /**
     * <p>Stops the engine when its historian shuts down. Engines that hold nothing to stop keep this default.
     */
    default void shutdown() {
    }

}
