package com.garvozo.historian.gateway.api.storage.realtime;

import com.google.common.base.Suppliers;
import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.data.DataPoint;
import com.garvozo.historian.common.model.data.DataPointFactory;
import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.historian.common.model.data.SourceChangePoint;
import com.garvozo.historian.common.model.data.StorageResult;
import com.garvozo.historian.gateway.api.storage.StorageEngine;
import com.garvozo.historian.gateway.util.HistorianUtilities;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Multikey;

import java.time.Instant;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Factory and registry for {@link DataCollector} instances that provides management and caching.
 *
 * <p>The DataCollectorFactory implements the singleton pattern and serves as the central registry
 * for all active collectors. It ensures that only one collector exists per unique combination of
 * {@link StorageEngine} and {@link CollectorId}, preventing duplicate data collection
 * and ensuring proper resource management.
 *
 * <p>This factory provides several key responsibilities:
 * <ul>
 *   <li><b>Collector Management:</b> Creates and caches collectors by unique identifiers</li>
 *   <li><b>Resource Cleanup:</b> Manages collector lifecycle and cleanup during shutdown</li>
 *   <li><b>Thread Safety:</b> Provides thread-safe access to collector registry</li>
 *   <li><b>Mode Selection:</b> Automatically selects manual vs streaming collectors based
 *       on the provided {@link CollectorId} mode</li>
 * </ul>
 *
 * <h2>Collector Lifecycle</h2>
 *
 * <p>Collectors are created on-demand and cached for subsequent requests. The factory handles:
 * <ol>
 *   <li><b>Creation:</b> Lazy creation of collectors when first requested</li>
 *   <li><b>Registration:</b> Storage in thread-safe concurrent map</li>
 *   <li><b>Sharing:</b> Multiple callers receive the same collector instance</li>
 *   <li><b>Removal:</b> Deregistration during collector shutdown</li>
 * </ol>
 *
 * <h2>Thread Pools</h2>
 *
 * <p>The factory maintains shared thread pools:
 * <ul>
 *   <li><b>Worker Pool:</b> Cached thread pool for executing collection operations</li>
 *   <li><b>Scheduler Pool:</b> Single-thread scheduler for streaming data scanning</li>
 * </ul>
 *
 * @see DataCollector
 * @see CollectorId
 * @see StorageEngine
 * @see CollectionMode
 */
public class DataCollectorFactory {

    /**
     * Used as both the initial delay and the fixed delay. run() only hands work to the worker
     * pool, so the 1000 ms gap is measured from one submission to the next, not from the end of a
     * collection.
     */
    private static final int STREAMING_SCAN_INTERVAL = 1_000; // time in ms

    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build("historian.collector");

    // a single shared worker pool for all collectors created by this factory.
    private static final Supplier<ExecutorService> SHARED_WORKER_POOL = Suppliers.memoize(() ->
            Executors.newCachedThreadPool(HistorianUtilities.createThreadFactory("data-collector-worker")));

    // a single shared scheduler for providing scheduled execution to all StreamingDataCollector instances.
    private static final Supplier<ScheduledExecutorService> SHARED_SCHEDULED_POOL = Suppliers.memoize(() ->
            Executors.newSingleThreadScheduledExecutor(HistorianUtilities.createThreadFactory("data-collector-scheduler")));

    /**
     * Set at most once, inside the synchronized getInstance().
     */
    private static final AtomicReference<DataCollectorFactory> INSTANCE = new AtomicReference<>();

    /**
     * Keyed by Multikey(storageEngine, collectorId). The engine must stay at index 0 because
     * removeCollectors filters on getKeys()[0].
     */
    private final Map<Multikey, DataCollector> collectors = new ConcurrentHashMap<>();

    private DataCollectorFactory() {
    }

    /**
     * Synchronized on the class, so the null check and the set run as one step and only one
     * instance is ever stored.
     */
    public static synchronized DataCollectorFactory getInstance() {
        if (INSTANCE.get() == null)
            INSTANCE.set(new DataCollectorFactory());
        return INSTANCE.get();
    }

    /**
     * Returns an existing or creates a new DataCollector using the default snapshot processor.
     *
     * @param storageEngine the storage engine to receive collector results
     * @param collectorId   a {@link CollectorId} identifying the collector
     * @return a new or existing DataCollector
     */
    public DataCollector getOrCreateCollector(final StorageEngine storageEngine, final CollectorId collectorId) {
        // A new DefaultSnapshotProcessor is built on every call. If a collector already exists for
        // the key, this processor is discarded and the cached collector keeps its original one.
        return this.getOrCreateCollector(storageEngine, collectorId, DefaultSnapshotProcessor.create(storageEngine));
    }

    /**
     * Returns an existing collector for the provided storage engine or creates one with
     * configuration from the provided {@link CollectorId}.
     *
     * <p>This method implements a get-or-create pattern with the following behavior:
     * <ul>
     *   <li>Checks for existing collector with same {@link StorageEngine} and {@link CollectorId}</li>
     *   <li>Creates new collector if none exists and registers it in the factory</li>
     *   <li>Returns the same instance for subsequent calls with identical parameters</li>
     *   <li>Automatically selects manual vs streaming collector based on collectorId mode</li>
     * </ul>
     *
     * <p><strong>Thread Safety:</strong> This method uses synchronized access to ensure
     * thread-safe collector creation and prevents duplicate instances.
     *
     * @param storageEngine   the storage engine that will receive bulk storage requests
     *                        from the collector when data collection is executed
     * @param collectorId     a {@link CollectorId} that uniquely identifies the collector and
     *                        specifies its configuration including name, mode, and parameters
     * @param snapshotProcessor snapshot processor to use for collection results
     * @return a {@link DataCollector} instance, either newly created or retrieved from cache
     * @see CollectorId
     * @see CollectionMode
     */
    public DataCollector getOrCreateCollector(final StorageEngine storageEngine,
                                              final CollectorId collectorId,
                                              final SnapshotProcessor snapshotProcessor) {
        // Logged on every call, including calls that return an existing collector.
        LOGGER.tracef("Creating '%s' collector for '%s'.", collectorId, storageEngine);
        // Two calls share a collector only if both the engine and the CollectorId compare equal
        // under equals and hashCode.
        Multikey key = new Multikey(storageEngine, collectorId);
        synchronized (this) {
            // The first caller fixes the collector's type and processor, and later callers get
            // that instance. Any mode other than MANUAL, including a null mode, yields a streaming
            // collector. A streaming collector schedules itself in its constructor, so this runs
            // while the lock is held.
            return collectors.computeIfAbsent(key, k ->
                CollectionMode.MANUAL.equals(collectorId.mode()) ?
                        new ManualDataCollector(k, storageEngine, collectorId, snapshotProcessor) :
                        new StreamingDataCollector(k, storageEngine, collectorId, snapshotProcessor));
        }
    }

    /**
     * Removes (and shuts down) all collectors associated with a given StorageEngine.
     *
     * @param storageEngine the StorageEngine to evict
     */
    public void removeCollectors(final StorageEngine storageEngine) {
        // The stream is lazy. Entries are read when forEach runs, after the lock is released.
        Stream<DataCollector> toShutdown;
        synchronized (this) {
            toShutdown = collectors.entrySet().stream()
                .filter(entry -> entry.getKey().getKeys()[0].equals(storageEngine))
                .map(Map.Entry::getValue);
        }
        // Each shutdown removes its own entry from the map only after its final collection
        // completes. ConcurrentHashMap iteration tolerates that removal without throwing.
        toShutdown.forEach(DataCollector::shutdown);
    }

    //region --- Abstract Class Definitions ---
    /**
     * Abstract helper class to simplify construction of data collector variants.
     * Guarantees thread safety. Extensions of this class may use the following methods for synchronization:
     * <br>- Thread safe methods synchronize on activeSessions.
     * <br>- Thread Safe methods for subclasses of AbstractNodeSession to use: synchronize on themselves.
     *
     */
    protected abstract class AbstractDataCollector implements DataCollector {
        final Multikey key;
        /**
         * Keyed by each session's current source path. processSourceChange re-keys an entry when
         * its path changes.
         */
        final Map<QualifiedPath, AbstractNodeSession> activeSessions = new ConcurrentHashMap<>();
        final StorageEngine storageEngine;
        final SnapshotProcessor dataProcessor;
        final CollectorId collectorId;

        /**
         * Guarded by the activeSessions monitor. It holds change points until the next collection
         * drains them.
         */
        private final List<SourceChangePoint> sourceChanges = new LinkedList<>();


        protected AbstractDataCollector(final Multikey key, final StorageEngine storageEngine,
                                        final CollectorId collectorId, final SnapshotProcessor dataProcessor) {
            this.key = key;
            this.storageEngine = storageEngine;
            this.collectorId = collectorId;
            this.dataProcessor = dataProcessor;
        }

        @Override
        public DataNodeSession createNodeSession(final QualifiedPath source,
                                                 final DataType dataType,
                                                 final PropertySet metadata) {
            // At most one session per source. A duplicate request gets an ErroredNodeSession and
            // leaves the registered session untouched.
            AbstractNodeSession current;
            synchronized (activeSessions) {
                current = activeSessions.get(source);
                if (current != null) {
                    LOGGER.warnf("Tried to register multiple storage sessions for source '%s'", source);
                    return new ErroredNodeSession("Session already open for source '%s'.".formatted(source));
                }

                current = instantiateNode(source);

                activeSessions.put(source, current);
                LOGGER.debugf("[%s] Registered new session for source: %s", key, source);
            }
            return current;
        }

        @Override
        public CompletionStage<Void> executeDataCollection(final CollectionContext collectionContext) {
            // Change points are drained before session data. Both steps happen under the
            // activeSessions lock, so no session can be added, released or renamed partway through
            // a snapshot. Each session also locks itself, so the lock order is activeSessions
            // first, then the session.
            CollectedPoints collectedPoints = CollectedPoints.create();

            synchronized (activeSessions) {
                sourceChanges.forEach(collectedPoints::addChangePoint);
                sourceChanges.clear();

                activeSessions.values().forEach(s -> s.collect(collectedPoints));
            }

            LOGGER.tracef("[%s] Collected data: %s", key, collectedPoints);
            // The processor runs outside the lock. Its returned stage is the one shutdown() waits
            // on.
            return dataProcessor.process(CollectionSnapshot.of(collectedPoints, collectionContext));
        }

        @Override
        public CompletionStage<Void> shutdown() {
            // Flushes whatever is pending, using an empty context. The collector leaves the
            // registry only if that stage completes normally; if it completes exceptionally,
            // thenRun is skipped and the entry stays.
            return executeDataCollection(CollectionContext.empty())
                    .thenRun(() -> removeCollector(key));
        }

        @Override
        public CollectorId identifier() {
            return collectorId;
        }

        private void removeCollector(final Multikey key) {
            LOGGER.tracef("Removed session '%s'", key);
            collectors.remove(key);
        }

        /**
         * Removes the session associated with the supplied source from the registry -- if it exists.
         * This is called from {@link DataNodeSession#release()}.
         *
         * @param source The QualifiedPath for the source to be removed
         */
        protected void closeSession(final QualifiedPath source) {
            // Removal is by the session's current path, so a renamed session is removed under its
            // new path.
            synchronized (activeSessions) {
                activeSessions.remove(source);
            }
        }

        abstract AbstractNodeSession instantiateNode(final QualifiedPath source);

        /**
         * Calling this method indicates a source has been changed. Further attempts to interact with the source using
         * the old source path will fail as the change point being recorded now represents that source.
         * @param sourceChange A SourceChangePoint representing change event
         */
        protected void onSourceChanged(final SourceChangePoint sourceChange) {
            // The change point is queued for the next collection whether or not a session is
            // registered for the old path.
            synchronized (activeSessions) {
                sourceChanges.add(sourceChange);
                // A retired session stays registered until release() removes it.
                if (sourceChange.isRetirement()) {
                    LOGGER.debugf("[%s] Path retired: %s", key, sourceChange.oldSource());
                } else {
                    // associate the new source path with the old session so that removal won't happen
                    var session = activeSessions.remove(sourceChange.oldSource());
                    // If the old path has no entry, nothing is moved, but the change point is
                    // still recorded.
                    if (session != null) {
                        activeSessions.put(sourceChange.newSource(), session);
                        LOGGER.debugf("[%s] Path changed: [%s -> %s]", key, sourceChange.oldSource(), sourceChange.newSource());
                    }
                }
            }
        }

        protected abstract class AbstractNodeSession implements DataNodeSession {

            /**
             * Mutable. processSourceChange changes it, and release() and the match checks use its
             * latest value.
             */
            QualifiedPath source;
            Set<NodeSessionObserver> observers;

            protected AbstractNodeSession(final QualifiedPath source) {
                this.source = source;
            }

            /**
             * Collects data from this node session into the provided CollectedPoints instance.
             *
             * @param collectedPoints The CollectedPoints instance to populate with collected data points
             */
            abstract void collect(final CollectedPoints collectedPoints);


            // ~~~~ Observer Functions ~~~~

            @Override
            public boolean attachObserver(final NodeSessionObserver observer) {
                // attachObserver returns false for an observer that is already attached, because
                // it relies on HashSet.add.
                if (observers == null) {
                    // lazily create the set of observers when we add the first one
                    observers = new HashSet<>();
                }
                return observers.add(observer);
            }

            @Override
            public boolean detachObserver(final NodeSessionObserver observer) {
                if (observers == null) {
                    return false;
                } else {
                    return observers.remove(observer);
                }
            }
            // ~~~~ End Observers ~~~~


            // ~~~~ Standard Session Methods ~~~~

            @Override
            public AvailabilityStatus getAvailabilityStatus() {
                return AvailabilityStatus.AVAILABLE;
            }

            @Override
            public CompletionStage<QualityCode> processSourceChange(final SourceChangePoint sourceChange) {
                // The change point's source must equal the current path. On a mismatch this throws
                // before any state changes.
                NodeSessionUtilities.assertSourceMatches(source, sourceChange);

                // The registry is re-keyed before the field is updated. Until this method returns,
                // points carrying the new path still fail the match check.
                onSourceChanged(sourceChange);
                // A retirement keeps the path, so release() still removes the registered entry.
                if (!sourceChange.isRetirement()) {
                    source = sourceChange.newSource();
                }

                return CompletableFuture.completedFuture(QualityCode.Good);
            }

            @Override
            public CompletionStage<QualityCode> retireNode() {
                // Recorded under the current path. The session stays registered and keeps its
                // buffers until release().
                onSourceChanged(SourceChangePoint.retirement(source));
                return CompletableFuture.completedFuture(QualityCode.Good);
            }

            @Override
            public void release() {
                closeSession(source);
            }

            // ~~~~ End Standard Public Session Methods ~~~~

        }

        protected class StreamingNodeSession extends AbstractNodeSession {

            /**
             * Streaming keeps every change. Nothing is dropped between scans, and both lists only
             * grow until collect() or reset() clears them.
             */
            private final List<MetadataPoint> pendingMetadataPoints = new LinkedList<>();
            private final List<AtomicPoint<?>> pendingAtomicPoints = new LinkedList<>();

            public StreamingNodeSession(final QualifiedPath path) {
                super(path);
            }

            @Override
            void collect(final CollectedPoints collectedPoints) {
                // This check takes no lock. A point added just after it is picked up on the next
                // scan.
                if (pendingMetadataPoints.isEmpty() && pendingAtomicPoints.isEmpty()) return;

                synchronized (this) {
                    // Every atomic point gathered in this scan gets the same snapshot instant.
                    Instant snapshotTime = Instant.now();
                    pendingAtomicPoints.stream().map(a -> a.withSnapshot(snapshotTime)).forEach(collectedPoints::addAtomicPoint);
                    pendingMetadataPoints.forEach(collectedPoints::addComplexPoint);
                    // reset() takes this same monitor again. That is allowed because Java monitors
                    // are reentrant.
                    reset();
                }
            }


            // ~~~~ Standard Session Methods ~~~~
            @Override
            public CompletionStage<QualityCode> processDataChange(final DataPoint<?> dataPoint) {
                NodeSessionUtilities.assertSourceMatches(source, dataPoint);
                synchronized (this) {
                    pendingAtomicPoints.add(DataPointFactory.convertToAtomicPoint(dataPoint));
                }
                return CompletableFuture.completedFuture(QualityCode.Good);
            }

            @Override
            public CompletionStage<QualityCode> processMetadataChange(final MetadataPoint metadata) {
                NodeSessionUtilities.assertSourceMatches(source, metadata);
                synchronized (this) {
                    pendingMetadataPoints.add(metadata);
                }
                return CompletableFuture.completedFuture(QualityCode.Good);
            }

            @Override
            public CompletionStage<QualityCode> reset() {
                synchronized (this) {
                    pendingAtomicPoints.clear();
                    pendingMetadataPoints.clear();
                }

                return CompletableFuture.completedFuture(QualityCode.Good);
            }
            // ~~~~ End Public Session Methods ~~~~

        }

        protected class ManualNodeSession extends AbstractNodeSession {
            /**
             * Manual mode keeps only the latest value and the latest metadata. Each new change
             * replaces the previous one.
             */
            private AtomicPoint<?> currentAtomicPoint = null;
            private MetadataPoint currentMetadataPoint = null;

            public ManualNodeSession(final QualifiedPath path) {
                super(path);
            }

            @Override
            void collect(final CollectedPoints collectedPoints) {
                // This check takes no lock. A value set just after it is kept for the next
                // collection.
                if (currentAtomicPoint == null && currentMetadataPoint == null) return;
                synchronized (this) {
                    if (currentAtomicPoint != null) {
                        collectedPoints.addAtomicPoint(currentAtomicPoint.withSnapshot());
                    }

                    if (currentMetadataPoint != null) {
                        collectedPoints.addComplexPoint(currentMetadataPoint);
                    }
                    reset();
                }
            }


            // ~~~~ Standard Session Methods ~~~~
            @Override
            public CompletionStage<QualityCode> processDataChange(final DataPoint<?> dataPoint) {
                NodeSessionUtilities.assertSourceMatches(source, dataPoint);

                synchronized (this) {
                    // Overwrites any point not yet collected, so that earlier value is never
                    // stored.
                    currentAtomicPoint = DataPointFactory.convertToAtomicPoint(dataPoint);
                }

                return CompletableFuture.completedFuture(QualityCode.Good);
            }

            @Override
            public CompletionStage<QualityCode> processMetadataChange(final MetadataPoint metadata) {
                NodeSessionUtilities.assertSourceMatches(source, metadata);
                synchronized (this) {
                    currentMetadataPoint = metadata;
                }
                return CompletableFuture.completedFuture(QualityCode.Good);
            }

            @Override
            public CompletionStage<QualityCode> reset() {
                synchronized (this) {
                    currentAtomicPoint = null;
                    currentMetadataPoint = null;
                }
                return CompletableFuture.completedFuture(QualityCode.Good);
            }
            // ~~~~ End Public Session Methods ~~~~

        }

    }

    protected class StreamingDataCollector extends AbstractDataCollector implements Runnable {

        private final ScheduledFuture<?> scheduledFuture;
        private final AtomicReference<Future<?>> collectFuture = new AtomicReference<>();
        /**
         * Starts as Uncertain. The first failure is logged at error level and moves the state to
         * Bad. Later failures log only at trace until a successful collection sets the state to
         * Good.
         */
        QualityCode.Level collectState = QualityCode.Level.Uncertain;

        public StreamingDataCollector(final Multikey key,
                                      final StorageEngine storageEngine,
                                      final CollectorId collectorId,
                                      final SnapshotProcessor processor) {
            super(key, storageEngine, collectorId, processor);

            // schedule the data collection task to run every STREAMING_SCAN_INTERVAL milliseconds
            scheduledFuture = SHARED_SCHEDULED_POOL.get().scheduleWithFixedDelay(this,
                    STREAMING_SCAN_INTERVAL, STREAMING_SCAN_INTERVAL, TimeUnit.MILLISECONDS);
        }

        @Override
        StreamingNodeSession instantiateNode(final QualifiedPath source) {
            return new StreamingNodeSession(source);
        }

        @Override
        public void run() {
            // collection runs on the shared worker pool; the completion stage returned by
            // executeDataCollection is not awaited here.
            Future<?> future = SHARED_WORKER_POOL.get().submit(this::collectData);
            // Holds only the most recent submission. Earlier futures are overwritten.
            collectFuture.set(future);
        }

        protected void collectData() {
            try {
                // Only exceptions thrown while this call runs reach the catch.
                executeDataCollection(CollectionContext.empty());
                collectState = QualityCode.Level.Good;
            } catch (Exception e) {
                if (collectState != QualityCode.Level.Bad) {
                    LOGGER.error("Error storing data", e);
                    collectState = QualityCode.Level.Bad;
                } else {
                    LOGGER.trace("Error storing data", e);
                }
            }
        }

        @Override
        public CompletionStage<Void> shutdown() {
            // The final flush and the removal from the registry come before scheduling is
            // cancelled. A scheduled scan can still run in that gap.
            return super.shutdown().thenApply(t -> {
                scheduledFuture.cancel(false);
                // no collection may have been submitted yet
                Future<?> future = collectFuture.get();
                if (future != null) {
                    // cancel(false) lets a collection that is already running finish.
                    future.cancel(false);
                }
                return t;
            });
        }

    }

    /**
     * Nothing is scheduled for this collector. Data is gathered only when executeDataCollection is
     * called, or once more at shutdown.
     */
    protected class ManualDataCollector extends AbstractDataCollector {

        public ManualDataCollector(final Multikey key,
                                   final StorageEngine storageEngine,
                                   final CollectorId collectorId,
                                   final SnapshotProcessor dataProcessor) {
            super(key, storageEngine, collectorId, dataProcessor);
        }

        @Override
        ManualNodeSession instantiateNode(final QualifiedPath source) {
            return new ManualNodeSession(source);
        }
    }

    protected static class DefaultSnapshotProcessor implements SnapshotProcessor {
        /**
         * A sub-logger of the collector logger, named "storage".
         */
        private final LoggerEx logger = LOGGER.createSubLogger("storage");
        private final StorageEngine storageEngine;

        private DefaultSnapshotProcessor(final StorageEngine storageEngine) {
            this.storageEngine = storageEngine;
        }

        protected static SnapshotProcessor create(final StorageEngine storage) {
            return new DefaultSnapshotProcessor(storage);
        }

        private void reportOutcome(final String operation, final StorageResult<?> result, final Throwable error) {
            if (error != null) {
                logger.errorf("Error executing '%s'.", operation, error);
            } else {
                reportResult(operation, result);
            }
        }

        protected void reportResult(final String operation, final StorageResult<?> result) {
            var quality = result.qualityCode();
            // An error logs with its exception. With no error, Good quality logs at trace and any
            // other quality logs at debug.
            result.error().ifPresentOrElse(
                    (e) -> logger.errorf("Error executing '%s'. Quality: %s.", operation, quality, e),
                    () -> {
                        if (quality.isGood()) {
                            logger.tracef("Operation '%s' completed successfully. Quality: %s.", operation, quality);
                        } else {
                            logger.debugf("Operation '%s' failed. Quality: %s.", operation, quality);
                        }
                    });
        }

        @Override
        public CompletionStage<Void> process(final CollectionSnapshot snapshot) {
            // The three storage calls are issued in order: changes, then complex points, then
            // atomic points. None of them waits for the one before it.
            CollectedPoints collectedPoints = snapshot.collectedPoints();

            if (collectedPoints.hasChangePoints()) {
                storageEngine.applyChanges(collectedPoints.getChangePoints())
                        .whenComplete((result, e) -> reportOutcome("applyChanges", result, e));
            }
            if (collectedPoints.hasComplexPoints()) {
                storageEngine.storeComplex(collectedPoints.getComplexPoints())
                        .whenComplete((result, e) -> reportOutcome("storeComplex", result, e));
            }

            if (collectedPoints.hasAtomicPoints()) {
                storageEngine.storeAtomic(collectedPoints.getAtomicPoints())
                        .whenComplete((result, e) -> reportOutcome("storeData", result, e));
            }
            // This completes at once, whatever the storage outcome. Storage results are only
            // logged, never propagated.
            return CompletableFuture.completedFuture(null);
        }
    }

    //endregion --- Abstract Class Definitions ---
}
