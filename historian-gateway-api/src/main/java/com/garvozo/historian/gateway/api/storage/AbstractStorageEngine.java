/*
 * Accepts atomic, complex and change points through three public methods, screens them, and hands
 * accepted lists to a PointStorageStrategy that later calls back with TemporalPointBatch instances
 * for the actual writes. Each public method first asks isEngineUnavailable, then tests the first
 * point's type against the supported sets, and only then passes the list to the strategy. The
 * callback registered at construction dispatches each batch by point type to doStoreAtomic,
 * doStoreComplex or doApplyChanges, times the write, records success and failure counts, and
 * completes the batch's future. Subclasses supply the writes and the availability check. Metrics
 * are keyed by historian name, rebuilt on rename and removed on shutdown.
 */
package com.garvozo.historian.gateway.api.storage;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricFilter;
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

public abstract class AbstractStorageEngine implements StorageEngine {
    /**
     * Shared failure qualities attached to StorageResults; UNSUPPORTED_COMPLEX_QUALITY is also
     * what a batch of an unrecognised point type receives in onPointsAvailable, not only complex
     * points.
     */
    private static final QualityCode UNAVAILABLE_QUALITY = QualityCode.Bad_Failure.derive("Storage is not allowed at this time.");
    private static final QualityCode UNSUPPORTED_COMPLEX_QUALITY = QualityCode.Bad_Unsupported.derive("Storing complex points of this type is not supported.");
    private static final QualityCode UNSUPPORTED_CHANGE_QUALITY = QualityCode.Bad_Unsupported.derive("Applying point changes for this type is not supported.");
    private static final QualityCode STORAGE_ERROR_QUALITY = QualityCode.Bad_Failure.derive("An error occurred while storing points.");

    /**
     * Receives screened point lists from the public methods and delivers batches back through
     * onPointsAvailable; stopped by shutdownProcessor.
     */
    private final PointStorageStrategy storageStrategy;

    protected final LoggerEx logger;
    protected final GatewayContext gatewayContext;
    /**
     * Volatile because onHistorianRename reassigns it; metric keys and metric removal on shutdown
     * use whatever value is current.
     */
    protected volatile String historianName;
    protected final QualifiedPathAdapter pathAdapter;
    /**
     * Membership of the first point's type in these sets is the whole type check in storeComplex
     * and applyChanges.
     */
    protected final Set<? extends ComplexPointType> supportedComplexTypes;
    protected final Set<? extends ChangePointType> supportedChangeTypes;

    /**
     * Replaced as a whole by onHistorianRename, so callers read the field on each use rather than
     * keeping the instance.
     */
    protected volatile StorageMetrics metrics;

    /**
     * Delegates with QualifiedPathAdapter.DEFAULT; the chain ends up accepting every standard
     * complex and change type through an immediate strategy.
     */
    protected AbstractStorageEngine(GatewayContext gatewayContext, String historianName, LoggerEx logger) {
        this(gatewayContext, historianName, logger, QualifiedPathAdapter.DEFAULT);
    }

    /**
     * Fills in all StandardComplexPointType and StandardChangePointType values and builds an
     * ImmediateStorageStrategy from the historian name.
     */
    protected AbstractStorageEngine(
        GatewayContext gatewayContext,
        String historianName,
        LoggerEx logger,
        QualifiedPathAdapter pathAdapter) {

        this(
            gatewayContext,
            historianName,
            logger,
            pathAdapter,
            Set.of(StandardComplexPointType.values()),
            Set.of(StandardChangePointType.values()),
            ImmediateStorageStrategy.create(historianName)
        );
    }

    /**
     * Same default type sets as above, but with a strategy supplied by the caller.
     */
    protected AbstractStorageEngine(
        GatewayContext gatewayContext,
        String historianName,
        LoggerEx logger,
        QualifiedPathAdapter pathAdapter,
        PointStorageStrategy storageStrategy) {

        this(
            gatewayContext,
            historianName,
            logger,
            pathAdapter,
            Set.of(StandardComplexPointType.values()),
            Set.of(StandardChangePointType.values()),
            storageStrategy
        );
    }

    /**
     * Every argument is required; a null one throws NullPointerException with its message before
     * any metric is registered or callback set.
     */
    protected AbstractStorageEngine(
        GatewayContext gatewayContext,
        String historianName,
        LoggerEx logger,
        QualifiedPathAdapter pathAdapter,
        Set<? extends ComplexPointType> supportedComplexTypes,
        Set<? extends ChangePointType> supportedChangeTypes,
        PointStorageStrategy storageStrategy) {

        this.gatewayContext = Objects.requireNonNull(gatewayContext, "gatewayContext cannot be null");
        this.historianName = Objects.requireNonNull(historianName, "historianName cannot be null");
        this.logger = Objects.requireNonNull(logger, "logger cannot be null");
        this.pathAdapter = Objects.requireNonNull(pathAdapter, "pathAdapter cannot be null");
        this.supportedComplexTypes = Objects.requireNonNull(supportedComplexTypes, "supportedComplexTypes cannot be null");
        this.supportedChangeTypes = Objects.requireNonNull(supportedChangeTypes, "supportedChangeTypes cannot be null");
        this.storageStrategy = Objects.requireNonNull(storageStrategy, "storageProcessor cannot be null");

        // Must follow the field assignments, since metric names are built from gatewayContext and
        // historianName.
        metrics = createStorageMetrics();
        // Registered last so the metrics already exist by the time the strategy can deliver a
        // batch to onPointsAvailable.
        storageStrategy.onPointsReady(this::onPointsAvailable);
    }

    /**
     * Atomic points have no type check: the validator always returns empty, so only availability
     * and emptiness decide whether the strategy sees them.
     */
    @Override
    public final CompletionStage<StorageResult<AtomicPoint<?>>> storeAtomic(List<AtomicPoint<?>> atomicPoints) {
        return processPoints(atomicPoints, storageStrategy::processAtomic, t -> Optional.empty());
    }

    /**
     * A change list is refused as a whole with UNSUPPORTED_CHANGE_QUALITY when its first point's
     * type is not in supportedChangeTypes.
     */
    @Override
    public final <C extends ChangePoint<?>> CompletionStage<StorageResult<C>> applyChanges(List<C> changePoints) {
        return processPoints(
            changePoints,
            storageStrategy::processChanges,
            t -> isValidChangeType(t) ? Optional.empty() : Optional.of(UNSUPPORTED_CHANGE_QUALITY));
    }

    /**
     * A complex list is refused as a whole with UNSUPPORTED_COMPLEX_QUALITY when its first point's
     * type is not in supportedComplexTypes.
     */
    @Override
    public final <C extends ComplexPoint<?>> CompletionStage<StorageResult<C>> storeComplex(List<C> complexPoints) {
        return processPoints(
            complexPoints,
            storageStrategy::processComplex,
            t -> isValidComplexType(t) ? Optional.empty() : Optional.of(UNSUPPORTED_COMPLEX_QUALITY));
    }

    /**
     * <p>Checks whether the engine currently allows storage and whether the type of the first point is supported,
     * then hands the points to the processor function.
     *
     * @param points            the points to be stored
     * @param processorFunction processes the points once the checks pass
     * @param typeValidator     returns a quality if the type of the first point is not supported
     * @param <T>               the type of the points
     * @return a completion stage resolving to the {@link StorageResult}; a failure if the checks do not pass
     */
    @SuppressWarnings("unchecked")
    private <T> CompletionStage<StorageResult<T>> processPoints(
        List<T> points,
        Function<List<T>, CompletionStage<StorageResult<T>>> processorFunction,
        Function<T, Optional<QualityCode>> typeValidator) {

        // Checked before emptiness, so even an empty or null list gets a failure while the engine
        // is unavailable; the failure meter is not marked on this path.
        if (isEngineUnavailable()) {
            logger.debugf("Storage is not allowed at this time.");
            return CompletableFuture.completedFuture(StorageResult.failure(UNAVAILABLE_QUALITY, points));
        }

        if (points != null && !points.isEmpty()) {
            // Only the first point is validated; a present quality rejects the whole list, an
            // empty Optional forwards it to the strategy.
            return typeValidator
                .apply(points.get(0))
                .map(s -> {
                    logger.errorf("Invalid point type: %s", points.get(0).getClass().getSimpleName());
                    // Rejected points count as failures even though no write was attempted; a
                    // refused list of 5 points marks the failure meter by 5.
                    metrics.failureMeter().mark(points.size());

                    return CompletableFuture.completedFuture(StorageResult.failure(s, points));
                })
                .orElseGet(() -> processorFunction.apply(points).toCompletableFuture());
        }

        // nothing to store, just return a completed future that indicates success
        return CompletableFuture.completedFuture(StorageResult.success());
    }

    /**
     * Compares the point's declared type object against the configured set; a custom type passes
     * only if it was included at construction.
     */
    private <C extends ComplexPoint<?>> boolean isValidComplexType(C p) {
        return supportedComplexTypes.contains(p.type());
    }

    private <C extends ChangePoint<?>> boolean isValidChangeType(C p) {
        return supportedChangeTypes.contains(p.type());
    }

    /**
     * Strategy callback for each ready batch; whatever the dispatch produces, including the
     * unknown-type failure, is used to complete the batch's future.
     */
    @SuppressWarnings("unchecked")
    private <P extends TemporalPoint<?, ?>> void onPointsAvailable(TemporalPointBatch<P> batch) {
        // Taken from the batch's first point after sorting; every point in the batch is cast on
        // the basis of this one type.
        TemporalPointType type = batch.pointType();
        StorageResult<?> result;

        // ATOMIC is matched by identity; complex and change types are matched by interface, so
        // custom type values also reach doStoreComplex or doApplyChanges.
        if (type == StandardDataPointType.ATOMIC) {
            result = storePoints((List<AtomicPoint<?>>) (List<?>) batch.points(), this::doStoreAtomic);
        }
        else if (type instanceof ComplexPointType) {
            result = this.<ComplexPoint<?>>storePoints(
                (List<ComplexPoint<?>>) (List<?>) batch.points(), this::doStoreComplex);
        }
        else if (type instanceof ChangePointType) {
            result = this.<ChangePoint<?>>storePoints(
                (List<ChangePoint<?>>) (List<?>) batch.points(), this::doApplyChanges);
        }
        else {
            // Reached for a type that is neither ATOMIC nor a complex or change type; no storage
            // call is made and no metrics are updated.
            logger.errorf("Unsupported point type: %s", type);
            result = StorageResult.failure(UNSUPPORTED_COMPLEX_QUALITY, batch.points());
        }

        // The cast is unchecked; the result was built from this same batch's points.
        batch.result().complete((StorageResult<P>) result);
    }

    /**
     * Wraps one storage call with a logging context, timing and metrics; a null or empty list
     * skips all three and returns success.
     */
    @SuppressWarnings("unchecked")
    private <T extends TemporalPoint<?, ?>> StorageResult<T> storePoints(
        List<T> points,
        Function<List<T>, StorageResult<T>> storageFunction) {

        if (points != null && !points.isEmpty()) {
            // Tags this call's log lines with the function object's hashCode in hex: a hashCode of
            // 255 gives "ff", while a negative int such as -1 is sign-extended and gives
            // "ffffffffffffffff".
            final String storageId = Long.toHexString(storageFunction.hashCode());
            // The MDC entry is removed when this block closes, including on the returns inside it.
            try (LoggerEx.MDCClosable ignoredMdc = logger.mdcPutClosable("storage-id", storageId)) {
                logger.debugf("Storing %,d points with type: %s", points.size(), points.get(0).type());

                // Starts as none; a storageFunction that throws a runtime exception is reported as
                // a failed result, which the finally block records.
                StorageResult<T> result = StorageResult.none();
                // Started after the debug log, so the measured time covers the storage call and
                // any failure handling.
                Timer.Context timerContext = metrics.operationTimer().time();

                try {
                    result = storageFunction.apply(points);
                    return result;
                }
                catch (RuntimeException e) {
                    logger.errorf("Error storing %,d points.", points.size(), e);
                    result = StorageResult.failure(STORAGE_ERROR_QUALITY, points);
                    return result;
                }
                finally {
                    // stop returns elapsed nanoseconds, which also drive the projected rate; if an
                    // Error rather than a RuntimeException escapes, update still runs with the
                    // initial none result.
                    long elapsedNanos = timerContext.stop();
                    // Success and failure counts come from the result.
                    metrics.update(result, elapsedNanos);
                }
            }
        }

        // nothing to store, indicate success
        return StorageResult.success();
    }

    /**
     * <p>Verifies that the points being stored match one of the known types and delegates to the appropriate
     * handler.
     *
     * @param complexPoints the complex points to store; the first point determines the type
     * @return {@link StorageResult} with confirmed data points or not depending on the validity of the provided data.
     */
    protected final <C extends ComplexPoint<?>> StorageResult<C> doStoreComplex(List<C> complexPoints) {
        // Relies on storePoints having ruled out an empty list; the first point chooses the
        // handler for the whole list.
        C firstPoint = complexPoints.get(0);
        ComplexPointType type = firstPoint.type();

        // Guards the unchecked list casts below: when the type's declared class does not match the
        // first point, the list is refused instead of cast.
        if (!type.getPointClass().isInstance(firstPoint)) {
            logger.errorf("Complex point type does not match the point class: %s", type);
            return StorageResult.failure(UNSUPPORTED_COMPLEX_QUALITY, complexPoints);
        }

        // Types are enum constants compared by identity; each branch passes the whole list to a
        // handler a subclass may override.
        if (StandardComplexPointType.ANNOTATION == type) {
            return (StorageResult<C>) doStoreAnnotations((List<AnnotationPoint>) complexPoints);
        }

        if (StandardComplexPointType.METADATA == type) {
            return (StorageResult<C>) doStoreMetadata((List<MetadataPoint>) complexPoints);
        }

        // doStoreCustom is private and always fails, so a complex type other than ANNOTATION or
        // METADATA is refused here even if it passed the supported-type check.
        return doStoreCustom(complexPoints);
    }

    private <C extends ComplexPoint<?>> StorageResult<C> doStoreCustom(List<C> complexPoints) {
        logger.errorf("Unsupported complex point type: %s", complexPoints.get(0).type());
        return StorageResult.failure(UNSUPPORTED_COMPLEX_QUALITY, complexPoints);
    }

    /**
     * <p>A wrapper for {@link ChangePoint} values. All change points are routed through this method for the appropriate
     * handling of the different types.
     *
     * @param changePoints the change points to apply; the first point determines the type
     * @param <C>          the type of the change point.
     * @return a {@link StorageResult} containing the un/successfully applied changes
     */
    protected final <C extends ChangePoint<?>> StorageResult<C> doApplyChanges(List<C> changePoints) {
        // Same first-point rule as doStoreComplex: the list is non-empty here and its first point
        // decides the handler.
        C firstPoint = changePoints.get(0);
        ChangePointType type = firstPoint.type();

        // Same class check as for complex points, protecting the casts to SourceChangePoint and
        // AnnotationChangePoint lists.
        if (!type.getPointClass().isInstance(firstPoint)) {
            logger.errorf("Change point type does not match the point class: %s", type);
            return StorageResult.failure(UNSUPPORTED_CHANGE_QUALITY, changePoints);
        }

        // Source changes go to the abstract method every subclass implements; annotation changes
        // go to an overridable default that fails.
        if (StandardChangePointType.SOURCE_CHANGE == type) {
            return (StorageResult<C>) applySourceChanges((List<SourceChangePoint>) changePoints);
        }

        if (StandardChangePointType.ANNOTATION_CHANGE == type) {
            return (StorageResult<C>) applyAnnotationChanges((List<AnnotationChangePoint>) changePoints);
        }

        // Any other change type fails, since applyCustomChanges is private and cannot be
        // overridden.
        return applyCustomChanges(changePoints);
    }

    private <C extends ChangePoint<?>> StorageResult<C> applyCustomChanges(List<C> changePoints) {
        logger.errorf("Unsupported change point type: %s", changePoints.get(0).type());
        return StorageResult.failure(UNSUPPORTED_CHANGE_QUALITY, changePoints);
    }

    /**
     * Stops the storage strategy and removes this engine's storage metrics.
     */
    @Override
    public void shutdown() {
        // Metrics are removed under the current historianName, so after a rename the new name's
        // metrics are the ones dropped.
        shutdownProcessor();
        shutdownStorageMetrics(historianName);
    }

    /**
     * <p>Shuts down the storage strategy used by this engine.
     */
    protected void shutdownProcessor() {
        logger.debugf("Shutting down storage strategy for %s", historianName);
        storageStrategy.shutdown();
    }

    // Can be overridden
    protected StorageResult<AnnotationPoint> doStoreAnnotations(List<AnnotationPoint> annotationPoints) {
        // Without an override, every ANNOTATION point comes back failed even though the default
        // type set accepts that type.
        return StorageResult.failure(UNSUPPORTED_COMPLEX_QUALITY, annotationPoints);
    }

    // Can be overridden
    protected StorageResult<MetadataPoint> doStoreMetadata(List<MetadataPoint> metadataPoints) {
        // Without an override, every METADATA point comes back failed with the unsupported complex
        // quality.
        return StorageResult.failure(UNSUPPORTED_COMPLEX_QUALITY, metadataPoints);
    }

    // Can be overridden
    protected StorageResult<AnnotationChangePoint> applyAnnotationChanges(List<AnnotationChangePoint> annotationChangePoints) {
        // Without an override, every ANNOTATION_CHANGE point comes back failed with the
        // unsupported change quality.
        return StorageResult.failure(UNSUPPORTED_CHANGE_QUALITY, annotationChangePoints);
    }

    /**
     * Mandatory because SOURCE_CHANGE is among the change types accepted by the default
     * constructors.
     */
    protected abstract StorageResult<SourceChangePoint> applySourceChanges(List<SourceChangePoint> changePoints);

    /**
     * <p>The concrete implementation of the work, using the service implementation, to handle storing points.
     *
     * @param atomicPoints the atomic data points to store
     * @return {@link StorageResult} of storage operation
     */
    protected abstract StorageResult<AtomicPoint<?>> doStoreAtomic(List<AtomicPoint<?>> atomicPoints);

    /**
     * <p>Determines whether the engine is currently unable to accept points for storage.
     *
     * @return true if the engine is not allowed to accept storage points at this time, false otherwise.
     */
    protected abstract boolean isEngineUnavailable();

    /**
     * Gets or registers the timer and success and failure meters under keys built from the current
     * historianName, so an existing metric with the same key is reused.
     */
    private StorageMetrics createStorageMetrics() {
        Timer operationTimer = MetricBuilder.newBuilder()
            .registry(gatewayContext.getMetricRegistry())
            .name(HistorianConstants.historianMetricKey(historianName, "storage"))
            .units("operations")
            .getOrAddTimer();

        Meter successMeter = MetricBuilder.newBuilder()
            .registry(gatewayContext.getMetricRegistry())
            .name(HistorianConstants.historianMetricKey(historianName, HistorianConstants.STORAGE_THROUGHPUT_SUCCESS_METRIC))
            .units("points/second")
            .getOrAddMeter();

        Meter failureMeter = MetricBuilder.newBuilder()
            .registry(gatewayContext.getMetricRegistry())
            .name(HistorianConstants.historianMetricKey(historianName, HistorianConstants.STORAGE_THROUGHPUT_FAILURE_METRIC))
            .units("points/second")
            .getOrAddMeter();

        // A fresh projected meter is made on every call and attached to the registry as a
        // delegate, unlike the get-or-add metrics above.
        ProjectedMeter projectedMeter = new ProjectedMeter();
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
     * The name changes first because createStorageMetrics reads historianName; the old name's
     * metrics are removed before those for the new name are registered.
     */
    protected void onHistorianRename(String oldName, String newName) {
        historianName = newName;
        shutdownStorageMetrics(oldName);
        metrics = createStorageMetrics();
    }

    /**
     * Removes every registry metric whose name begins with the key built from name and "storage".
     */
    protected void shutdownStorageMetrics(String name) {
        gatewayContext
            .getMetricRegistry()
            .removeMatching(MetricFilter.startsWith(HistorianConstants.historianMetricKey(name, "storage")));
    }

    /**
     * Groups the four metrics of one historian name; the builder fills them and update feeds them
     * from each result.
     */
    protected static record StorageMetrics(
        Timer operationTimer,
        ProjectedMeter projectedMeter,
        Meter successMeter,
        Meter failureMeter) {

        protected StorageMetrics {
            Objects.requireNonNull(operationTimer, "operationTimer cannot be null");
            Objects.requireNonNull(projectedMeter, "projectedMeter cannot be null");
            Objects.requireNonNull(successMeter, "successMeter cannot be null");
            Objects.requireNonNull(failureMeter, "failureMeter cannot be null");
        }

        private static Builder builder() {
            return new Builder();
        }

        /**
         * A result with 8 successful and 2 failed points over 4,000,000 ns marks the success meter
         * by 8, the projected meter by 8 over that duration, and the failure meter by 2.
         */
        public void update(StorageResult<?> result, long durationNanos) {
            long successSize = result.successfulData().size();
            successMeter.mark(successSize);
            projectedMeter.mark(successSize, durationNanos);

            long failureSize = result.failedData().size();
            failureMeter.mark(failureSize);
        }

        /**
         * A setter left uncalled keeps its field null, and the record's compact constructor then
         * throws NullPointerException in build.
         */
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
    }
}
