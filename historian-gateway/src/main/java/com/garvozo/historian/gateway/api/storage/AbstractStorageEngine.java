package com.garvozo.historian.gateway.api.storage;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.garvozo.historian.common.model.data.AnnotationChangePoint;
import com.garvozo.historian.common.model.data.AnnotationPoint;
import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.data.ChangePoint;
import com.garvozo.historian.common.model.data.ChangePointType;
import com.garvozo.historian.common.model.data.ComplexPoint;
import com.garvozo.historian.common.model.data.ComplexPointType;
import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.historian.common.model.data.SourceChangePoint;
import com.garvozo.historian.common.model.data.StandardChangePointType;
import com.garvozo.historian.common.model.data.StandardComplexPointType;
import com.garvozo.historian.common.model.data.StandardDataPointType;
import com.garvozo.historian.common.model.data.StorageResult;
import com.garvozo.historian.common.model.data.TemporalPoint;
import com.garvozo.historian.common.model.data.TemporalPointType;
import com.garvozo.historian.gateway.api.paths.QualifiedPathAdapter;
import com.garvozo.historian.gateway.api.storage.strategy.ImmediateStorageStrategy;
import com.garvozo.historian.gateway.api.storage.strategy.PointStorageStrategy;
import com.garvozo.historian.gateway.util.HistorianConstants;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.historian.metric.ProjectedMeter;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;

/**
 * An abstract base class for storage engines that handle point-based data storage operations. This class
 * provides common functionality for storing, modifying, and managing various point types.
 */
public abstract class AbstractStorageEngine implements StorageEngine {
    /**
     * Batch-wide failure qualities; each rejects every point in a batch.
     */
    private static final QualityCode UNAVAILABLE_QUALITY = QualityCode.Bad_Failure.derive("Storage is not allowed at this time.");
    private static final QualityCode UNSUPPORTED_COMPLEX_QUALITY = QualityCode.Bad_Unsupported.derive("Storing complex points of this type is not supported.");
    private static final QualityCode UNSUPPORTED_CHANGE_QUALITY = QualityCode.Bad_Unsupported.derive("Applying point changes for this type is not supported.");
    private static final QualityCode STORAGE_ERROR_QUALITY = QualityCode.Bad_Failure.derive("An error occurred while storing points.");

    private final PointStorageStrategy storageStrategy;
    protected final LoggerEx logger;
    protected final GatewayContext gatewayContext;
    protected final String historianName;
    protected final QualifiedPathAdapter pathAdapter;
    protected final Set<? extends ComplexPointType> supportedComplexTypes;
    protected final Set<? extends ChangePointType> supportedChangeTypes;
    protected final StorageMetrics metrics;

    protected AbstractStorageEngine(GatewayContext gatewayContext, String historianName, LoggerEx logger) {
        this(gatewayContext, historianName, logger, QualifiedPathAdapter.DEFAULT);
    }

    protected AbstractStorageEngine(GatewayContext gatewayContext, String historianName, LoggerEx logger, QualifiedPathAdapter pathAdapter) {
        // By default every standard complex and change type is accepted, and points are stored
        // immediately.
        this(gatewayContext, historianName, logger, pathAdapter, Set.of(StandardComplexPointType.values()), Set.of(StandardChangePointType.values()), ImmediateStorageStrategy.create(historianName));
    }

    protected AbstractStorageEngine(GatewayContext gatewayContext, String historianName, LoggerEx logger, QualifiedPathAdapter pathAdapter, PointStorageStrategy storageStrategy) {
        this(gatewayContext, historianName, logger, pathAdapter, Set.of(StandardComplexPointType.values()), Set.of(StandardChangePointType.values()), storageStrategy);
    }

    protected AbstractStorageEngine(GatewayContext gatewayContext, String historianName, LoggerEx logger, QualifiedPathAdapter pathAdapter, Set<? extends ComplexPointType> supportedComplexTypes, Set<? extends ChangePointType> supportedChangeTypes, PointStorageStrategy storageStrategy){
        this.gatewayContext = Objects.requireNonNull(gatewayContext, "gatewayContext cannot be null");
        this.historianName = Objects.requireNonNull(historianName, "historianName cannot be null");
        this.logger = Objects.requireNonNull(logger, "logger cannot be null");
        this.pathAdapter = Objects.requireNonNull(pathAdapter, "pathAdapter cannot be null");
        this.supportedComplexTypes = Objects.requireNonNull(supportedComplexTypes, "supportedComplexTypes cannot be null");
        this.supportedChangeTypes = Objects.requireNonNull(supportedChangeTypes, "supportedChangeTypes cannot be null");
        this.storageStrategy = Objects.requireNonNull(storageStrategy, "storageProcessor cannot be null");

        // Metrics are created before the callback is registered, because onPointsAvailable records
        // into them.
        metrics = createStorageMetrics();

        this.storageStrategy.onPointsReady(this::onPointsAvailable);
    }

    @Override
    public final CompletionStage<StorageResult<AtomicPoint<?>>> storeAtomic(List<AtomicPoint<?>> atomicPoints) {
        // Atomic points have no type check; only availability and emptiness are tested.
        return processPoints(atomicPoints, storageStrategy::processAtomic, p -> Optional.empty());
    }

    @Override
    public final <C extends ChangePoint<?>> CompletionStage<StorageResult<C>> applyChanges(List<C> changePoints) {
        return processPoints(
            changePoints,
            storageStrategy::processChanges,
            p -> isValidChangeType(p) ? Optional.empty() : Optional.of(UNSUPPORTED_CHANGE_QUALITY)
        );
    }

    @Override
    public final <C extends ComplexPoint<?>> CompletionStage<StorageResult<C>> storeComplex(List<C> complexPoints) {
        return processPoints(
            complexPoints,
            storageStrategy::processComplex,
            p -> isValidComplexType(p) ? Optional.empty() : Optional.of(UNSUPPORTED_COMPLEX_QUALITY)
        );
    }

    /**
     * Core processing function that handles common validation and error cases.
     *
     * @param points Points to process
     * @param processorFunction Function to process the points
     * @param typeValidator Function to validate point types
     * @param <T> Type of points being processed
     * @return Completion stage with the result
     */
    private <T> CompletionStage<StorageResult<T>> processPoints(
        List<T> points,
        Function<List<T>, CompletionStage<StorageResult<T>>> processorFunction,
        Function<T, Optional<QualityCode>> typeValidator
    ) {
        // Availability is checked before emptiness, so even an empty or null batch fails while the
        // engine is unavailable. This path does not mark the failure meter.
        if (isEngineUnavailable()) {
            logger.debugf("Storage is not allowed at this time.");
            return CompletableFuture.completedFuture(StorageResult.failure(UNAVAILABLE_QUALITY, points));
        }

        // A null or empty batch succeeds without reaching the strategy.
        if (points == null || points.isEmpty()) {
            return CompletableFuture.completedFuture(StorageResult.success());
        }

        // Only the first point is validated, so the whole batch is accepted or rejected on its
        // type.
        T point = points.get(0);

        return typeValidator.apply(point)
            .map(quality -> {
                logger.errorf("Invalid point type: %s", point.getClass().getSimpleName());
                // Rejected batches are counted as failures here, since they never reach
                // storePoints and its metrics update.
                metrics.failureMeter().mark(points.size());

                return CompletableFuture.completedFuture(
                    StorageResult.failure(quality, points)
                );
            }).orElseGet( () -> processorFunction.apply(points).toCompletableFuture());
    }

    /**
     * Checks if a complex point is of a supported type.
     *
     * @param point Point to check
     * @param <C> Type of complex point
     * @return true if the point type is supported
     */
    private <C extends ComplexPoint<?>> boolean isValidComplexType(C point) {
        return supportedComplexTypes.contains(point.type());
    }

    /**
     * Checks if a change point is of a supported type.
     *
     * @param point Point to check
     * @param <C> Type of change point
     * @return true if the point type is supported
     */
    private <C extends ChangePoint<?>> boolean isValidChangeType(C point) {
        return supportedChangeTypes.contains(point.type());
    }

    /**
     * Called by the processor when points are ready to be stored. Routes the request to the
     * appropriate handler based on point type.
     *
     * @param temporalPointBatch the point batch that matches the type <c>P</c>
     * @param <P> the point type
     */
    private <P extends TemporalPoint<?, ?>> void onPointsAvailable(TemporalPointBatch<P> temporalPointBatch) {
        // Routes on the batch's declared type rather than on the classes of the points.
        final TemporalPointType type = temporalPointBatch.pointType();
        final StorageResult<?> resultFuture;

        // Atomic is matched by identity with the enum constant; complex and change types are
        // matched by interface, so custom types also reach their handlers.
        if (type == StandardDataPointType.ATOMIC) {
            resultFuture = storePoints(temporalPointBatch.points(), this::doStoreAtomic);

        } else if (type instanceof ComplexPointType) {
            resultFuture = storePoints(temporalPointBatch.points(), this::doStoreComplex);

        } else if (type instanceof ChangePointType) {
            resultFuture = storePoints(temporalPointBatch.points(), this::doApplyChanges);

        } else {
            logger.errorf("Unsupported point type: %s", type);
            // Unrecognized types are reported with the complex-unsupported quality whatever they
            // are.
            resultFuture = StorageResult.failure(UNSUPPORTED_COMPLEX_QUALITY, temporalPointBatch.points());
        }

        // Completes the batch with a finished result. A storage function that throws a runtime
        // exception is reported by storePoints as a failed result.
        temporalPointBatch.result().complete(resultFuture);
    }

    private <T extends TemporalPoint<?, ?>> StorageResult<T> storePoints(List<T> points, Function<List<T>, StorageResult<T>> storageFunction) {
        if (points == null || points.isEmpty()) {
            return StorageResult.success();
        }

        // The log tag is the function object's hash code in hex; for example, a hash of 255 gives
        // "ff".
        String mdcKey = Long.toHexString(storageFunction.hashCode());

        try (var ignored = logger.mdcPutClosable("storage-id", mdcKey)) {
            logger.debugf("Storing %,d points with type: %s", points.size(), points.get(0).type());

            // Starts as none so the finally block has a value to record when the storage function
            // throws.
            StorageResult<T> result = StorageResult.none();

            // Times only the storage function, not logging or routing.
            var context = metrics.operationTimer().time();
            try {
                result = storageFunction.apply(points);

                return result;
            } catch (RuntimeException e) {
                logger.errorf("Error storing %,d points.", points.size(), e);
                result = StorageResult.failure(STORAGE_ERROR_QUALITY, points);
                return result;
            } finally {
                // Stopping the Timer context records the sample and returns the elapsed
                // nanoseconds.
                var elapsed = context.stop();
                metrics.update(result, elapsed);
            }
        }
    }


    protected final <C extends ComplexPoint<?>> StorageResult<C> doStoreComplex(List<C> complexPoints) {
        C complexPoint = complexPoints.get(0); // all points in the batch are assumed to share the first point's type
        ComplexPointType type = complexPoint.type();

        // Checks that the first point is an instance of its type's point class before the
        // unchecked casts below; later points are not checked.
        if (!type.getPointClass().isInstance(complexPoint)) {
            logger.errorf("Complex point type does not match the point class: %s", type);
            return StorageResult.failure(UNSUPPORTED_COMPLEX_QUALITY, complexPoints);
        }

        // Enum constants are compared by identity.
        if (StandardComplexPointType.ANNOTATION == type) {
            var annotations = (List<AnnotationPoint>)complexPoints;
            return (StorageResult<C>) doStoreAnnotations(annotations);

        } else if (StandardComplexPointType.METADATA == type) {
            var metadata = (List<MetadataPoint>) complexPoints;
            return (StorageResult<C>) doStoreMetadata(metadata);

        } else {
            // Any other complex type fails the whole batch.
            return doStoreCustom(complexPoints);
        }
    }

    private <C extends ComplexPoint<?>> StorageResult<C> doStoreCustom(List<C> complexPoints) {
        logger.errorf("Unsupported complex point type: %s", complexPoints.get(0).type());
        return StorageResult.failure(UNSUPPORTED_COMPLEX_QUALITY, complexPoints);
    }

    /**
     * Applies the supplied change points to storage, routing the points to the appropriate methods
     * based on their types.
     *
     * @param changePoints A list of modifications to existing point data.
     * @param <C> The concrete type of value attached to each point.
     * @return a storage result that contains the points that were successfully applied as well as those
     * that failed.
     * @throws NullPointerException if <code>changePoints</code> is null.
     */
    protected final <C extends ChangePoint<?>> StorageResult<C> doApplyChanges(List<C> changePoints) {
        C changePoint = changePoints.get(0); // all points in the batch are assumed to share the first point's type
        ChangePointType type = changePoint.type();

        // Guards the unchecked casts below, for the first point only.
        if (!type.getPointClass().isInstance(changePoint)) {
            logger.errorf("Change point type does not match the point class: %s", type);
            return StorageResult.failure(UNSUPPORTED_CHANGE_QUALITY, changePoints);
        }

        if (StandardChangePointType.SOURCE_CHANGE == type) {
            var sourceChanges = (List<SourceChangePoint>) changePoints;
            return (StorageResult<C>) applySourceChanges(sourceChanges);

        } else if (StandardChangePointType.ANNOTATION_CHANGE == type) {
            var annotationChanges = (List<AnnotationChangePoint>) changePoints;
            return (StorageResult<C>) applyAnnotationChanges(annotationChanges);

        } else {
            // Any other change type fails the whole batch.
            return applyCustomChanges(changePoints);
        }
    }

    private <C extends ChangePoint<?>> StorageResult<C> applyCustomChanges(List<C> changePoints) {
        logger.errorf("Unsupported change point type: %s", changePoints.get(0).type());
        return StorageResult.failure(UNSUPPORTED_CHANGE_QUALITY, changePoints);
    }

    /**
     * Shuts down the underlying storage strategy.
     */
    protected void shutdownProcessor() {
        logger.debugf("Shutting down storage strategy for %s", historianName);
        // Stops the strategy that delivers batches to onPointsAvailable.
        storageStrategy.shutdown();
    }

    /**
     * Stores a batch of atomic points.
     *
     * @param atomicPoints The points to store
     * @return The storage result
     */
    protected abstract StorageResult<AtomicPoint<?>> doStoreAtomic(List<AtomicPoint<?>> atomicPoints);

    /**
     * Stores a batch of annotation points. Default implementation reports all points as failures as such that
     * type is not supported.
     *
     * @param annotationPoints The points to store
     * @return The storage result
     */
    protected StorageResult<AnnotationPoint> doStoreAnnotations(List<AnnotationPoint> annotationPoints){
        return StorageResult.failure(UNSUPPORTED_COMPLEX_QUALITY, annotationPoints);
    }

    /**
     * Stores a batch of metadata points. Default implementation reports all points as failures as such that
     * type is not supported.
     *
     * @param metadataPoints The metadata points to store
     * @return The storage result
     */
    protected StorageResult<MetadataPoint> doStoreMetadata(List<MetadataPoint> metadataPoints){
        return StorageResult.failure(UNSUPPORTED_COMPLEX_QUALITY, metadataPoints);
    }

    /**
     * Modifies existing source nodes.
     *
     * @param sourceChangePoints A list of source updates
     * @return The storage result
     */
    protected abstract StorageResult<SourceChangePoint> applySourceChanges(List<SourceChangePoint> sourceChangePoints);

    /**
     * Modifies existing annotation nodes. Default implementation reports all points as failures as such that
     * type is not supported.
     *
     * @param annotationChangePoints The annotation change point collection
     * @return The storage result
     */
    protected StorageResult<AnnotationChangePoint> applyAnnotationChanges(List<AnnotationChangePoint> annotationChangePoints) {
        return StorageResult.failure(UNSUPPORTED_CHANGE_QUALITY, annotationChangePoints);
    }

    /**
     * Checks if the engine is currently unavailable for storage operations.
     *
     * @return true if storage is not allowed at this time
     */
    protected abstract boolean isEngineUnavailable();

    private StorageMetrics createStorageMetrics() {
        final Timer operationTimer = MetricBuilder.newBuilder()
            .registry(gatewayContext.getMetricRegistry())
            .name(HistorianConstants.historianMetricKey(historianName, "storage"))
            .units("operations")
            .getOrAddTimer();

        final Meter successMeter = MetricBuilder.newBuilder()
            .registry(gatewayContext.getMetricRegistry())
            .name(HistorianConstants.historianMetricKey(historianName, HistorianConstants.STORAGE_THROUGHPUT_SUCCESS_METRIC))
            .units("points/second")
            .getOrAddMeter();

        final Meter failureMeter = MetricBuilder.newBuilder()
            .registry(gatewayContext.getMetricRegistry())
            .name(HistorianConstants.historianMetricKey(historianName, HistorianConstants.STORAGE_THROUGHPUT_FAILURE_METRIC))
            .units("points/second")
            .getOrAddMeter();

        // The projected meter is built locally and then added as a delegate meter under the
        // projected-throughput name; the builder's result is not kept.
        final ProjectedMeter projectedMeter = new ProjectedMeter();

        MetricBuilder.newBuilder()
            .registry(gatewayContext.getMetricRegistry())
            .name(HistorianConstants.historianMetricKey(historianName, HistorianConstants.STORAGE_THROUGHPUT_PROJECTED_METRIC))
            .units("points/second")
            .addDelegateMeter(projectedMeter);

        return StorageMetrics.builder()
                .operationTimer(operationTimer)
                .successMeter(successMeter)
                .failureMeter(failureMeter)
                .projectedMeter(projectedMeter)
                .build();
    }

    /**
     * Metrics for one historian's storage: call timing plus success, failure and projected
     * throughput in points.
     */
    public record StorageMetrics(Timer operationTimer, ProjectedMeter projectedMeter, Meter successMeter, Meter failureMeter) {
        public StorageMetrics {
            Objects.requireNonNull(operationTimer, "operationTimer cannot be null");
            Objects.requireNonNull(projectedMeter, "projectedMeter cannot be null");
            Objects.requireNonNull(successMeter, "successMeter cannot be null");
            Objects.requireNonNull(failureMeter, "failureMeter cannot be null");
        }

        @SuppressWarnings("UnusedReturnValue")
        private static class Builder {
            private ProjectedMeter projectedMeter;
            private Meter successMeter;
            private Meter failureMeter;
            private Timer operationTimer;

            private Builder successMeter(Meter successMeter) {
                this.successMeter = successMeter;
                return this;
            }

            private Builder projectedMeter(ProjectedMeter projectedMeter) {
                this.projectedMeter = projectedMeter;
                return this;
            }

            private Builder failureMeter(Meter failureMeter) {
                this.failureMeter = failureMeter;
                return this;
            }

            private Builder operationTimer(Timer operationTimer) {
                this.operationTimer = operationTimer;
                return this;
            }

            private StorageMetrics build() {
                return new StorageMetrics(operationTimer, projectedMeter, successMeter, failureMeter);
            }
        }

        private static Builder builder() {
            return new Builder();
        }

        public void update(StorageResult<?> result, long durationNanos) {
            // For example, a result with 8 successes and 2 failures after 4,000,000 ns marks
            // success and projected meters with 8, projected over that duration, and the failure
            // meter with 2.
            final long successSize = result.successfulData().size();
            successMeter.mark(successSize);
            projectedMeter.mark(successSize, durationNanos);

            final long failureSize = result.failedData().size();
            failureMeter.mark(failureSize);
        }
    }
}
