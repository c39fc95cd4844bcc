package com.garvozo.historian.gateway.api.storage.strategy;

import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.data.ChangePoint;
import com.garvozo.historian.common.model.data.ComplexPoint;
import com.garvozo.historian.common.model.data.StorageResult;
import com.garvozo.historian.common.model.data.TemporalPoint;
import com.garvozo.historian.gateway.api.storage.TemporalPointBatch;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An abstraction of logic to process and store data points.
 */
public abstract class PointStorageStrategy {
    /**
     * Subclasses can report this quality code for points offered after shutdown() has been called.
     */
    protected static final QualityCode SHUTDOWN_FAILURE_CODE = QualityCode.Bad_Failure.derive("Shutdown has been called. No more points will be accepted.");

    /**
     * Holds at most one listener. Setting a new one replaces the old one, and while it is null,
     * forwarded batches are dropped.
     */
    private final AtomicReference<Listener> pointsConsumer = new AtomicReference<>();

    /**
     * Receive a collection of single scalar values to be stored by the implementation.
     *
     * @param atomicPoints points to store/apply
     * @return storage results, indicating any failures
     */
    public abstract CompletionStage<StorageResult<AtomicPoint<?>>> processAtomic(
            List<AtomicPoint<?>> atomicPoints
    );

    /**
     * Receive a set of mixed value points to be stored by the implementation. Implementation expected to handle all
     * point values, without regard to specific type.
     *
     * @param complexPoints points to store
     * @return storage result
     */
    public abstract <C extends ComplexPoint<?>> CompletionStage<StorageResult<C>> processComplex(
            List<C> complexPoints
    );

    /**
     * Receive a collection of points and ranges to apply to the current storage.
     *
     * @param changes points to apply
     * @return storage result
     */
    public abstract <C extends ChangePoint<?>> CompletionStage<StorageResult<C>> processChanges(
            List<C> changes
    );

    public abstract void shutdown();

    protected final void forwardPoints(TemporalPointBatch<?> batch) {
        // The listener is read once into a local, so a concurrent replacement or clearing cannot
        // change it between the null check and the call.
        Listener finalConsumer = pointsConsumer.get();
        if (finalConsumer != null) {
            finalConsumer.onPointsReady(batch);
        }
    }

    /**
     * Replaces any previous listener. Passing null detaches it, and later batches are then
     * silently discarded.
     */
    public final void onPointsReady(Listener pointsConsumer) {
        this.pointsConsumer.set(pointsConsumer);
    }

    public interface Listener {
        <P extends TemporalPoint<?, ?>> void onPointsReady(TemporalPointBatch<P> temporalPoints);
    }
}
