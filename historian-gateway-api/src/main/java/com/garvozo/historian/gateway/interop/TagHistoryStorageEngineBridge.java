/*
 * Routes historian storage-engine writes into store-and-forward persistent data for tag history,
 * keeping one bridge per case-insensitive historian name in a synchronized static cache. Data
 * reaches the bridge either through collector snapshots passed to process, or through the direct
 * doStore and apply overrides. Both paths meet in processPoints, which sorts points, builds a
 * storage container, hands it to the store-and-forward manager under the current storage key, and
 * records metrics. A shared registeredTags map remembers each source path's data type class and
 * interpolation mode. Metadata points, value points and source changes update that map, and value
 * conversion reads from it.
 */
package com.garvozo.historian.gateway.interop;

import com.codahale.metrics.Timer;
import com.garvozo.historian.common.model.data.AnnotationChangePoint;
import com.garvozo.historian.common.model.data.AnnotationPoint;
import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.data.ChangePoint;
import com.garvozo.historian.common.model.data.DataPoint;
import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.historian.common.model.data.SourceChangePoint;
import com.garvozo.historian.common.model.data.StorageResult;
import com.garvozo.historian.gateway.api.paths.StandardHistorianPathAdapter;
import com.garvozo.historian.gateway.api.storage.AbstractStorageEngine;
import com.garvozo.historian.gateway.api.storage.realtime.CollectedPoints;
import com.garvozo.historian.gateway.api.storage.realtime.CollectionContext;
import com.garvozo.historian.gateway.api.storage.realtime.CollectionSnapshot;
import com.garvozo.historian.gateway.api.storage.realtime.CollectorId;
import com.garvozo.historian.gateway.api.storage.realtime.DataCollector;
import com.garvozo.historian.gateway.api.storage.realtime.DataCollectorFactory;
import com.garvozo.historian.gateway.api.storage.realtime.SnapshotProcessor;
import com.garvozo.historian.gateway.api.storage.realtime.ValueOrigin;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.tags.config.properties.TagHistoryProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.history.AnnotationPersistentData;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.history.MetadataPersistentData;
import com.garvozo.ignition.gateway.history.PackedHistoricalQualifiedValue;
import com.garvozo.ignition.gateway.history.TagRetirementList;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.model.BasicTagGroupHistorySet;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * A bridge between the historian storage engine APIs and store-and-forward persistent data for tag history.
 */
@SuppressWarnings({ "deprecation", "DuplicatedCode" })
public class TagHistoryStorageEngineBridge extends AbstractStorageEngine implements SnapshotProcessor {

    // Holds one bridge per lower-cased historian name. It is read and
    // written only inside the synchronized static methods, because a HashMap is not
    // thread-safe.
    private static final Map<String, TagHistoryStorageEngineBridge> INSTANCES = new HashMap<>();

    // Maps each source path to its data type class and interpolation mode, learned from metadata
    // or inferred from values. compute on this ConcurrentHashMap makes each per-path
    // read-modify-write atomic, even when snapshots are processed concurrently.
    private final Map<QualifiedPath, RegisteredTag> registeredTags = new ConcurrentHashMap<>();

    // volatile so that a key replaced by handleRename is seen by threads already storing data,
    // which read it once per storeData call.
    private volatile StorageKey dataSinkStorageKey;
    // When false, metadata points still update registeredTags but are never written to
    // store-and-forward.
    private final boolean supportsMetadata;

    /**
     * @apiNote This is {@code private}, consumers should create instances via {@link #getOrCreate(GatewayContext, String)}
     *
     * @param dataSinkStorageKey "target" data sink storage key
     * @param historianName friendly historian name, for logging/metrics/etc.
     * @see #getOrCreate(GatewayContext, String)
     */
    private TagHistoryStorageEngineBridge(
        GatewayContext gatewayContext,
        StorageKey dataSinkStorageKey,
        String historianName,
        boolean supportsMetadata
    ) {
        // The system name is passed to the path adapter as a supplier rather than as a fixed
        // string, and the logger carries the historian name as MDC context.
        super(
            gatewayContext,
            historianName,
            LoggerEx.newBuilder()
                .mdcContext("name", historianName)
                .build("historian.storage", TagHistoryStorageEngineBridge.class.getSimpleName()),
            StandardHistorianPathAdapter.of(() -> gatewayContext.getSystemPropertiesManager().getSystemName())
        );

        this.dataSinkStorageKey = dataSinkStorageKey;
        this.supportsMetadata = supportsMetadata;
    }

    /**
     * @apiNote Prefer {@link #getOrCreate(GatewayContext, Config)} for new implementations rather than this method
     */
    @Deprecated(since = "8.3.5")
    public static synchronized TagHistoryStorageEngineBridge getOrCreate(
        GatewayContext context,
        String historianName,
        @Nullable String databaseName
    ) {
        // The legacy entry points always request metadata support.
        return getOrCreateInternal(context, historianName, databaseName, true);
    }

    /**
     * @apiNote Prefer {@link #getOrCreate(GatewayContext, Config)} for new implementations rather than this method
     */
    @Deprecated(since = "8.3.5")
    public static synchronized TagHistoryStorageEngineBridge getOrCreate(GatewayContext context, String historianName) {
        // A null database name makes the storage key repeat the historian name.
        return getOrCreate(context, historianName, null);
    }

    /**
     * Returns a historian for the provided {@code historianName}, optionally using a database defined within {@code config}.  If one doesn't
     * exist it will be created.
     *
     * @param context the gateway context
     * @param config  the historian configuration
     * @return the bridge instance
     */
    public static synchronized TagHistoryStorageEngineBridge getOrCreate(GatewayContext context, Config config) {
        // Takes the historian name, database name and metadata flag from the record.
        return getOrCreateInternal(context, config.historianName, config.databaseName, config.metadataSupported);
    }

    private static synchronized TagHistoryStorageEngineBridge getOrCreateInternal(
        GatewayContext context,
        String historianName,
        @Nullable String databaseName,
        boolean supportsMetadata
    ) {
        // Lower-casing makes the cache case-insensitive, so "Core" and "core" share one bridge.
        String instanceKey = historianName.toLowerCase(Locale.ROOT);
        // With no database name the key is built from the historian name alone. Otherwise the
        // database name becomes the engine id and the historian name the sink id, matching how
        // handleRename rebuilds it.
        StorageKey storageKey = databaseName == null
            ? StorageKey.repeated(historianName)
            : StorageKey.of(databaseName, historianName);

        // Returns whatever is cached for the name, even if it was built with other settings; the
        // check below compares those settings.
        TagHistoryStorageEngineBridge instance = INSTANCES.computeIfAbsent(
            instanceKey,
            h -> new TagHistoryStorageEngineBridge(context, storageKey, historianName, supportsMetadata)
        );

        //
        // Instances are cached by name. If the db name or the metadata support doesn't match,
        //   create a new engine bridge in that case.
        //
        String instanceEngineId = instance.getDataSinkStorageKey().engineId();
        // For example, with databaseName null and historianName "Core", the cached engine id is
        // compared with "Core", ignoring case.
        String effectiveDatabaseName = Objects.requireNonNullElse(databaseName, historianName);
        // On a mismatch the cached instance is overwritten, and shutdownStorageMetrics is
        // called for the displaced one first.
        if (!instanceEngineId.equalsIgnoreCase(effectiveDatabaseName)
            || instance.supportsMetadata != supportsMetadata
        ) {
            // Since there was a mismatch, simply construct a "new" storage engine for this provider/historian/name
            instance.shutdownStorageMetrics(instance.historianName);
            // The replacement starts with an empty registeredTags map, so type information learned
            // by the displaced bridge is not carried over.
            instance = new TagHistoryStorageEngineBridge(context, storageKey, historianName, supportsMetadata);
            INSTANCES.put(instanceKey, instance);
        }

        return instance;
    }

    /**
     * Helper method to remove a {@link TagHistoryStorageEngineBridge} instance from the instance cache.
     *
     * @param historianName friendly-name for the requested historian instance
     */
    public static synchronized void removeInstance(String historianName) {
        // Lower-cased the same way as in getOrCreateInternal, so removal matches regardless of
        // case.
        String name = historianName.toLowerCase(Locale.ROOT);
        TagHistoryStorageEngineBridge historian = INSTANCES.remove(name);
        // An unknown name is a no-op; metrics are shut down only for a bridge that was actually
        // cached.
        if (historian != null) {
            historian.shutdownStorageMetrics(historian.historianName);
        }
    }

    /**
     * Replaces the sink id of the data sink storage key with the new name, keeping the engine id.
     *
     * @param newName the updated user-configurable name of the bridged historian
     */
    public void handleRename(String newName) {
        // The old key is kept only for the log line; the engine id carries over, so the database
        // target is unchanged and only the sink id moves to newName.
        StorageKey oldKey = dataSinkStorageKey;
        dataSinkStorageKey = StorageKey.of(oldKey.engineId(), newName);
        logger.infof("Renamed storage engine bridge '%s' -> '%s'", oldKey.sinkId(), newName);
    }

    @Override
    public DataCollector getOrCreateDataCollector(CollectorId collectorId) {
        // The bridge is passed twice: once as the storage engine and once as the snapshot
        // processor, so the collector's snapshots come back through process.
        return DataCollectorFactory.getInstance()
                .getOrCreateCollector(this, collectorId, this);
    }

    @Override
    public CompletionStage<Void> process(CollectionSnapshot snapshot) {
        // The Runnable::run executor runs processing on the calling thread, so the stage is
        // already complete on return. A CompletionException thrown by processAllPoints completes
        // it exceptionally.
        return CompletableFuture.runAsync(() -> processAllPoints(snapshot), Runnable::run);
    }

    public StorageKey getDataSinkStorageKey() {
        return this.dataSinkStorageKey;
    }

    // Order matters. Metadata registers data type and interpolation before the atomic values of
    // the same snapshot are converted. Source changes run last, so values in this snapshot are
    // registered under their own source before registrations move. Every step runs; then the
    // first store-and-forward error fails the returned stage.
    private void processAllPoints(CollectionSnapshot snapshot) {
        // Complex points feed both metadata and annotations, and change points feed both source
        // and annotation changes; each step filters for its own kind.
        CollectedPoints points = snapshot.collectedPoints();
        // List.of arguments are evaluated left to right, which is what fixes the order of the five
        // steps.
        List<StorageResult<?>> results = List.of(
            processMetadata(points.getComplexPoints()),
            processAnnotations(points.getComplexPoints()),
            processAtomic(points.getAtomicPoints(), snapshot.collectionContext()),
            processSourceChanges(points.getChangePoints()),
            processAnnotationChanges(points.getChangePoints()));
        // Only the first error is rethrown; later errors are dropped, though each step has already
        // updated metrics.
        results.stream().flatMap(result -> result.error().stream()).findFirst()
            .ifPresent(error -> { throw new CompletionException(error); });
    }

    /**
     * Processing partitions points by their relevance to processing; some points or associated data might fail to 
     * store, but we only count relevant points in the overall processing result.
     */
    @SuppressWarnings("unchecked")
    private <T, S> StorageResult<T> processPoints(
        List<T> points,
        Predicate<T> isRelevantPoint,
        Supplier<S> containerSupplier,
        BiConsumer<S, T> addPointToContainer,
        Function<S, List<PersistentData>> prepareForStorage
    ) {
        // targetPoints are the points that pass the predicate and go into the container.
        // failedPoints are every other point, and they count as failures in the result.
        List<T> targetPoints = new ArrayList<>();
        List<T> failedPoints = new ArrayList<>();
        S storageObject = containerSupplier.get();
        // The timer starts before sorting, so the recorded time covers conversion, preparation and
        // the store call.
        Timer.Context timerContext = metrics.operationTimer().time();

        // Example: three points of which two pass the predicate give two targets and one failure,
        // which leads to partialFailure below.
        for (T point : points) {
            if (isRelevantPoint.test(point)) {
                targetPoints.add(point);
                addPointToContainer.accept(storageObject, point);
            } else {
                failedPoints.add(point);
            }
        }

        // Runs after every point has been added. Some preparers also update registeredTags here,
        // so those updates happen even if storeData later throws.
        List<PersistentData> persistentDataList = prepareForStorage.apply(storageObject);
        // The none result returns before the timer is stopped or metrics are updated, so empty
        // batches do not touch the metrics.
        if (targetPoints.isEmpty() && failedPoints.isEmpty() && persistentDataList.isEmpty()) {
            return StorageResult.none();
        } else { // we check for `persistentDataList.isEmpty()` because `prepareForStorage` can return an empty list
            Exception storageException = null;
            // storeData is skipped when the preparer returns nothing. An example is a batch whose
            // points were all irrelevant, which still produces a failure result.
            if (persistentDataList.isEmpty() == false) {
                try {
                    // Reads the volatile key at call time, so a concurrent rename affects only
                    // later batches.
                    gatewayContext.getStoreAndForwardManager().storeData(
                        dataSinkStorageKey,
                        persistentDataList
                    );
                } catch (Exception e) {
                    // A storage exception is captured instead of thrown, so the result and the
                    // metrics are still produced.
                    storageException = e;
                }
            }

            StorageResult<T> result;
            // A storage exception takes precedence: the result reports the exception with the
            // target points, whatever the count of irrelevant points.
            if (storageException != null) {
                result = StorageResult.exception(storageException, targetPoints);
            } else if (failedPoints.isEmpty()) {
                result = StorageResult.success(targetPoints);
            } else if (targetPoints.isEmpty()) {
                result = StorageResult.failure(failedPoints);
            } else {
                result = StorageResult.partialFailure(targetPoints, failedPoints);
            }
            // Metrics are updated only on this path, with the elapsed nanoseconds and the chosen
            // result.
            long elapsedNanos = timerContext.stop();
            metrics.update(result, elapsedNanos);
            return result;
        }
    }

    // Carries the collection id, the interval in milliseconds and the timestamp source used to
    // build each BasicTagGroupHistorySet and each converted value.
    record ProcessingContext(String scName, int scRate, TimestampSource tsSrc) {

        static ProcessingContext exempt() {
            // Used when no collection context is given: a fixed "_exempt_" id, a -1 interval and
            // value timestamps.
            return new ProcessingContext("_exempt_", -1, TimestampSource.Value);
        }
    }

    private StorageResult<AtomicPoint<?>> processAtomic(
        List<AtomicPoint<?>> atomicPoints,
        CollectionContext collectionContext
    ) {
        // A heartbeat with no points still goes on, so that an empty set can be written to mark
        // that collection happened.
        if (atomicPoints.isEmpty() && (collectionContext == null || !collectionContext.isHeartbeat())) {
            return StorageResult.none();
        } else {
            ProcessingContext processingContext = null;
            // doStoreAtomic passes an empty context, which always selects the exempt settings.
            if (collectionContext.isEmpty()) {
                processingContext = ProcessingContext.exempt();
            } else {
                String collectionId = collectionContext.collectionId()
                    .orElse("_exempt_");

                // A missing interval becomes -1 ms. The int conversion below throws
                // ArithmeticException above Integer.MAX_VALUE ms (about 24.8 days). For example,
                // Duration.ofSeconds(1) gives 1000.
                Duration collectionInterval = collectionContext.collectionInterval()
                    .orElseGet(() -> Duration.ofMillis(-1L));

                // Only OBSERVED_VALUE maps to the System timestamp source; any other origin, or
                // none, keeps the Value source.
                TimestampSource timestampSource = collectionContext.valueOrigin()
                    .filter(valueOrigin -> valueOrigin == ValueOrigin.OBSERVED_VALUE)
                    .map(valueOrigin -> TimestampSource.System)
                    .orElse(TimestampSource.Value);

                processingContext = new ProcessingContext(
                    collectionId,
                    Math.toIntExact(collectionInterval.toMillis()),
                    timestampSource
                );
            }

            // A final copy for the lambdas, which cannot capture the reassigned local.
            ProcessingContext finalContext = processingContext;
            return processPoints(
                atomicPoints,
                point -> true, // all Points are relevant for processing
                HashMap<String, BasicTagGroupHistorySet>::new,
                (perProv, point) -> {
                    // Conversion also creates or updates the registered type for the point's
                    // source path.
                    HistoricalTagValue historicalValue = toHistoricalValue(point, finalContext.tsSrc);
                    String providerName = historicalValue.getSource().getSource();
                    String system = historicalValue.getSource().getSystem();
                    // A blank system name falls back to this gateway's system name.
                    String systemName = StringUtils.isNotBlank(system) ? system : getGatewayName();
                    // Sets are keyed by provider name only. The first value of a provider fixes
                    // the set's system name, and later values join that set.
                    perProv.computeIfAbsent(
                        providerName,
                        p -> new BasicTagGroupHistorySet(systemName, p, finalContext.scName, finalContext.scRate)
                    ).add(historicalValue);
                },
                perProv -> {
                    // A heartbeat adds a set for the collection source (default "_unknown_"),
                    // stamped with the collection time or the current time when none is given.
                    if (collectionContext.isHeartbeat()) {
                        String collectionSource = collectionContext.collectionSource()
                            .orElse("_unknown_");
                        Date collectionTime = collectionContext.collectionTime()
                            .map(Date::from)
                            .orElseGet(Date::new);
                        // computeIfAbsent leaves an existing set for that provider name as it is.
                        // In that case no extra set is added, and the existing one keeps its
                        // construction without the collection time.
                        perProv.computeIfAbsent(
                            collectionSource,
                            p -> new BasicTagGroupHistorySet(
                                getGatewayName(),
                                p,
                                finalContext.scName,
                                finalContext.scRate,
                                collectionTime
                            )
                        );
                    }

                    // Each per-provider set becomes one persistent data entry. An empty map yields
                    // an empty list, and storeData is then skipped.
                    return perProv.values().stream()
                        .map(PersistentData.class::cast)
                        .toList();
                }
            );
        }
    }

    private <T> StorageResult<T> processAnnotationChanges(List<T> changePoints) {
        // Every change point that is not an annotation change counts as a failure in this result,
        // including source changes in the same snapshot.
        return processPoints(
            changePoints,
            AnnotationChangePoint.class::isInstance,
            AnnotationPersistentData::new,
            (annotationList, point) -> annotationList.add(toAnnotation((AnnotationChangePoint) point)),
            annotations -> annotations.isEmpty() ? List.of() : List.of(annotations)
        );
    }

    /**
     * Stores the old sources of source changes as retired tags, and also moves the registered tags to their
     * new source paths (or drops them on retirement) so they stay classified correctly.
     */
    private <T extends ChangePoint<?>> StorageResult<T> processSourceChanges(List<T> changePoints) {
        return processPoints(
            changePoints,
            SourceChangePoint.class::isInstance,
            () -> new TagRetirementList(getGatewayName()),
            (retirementList, point) -> {
                SourceChangePoint sourceChange = (SourceChangePoint) point;
                // Only the old source is recorded, converted to a realtime tag path, as the
                // retired tag.
                retirementList.add(toTagPath(sourceChange.oldSource()));
            },
            retirementList -> {
                // Registrations move inside the prepare step, so they move before storeData runs
                // and stay moved even if storing fails.
                updateRegisteredTagSources(changePoints);
                return retirementList.isEmpty() ? List.of() : List.of(retirementList);
            }
        );
    }

    private <T extends ChangePoint<?>> void updateRegisteredTagSources(List<T> changePoints) {
        // Non-source-change points are skipped here, matching the predicate used for the
        // retirement list.
        changePoints.stream().filter(SourceChangePoint.class::isInstance)
            .map(SourceChangePoint.class::cast)
            .forEach(this::updateRegisteredTagSource);
    }

    private String getGatewayName() {
        // Read on every call rather than cached, so a change of system name applies to later
        // batches.
        return gatewayContext.getSystemPropertiesManager().getSystemName();
    }

    private HistoricalTagValue toHistoricalValue(DataPoint<?> point, TimestampSource tsSrc) {
        QualifiedPath sourcePath = point.source();
        // The first value at a path creates a registration inferred from the value's class. Later
        // values keep it or change its type class when the inferred class differs.
        RegisteredTag registeredTag = registeredTags.compute(
            sourcePath,
            (sp, existing) -> existing == null
                ? RegisteredTag.create(point)
                : existing.updateTypeIfChanged(point)
        );
        // The packed value uses the registered type class and interpolation mode, not ones derived
        // again from this value alone.
        return new PackedHistoricalQualifiedValue(
            toTagPath(sourcePath),
            registeredTag.dataTypeClass(),
            registeredTag.interpolationMode,
            tsSrc,
            new BasicQualifiedValue(
                point.value(),
                point.quality(),
                Date.from(point.timestamp())
            )
        );
    }

    private <T> StorageResult<T> processMetadata(List<T> points) {
        // Registrations are updated even without metadata support, so later value points use the
        // metadata's type and mode.
        if (!supportsMetadata) {
            // still update the tag descriptions, so we can maintain a "type" for it (and its associated path)
            points.stream()
                .filter(MetadataPoint.class::isInstance)
                .map(MetadataPoint.class::cast)
                .forEach(this::updateRegisteredTag);
            // The whole list, including non-metadata points, is reported unsupported, and nothing
            // reaches store-and-forward or the metrics.
            return StorageResult.unsupported(points);
        }

        return processPoints(
            points,
            MetadataPoint.class::isInstance,
            ArrayList<MetadataPoint>::new,
            (metadataList, point) -> {
                MetadataPoint mp = (MetadataPoint) point;
                metadataList.add(mp);
            },
            metadataList -> metadataList.stream()
                .map(mp -> {
                    // The registration update happens while the storage list is built, before
                    // storeData runs.
                    updateRegisteredTag(mp);
                    // The source path is normalized by the path adapter before storage, while
                    // registeredTags stays keyed by the raw path.
                    return new MetadataPersistentData(
                        mp.value(),
                        mp.quality(),
                        mp.timestamp(),
                        pathAdapter.normalize(mp.source())
                    );
                })
                .collect(Collectors.toUnmodifiableList())
        );
    }

    private <T> StorageResult<T> processAnnotations(List<T> points) {
        // Points that are not annotation points, such as metadata in the same complex list, count
        // as failures in this result.
        return processPoints(
            points,
            AnnotationPoint.class::isInstance,
            AnnotationPersistentData::new,
            (annotationList, point) -> annotationList.add(toAnnotation((AnnotationPoint) point)),
            annotations -> annotations.isEmpty() ? List.of() : List.of(annotations)
        );
    }

    private void updateRegisteredTag(MetadataPoint metadataPoint) {
        QualifiedPath source = metadataPoint.source();
        PropertySet value = metadataPoint.value();

        // An existing registration merges the new properties over its own values; a new one takes
        // the property-set defaults and is flagged as metadata-backed.
        registeredTags.compute(
            source,
            (sp, existing) -> existing != null
                ? existing.merge(value)
                : RegisteredTag.from(value)
        );
    }

    private void updateRegisteredTagSource(SourceChangePoint sourceChange) {
        // A missing old registration means nothing is created at the new path.
        RegisteredTag previousTag = registeredTags.remove(sourceChange.oldSource());
        // A retirement drops the registration; a rename moves the same registration to the new
        // source path.
        if (previousTag != null && !sourceChange.isRetirement()) {
            registeredTags.put(sourceChange.newSource(), previousTag);
        }
    }

    private static Annotation toAnnotation(AnnotationPoint point) {
        // The end time is optional and becomes null when absent; notes and type come from the
        // point's value.
        return Annotation.newBuilder()
            .storageId(point.identifier())
            .path(point.source())
            .start(Date.from(point.startTime()))
            .end(point.endTime().map(Date::from).orElse(null))
            .data(point.value().notes())
            .path(point.source())
            .type(point.value().type())
            .build();
    }

    private static Annotation toAnnotation(AnnotationChangePoint point) {
        // A deletion carries only the storage id and path, and no data, times or type.
        if (point.isDeletion()) {
            return Annotation.newBuilder()
                .storageId(point.identifier())
                .path(point.source())
                .delete()
                .build();
        } else {
            AnnotationPoint changedPoint = point.value();
            // The assert is only checked when assertions are enabled; otherwise a null value fails
            // at the next dereference.
            assert changedPoint != null;

            return Annotation.newBuilder()
                .storageId(point.identifier())
                .path(point.source())
                .data(changedPoint.value().notes())
                .type(changedPoint.value().type())
                .start(Date.from(changedPoint.startTime()))
                .end(changedPoint.endTime().map(Date::from).orElse(null))
                .lastUpdated(Date.from(point.timestamp()))
                .build();
        }
    }

    private static TagPath toTagPath(QualifiedPath path) {
        // The "histprov" component is removed so the path refers to the realtime tag rather than
        // the history provider.
        QualifiedPath realtimePath = path.remove("histprov");
        return QualifiedPathUtils.toTagPath(realtimePath);
    }

    @Override
    protected StorageResult<SourceChangePoint> applySourceChanges(List<SourceChangePoint> sourceChangePoints) {
        // Direct API source changes share the same retirement and registration-move logic as
        // snapshots.
        return processSourceChanges(sourceChangePoints);
    }

    @Override
    protected StorageResult<AtomicPoint<?>> doStoreAtomic(List<AtomicPoint<?>> atomicPoints) {
        // Direct atomic stores carry no collection context, so they use the exempt processing
        // context.
        return processAtomic(atomicPoints, CollectionContext.empty());
    }

    @Override
    protected boolean isEngineUnavailable() {
        // The bridge reports itself as available regardless of store-and-forward state.
        return false; // always reported as available
    }

    @Override
    protected StorageResult<AnnotationPoint> doStoreAnnotations(List<AnnotationPoint> annotationPoints) {
        // Direct annotation stores take the same path as annotations from snapshots.
        return processAnnotations(annotationPoints);
    }

    @Override
    protected StorageResult<MetadataPoint> doStoreMetadata(List<MetadataPoint> metadataPoints) {
        // Direct metadata stores follow the same supportsMetadata rule as snapshots.
        return processMetadata(metadataPoints);
    }

    @Override
    protected StorageResult<AnnotationChangePoint> applyAnnotationChanges(List<AnnotationChangePoint> annotationChangePoints) {
        // Direct annotation changes take the same path as annotation changes from snapshots.
        return processAnnotationChanges(annotationChangePoints);
    }

    // An immutable registration for one source path. metadataReceived records whether the
    // registration came from metadata rather than from inference on values.
    record RegisteredTag(
        DataTypeClass dataTypeClass,
        InterpolationMode interpolationMode,
        boolean metadataReceived // allow for data inference without overriding "true" metadata
    ) {

        /**
         * A missing data type defaults to Int4 and a missing deadband style to Discrete; the
         * result is always flagged as metadata-backed.
         */
        static RegisteredTag from(PropertySet propertySet) {
            return create(
                propertySet.getNonNull(WellKnownTagProps.DataType, DataType.Int4),
                propertySet.getNonNull(TagHistoryProps.HistoricalDeadbandStyle, InterpolationMode.Discrete),
                true
            );
        }

        /**
         * Properties absent from the new metadata keep the current values; the data type is
         * recovered from the stored type class.
         */
        public RegisteredTag merge(PropertySet metadata) {
            return create(
                metadata.getNonNull(WellKnownTagProps.DataType, dataTypeClass.getDataType()),
                metadata.getNonNull(TagHistoryProps.HistoricalDeadbandStyle, interpolationMode),
                true // metadata received
            );
        }

        /**
         * getConcreteMode adapts the requested interpolation mode to the type class before it is
         * stored.
         */
        private static RegisteredTag create(DataType dataType, InterpolationMode interpolationMode, boolean metadataReceived) {
            DataTypeClass typeClass = dataType.getTypeClass();
            return new RegisteredTag(
                typeClass,
                interpolationMode.getConcreteMode(typeClass),
                metadataReceived
            );
        }

        static RegisteredTag create(@Nullable DataPoint<?> dataPoint) {
            if (dataPoint == null) {
                // With no point, the registration falls back to Int4 with Discrete interpolation,
                // not flagged as metadata-backed.
                return create(DataType.Int4, InterpolationMode.Discrete, false);
            } else {
                // For example, a Double value class gives a floating-point type and so
                // Analog_Compressed; an unknown class gives Int4 and Discrete.
                DataType dataType = dataPoint.valueClass()
                    .map(DataType::getTypeForClass)
                    .orElse(DataType.Int4);
                InterpolationMode interpolationMode = dataType.isFloatingPoint()
                    ? InterpolationMode.Analog_Compressed
                    : InterpolationMode.Discrete;
                return create(dataType, interpolationMode, false);
            }
        }

        private static @Nullable DataTypeClass inferTypeClassFromPoint(@Nullable DataPoint<?> point) {
            // Returns null when no class can be inferred, which updateTypeIfChanged treats as no
            // change.
            if (point == null) {
                return null;
            }

            return point.valueClass()
                .map(DataType::getTypeForClass)
                .map(DataType::getTypeClass)
                .orElse(null);
        }

        RegisteredTag updateTypeIfChanged(@Nullable DataPoint<?> point) {
            DataTypeClass inferredTypeClass = inferTypeClassFromPoint(point);
            // Nothing changes unless a class is inferred and it differs from the registered one.
            if (inferredTypeClass != null && inferredTypeClass != dataTypeClass) {
                if (metadataReceived) {
                    // keep the interpolation mode from the received metadata, only the type class changes
                    return new RegisteredTag(inferredTypeClass, interpolationMode, true);
                } else { // treat metadata as NOT received
                    // The choice here depends on the Float type class, while create(DataPoint) uses
                    // isFloatingPoint.
                    InterpolationMode newInterpolationMode = inferredTypeClass == DataTypeClass.Float
                        ? InterpolationMode.Analog_Compressed
                        : InterpolationMode.Discrete;
                    // An inference-only registration picks a fresh mode for the new class and
                    // stays flagged as not metadata-backed.
                    return new RegisteredTag(
                        inferredTypeClass,
                        newInterpolationMode.getConcreteMode(inferredTypeClass),
                        false
                    );
                }
            }
            // Returning the same instance lets compute keep the existing registration unchanged.
            return this;
        }
    }

    // Settings for getOrCreate; the database name may be null, in which case the storage key is
    // built from the historian name.
    public record Config(String historianName, @Nullable String databaseName, boolean metadataSupported) {

        public Config {
            // Only the historian name is required; the compact constructor checks it even when the
            // record is built directly.
            Objects.requireNonNull(historianName, "historianName must not be null");
        }

        public static Builder builder(String historianName) {
            // Starts from the defaults: no database name and metadata support on.
            return new Builder(historianName);
        }

        public static class Builder {
            private final String historianName;
            @Nullable
            private String databaseName = null;
            /**
             * Defaults to true, matching the deprecated getOrCreate overloads.
             */
            private boolean metadataSupported = true;

            /**
             * @param historianName friendly historian name, for logging/metrics/etc.
             */
            private Builder(String historianName) {
                // The name is checked here as well as in Config, so a builder never exists without
                // one.
                this.historianName = Objects.requireNonNull(historianName, "historianName must not be null");
            }

            /**
             * The optional database name the historian engine should interact with.
             */
            public Builder databaseName(@Nullable String databaseName) {
                // Setting null restores the default of using the historian name for the storage
                // key.
                this.databaseName = databaseName;
                return this;
            }

            /**
             * Whether the historian engine supports metadata or not.
             */
            public Builder metadataSupported(boolean metadataSupported) {
                // When false, the bridge keeps registering metadata but never stores it.
                this.metadataSupported = metadataSupported;
                return this;
            }

            /**
             * Builds the configuration.
             *
             * @return configured {@link Config}
             */
            public Config build() {
                // Each call builds a new Config from the current builder values.
                return new Config(historianName, databaseName, metadataSupported);
            }
        }
    }
}
